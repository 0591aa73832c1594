/*
 * Shows one clan's details across tabs, where cursorIndex picks the tab. loadResources requests
 * the clan info, the member list and, for 36987, the entry list, each only while its field is
 * still null. onData fills those fields, and isReady stays false until all the needed ones are
 * present. Action 1 acts on the current tab by opening a form, picker or confirm dialog, or by
 * sending a request. Confirmations come back through returnToPrevious, which sends the request.
 * Clearing infoLines after an edit makes the next loadResources fetch the clan info again.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Clan screen with tabs chosen by cursorIndex; 36987 has nine tabs and a members list, others
 * three.
 */
public final class ClanScreen extends ItemListScreen {
	/**
	 * These five image ids are queued only on tall screens and drawn as the row icons by
	 * drawRowItem.
	 */
	private Integer idName = new Integer(41354);
	private Integer idPhone = new Integer(41352);
	private Integer idEmail = new Integer(41353);
	private Integer idAddress = new Integer(41355);
	private Integer idNotes = new Integer(41360);

	/**
	 * Filled from the 62673 reply. Its options are then used to seed editValue.
	 */
	private ItemSpec clan;
	private Vector members;
	private String[] infoLines;
	/**
	 * Shared with the DigitEditor opened from tab 5, so edits there are the value sent with 62685.
	 */
	private IntValue editValue;

	public ClanScreen(int id, Screen parent) {
		super(id, parent);
		// 36987 gets nine tab labels and every other id three; items.length is passed to
		// handleCommand as the tab count.
		items = (dataId == 36987 ? new Integer[] { new Integer(32825), new Integer(32837), new Integer(32838),
				new Integer(32839), new Integer(32840), new Integer(32841), new Integer(32842), new Integer(32843),
				new Integer(32844) } : new Integer[] { new Integer(32825), new Integer(32836), new Integer(32837) } );
		// The 160 threshold matches onUpdate: shorter screens draw only the wrapped infoLines, so
		// the icons are not needed.
		if (MainCanvas.instance.viewHeight >= 160) {
			queueImage(idName);
			queueImage(idPhone);
			queueImage(idEmail);
			queueImage(idAddress);
			queueImage(idNotes);
			queueImage(Screen.ID_DEFAULT_IMAGE);
		}
		queueImage(Screen.ID_BORDER_IMAGE);
	}

	public final void onUpdate() {
		super.onUpdate();
		// Tab 1 lists records (36987 only) and tab 2 lists members; other tabs draw the clan
		// fields.
		Vector list = (dataId == 36987 && cursorIndex == 1 ? entries : (cursorIndex == 2 ? members : null));
		// The label argument grows with the tab, for example 7 on tab 2.
		drawLabels(4, 5 + cursorIndex, null, null);
		int x = MainCanvas.instance.panelLeftX;
		int y = MainCanvas.instance.headerY;
		switch (cursorIndex) {
		case 5:
			drawFooter(x, y, 3, editValue);
			break;
		default:
			if (list == null) {
				if (MainCanvas.instance.viewHeight < 160) drawStringLists(0, null, infoLines, true);
				else {
					// Each text line moves y down by rowSpacing + 1.
					MainCanvas.instance.tertiaryFont.drawText(clan.name, x, y, Graphics.TOP | Graphics.LEFT);
					y += MainCanvas.instance.rowSpacing + 1;
					MainCanvas.instance.tertiaryFont.drawText(getString(2) + String.valueOf(clan.value), x, y, Graphics.TOP | Graphics.LEFT);
					y += MainCanvas.instance.rowSpacing + 1;
					MainCanvas.instance.tertiaryFont.drawText(clan.subtitle, x, y, Graphics.TOP | Graphics.LEFT);
					y += MainCanvas.instance.rowSpacing + 1;
					if (clan.iconId != null) {
						Image image = getImage(clan.iconId);
						// The icon row is centred on the image: with a height of 20, y moves 10
						// before the row and 12 after it.
						y += (image.getHeight() >> 1);
						x = MainCanvas.instance.tertiaryFont.drawText(getString(1), x, y, Graphics.VCENTER | Graphics.LEFT);
						MainCanvas.instance.drawImage(image, x, y, Graphics.VCENTER | Graphics.LEFT);
						y += (image.getHeight() >> 1) + 2;
					}
					x = MainCanvas.instance.panelLeftX;
					// drawRowItem returns the next x, so two items share a row; the second row
					// starts the idName image height plus 2 lower.
					x = drawRowItem(idName, idNotes, 5, clan, x, y);
					drawRowItem(idPhone, idNotes, 61, clan, x, y);
					y += getImage(idName).getHeight() + 2;
					x = MainCanvas.instance.panelLeftX;
					x = drawRowItem(idEmail, idNotes, 62, clan, x, y);
					drawRowItem(idAddress, idNotes, 59, clan, x, y);
				}
			} else drawTextList(clan.subtitle, null, list, cursorIndex == 2);
			break;
		}
	}

	public final boolean isReady() {
		// infoLines and members are always required, while entries is required only for 36987.
		boolean hasResponse = super.isReady() && infoLines != null && members != null;
		if (dataId == 36987) return hasResponse && entries != null;
		else return hasResponse;
	}

	public final void loadResources() {
		super.loadResources();
		// Each request is sent only for a field still null, so a repeat call fetches only what was
		// cleared.
		if (dataId == 36987 && entries == null) NetworkClient.instance.sendFlagValue(this, 62675, NetworkClient.instance.sessionId, true);
		if (members == null) NetworkClient.instance.sendFlagValue(this, 62676, NetworkClient.instance.sessionId, true);
		if (infoLines == null) NetworkClient.instance.sendFlagValue(this, 62673, NetworkClient.instance.sessionId, true);
	}

