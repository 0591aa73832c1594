/*
 * A list screen whose behaviour is chosen by dataId. loadResources sends the request or requests
 * for that type while entries is null, and onData parses the replies into entries and, for some
 * types, into per-item attributes or sub lists. isReady holds the screen back until the replies it
 * counts have arrived, and onKey turns a selection into a follow-up request or a new screen.
 * loadedCount is the progress counter shared by onData and isReady, and subLists is indexed in
 * step with entries. Replies that finish an action either clear entries so the list is fetched
 * again, or go back to returnScreen.
 */
package unnamed;

import java.util.Vector;

/**
 * Item list screen shared by several screen types.
 */
public final class PickListScreen extends Screen {
	/** The item to be selected upon loading the data from server. */
	private int selectedId;

	/** Selected or other relevant item. */
	private ItemEntry sourceItem;

	/** Counter for items loaded, used to check if all items are loaded yet. */
	private int loadedCount;

	/** Sub lists, one per item. */
	private Vector subLists;

	/** List of text lines associated with the screen. */
	private String[] textLines;

	/** Count text appended to the sub list label. */
	private String countText;

	/** Parent screen to return to. */
	private Screen returnScreen;

	/**
	 * Created when an item of type 36892 is picked; reply 0xF373 writes its first int into this
	 * screen's battleId.
	 */
	private GridScreen battle;
	/**
	 * Only type 36997 creates this; it holds the count of the item under the cursor, is drawn in
	 * the footer and is edited through DigitEditor.
	 */
	private IntValue editValue;

	/**
	 * The id given here is the item seekSelected looks for, and it is also sent as the first or
	 * second value of several requests (0xF370, 0xF323, 0xF3D0, 0xF373).
	 */
	public PickListScreen(int dataId, int id, Screen parent) {
		super(dataId, 5, parent);
		super.queueImage(Screen.ID_DEFAULT_IMAGE);

		// Only type 36997 gets the extra command and an edit value.
		if (super.dataId == 36997) {
			super.queueImage(Screen.ID_BORDER_IMAGE);
			editValue = new IntValue(0);
		}
		selectedId = id;
	}

	/**
	 * For type 36985 the source item's title is wrapped into textLines, which onUpdate draws above
	 * each item's labels.
	 */
	public PickListScreen(int dataId, ItemEntry item, Screen parent, Screen returnTo) {
		super(dataId, 5, parent);
		sourceItem = item;
		returnScreen = returnTo;

		if (dataId == 36985) {
			super.queueImage(Screen.ID_DEFAULT_IMAGE);
			textLines = MainCanvas.instance.wrapText(sourceItem.title, null, -1, null);
		}
	}

	/**
	 * A selectedId of -1 marks the current choice as unknown; for 37017 and 37018, loadResources
	 * asks the server for it and isReady waits until a reply sets it.
	 */
	public PickListScreen(int dataId, String text, Screen parent) {
		super(dataId, 5, parent);

		if (dataId == 36991 || dataId == 37017 || dataId == 37018) {
			selectedId = -1;
			// returnScreen is where replies such as 0xF4A2 or 0xF552 send the user back to.
			returnScreen = parent;
			super.queueImage(Screen.ID_DEFAULT_IMAGE);
		}
		if (dataId == 36991)
			textLines = MainCanvas.instance.wrapText(text, null, -1, null);
	}

	/**
	 * Returns the cached sub list of the selected item.
	 */
	private Vector currentSubList() {
		// subLists stays null until reply 0xF003, and its slots start as null after setSize, so a
		// sub list not yet received also yields null.
		if (subLists != null) {
			synchronized (subLists) {
				if (cursorIndex < 0 || cursorIndex >= subLists.size())
					return null;
				return (Vector)subLists.elementAt(cursorIndex);
			}
		}
		return null;
	}

	/**
	 * Finds an item based on the variable 'selectedId' and selects/scrolls to it.
	 */
	private void seekSelected() {
		// Linear search where the first match wins; if no entry matches, the cursor is left where
		// it was. Type 37017 matches on the icon id and all other types match on value.
		for (short i = 0; i < super.entries.size(); i++) {			
			int id;
			if (super.dataId == 37017) {
				id = getEntry(i).iconId.intValue();
			} else id = getEntry(i).value;

			if (id == selectedId) {
				setCursor(i, -1);
				break;
			}
		}
	}

