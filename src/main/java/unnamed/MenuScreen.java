/*
 * Shows a server-driven menu for one screenId and mode. loadResources requests the entry list, the
 * title block and the current value, onData stores each reply, and isReady holds the screen back
 * until all three are present. onUpdate draws the title and entries, then, by the value of the
 * entry under the cursor, draws a detail list fetched on first view, a value line with a digit
 * footer, or the wrapped text lines. onKey dispatches on the same value to send a request or open
 * another screen with this one as parent. Resetting currentValue to -1 or a list to null makes the
 * next load or draw fetch it again.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * One instance serves one (screenId, mode) pair; sub-menus are new instances of this class with
 * modes 1001, 1006, 1008, 1009, 1011 or 1022 and this screen as parent.
 */
public final class MenuScreen extends Screen {

	// title id
	private Integer titleId;
	// menu data received
	private boolean dataReceived;
	// request flag
	private byte dataFlag;
	// resource id
	private int screenId;
	// menu mode
	private int mode;
	// title string
	private String title;
	// current value, -1 until received
	private int currentValue;
	// value edited in the digit editor
	private IntValue editValue;
	// saved value restored into editValue for item 40
	private int savedValue;
	// title is committed only once
	private boolean titleSoundPending = true;
	// list text lines
	private String[] textLines;
	// grid screen
	private GridScreen battle;
	// selection lists
	private Vector menuItems;
	/**
	 * Each detail list below stays null until its reply arrives; onUpdate uses null as the cue to
	 * request it. listItems serves entry value 12, options 22, ownEntries 30, choices 32, slots
	 * 43, tags 44, and rows 45 to 47.
	 */
	private Vector listItems;
	private Vector options;
	private Vector ownEntries;
	private Vector choices;
	private Vector slots;
	private Vector tags;
	private Vector rows;
	/**
	 * Filled from the 0xf223 title reply rather than requested lazily; shared by entry values 18,
	 * 19, 20, 28, 29, 39, 41 and 53.
	 */
	private Vector list;
	// count shown for item 27
	private int pageCount;

	/**
	 * menuData true means the menu data is already known to exist, so dataFlag 1 is sent with the
	 * first 0xf222 request instead of 0.
	 */
	public MenuScreen(int resourceId, int menuMode, Screen parent, boolean menuData) {
		super(0x9019, 5, parent);
		// Clears the canvas's mapScreen reference before this menu takes over.
		MainCanvas.instance.mapScreen = null;
		// set soft keys
		queueImage(Screen.ID_DEFAULT_IMAGE);
		queueImage(Screen.ID_CURSOR_IMAGE);
		queueImage(Screen.ID_SELECTED_IMAGE);
		queueImage(Screen.ID_BORDER_IMAGE);
		mode = menuMode;
		screenId = resourceId;
		currentValue = -1;
		dataReceived = menuData;
		// The flag is carried as a byte because sendFourValues takes it as its fourth value in the
		// 0xf222 request.
		dataFlag = menuData ? (byte) 1 : (byte) 0;
		// Starts at zero; action 6 hands this same object to a DigitEditor, and value replies
		// replace it with a fresh zero.
		editValue = new IntValue(0);
	}

	public final boolean onPointer(int x, int y) {
		// The touch area starts at the title row and ends at the footer; its height in rows is the
		// entry count.
		int viewY = MainCanvas.instance.titleY;
		ItemBase item = getEntry(cursorIndex);
		if (item != null && item.value == 8) {
			// Entry 8 draws two extra text lines above its list, so the touch area moves down two
			// rows, e.g. rowSpacing 12 adds 24 pixels.
			viewY += MainCanvas.instance.rowSpacing << 1;
		}
		return handleTouch(x, y, viewY, MainCanvas.instance.footerY, true, true, entries.size(), true);
	}

