/*
 * Shows two rows of item icons: the session's own items on top and the selected item's items
 * below. Both lists come from request 62309, and the reply's leading int picks which list it
 * fills. The item under the cursor has its description fetched lazily with 62310 the first time it
 * is drawn; the text is kept in its labels and scrolled with action 5. Action 6 moves the cursor
 * between the rows, and action 1 sends both lists back with 62306.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Two-row item screen: the top row holds this session's items and the bottom the selected item's;
 * key 6 switches which row has the cursorIndex.
 */
public final class PagedListScreen extends Screen {
	private Vector topItems, bottomItems;
	private ItemBase selection;
	private final int topRowY, bottomRowY, bottomArrowY;
	private int visibleRows;
	private boolean showingTop = true;
	private String title;

	public PagedListScreen(Screen parent, ItemBase selected) {
		super(36937, 8, parent);
		selection = selected;
		// The y positions of the two rows are fixed at construction from the canvas layout, with
		// the lower row's arrows 11 below it.
		topRowY = MainCanvas.instance.cursorY;
		bottomRowY = MainCanvas.instance.originY + MainCanvas.instance.viewHeight - 35;
		bottomArrowY = bottomRowY + 11;
		// With viewHeight 208 and rowSpacing 12 this gives 103 / 12 - 1 = 7 rows; the result is
		// never less than 1.
		visibleRows = ((MainCanvas.instance.viewHeight - 105) / MainCanvas.instance.rowSpacing) - 1;
		if (visibleRows <= 0) visibleRows = 1;
	}

	private ItemEntry itemAt(int i) {
		// Reads from whichever row holds the cursor; the cast needs the lists to hold ItemEntry
		// objects.
		return (ItemEntry) (showingTop ? getVectorEntry(topItems, i) : getVectorEntry(bottomItems, i));
	}

	public final boolean onPointer(int x, int y) {
		return handleTouch(x, y, -1, -1, true, true, -1, false);
	}

	public final void onUpdate() {
		drawTitle();
		// The arrows use the size of the active list, drawn at topY for the top row or at
		// bottomArrowY for the bottom row.
		drawArrows((showingTop ? (topItems == null ? 0 : topItems.size()) : (bottomItems == null ? 0 : bottomItems.size())), (showingTop ? MainCanvas.instance.topY : bottomArrowY), showingTop);
		int x = MainCanvas.instance.firstItemX;
		for (int i = 0; i < MainCanvas.instance.visibleColumns; i++) {
			// Only the row holding the cursorIndex scrolls; the other is drawn from index 0.
			int j = showingTop ? i + firstVisibleIndex : i;
			MainCanvas.instance.drawImage(MainCanvas.instance.emptyItemImage, x, topRowY, Graphics.VCENTER | Graphics.HCENTER);
			ItemBase entry = getVectorEntry(topItems, j);
			if (entry != null) MainCanvas.instance.drawImage(getImage(entry.iconId), x, topRowY, Graphics.VCENTER | Graphics.HCENTER);
			if (j == cursorIndex && showingTop) drawCursor(x, topRowY);
			j = showingTop ? i : i + firstVisibleIndex;
			MainCanvas.instance.drawImage(MainCanvas.instance.emptyItemImage, x, bottomRowY, Graphics.VCENTER | Graphics.HCENTER);
			entry = getVectorEntry(bottomItems, j);
			if (entry != null) MainCanvas.instance.drawImage(getImage(entry.iconId), x, bottomRowY, Graphics.VCENTER | Graphics.HCENTER);
			if (j == cursorIndex && !showingTop) drawCursor(x, bottomRowY);
			x += MainCanvas.instance.itemWidth + MainCanvas.instance.itemGap;
		}
		drawLabels(2, 1, null, null);
		int textX = MainCanvas.instance.panelLeftX;
		// The description starts one rowSpacing below originY + 51, under the title drawn at
		// headerY.
		int textY = MainCanvas.instance.originY + 51;
		MainCanvas.instance.tertiaryFont.drawText(getString(3) + title, textX, MainCanvas.instance.headerY, Graphics.TOP | Graphics.LEFT);
		textY += MainCanvas.instance.rowSpacing;
		ItemEntry item = itemAt(cursorIndex);
		if (item == null) return;
		else if (item.labels == null) {
			MainCanvas.instance.pushScreen(this);
			NetworkClient.instance.sendFlagValue(this, 62310, item.value, true);
			return;
		}
		for (int i = scrollOffset; i < scrollOffset + visibleRows; i++) {
			// The bounds check skips indices past the end when there are fewer lines than
			// visibleRows.
			if (i >= 0 && i < item.labels.length) {
				MainCanvas.instance.tertiaryFont.drawText(item.labels[i], textX, textY, Graphics.TOP | Graphics.LEFT);
				textY += MainCanvas.instance.rowSpacing;
			}
		}
	}