	public final void onData(byte kind, byte requestId, int code, byte[] payload) {
		super.onData(kind, requestId, code, payload);
		if (kind != 0) return;
		else if (code == 62673) {
			IntValue offset = new IntValue(0);
			// readItem advances offset, so the info string below is read after the item.
			clan = NetworkClient.readItem(payload, offset, true, true, false, false, true, false, true, false);
			// 65535 marks a missing icon
			if (clan.iconId.intValue() == 65535) clan.iconId = null;
			queueImage(clan.iconId);
			// The primary options are copied into secondaryOptions so that findSecondary can
			// search them.
			clan.secondaryOptions = clan.primaryOptions;
			// This loads the icon that was just queued.
			super.loadResources();
			ItemBase option = clan.findSecondary(25);
			// The edit value starts from option 25, or 0 when the clan has none.
			editValue = new IntValue(option == null ? 0 : option.value);
			infoLines = MainCanvas.instance.wrapText(NetworkClient.readString(payload, offset), null, -1, null);
			return;
		} else if (code == 62675) {
			entries = NetworkClient.readPackedList(payload, 0, true, false, true);
			return;
		} else if (code == 62676) {
			members = NetworkClient.readEntryList(payload, new IntValue(0), -1, true, true, false, false);
			return;
		} else if (code == 62685) loadResources();
		else if (code == 62681 || code == 62686) MainCanvas.instance.replaceScreen(parent);
		else if (code == 62682) {
			// Removes the member at selectedRow, which is the row confirmed in returnToPrevious,
			// then resets the list position.
			members.removeElementAt(selectedRow);
			selectedRow = 0;
			scrollOffset = 0;
		} else if (code != 62678) return;
		awaitingReply = false;
	}

	public final void onKey(int action) {
		boolean scrollable = false;
		switch (action) {
		case 1:
			switch (cursorIndex) {
			case 1:
				// On 36987, tab 1 sends the selected entry; on 36988 it asks to confirm with code
				// 62681 instead.
				if (dataId == 36987) {
					ItemBase item = getVectorEntry(entries, selectedRow);
					if (item != null) {
						MainCanvas.instance.pushScreen(this);
						NetworkClient.instance.sendPairValue(this, 62678, NetworkClient.instance.sessionId, item.value, true);
					}
				} else if (dataId == 36988) MainCanvas.instance.replaceScreen(new ConfirmDialog(36993, this, 62681, clan.name));
				return;
			case 0:
				MainCanvas.instance.replaceScreen(new TextInputForm(36989, this, null, null));
				return;
			case 2:
				if (dataId == 36987) {
					ItemBase item = getVectorEntry(members, selectedRow);
					if (item != null) MainCanvas.instance.replaceScreen(new ConfirmDialog(36994, this, 62682, item.title));
				}
				return;
			case 6:
				MainCanvas.instance.replaceScreen(new PickListScreen(36997, -1, this));
				return;
			case 7:
				MainCanvas.instance.replaceScreen(new PickListScreen(36996, -1, this));
				return;
			case 8:
				MainCanvas.instance.replaceScreen(new ConfirmDialog(36995, this, 62686, clan.name));
				return;
			case 3:
				MainCanvas.instance.replaceScreen(new PickListScreen(36991, clan.name, this));
				// Clearing infoLines makes the clan info reload after the picker returns.
				infoLines = null;
				return;
			case 4:
				MainCanvas.instance.replaceScreen(new TextInputForm(36992, this, clan, this));
				infoLines = null;
				return;
			case 5:
				MainCanvas.instance.pushScreen(this);
				NetworkClient.instance.sendPairValue(this, 62685, NetworkClient.instance.sessionId, editValue.value, true);
				infoLines = null;
				return;
			default:
				return;
			}
		case 4:
			// Only the list tabs, entries on 36987 and members, scroll.
			scrollable = (dataId == 36987 && cursorIndex == 1 || cursorIndex == 2);
			break;
		case 5:
			// The selection advances only while it is not on the last row: with 3 members and
			// selectedRow 2, nothing moves.
			if (dataId == 36987 && cursorIndex == 1 && selectedRow < entries.size() - 1 ||
					cursorIndex == 2 && selectedRow < members.size() - 1) advanceSelection(1);
			return;
		case 6:
			if (cursorIndex == 5) {
				// The editor changes editValue in place, and tab 5's action 1 then sends it.
				MainCanvas.instance.replaceScreen(new DigitEditor(this, editValue));
				return;
			}
			break;
		}
		handleCommand(action, items.length, 0, scrollable, true, true, false);
	}

	public final void returnToPrevious(int code) {
		// Delete and similar confirmations arrive here as request codes and are sent with the session
		// id; 62682 also sends the selectedRow entry.
		if (code == 62681 || code == 62686) {
			MainCanvas.instance.pushScreen(this);
			NetworkClient.instance.sendFlagValue(this, code, NetworkClient.instance.sessionId, true);
		} else if (code == 62682) {
			ItemBase item = getVectorEntry(members, selectedRow);
			if (item != null) {
				MainCanvas.instance.pushScreen(this);
				NetworkClient.instance.sendPairValue(this, code, NetworkClient.instance.sessionId, item.value, true);
			}
		} else super.returnToPrevious(code);
	}
}