	public final void onUpdate() {
		// Title sits half an edge inset below the origin, e.g. originY 10 and edgeInset 8 give y
		// 14.
		int titleY = MainCanvas.instance.originY + (MainCanvas.instance.edgeInset >> 1);
		MainCanvas.instance.primaryFont.drawText(title, MainCanvas.instance.centerX, titleY, Graphics.TOP | Graphics.HCENTER);
		drawList(entries, false, false, false, false);
		drawLabels(1, -1, null, null);
		int x = MainCanvas.instance.panelLeftX;
		int y = MainCanvas.instance.headerY;
		ItemBase item;
		Vector visible = null;
		String firstLine = null;
		String secondLine = null;
		// With no entry under the cursor, visible stays null and the wrapped text lines are drawn
		// below.
		if ((item = getEntry(cursorIndex)) != null) {
			Screen.drawOption(false, item.title, null);
			switch (item.value) {
				case 8: {
					if (menuItems == null) {
						// Each missing list follows the same pattern: push this screen, send the
						// request, and skip drawing the detail area until the reply sets the
						// field.
						MainCanvas.instance.pushScreen(this);
						NetworkClient.instance.sendPairValue(this, 0xf340, NetworkClient.instance.sessionId, screenId, true);
						return;
					} else {
						NumberedItem numItem;
						if ((numItem = (NumberedItem) Screen.getVectorEntry(menuItems, selectedRow)) != null) {
							// Both lines need a loaded row; with an empty menuItems only the list
							// itself is drawn, with no header lines.
							firstLine = getString(2) + String.valueOf(currentValue);
							secondLine = getString(8) + String.valueOf(numItem.number);
						}
						visible = menuItems;
						break;
					}
				}
				case 12: {
					if (listItems == null) {
						MainCanvas.instance.pushScreen(this);
						NetworkClient.instance.sendPairValue(this, 0xf390, screenId, NetworkClient.instance.sessionId, true);
						return;
					} else {
						visible = listItems;
						break;
					}
				}
				case 30: {
					if (ownEntries == null) {
						MainCanvas.instance.pushScreen(this);
						NetworkClient.instance.sendPairValue(this, 0xf394, screenId, NetworkClient.instance.sessionId, true);
						return;
					} else {
						visible = ownEntries;
						break;
					}
				}
				case 22: {
					if (options == null) {
						MainCanvas.instance.pushScreen(this);
						// Unlike the other list requests this one includes the menu mode, so
						// options can differ per mode.
						NetworkClient.instance.sendTripleValue(this, 0xf3e0, NetworkClient.instance.sessionId, screenId, mode, false);
						return;
					} else {
						visible = options;
						break;
					}
				}
				case 32: {
					if (choices == null) {
						MainCanvas.instance.pushScreen(this);
						NetworkClient.instance.sendFlagValue(this, 0xf228, screenId, true);
						return;
					} else {
						// The choices list has its own drawer with string 9 as heading, so it
						// returns instead of reaching the shared drawTextList below.
						drawItemList(getString(9), choices, 1);
						return;
					}
				}
				case 27: {
					// Mode 1001 picks string 4 as the label, every other mode string 5; both show
					// pageCount after it.
					MainCanvas.instance.tertiaryFont.drawText(mode == 1001 ? getString(4) + String.valueOf(pageCount) : getString(5) + String.valueOf(pageCount), x, y, Graphics.TOP | Graphics.LEFT);
					// Value entries 5, 26, 27 and 40 draw the editable value with drawFooter, each
					// with its own style argument (3, 6, 7 and 10).
					drawFooter(x, y + MainCanvas.instance.rowSpacing, 7, editValue);
					return;
				}
				case 26: {
					MainCanvas.instance.tertiaryFont.drawText(getString(2) + String.valueOf(currentValue), x, y, Graphics.TOP | Graphics.LEFT);
					drawFooter(x, y + MainCanvas.instance.rowSpacing, 6, editValue);
					return;
				}
				case 19:
				case 20:
				case 28:
				case 29:
				case 39:
				case 41:
				case 53:
				case 18: {
					// These entries use the list from the title reply, which is never fetched
					// here, so a null list falls through to the text lines.
					visible = list;
					break;
				}
				case 45:
				case 46:
				case 47: {
					if (rows == null) {
						MainCanvas.instance.pushScreen(this);
						NetworkClient.instance.sendFlagValue(this, 0xf532, NetworkClient.instance.sessionId, true);
						return;
					} else {
						visible = rows;
						break;
					}
				}
				case 44: {
					if (tags == null) {
						MainCanvas.instance.pushScreen(this);
						NetworkClient.instance.sendFlagValue(this, 0xf531, NetworkClient.instance.sessionId, true);
						return;
					} else {
						visible = tags;
						break;
					}
				}
				case 43: {
					if (slots == null) {
						MainCanvas.instance.pushScreen(this);
						NetworkClient.instance.sendFlagValue(this, 0xf530, NetworkClient.instance.sessionId, true);
						return;
					} else {
						visible = slots;
						break;
					}
				}
				case 5: {
					MainCanvas.instance.tertiaryFont.drawText(getString(2) + String.valueOf(currentValue), x, y, Graphics.TOP | Graphics.LEFT);
					drawFooter(x, y + MainCanvas.instance.rowSpacing, 3, editValue);
					return;
				}
				case 40: {
					// Entry 40 has no label line, so its footer starts at the header row itself.
					drawFooter(x, y, 10, editValue);
					return;
				}
				default:
					break;
			}
		}
		if (visible == null) {
			drawStringLists(0, null, textLines, true);
		} else {
			drawTextList(firstLine, secondLine, visible, false);
		}
	}