	public final boolean isReady() {
		return super.isReady() && topItems != null && bottomItems != null && title != null;
	}

	public final void loadResources() {
		super.loadResources();
		if (topItems == null) NetworkClient.instance.sendFlagValue(this, 62309, NetworkClient.instance.sessionId, true);
		if (bottomItems == null) NetworkClient.instance.sendFlagValue(this, 62309, selection.value, true);
		if (title == null) NetworkClient.instance.sendFlagValue(this, 62189, NetworkClient.instance.sessionId, true);
	}

	public final void onData(byte kind, byte requestId, int code, byte[] payload) {
		super.onData(kind, requestId, code, payload);
		if (kind != 0) return;
		else if (code == 62309) {
			int id = NetworkClient.readInt(payload, 0);
			if (id == NetworkClient.instance.sessionId) {
				// Entries start after the 4-byte id, and their icons are queued and loaded before
				// the list is assigned.
				Vector items = NetworkClient.readItemEntries(payload, 4, true, false, true, false, true, false);
				for (int i = 0; i < items.size(); i++) {
					queueImage(getVectorEntry(items, i).iconId);
				}
				super.loadResources();
				topItems = items;
			} else {
				Vector items = NetworkClient.readItemEntries(payload, 4, true, false, true, false, true, false);
				for (int i = 0; i < items.size(); i++) {
					queueImage(getVectorEntry(items, i).iconId);
				}
				super.loadResources();
				bottomItems = items;
			}
		} else if (code == 62310) {
			// The id is searched in the top list and then the bottom one; only a match fills
			// labels and ends the wait.
			int id = NetworkClient.readInt(payload, 0);
			int i;
			if (topItems != null) {
				for (i = 0; i < topItems.size(); i++) {
					ItemEntry item = (ItemEntry) getVectorEntry(topItems, i);
					if (item.value == id) {
						item.labels = MainCanvas.instance.wrapText(NetworkClient.readString(payload, new IntValue(4)), null, -1, null);
						awaitingReply = false;
						return;
					}
				}
			}
			if (bottomItems != null) {
				for (i = 0; i < bottomItems.size(); i++) {
					ItemEntry item = (ItemEntry) getVectorEntry(bottomItems, i);
					if (item.value == id) {
						item.labels = MainCanvas.instance.wrapText(NetworkClient.readString(payload, new IntValue(4)), null, -1, null);
						awaitingReply = false;
						return;
					}
				}
			}
		} else if (code == 62313) {
			// Dropping bottomItems makes loadResources request the selected item's list again when
			// the screen is replaced.
			bottomItems = null;
			MainCanvas.instance.replaceScreen(this);
		} else if (code == 62308) {
			awaitingReply = false;
		} else if (code == 62189) {
			title = NetworkClient.readString(payload, new IntValue(0));
		}
	}

	public final void onKey(int action) {
		switch (action) {
		case 1:
			MainCanvas.instance.pushScreen(this);
			NetworkClient.instance.sendPlayerLists(null, 62306, topItems, bottomItems);
			return;
		case 5:
			ItemEntry item = itemAt(cursorIndex);
			// Scrolling stops once the last line is visible: 10 lines with 7 visible rows allow
			// scrollOffset up to 3.
			if (item != null && item.labels != null && scrollOffset < item.labels.length - visibleRows) scrollOffset += 1;
			return;
		case 6:
			showingTop = !showingTop;
			// Switching rows resets cursorIndex and both scroll positions, since the indices belong to
			// the other list.
			cursorIndex = firstVisibleIndex = scrollOffset = 0;
			return;
		}
		// The list named in showingTop must already be loaded, as size() is called on it.
		handleCommand(action, (showingTop ? topItems.size() : bottomItems.size()), 0, false, true, true, true);
	}
}
