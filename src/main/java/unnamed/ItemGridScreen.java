/*
 * Shows a server-supplied set of pieces on a six-by-two grid, lets the user move them with a
 * cursor, and sends the new layout back. loadResources asks for the piece list, with dataId
 * choosing the request, and for a record table. onData then queues each piece's icon and requests
 * its details, adding each detailed piece to entries once it matches a listed item by value.
 * isReady holds off until every listed piece has its details and the record table is in. A piece's
 * column and row live in its primary entries 38 and 39, which onKey rewrites on a drop and
 * onUpdate reads to draw.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ItemGridScreen extends Screen {
	/**
	 * Image ids queued in the constructor and fetched with getImage; this one is drawn at every
	 * piece's cell.
	 */
	private final Integer pieceImageId = new Integer(40969);
	
	/**
	 * Drawn over the cursor cell, and also over the held piece's cell while one is held.
	 */
	private final Integer cursorImageId = new Integer(41235);
	
	/**
	 * Sent as the value of the 62209 list request when dataId is 36930.
	 */
	private int slotIndex;
	
	/**
	 * Summary list from the 61443 or 62209 reply; it gives icon and title to the detailed items
	 * and sets how many entries isReady waits for.
	 */
	private Vector serverItems;
	
	/**
	 * Cursor cell: cursorX runs 0 to 5 and cursorY 0 to 1, with row 1 drawn 16 pixels above row 0.
	 */
	private int cursorX, cursorY;
	
	/**
	 * Piece picked up with action 6 and not yet dropped; null when nothing is held.
	 */
	private ItemSpec selectedPiece;
	
	/**
	 * Records from the 62129 reply, looked up by value for option 37 in the details panel.
	 */
	private Vector itemRecords;
	
	public ItemGridScreen(int dataId, Screen parent, int slotIndex) {
		super(dataId, 7, parent);
		queueImage(pieceImageId);
		queueImage(cursorImageId);
		cursorX = 0;
		cursorY = 0;
		entries = new Vector();
		this.slotIndex = slotIndex;
	}
	
	/**
	 * Linear search by value that returns the first match or null; on null the panel leaves that
	 * value line blank.
	 */
	private ItemBase findRecordById(int id) {
		int i = 0;
		for (; i < itemRecords.size(); i++) {
			ItemBase result = (ItemBase)itemRecords.elementAt(i);
			if (result != null && result.value == id) return result;
		}
		return null;
	}
	
	/**
	 * Returns the first entry whose entries 38 and 39 both equal the cell. A piece missing either
	 * entry never matches here, although onUpdate draws it at 0 in that case.
	 */
	private ItemSpec findPieceAt(int x, int y) {
		int i = 0;
		for (; i < entries.size(); i++) {
			ItemSpec piece = (ItemSpec)getEntry(i);
			ItemBase xEntry = piece.findPrimary(38);
			ItemBase yEntry = piece.findPrimary(39);
			if (
				xEntry != null && 
				xEntry.value == x && 
				yEntry != null && 
				yEntry.value == y
			) {
				return piece;
			}
		}
		return null;
	}
	
	public final boolean onPointer(int x, int y) {
		// Taps taken by the shared touch handling are consumed before the grid is checked.
		if (handleTouch(x, y, -1, -1, true, true, -1, true)) return true;
		// map the tap onto the 6x2 grid of 16px cells
		if (
			x > MainCanvas.instance.centerX - 49 - 8 &&
			y > MainCanvas.instance.originY + 43 - 32 - 8
		) {
			// Cells are drawn centred, so the grid's left edge sits half a cell (8 pixels) left of
			// leftX. A tap 40 pixels right of that edge gives column 2, whose centre is drawn at
			// leftX + 32.
			int column = (x - (MainCanvas.instance.centerX - 49 - 8)) / 16;
			// Rows count upward. Measured from originY + 3, pixels 16 to 31 give row 1 (drawn
			// centred at originY + 27) and pixels 32 to 47 give row 0. The first 16 pixels give
			// row 2, which the bounds check rejects.
			int row = 2 - (y - (MainCanvas.instance.originY + 43 - 32 - 8)) / 16;
			if (column < 6 && row >= 0 && row < 2) {
				cursorX = column;
				cursorY = row;
				// Hands on action 6, the code onKey uses to pick up or drop at the cursor.
				MainCanvas.instance.setKeyAction(6);
				return true;
			}
		}
		return false;
	}
	
	public final void onUpdate() {
		drawTitle();
		int leftX = MainCanvas.instance.centerX - 49;
		int topY = MainCanvas.instance.originY + 43;
		ItemSpec piece;
		int x;
		ItemBase xEntry;
		int y;
		Image image;
		ItemBase yEntry;
		NumberedItem option;
		int i = 0;
		for (; i < entries.size(); i++) {
			if ((piece = (ItemSpec)getEntry(i)) == null) continue;
			// A missing coordinate entry draws the piece at 0; y is subtracted, so higher rows
			// appear higher on screen.
			x = (xEntry = piece.findPrimary(38)) == null ? 0 : xEntry.value;
			y = (yEntry = piece.findPrimary(39)) == null ? 0 : yEntry.value;
			image = getImage(pieceImageId);
			MainCanvas.instance.drawImage(
				image, 
				leftX + x * 16, 
				topY - y * 16, 
				Graphics.VCENTER | Graphics.HCENTER
			);
		}
		if (selectedPiece != null) {
			xEntry = selectedPiece.findPrimary(38);
			int selectedX = xEntry == null ? 0 : xEntry.value;
			yEntry = selectedPiece.findPrimary(39);
			int selectedY = yEntry == null ? 0 : yEntry.value;
			image = getImage(cursorImageId);
			MainCanvas.instance.drawImage(
				image, 
				leftX + selectedX * 16, 
				topY - selectedY * 16, 
				Graphics.VCENTER | Graphics.HCENTER
			);
		}
		image = getImage(cursorImageId);
		MainCanvas.instance.drawImage(
			image, 
			leftX + cursorX * 16, 
			topY - cursorY * 16, 
			Graphics.VCENTER | Graphics.HCENTER
		);
		this.drawLabels(2, 1, null, null);
		// While a piece is held the panel describes it. Otherwise it shows whatever sits under the
		// cursor, or nothing when the cell is empty.
		if ((piece = (selectedPiece == null ? findPieceAt(cursorX, cursorY) : selectedPiece)) == null) return;
		// details panel of the selected or hovered piece
		int itemX = MainCanvas.instance.panelLeftX;
		int itemY = MainCanvas.instance.headerY + 2;
		Image pieceImage = getImage(piece.iconId);
		MainCanvas.instance.drawImage(pieceImage, itemX, itemY, Graphics.TOP | Graphics.LEFT);
		itemX += pieceImage.getWidth() + 2;
		MainCanvas.instance.tertiaryFont.drawText(piece.title, itemX, itemY, Graphics.TOP | Graphics.LEFT);
		itemY += MainCanvas.instance.rowSpacing;
		// Only the first visibleRows primaries are examined. Skipped position entries still use up
		// an index, and each shown option takes two rows: its title, then its value.
		for (i = 0; i < MainCanvas.instance.visibleRows; i++)
		if ((option = piece.getPrimary(i)) != null) {
			if (option.number == 38 || option.number == 39) continue;
			MainCanvas.instance.tertiaryFont.drawText(
				option.title + ":", 
				itemX, 
				itemY, 
				Graphics.TOP | Graphics.LEFT
			);
			itemY += MainCanvas.instance.rowSpacing;
			// Option 37 carries a record id, shown as that record's title from itemRecords rather
			// than as its own label.
			if (option.number == 37) {
				ItemBase record = findRecordById(option.value);
				if (record != null)
					MainCanvas.instance.tertiaryFont.drawText(
						record.title, 
						itemX, 
						itemY, 
						Graphics.TOP | Graphics.LEFT
					);
			} else {
				MainCanvas.instance.tertiaryFont.drawText(
					option.label, 
					itemX, 
					itemY, 
					Graphics.TOP | Graphics.LEFT
				);
			}
			itemY += MainCanvas.instance.rowSpacing;
		}
	}
	
	public final boolean isReady() {
		// The count comparison relies on one detail reply being added to entries for each listed
		// item.
		if (
			super.isReady() && 
			serverItems != null && 
			entries.size() == serverItems.size() && 
			itemRecords != null
		) return true;
		return false;
	}
	
	public final void loadResources() {
		super.loadResources();
		// Requests go out only for data not yet held, so repeated calls do not refetch. dataId
		// picks between the session-keyed 61443 list and the slot-keyed 62209 list.
		if (serverItems == null) {
			if (dataId == 36904)
				NetworkClient.instance.sendFlagValue(
					this, 61443, NetworkClient.instance.sessionId, true
				);
			else if (dataId == 36930) {
				NetworkClient.instance.sendFlagValue(
					this, 62209, slotIndex, true
				);
			}
		}
		if (itemRecords == null) {
			NetworkClient.instance.sendStrings(this, 62129, null, false);
		}
	}
	
	public final void onData(
		byte kind, 
		byte requestId,
		int code, 
		byte[] payload
	) {
		super.onData(kind, requestId, code, payload);
		if (kind != 0) return;
		if (code == 61443) {
			// Replies for another session id are ignored; the list itself starts after the 4-byte
			// id.
			if (NetworkClient.readInt(payload, 0) == NetworkClient.instance.sessionId) {
				serverItems = NetworkClient.readPackedList(
					payload, 4, true, true, false
				);
				int i = 0;
				for (; i < serverItems.size(); i++) {
					ItemBase item = (ItemBase)serverItems.elementAt(i);
					queueImage(item.iconId);
					NetworkClient.instance.sendFlagValue(
						this, 62112, item.value, true
					);
				}
				// The parent request is repeated after the item images are queued with queueImage,
				// so they are fetched along with the per-item requests.
				super.loadResources();
			}
		} else if (code == 62209) {
			// This reply has no leading id, so the list is read from offset 0.
			serverItems = NetworkClient.readPackedList(
				payload, 0, true, true, false
			);
			int i = 0;
			for (; i < serverItems.size(); i++) {
				ItemBase item = (ItemBase)serverItems.elementAt(i);
				queueImage(item.iconId);
				NetworkClient.instance.sendFlagValue(
					this, 62212, item.value, true
				);
			}
			super.loadResources();
		} else if (code == 62129) {
			itemRecords = 
					NetworkClient.readPackedList(
						payload, 0, true, false, false
					);
		} else if (code == 62212 || code == 62112) {
			// A detail reply is kept only if its value matches a listed item, from which it takes
			// icon and title; unmatched replies are dropped.
			IntValue offset = new IntValue(0);
			ItemBase item = NetworkClient.readItem(
				payload, offset, false, false, false, false, false, false, true, 
				false
			);
			int j = 0;
			for (; j < serverItems.size(); j++) {
				ItemBase other = (ItemBase)serverItems.elementAt(j);
				if (item.value == other.value) {
					item.iconId = other.iconId;
					item.title = other.title;
					entries.addElement(item);
					break;
				}
			}
		} else if (code == 62113 || code == 62213) {
			awaitingReply = false;
		}
	}
	
	public final Screen getChild(int code) {
		// Code 62209 is routed to the parent; every other code stays with this screen.
		if (code == 62209) return parent;
		return this;
	}
	
	public final void onKey(int action) {
		switch (action) {
		case 1:
			MainCanvas.instance.pushScreen(this);
			// Pushes this screen before sending the layout, and the 62113/62213 reply clears
			// awaitingReply. Which code is used depends on the screen id.
			if (dataId == 36904)
				NetworkClient.instance.sendItemList(this, 62113, entries);
			else if (dataId == 36930)
				NetworkClient.instance.sendItemList(this, 62213, entries);
			break;
		case 2:
			// Left and right wrap around the six columns; actions 4 and 5 move between the two
			// rows and wrap as well.
			cursorX = cursorX == 0 ? 5 : cursorX - 1; break;
		case 3:
			cursorX = cursorX == 5 ? 0 : cursorX + 1; break;
		case 4:
			cursorY = cursorY == 1 ? 0 : cursorY + 1; break;
		case 5:
			cursorY = cursorY == 0 ? 1 : cursorY - 1; break;
		case 6:
			// pick up the piece under the cursor, or drop the held one on a free cell
			if (selectedPiece == null) {
				selectedPiece = findPieceAt(cursorX, cursorY);
			} else {
				// The held piece still counts as occupying its old cell. Any occupied cell, that
				// one included, refuses the drop and keeps the piece held.
				if (findPieceAt(cursorX, cursorY) != null) return;
				ItemBase xEntry = selectedPiece.findPrimary(38);
				// Moves the piece by rewriting its position entries in place; these pieces are the
				// entries list that action 1 sends.
				if (xEntry != null) xEntry.value = cursorX;
				ItemBase yEntry = selectedPiece.findPrimary(39);
				if (yEntry != null) yEntry.value = cursorY;
				selectedPiece = null;
			}
			break;
		default: handleCommand(action, 0, 0, false, false, false, false); break;
		}
	}
}