	public final boolean isReady() {
		boolean ready;
		// currentValue -1 means no 0xf310, 0xf311 or 0xf2f8/0xf2f9 reply has been applied since
		// the last reset.
		if (ready = (super.isReady() && (title != null) && (entries != null) && currentValue != -1)) {
			if (titleSoundPending) {
				titleSoundPending = false;
				// Runs once per instance, on the first call that finds the screen ready; titleId
				// comes from the title reply, so it is set by then.
				controlPlayer(titleId, false, false);
			}
		}
		return ready;
	}

	public final void loadResources() {
		super.loadResources();
		if (entries == null) {
			// Each of the three requests is sent only while its target field is still empty, so
			// calling loadResources again repeats only what is missing.
			NetworkClient.instance.sendFourValues(this, 0xf222, NetworkClient.instance.sessionId, screenId, mode, dataFlag, false);
		}
		if (title == null) {
			NetworkClient.instance.sendTripleValue(this, 0xf223, NetworkClient.instance.sessionId, screenId, mode, false);
		}
		// currentValue stays -1 until a 0xf310 reply arrives; many commands reset it to -1 to force a
		// fresh request.
		if (currentValue == -1) {
			NetworkClient.instance.sendFlagValue(this, 0xf310, NetworkClient.instance.sessionId, true);
		}
	}