	/**
	 * Parses an entry list starting at the given offset and copies it into an array so it can be
	 * stored as an item's attributes.
	 */
	private static NumberedItem[] readItems(byte[] data, IntValue offset) {
		Vector info = NetworkClient.readEntryList(data, offset, -1, false, false, true, false);
		NumberedItem[] out = new NumberedItem[info.size()];
		info.copyInto(out);

		return out;
	}

	public final boolean onPointer(int x, int y) {
		return handleTouch(x, y, MainCanvas.instance.titleY, MainCanvas.instance.footerY, true, true, super.entries.size(), true);
	}

	public final void onUpdate() {
		super.drawTitle();		
		super.drawList(super.entries, true, super.dataId == 36997, false, false);

		if (super.dataId == 36964) {
			super.drawLabels(parent == null ? -1 : 2, 1, null, null);
		} else if (super.dataId == 36886) {
			super.drawLabels(3, -1, null, null);
		} else {
			super.drawLabels(2, 1, null, null);
		}

		// Type 36884 draws the selected item's sub list under a heading made of string 3 followed
		// by countText, instead of the item details below.
		if (super.dataId == 36884) {
			Vector items = currentSubList();
			super.drawTextList(null, new StringBuffer().append(super.getString(3)).append(countText).toString(), items, false);
			return;
		}

		ItemEntry item = (ItemEntry)getEntry(super.cursorIndex);
		if (item == null)
			return;

		// Level 0 or 1 records which flag of a 0xF320 reply created the entry, and picks the
		// second label.
		if (super.dataId == 36886)
			super.drawLabels(-1, item.level == 0 ? 1 : 2, null, null);

		// Types 36892 and 36886 show the item's attributes, 36997 shows its labels plus the
		// editable count in the footer, and every other type shows textLines above the labels.
		if (super.dataId == 36892 || super.dataId == 36886) {
			drawMenuItems(0, null, item.attributes, null);
		} else if (super.dataId == 36997) {
			int x = MainCanvas.instance.panelLeftX;
			int y = MainCanvas.instance.headerY;

			drawStringLists(2, null, item.labels, true);
			super.drawFooter(x, y, 3, editValue);
		} else {
			drawStringLists(0, textLines, item.labels, true);
		}
	}

	/**
	 * Always requires base readiness and a loaded entry list; the type checks below add the
	 * per-type conditions.
	 */
	public final boolean isReady() {
		boolean ok = (super.isReady() && super.entries != null);

		// Type 36884 also needs one sub-list reply per item (loadedCount equal to the entry
		// count), the sub-list vector and the count text.
		if (super.dataId == 36884)
			return (ok && super.entries.size() == loadedCount && subLists != null && countText != null);
		// Type 36892 counts its attribute replies up to the item count, 36886 its info replies down to 0.
		if (super.dataId == 36892 || super.dataId == 36886)
			return (ok && loadedCount == (super.dataId == 36892 ? super.entries.size() : 0));
		// For these types, seekSelected runs each time this check passes, moving the cursor onto
		// the selected item.
		if (super.dataId == 36972 || super.dataId == 36974 || super.dataId == 37017 || super.dataId == 37018) {
			if ((ok = (ok && selectedId != -1)))
				seekSelected();
		}
		return ok;
	}