	public final void onData(byte kind, byte requestId, int code, byte[] payload) {
		super.onData(kind, requestId, code, payload);
		// Only kind 0 messages are handled; everything else is passed to the base class only.
		if (kind == 0) {
			if (code == 0xf221) {
				// The 0xf221 reply means the menu data now exists, so the entry list is requested
				// again with flag 1.
				dataReceived = true;
				NetworkClient.instance.sendFourValues(this, 0xf222, NetworkClient.instance.sessionId, screenId, mode, (byte) 1, false);
				return;
			} else if (code == 0xf223) {
				final IntValue index = new IntValue(0);
				// readString moves index past the string itself; the fixed-width fields after it
				// are advanced by hand: 2 bytes for the sound id, 4 each for pageCount and
				// savedValue. If the title ends at offset n, the id is at n, pageCount at n+2,
				// savedValue at n+6 and the text string at n+10.
				String titleText = NetworkClient.readString(payload, index);
				titleId = new Integer(NetworkClient.readShort(payload, index.value));
				index.value += 2;
				// The title's sound id is queued with the other resources so controlPlayer can
				// start it once the screen is ready.
				queueSound(titleId);
				pageCount = NetworkClient.readInt(payload, index.value);
				index.value += 4;
				savedValue = NetworkClient.readInt(payload, index.value);
				index.value += 4;
				textLines = MainCanvas.instance.wrapText(NetworkClient.readString(payload, index), null, -1, null);
				list = NetworkClient.readPackedList(payload, index.value, true, false, false);
				// The title is assigned last, so isReady cannot pass before the text lines and list
				// above are set.
				super.loadResources();
				title = titleText;
				return;
			} else if (code == 0xf222) {
				// Set before parsing so the early returns below, which send a follow-up request,
				// leave the screen waiting for it.
				awaitingReply = true;
				// Bytes 0 to 3 of the payload are skipped; byte 4 is the data flag and the packed
				// entry list starts at offset 5.
				byte flag = payload[4];
				entries = NetworkClient.readPackedList(payload, 5, true, true, false);
				if (flag == 0) {
					// With flag 0, an empty list or a list holding only entry 23 counts as no
					// usable menu.
					if ((entries.size() == 1 && getEntry(0).value == 23) || entries.size() == 0) {
						// A top-level menu asks the server with 0xf221; a sub-menu instead retries
						// the list request with flag 1.
						if (parent == null) {
							NetworkClient.instance.sendPairValue(this, 0xf221, NetworkClient.instance.sessionId, screenId, true);
							return;
						} else {
							dataReceived = true;
							NetworkClient.instance.sendFourValues(this, 0xf222, NetworkClient.instance.sessionId, screenId, mode, (byte) 1, false);
							return;
						}
					}
				} else {
					if (entries.size() == 0) {
						// An empty list even with flag 1 ends the menu: 0xf224 is sent, and its
						// reply switches to the map.
						NetworkClient.instance.sendPairValue(this, 0xf224, NetworkClient.instance.sessionId, screenId, true);
						return;
					}
				}
				for (int i = 0; i < entries.size(); i++) {
					// Icons are queued before loadResources runs again so they load together with
					// the other images.
					queueImage(getEntry(i).iconId);
				}
				super.loadResources();
			} else if (code == 0xf224 || code == 0xf227) {
				controlPlayer(titleId, true, true);
				// The title sound is stopped first, then the menu is replaced by a fresh map
				// screen.
				MainCanvas.instance.replaceScreen(new MapCanvas());
			} else if (code == 0xf310) {
				currentValue = NetworkClient.readInt(payload, 0);
				return;
			} else if (code == 0xf311) {
				if (NetworkClient.readInt(payload, 0) == NetworkClient.instance.sessionId) {
					// Only replies for this session change currentValue; the edit buffer starts
					// over at zero after a successful update.
					currentValue = NetworkClient.readInt(payload, 4);
					editValue = new IntValue(0);
				}
			} else if (code == 0xf340) {
				// Read as numbered entries so onUpdate can show each row's number under the
				// cursor.
				menuItems = NetworkClient.readEntryList(payload, new IntValue(0), -1, true, false, false, true);
			} else if (code == 0xf341) {
				int resourceId = NetworkClient.readInt(payload, 0);
				int menuMode = NetworkClient.readShort(payload, 4);
				// The reply names another menu, which replaces this one as a new top-level menu
				// with data already known to exist.
				MainCanvas.instance.replaceScreen(new MenuScreen(resourceId, menuMode, null, true));
			} else if (code == 0xf3e0) {
				options = NetworkClient.readPackedList(payload, 0, true, false, false);
			} else if (code == 0xf390) {
				listItems = NetworkClient.readPackedList(payload, 0, true, false, false);
			} else if (code == 0xf394) {
				ownEntries = NetworkClient.readPackedList(payload, 0, true, false, false);
			} else if (code == 0xf228) {
				choices = NetworkClient.readPackedList(payload, 0, true, true, false);
			} else if (code == 0xf530) {
				slots = NetworkClient.readPackedList(payload, 0, true, false, false);
			} else if (code == 0xf531) {
				tags = NetworkClient.readPackedList(payload, 0, true, false, false);
			} else if (code == 0xf532) {
				rows = NetworkClient.readPackedList(payload, 0, true, false, false);
			} else if (code == 0xf440 || code == 0xf276) {
				// nothing to store, only clears the awaitingReply state
			} else if (code == 0xf2f8 || code == 0xf2f9) {
				// Unlike 0xf311, a reply for another session returns without clearing
				// awaitingReply.
				if (NetworkClient.readInt(payload, 0) == NetworkClient.instance.sessionId) {
					currentValue = NetworkClient.readInt(payload, 4);
					pageCount = NetworkClient.readInt(payload, 8);
					editValue = new IntValue(0);
					awaitingReply = false;
				}
				return;
			} else if (code == 0xf229) {
				int i = 0;
				// Marks only the selected selected with value 1, all others 0; this assumes the
				// choices list was already loaded.
				while (i < choices.size()) {
					Screen.getVectorEntry(choices, i).value = i == selectedRow ? 1 : 0;
					i++;
				}
			} else if (code == 0xf350 || code == 0xf355) {
				if (battle != null) {
					// The id goes to the GridScreen made when entry 24 or 37 was chosen; without
					// one the reply is dropped.
					battle.battleId = NetworkClient.readInt(payload, 0);
				}
				return;
			} else if (code == 0xf4a0) {
				ItemEntry entry;
				(entry = (ItemEntry) NetworkClient.readItemEntries(payload, 0, true, false, false, false, false, false).elementAt(0)).value = screenId;
				MainCanvas.instance.replaceScreen(new TextInputForm(0x9078, this, entry, this));
			} else if (code == 0xf4c1) {
				// The edited value is saved so it is restored into editValue when item 40 is
				// reselected.
				savedValue = editValue.value;
			} else {
				// Unknown message types return early and leave the awaitingReply state unchanged.
				return;
			}
			// Shared end for the branches that do not return: the reply has been handled, so the
			// screen stops waiting.
			awaitingReply = false;
		}
	}