	/**
	 * List requests go out only while entries is null, so clearing entries and calling this again
	 * refetches the list.
	 */
	public final void loadResources() {
		super.loadResources();

		if (super.entries == null) {
			if (super.dataId == 36965) {
				NetworkClient.instance.sendByteValue(this, 0xF471, sourceItem.value, sourceItem.level);
			} else if (super.dataId == 36964 || super.dataId == 37018) {
				NetworkClient.instance.sendStrings(this, 0xF470, null, false);
			} else if (super.dataId == 36892) {
				NetworkClient.instance.sendPairValue(this, 0xF370, selectedId, NetworkClient.instance.sessionId, true);
			} else if (super.dataId == 36884) {
				NetworkClient.instance.sendFlagValue(this, 0xF003, NetworkClient.instance.sessionId, true);
			} else if (super.dataId == 36972) {
				// Types 36972 and 36974 send two requests: one for the list, and one whose reply
				// (0xF485 or 0xF487) supplies selectedId.
				NetworkClient.instance.sendStrings(this, 0xF480, null, false);
				NetworkClient.instance.sendStrings(this, 0xF485, null, false);
			} else if (super.dataId == 36974) {
				NetworkClient.instance.sendStrings(this, 0xF481, null, false);
				NetworkClient.instance.sendStrings(this, 0xF487, null, false);
			} else if (super.dataId == 36886) {
				NetworkClient.instance.sendPairValue(this, 0xF323, NetworkClient.instance.sessionId, selectedId, true);
			} else if (super.dataId == 36985 || super.dataId == 36991) {
				NetworkClient.instance.sendStrings(this, 0xF4A1, null, false);
			} else if (super.dataId == 36996) {
				NetworkClient.instance.sendFlagValue(this, 0xF4E0, NetworkClient.instance.sessionId, true);
			} else if (super.dataId == 36997) {
				NetworkClient.instance.sendFlagValue(this, 0xF4F0, NetworkClient.instance.sessionId, true);
			} else if (super.dataId == 37001) {
				NetworkClient.instance.sendFlagValue(this, 0xF512, NetworkClient.instance.sessionId, true);
			} else if (super.dataId == 37003) {
				NetworkClient.instance.sendStrings(this, 0xF516, null, false);
			} else if (super.dataId == 37005) {
				NetworkClient.instance.sendStrings(this, 0xF518, null, true);
			} else if (super.dataId == 37017) {
				NetworkClient.instance.sendStrings(this, 0xF550, null, false);
			}
		}
		// The count text is fetched separately; the 0xF3D1 path resets it to null so that this
		// request is sent again.
		if (countText == null && super.dataId == 36884) {
			NetworkClient.instance.sendFlagValue(this, 0xF310, NetworkClient.instance.sessionId, true);
		}
		// While the current choice is unknown, ask for the text and id that reply 0xF551 or 0xF560
		// fills in.
		if (selectedId == -1) {
			if (super.dataId == 37017) {
				NetworkClient.instance.sendFlagValue(this, 0xF551, NetworkClient.instance.sessionId, true);
			} else if (super.dataId == 37018) {
				NetworkClient.instance.sendFlagValue(this, 0xF560, NetworkClient.instance.sessionId, true);
			}
		}
	}

	public final void onData(byte kind, byte requestId, int code, byte[] payload) {
		super.onData(kind, requestId, code, payload);

		if (kind == 0) {
			if (code == 0xF373) {
				if (battle != null)
					battle.battleId = NetworkClient.readInt(payload, 0);
			} else if (code == 0xF471 || code == 0xF470 || code == 0xF480 || code == 0xF481 || code == 0xF4A1 || code == 0xF4E0 || code == 0xF4F0 || code == 0xF512 || code == 0xF516 || code == 0xF518 || code == 0xF550) {
				// awaitingReply stays true while the list is rebuilt and its icons are queued, and
				// is cleared once loading has been started.
				super.awaitingReply = true;
				super.entries = NetworkClient.readItemEntries(payload, 0, (code != 0xF4A1), (code == 0xF470), false, false, (code != 0xF4A1 && code != 0xF518 && code != 0xF550), (code == 0xF4F0));

				for (int i = 0; i < super.entries.size(); i++) {
					ItemEntry item = (ItemEntry)getEntry(i);
					// Every entry inherits the source item's level when one was given.
					if (sourceItem != null)
						item.level = sourceItem.level;
					
					// Only the selected item seeds editValue.
					if (i == super.cursorIndex && editValue != null)
						editValue.value = item.count;
					// Each title is pre-wrapped into labels, which drawStringLists and the scroll
					// limit in onKey both use.
					item.labels = MainCanvas.instance.wrapText(item.title, null, -1, null);
					super.queueImage(item.iconId);
				}
				super.loadResources();
				super.awaitingReply = false;
			} else if (code == 0xF485 || code == 0xF487) {
				selectedId = NetworkClient.readInt(payload, 0);
			} else if (code == 0xF370) {				
				// Resets the counter, then sends one attribute request per item. Each matching
				// 0xF371 reply adds one, and type 36892 is ready only when the counter equals the
				// item count; for example, three items are ready after the third reply.
				loadedCount = 0;				
				super.entries = NetworkClient.readItemEntries(payload, 0, true, false, true, false, true, false);

				// Send attribute list request for all items.
				for (int i = 0; i < super.entries.size(); i++) {
					ItemBase item = getEntry(i);
					super.queueImage(item.iconId);
					NetworkClient.instance.sendFlagValue(this, 0xF371, item.value, true);
				}
				super.loadResources();
			} else if (code == 0xF371) {
				int itemId = NetworkClient.readInt(payload, 0);

				// Store attributes and increase counter.
				synchronized (super.entries) {
					for (int i = 0; i < super.entries.size(); i++) {
						ItemEntry item;
						if ((item = (ItemEntry)getEntry(i)).value == itemId) {							
							// The attribute list starts at byte 4, after the item id; a reply
							// whose id matches no entry is not counted.
							item.attributes = readItems(payload, new IntValue(4));
							loadedCount++;
							break;
						}
					}
				}
			} else if (code == 0xF003) {
				// A reply is only used when its first int equals this session's id; the packed
				// list follows at byte 4.
				if (NetworkClient.readInt(payload, 0) == NetworkClient.instance.sessionId) {
					loadedCount = 0;
					super.entries = NetworkClient.readPackedList(payload, 4, true, true, false);
					// Null slots sized to the entry list let each 0xF3D0 reply be placed at its
					// item's index whatever order the replies arrive in.
					subLists = new Vector();
					subLists.setSize(super.entries.size());
					
					// Send sub list request for all items.
					for (int i = 0; i < super.entries.size(); i++) {
						ItemBase item = getEntry(i);
						super.queueImage(item.iconId);
						NetworkClient.instance.sendPairValue(this, 0xF3D0, selectedId, item.value, true);
					}
					super.loadResources();
				}
			} else if (code == 0xF3D0) {
				synchronized (subLists) {									
					int itemId = NetworkClient.readInt(payload, 0);

					// Store the sub list at the matching item's index.
					for (int i = 0; i < super.entries.size(); i++) {
						if (getEntry(i).value != itemId)
							continue;

						Vector info = NetworkClient.readPackedList(payload, 4, true, false, false);
						subLists.setElementAt(info, i);
						loadedCount++;
						break;
					}
				}
			} else if (code == 0xF3D1) {
				// Reply to picking a sub item in onKey. It resets the row and scroll, lowers
				// loadedCount so that isReady waits for the sub list requested again for that
				// item, and clears countText so that loadResources asks for it again. The entry
				// list itself is kept because entries is not null.
				synchronized (subLists) {
					int itemId = NetworkClient.readInt(payload, 0);
					for (int i = 0; i < super.entries.size(); i++) {
						ItemBase item;
						if ((item = getEntry(i)).value != itemId)
							continue;

						super.selectedRow = 0;
						super.scrollOffset = 0;
						loadedCount--;

						NetworkClient.instance.sendPairValue(this, 0xF3D0, selectedId, item.value, true);

						// Make sure we start fresh.
						countText = null;
						loadResources();
						super.awaitingReply = false;
						break;
					}
				}
			} else if (code == 0xF310) {
				countText = String.valueOf(NetworkClient.readInt(payload, 0));
			} else if (code == 0xF486) {
				// The item under the cursor becomes the current choice, so seekSelected keeps the
				// cursor on it.
				ItemEntry item;
				if ((item = (ItemEntry)getEntry(super.cursorIndex)) != null)
					selectedId = item.value;
				super.awaitingReply = false;
			} else if (code == 0xF488) {
				// The four strings are read in sequence from one shared offset, in the order
				// phone, name, type, id, and are passed to ActionRequest in a different order.
				IntValue offset = new IntValue(0);
				String phone = NetworkClient.readString(payload, offset);
				String name = NetworkClient.readString(payload, offset);
				String type = NetworkClient.readString(payload, offset);
				String id = NetworkClient.readString(payload, offset);

				MainCanvas.instance.replaceScreen(new ActionRequest(this, type, id, phone, name));
				super.awaitingReply = false;
			} else if (code == 0xF323) {
				// The payload is a run of 2-byte ids; for example, a 6-byte payload gives three
				// ids. loadedCount is set to that count and each 0xF320 reply lowers it, so type
				// 36886 is ready once it reaches 0.
				int[] ids = new int[(payload.length >> 1)];

				for (int i = 0, j = 0; i < payload.length; i += 2, j += 2) {
					ids[(j >> 1)] = NetworkClient.readShort(payload, i);
				}
				loadedCount = ids.length;
				super.entries = new Vector();

				// Send info request for all items.
				for (int i = 0; i < loadedCount; i++) {
					NetworkClient.instance.sendPairValue(this, 0xF320, selectedId, ids[i], false);
				}
			} else if (code == 0xF320) {
				// Layout: short value, two flag bytes, short icon id, then the attribute list from
				// byte 6. Each flag equal to 1 adds an entry with level 0 or 1, so one id can
				// yield zero, one or two entries sharing the same attributes.
				int itemValue = NetworkClient.readShort(payload, 0);
				byte flagA = payload[2];
				byte flagB = payload[3];
				Integer boxed = new Integer(NetworkClient.readShort(payload, 4));
				NumberedItem[] attributes = readItems(payload, new IntValue(6));

				if (flagA == 1) {
					ItemEntry newItem = new ItemEntry();
					newItem.value = itemValue;
					newItem.iconId = boxed;
					newItem.attributes = attributes;
					newItem.level = 0;

					super.queueImage(newItem.iconId);
					super.loadResources();
					super.entries.addElement(newItem);
				}
				if (flagB == 1) {
					ItemEntry newItem = new ItemEntry();
					newItem.value = itemValue;
					newItem.iconId = boxed;
					newItem.attributes = attributes;
					newItem.level = 1;
					
					super.queueImage(newItem.iconId);
					super.loadResources();
					super.entries.addElement(newItem);
				}
				// Counted down for every reply, even when neither flag added an entry.
				loadedCount--;
			} else if (code == 0xF321 || code == 0xF322 || code == 0xF4E1 || code == 0xF4F1) {
				// These replies clear the list and call loadResources, so the current type's list
				// is requested again.
				super.entries = null;
				loadResources();
				super.awaitingReply = false;
			} else if (code == 0xF4A2 || code == 0xF4DB || code == 0xF513 || code == 0xF552 || code == 0xF561) {
				MainCanvas.instance.replaceScreen(returnScreen);
				super.awaitingReply = false;
			} else if (code == 0xF551 || code == 0xF560) {
				textLines = MainCanvas.instance.wrapText(NetworkClient.readString(payload, new IntValue(4)), null, -1, null);
				selectedId = NetworkClient.readInt(payload, 0);
			}
		}
	}