	public final Screen getChild(int code) {
		// For 0xf221 this returns the screen now on the canvas, or a new map screen when that is
		// this menu itself; for any other code this menu.
		if (code == 0xf221) {
			Screen current = MainCanvas.instance.getCurrentScreen();
			if (current == this) {
				return new MapCanvas();
			}
			return current;
		} else {
			return this;
		}
	}

	public final void onKey(int action) {
		switch (action) {
			case 0: {
				// Going back from a sub-menu returns to the parent; a top-level menu with data
				// sends 0xf224 and lets the reply switch to the map.
				if (parent != null) {
					controlPlayer(titleId, true, true);
					MainCanvas.instance.replaceScreen(parent);
					return;
				} else {
					if (dataReceived) {
						MainCanvas.instance.pushScreen(this);
						NetworkClient.instance.sendPairValue(this, 0xf224, NetworkClient.instance.sessionId, screenId, true);
						return;
					} else {
						controlPlayer(titleId, true, true);
						MainCanvas.instance.replaceScreen(new MapCanvas());
						return;
					}
				}
			}
			case 1: {
				ItemBase item;
				if ((item = getEntry(cursorIndex)) == null) {
					return;
				}
				// Stops the title sound's player without the second flag set by the back path; the
				// value under the cursor then decides the target.
				controlPlayer(titleId, true, false);
				Screen next;
				switch (item.value) {
					case 43: {
						ItemBase selected;
						// Each list-based choice needs a loaded, non-empty list; a null selection
						// does nothing and leaves this screen in place.
						if ((selected = Screen.getVectorEntry(slots, selectedRow)) == null) {
							return;
						}
						next = new ActionRequest(37009, this, selected.value);
						break;
					}
					case 47: {
						ItemBase selected;
						if ((selected = Screen.getVectorEntry(rows, selectedRow)) == null) {
							return;
						}
						next = new ActionRequest(37013, this, selected.value);
						break;
					}
					case 46: {
						ItemBase selected;
						if ((selected = Screen.getVectorEntry(rows, selectedRow)) == null) {
							return;
						}
						// Clearing rows makes onUpdate fetch the list again when this menu is
						// shown next, so the removed row is gone.
						rows = null;
						next = new ActionRequest(37012, this, selected.value);
						break;
					}
					case 45: {
						// Both the value and the rows are cleared before the credentials form
						// opens, so both are reloaded afterwards.
						currentValue = -1;
						rows = null;
						next = new CredentialsForm(37011, this, null, this);
						break;
					}
					case 44: {
						ItemBase selected;
						if ((selected = Screen.getVectorEntry(tags, selectedRow)) == null) {
							return;
						}
						next = new ActionRequest(37010, this, selected.value);
						break;
					}
					case 8: {
						ItemBase selected;
						if ((selected = Screen.getVectorEntry(menuItems, selectedRow)) != null) {
							// currentValue is cleared only when a row exists; the 0xf341 reply
							// then replaces this menu with the chosen one.
							currentValue = -1;
							MainCanvas.instance.pushScreen(this);
							NetworkClient.instance.sendPairValue(this, 0xf341, NetworkClient.instance.sessionId, selected.value, true);
						}
						return;
					}
					case 40: {
						MainCanvas.instance.pushScreen(this);
						// Sends the edited value; its reply stores it in savedValue so entry 40
						// shows it again later.
						NetworkClient.instance.sendTripleValue(this, 0xf4c1, NetworkClient.instance.sessionId, screenId, editValue.value, true);
						return;
					}
					case 12: {
						ItemBase selected;
						if ((selected = Screen.getVectorEntry(listItems, selectedRow)) == null) {
							return;
						}
						currentValue = -1;
						next = new ActionRequest(36893, screenId, this, selected, true);
						break;
					}
					case 22: {
						ItemBase selected;
						if ((selected = Screen.getVectorEntry(options, selectedRow)) == null) {
							return;
						}
						// options is cleared so the list is requested again after the action
						// returns to this menu.
						options = null;
						next = new ActionRequest(36883, this, selected);
						break;
					}
					case 30: {
						ItemBase selected;
						if ((selected = Screen.getVectorEntry(ownEntries, selectedRow)) == null) {
							return;
						}
						next = new ActionRequest(36893, screenId, this, selected, false);
						break;
					}
					case 32: {
						ItemBase selected;
						if ((selected = Screen.getVectorEntry(choices, selectedRow)) == null) {
							return;
						}
						MainCanvas.instance.pushScreen(this);
						// Sends the choice's icon id, not its value; the 0xf229 reply marks the
						// chosen row in choices.
						NetworkClient.instance.sendTripleValue(this, 0xf229, screenId, NetworkClient.instance.sessionId, selected.iconId.intValue(), false);
						return;
					}
					case 51: {
						next = new TextInputForm(37019, this, null, this);
						break;
					}
					case 49: {
						next = new PickListScreen(37017, null, this);
						break;
					}
					case 26: {
						currentValue = -1;
						MainCanvas.instance.pushScreen(this);
						// currentValue is cleared first so the 0xf2f8 reply, which carries the new
						// value and pageCount, is required before the screen is ready again.
						NetworkClient.instance.sendTripleValue(this, 0xf2f8, screenId, NetworkClient.instance.sessionId, editValue.value, true);
						return;
					}
					case 27: {
						currentValue = -1;
						MainCanvas.instance.pushScreen(this);
						NetworkClient.instance.sendTripleValue(this, 0xf2f9, screenId, NetworkClient.instance.sessionId, editValue.value, true);
						return;
					}
					case 52: {
						next = new RoomListScreen(37020, this);
						break;
					}
					case 7: {
						currentValue = -1;
						next = new PickListScreen(36884, screenId, this);
						break;
					}
					case 50: {
						next = new PickListScreen(37018, null, this);
						break;
					}
					case 24: {
						battle = new GridScreen(this);
						// The grid screen is kept in battle so the 0xf350 reply can give it an id
						// after it is already shown.
						MainCanvas.instance.replaceScreen(battle);
						NetworkClient.instance.sendPairValue(this, 0xf350, NetworkClient.instance.sessionId, screenId, true);
						return;
					}
					case 37: {
						battle = new GridScreen(this);
						MainCanvas.instance.replaceScreen(battle);
						NetworkClient.instance.sendPairValue(this, 0xf355, NetworkClient.instance.sessionId, screenId, true);
						return;
					}
					case 38: {
						currentValue = -1;
						MainCanvas.instance.pushScreen(this);
						NetworkClient.instance.sendPairValue(this, 0xf4a0, NetworkClient.instance.sessionId, screenId, true);
						return;
					}
					case 23: {
						MainCanvas.instance.pushScreen(this);
						NetworkClient.instance.sendPairValue(this, 0xf221, NetworkClient.instance.sessionId, screenId, true);
						return;
					}
					case 31: {
						MainCanvas.instance.pushScreen(this);
						NetworkClient.instance.sendPairValue(this, 0xf227, NetworkClient.instance.sessionId, screenId, true);
						return;
					}
					case 29: {
						ItemBase selected;
						if ((selected = Screen.getVectorEntry(list, selectedRow)) == null) {
							return;
						}
						next = new FormItem(36929, this, screenId, selected.value);
						break;
					}
					case 53: {
						ItemBase selected;
						if ((selected = Screen.getVectorEntry(list, selectedRow)) == null) {
							return;
						}
						next = new FormItem(37021, this, screenId, selected.value);
						break;
					}
					case 28: {
						ItemBase selected;
						if ((selected = Screen.getVectorEntry(list, selectedRow)) == null) {
							return;
						}
						next = new FormItem(36928, this, screenId, selected.value);
						break;
					}
					case 39: {
						ItemBase selected;
						if ((selected = Screen.getVectorEntry(list, selectedRow)) == null) {
							return;
						}
						next = new FormItem(36986, this, screenId, selected.value);
						break;
					}
					case 41: {
						ItemBase selected;
						if ((selected = Screen.getVectorEntry(list, selectedRow)) == null) {
							return;
						}
						currentValue = -1;
						next = new FormItem(36999, this, screenId, selected.value);
						break;
					}
					case 16: {
						currentValue = -1;
						next = new ItemMenu(36894, this, screenId);
						break;
					}
					case 6: {
						currentValue = -1;
						next = new ItemMenu(36881, this, screenId);
						break;
					}
					case 34: {
						next = new ItemMenu(36982, this, screenId);
						break;
					}
					case 19: {
						ItemBase selected;
						if ((selected = Screen.getVectorEntry(list, selectedRow)) == null) {
							return;
						}
						currentValue = -1;
						next = new FormItem(36876, this, screenId, selected.value);
						break;
					}
					case 1: {
						currentValue = -1;
						next = new ItemMenu(36879, this, screenId);
						break;
					}
					case 20: {
						ItemBase selected;
						if ((selected = Screen.getVectorEntry(list, selectedRow)) == null) {
							return;
						}
						next = new FormItem(36920, this, screenId, selected.value);
						break;
					}
					case 35: {
						next = new ItemGridScreen(36930, this, screenId);
						break;
					}
					case 18: {
						ItemBase selected;
						if ((selected = Screen.getVectorEntry(list, selectedRow)) == null) {
							return;
						}
						currentValue = -1;
						next = new FormItem(36877, this, screenId, selected.value);
						break;
					}
					case 4: {
						currentValue = -1;
						// Values 2, 3, 4, 10, 17 and 25 open a sub-menu on the same screenId in
						// another mode, with this menu as parent so back returns here.
						next = new MenuScreen(screenId, 1011, this, false);
						break;
					}
					case 2: {
						currentValue = -1;
						next = new MenuScreen(screenId, 1001, this, false);
						break;
					}
					case 36: {
						next = new ItemMenu(36983, this, screenId);
						break;
					}
					case 5: {
						currentValue = -1;
						MainCanvas.instance.pushScreen(this);
						NetworkClient.instance.sendTripleValue(this, 0xf311, NetworkClient.instance.sessionId, screenId, editValue.value, true);
						return;
					}
					case 13: {
						currentValue = -1;
						next = new PickListScreen(36892, screenId, this);
						break;
					}
					case 25: {
						currentValue = -1;
						next = new MenuScreen(screenId, 1006, this, false);
						break;
					}
					case 3: {
						currentValue = -1;
						next = new MenuScreen(screenId, 1009, this, false);
						break;
					}
					case 9: {
						currentValue = -1;
						// Clearing entries makes the next loadResources call request the entry
						// list again.
						entries = null;
						next = new PickListScreen(36886, screenId, this);
						break;
					}
					case 10: {
						currentValue = -1;
						next = new MenuScreen(screenId, 1022, this, false);
						break;
					}
					case 17: {
						currentValue = -1;
						next = new MenuScreen(screenId, 1008, this, false);
						break;
					}
					case 15: {
						MainCanvas.instance.pushScreen(this);
						NetworkClient.instance.sendPairValue(this, 0xf224, NetworkClient.instance.sessionId, screenId, true);
						return;
					}
					case 42: {
						next = new PickListScreen(37005, null, this, this);
						break;
					}
					case 33: {
						currentValue = -1;
						next = new ItemMenu(36981, this, screenId);
						break;
					}
					case 14: {
						currentValue = -1;
						MainCanvas.instance.pushScreen(this);
						NetworkClient.instance.sendPairValue(this, 0xf440, NetworkClient.instance.sessionId, screenId, true);
						return;
					}
					case 48: {
						// The inventory screen is given the bytes 12 and 13 to exclude, and -1 as
						// its third argument.
						byte[] exclude = new byte[]{12, 13};
						next = new InventoryScreen(37016, this, -1, exclude);
						break;
					}
					default:
						return;
				}
				// Every case that sets next reaches here; cases that send a request return earlier
				// and keep this screen.
				MainCanvas.instance.replaceScreen(next);
				return;
			}
			case 2:
			case 3:
				break;
			case 4: {
				// Moves the detail-list row up one; when it passes the top of the view the view
				// scrolls with it, e.g. row 3 with offset 3 becomes row 2 with offset 2.
				if (getEntry(cursorIndex) != null && selectedRow > 0) {
					selectedRow -= 1;
					if (selectedRow < scrollOffset) {
						scrollOffset -= 1;
					}
				}
				return;
			}
			case 5: {
				ItemBase item = getEntry(cursorIndex);
				if (item != null) {
					// The row moves down only while the matching list is loaded and the row is not
					// yet the last one; the argument given to advanceSelection depends on the
					// entry.
					if (item.value == 8 && menuItems != null && selectedRow < menuItems.size() - 1) {
						advanceSelection(2);
					} else if (item.value == 32 && choices != null && selectedRow < choices.size() - 1) {
						advanceSelection(1);
					} else if ((item.value == 12 && listItems != null && selectedRow < listItems.size() - 1) || (item.value == 22 && options != null && selectedRow < options.size() - 1) || (item.value == 30 && ownEntries != null && selectedRow < ownEntries.size() - 1) || (item.value == 43 && slots != null && selectedRow < slots.size() - 1) || (item.value == 44 && tags != null && selectedRow < tags.size() - 1) || ((item.value == 45 || item.value == 46 || item.value == 47) && rows != null && selectedRow < rows.size() - 1) || ((item.value == 18 || item.value == 19 || item.value == 20 || item.value == 28 || item.value == 29 || item.value == 39 || item.value == 41 || item.value == 53) && list != null && selectedRow < list.size() - 1)) {
						advanceSelection(0);
					}
				}
				return;
			}
			case 6: {
				ItemBase item = getEntry(cursorIndex);
				if (item != null && (item.value == 5 || item.value == 26 || item.value == 27 || item.value == 40)) {
					// Only value entries open the digit editor, and it edits editValue in place;
					// other entries fall through to handleCommand.
					MainCanvas.instance.replaceScreen(new DigitEditor(this, editValue));
					return;
				}
				break;
			}
			case 7: {
				controlPlayer(titleId, true, false);
				// The title sound is stopped before switching to the game menu for this screenId
				// and mode.
				MainCanvas.instance.replaceScreen(new GameMenu(this, screenId, mode, true));
				return;
			}
			case 8: {
				MainCanvas.instance.replaceScreen(new ActionRequest(36868, 0xf381, this, screenId, mode));
				return;
			}
			default:
				break;
		}
		// Mode 1008 keeps the selected row when the cursor moves.
		boolean resetRow = mode != 1008;
		// Actions 2 and 3, action 6 on non-value entries, and unknown actions all reach the shared
		// handler with the entry count.
		handleCommand(action, entries.size(), 0, true, resetRow, true, false);
		// On actions 2 and 3 editValue is reset: item 40 gets the saved value, all others start at
		// zero.
		if (action == 2 || action == 3) {
			ItemBase item = getEntry(cursorIndex);
			editValue = new IntValue(item != null && item.value == 40 ? savedValue : 0);
		}
	}
}