	/**
	 * Code 0xF373 clears the list and the counter so that the next loadResources requests the list
	 * again. The listed codes return parent, and every other code returns this screen.
	 */
	public final Screen getChild(int code) {
		if (code == 0xF373) {
			super.entries = null;
			loadedCount = 0;
		} else if (code == 0xF323 || code == 0xF518 || code == 0xF487 || code == 0xF551 || code == 0xF560) {
			return parent;
		}
		return this;
	}

	public final void onKey(int action) {
		// Action 1 acts on the selection, 5 scrolls down, 6 opens the count editor and 10 acts on
		// a sub item; all other actions, and cases that fall through, go to handleCommand.
		if (action == 1) {
			if (super.dataId == 36884) {
				ItemBase item = getEntry(super.cursorIndex);
				// Type 36884 needs both the item under the cursor and the selected row of its sub
				// list before sending 0xF3D1.
				ItemBase sub = getVectorEntry(currentSubList(), super.selectedRow);
				if (item != null && sub != null) {
					MainCanvas.instance.pushScreen(this);
					NetworkClient.instance.sendTripleValue(this, 0xF3D1, selectedId, item.value, sub.value, true);
				}
				return;
			}
			ItemEntry item = (ItemEntry)getEntry(super.cursorIndex);
			if (item == null)
				return;

			if (super.dataId == 36965) {
				MainCanvas.instance.replaceScreen(new CredentialsForm(36963, this, item, returnScreen));
			} else if (super.dataId == 36964) {
				MainCanvas.instance.replaceScreen(new PickListScreen(36965, item, this, returnScreen));
			} else if (super.dataId == 36972) {
				MainCanvas.instance.pushScreen(this);
				NetworkClient.instance.sendFlagValue(this, 0xF486, item.value, true);
			} else if (super.dataId == 36974) {
				MainCanvas.instance.pushScreen(this);
				NetworkClient.instance.sendStringsWithId(this, 0xF488, item.value, null, false, -1);
			} else if (super.dataId == 36985) {
				MainCanvas.instance.pushScreen(this);
				NetworkClient.instance.sendStringsWithId(this, 0xF4A2, sourceItem.value, new String[] {sourceItem.title}, true, item.iconId.intValue());
			} else if (super.dataId == 36991) {
				MainCanvas.instance.pushScreen(this);
				NetworkClient.instance.sendPairValue(this, 0xF4DB, NetworkClient.instance.sessionId, item.iconId.intValue(), false);
			} else if (super.dataId == 36996) {
				MainCanvas.instance.pushScreen(this);
				NetworkClient.instance.sendPairValue(this, 0xF4E1, NetworkClient.instance.sessionId, item.value, true);
			} else if (super.dataId == 37001) {
				MainCanvas.instance.pushScreen(this);
				NetworkClient.instance.sendPairValue(this, 0xF513, NetworkClient.instance.sessionId, item.value, true);
			} else if (super.dataId == 37003) {
				// The chosen item's value is written into the shared source item before it is
				// handed to the text form.
				sourceItem.value = item.value;
				MainCanvas.instance.replaceScreen(new TextFieldForm(this, sourceItem, returnScreen));
			} else if (super.dataId == 37017) {
				MainCanvas.instance.pushScreen(this);
				NetworkClient.instance.sendPairValue(this, 0xF552, NetworkClient.instance.sessionId, item.iconId.intValue(), false);
			} else if (super.dataId == 37018) {
				MainCanvas.instance.pushScreen(this);
				NetworkClient.instance.sendPairValue(this, 0xF561, NetworkClient.instance.sessionId, item.value, true);
			} else if (super.dataId == 36997 && editValue != null) {
				MainCanvas.instance.pushScreen(this);
				// Sends the chosen item's value together with the count edited through editValue.
				NetworkClient.instance.sendTripleValue(this, 0xF4F1, NetworkClient.instance.sessionId, item.value, editValue.value, true);
			} else if (!super.awaitingReply && super.dataId == 36892) {
				// The grid screen receives the value from reply 0xF373 through battle.
				battle = new GridScreen(parent);
				MainCanvas.instance.replaceScreen(battle);
				// Clears the list and the counter so that this screen reloads when it is shown
				// again.
				super.entries = null;

				loadedCount = 0;
				NetworkClient.instance.sendTripleValue(this, 0xF373, selectedId, NetworkClient.instance.sessionId, item.value, true);
			} else if (!super.awaitingReply && super.dataId == 36886) {
				MainCanvas.instance.pushScreen(this);
				// The request code follows the entry's level: entries made from the first flag of
				// 0xF320 use 0xF321, and those from the second use 0xF322.
				NetworkClient.instance.sendTripleValue(this, (item.level == 0 ? 0xF321 : 0xF322), NetworkClient.instance.sessionId, selectedId, item.value, false);
			}
			return;
		} else if (action == 5) {
			if (super.dataId == 36884) {
				Vector list;
				// Moves down only while the selected row is above the last row of the sub list.
				if ((list = currentSubList()) != null && super.selectedRow < list.size() - 1)
					super.advanceSelection(1);
				return;
			}

			// Scroll the text down while more lines remain.
			ItemEntry item = (ItemEntry)getEntry(super.cursorIndex);
			if (super.dataId != 36892 && super.dataId != 36886) {
				int extra = (textLines == null ? 0 : textLines.length);
				// Scrolling stops when the last line is on screen; for labels the text lines add
				// to the length, for attributes one extra row does.
				if (item == null || item.labels == null || super.scrollOffset >= item.labels.length - MainCanvas.instance.visibleRows + extra)
					return;
			} else if (item == null || item.attributes == null || super.scrollOffset >= item.attributes.length - MainCanvas.instance.visibleRows + 1) {
				return;
			}
			// Example: with 10 label lines, 2 text lines and 6 visible rows, scrolling stops at
			// offset 6; with 8 attributes and 6 rows, it stops at 3.
			super.scrollOffset++;
			return;
		} else if (action == 6) {
			if (editValue != null) {
				// Only type 36997 has an editValue, so action 6 does nothing for every other type.
				MainCanvas.instance.replaceScreen(new DigitEditor(this, editValue));
			}
			return;
		} else if (action == 10) {
			if (super.dataId == 36884) {
				ItemBase item;				
				if ((item = getVectorEntry(currentSubList(), super.selectedRow)) != null) {
					MainCanvas.instance.replaceScreen(new ActionRequest(36969, this, item));
				}
				return;
			}
		}

		// The entry count passed here is 0 while the list is unloaded; the remaining flags depend
		// on the type.
		super.handleCommand(action, (super.entries == null ? 0 : super.entries.size()), 0, (super.dataId == 36884), true, (super.dataId == 36892), false);

		// Moving the selection reloads editValue from the new item.
		if (editValue != null) {
			ItemEntry item = (ItemEntry)getEntry(super.cursorIndex);
			editValue.value = (item == null ? 0 : item.count);
		}
	}
}
