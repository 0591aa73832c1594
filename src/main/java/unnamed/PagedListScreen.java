package unnamed;

import java.util.Vector;

/**
 * Two-row item screen: the top row holds this session's items and the bottom the selected item's;
 * key 6 switches which row has the cursorIndex.
 */
public final class PagedListScreen extends Screen {
	private Vector topItems, bottomItems;
	private ItemBase selection;
	private final int leftX, rightX, rowY;
	private int visibleRows;
	private boolean showingTop = true;
	private String title;

	public PagedListScreen(Screen parent, ItemBase item1) {
		super(36937, 8, parent);
		selection = item1;
		// The y positions of the two rows are fixed at construction from the canvas layout, with
		// the text area starting 11 below the lower row.
		leftX = MainCanvas.instance.cursorY;
		rightX = MainCanvas.instance.originY + MainCanvas.instance.viewHeight - 35;
		rowY = rightX + 11;
		// Rows of label text that fit below the item rows, kept at least 1 so scrolling and
		// drawing always show something.
		visibleRows = ((MainCanvas.instance.viewHeight - 105) / MainCanvas.instance.rowSpacing) - 1;
		if (visibleRows <= 0) visibleRows = 1;
	}

	private NumberedItem2 itemAt(int i) {
		return (NumberedItem2) (showingTop ? getVectorEntry(topItems, i) : getVectorEntry(bottomItems, i));
	}

	public final boolean onPointer(int x, int y) {
		return handleTouch(x, y, -1, -1, true, true, -1, false);
	}

	public final void onUpdate() {
		drawTitle();
		drawArrows((showingTop ? (topItems == null ? 0 : topItems.size()) : (bottomItems == null ? 0 : bottomItems.size())), (showingTop ? MainCanvas.instance.topY : rowY), showingTop);
		int x = MainCanvas.instance.firstItemX;
		for (int i = 0; i < MainCanvas.instance.visibleColumns; i++) {
			// Only the row holding the cursorIndex scrolls; the other is drawn from index 0.
			int j = showingTop ? i + firstVisibleIndex : i;
			MainCanvas.instance.drawImage(MainCanvas.instance.emptyItemImage, x, leftX, 3);
			ItemBase item1 = getVectorEntry(topItems, j);
			if (item1 != null) MainCanvas.instance.drawImage(getImage(item1.boxedValue), x, leftX, 3);
			if (j == cursorIndex && showingTop) drawCursor(x, leftX);
			j = showingTop ? i : i + firstVisibleIndex;
			MainCanvas.instance.drawImage(MainCanvas.instance.emptyItemImage, x, rightX, 3);
			item1 = getVectorEntry(bottomItems, j);
			if (item1 != null) MainCanvas.instance.drawImage(getImage(item1.boxedValue), x, rightX, 3);
			if (j == cursorIndex && !showingTop) drawCursor(x, rightX);
			x += MainCanvas.instance.itemWidth + MainCanvas.instance.itemGap;
		}
		drawLabels(2, 1, null, null);
		int x2 = MainCanvas.instance.panelLeftX;
		int y2 = MainCanvas.instance.originY + 51;
		MainCanvas.instance.tertiaryList.drawText(getString(3) + title, x2, MainCanvas.instance.headerY, 20);
		y2 += MainCanvas.instance.rowSpacing;
		NumberedItem2 item2 = itemAt(cursorIndex);
		if (item2 == null) return;
		else if (item2.labels == null) {
			MainCanvas.instance.pushScreen(this);
			NetworkClient.instance.sendFlagValue(this, 62310, item2.value, true);
			return;
		}
		for (int i = scrollOffset; i < scrollOffset + visibleRows; i++) {
			if (i >= 0 && i < item2.labels.length) {
				MainCanvas.instance.tertiaryList.drawText(item2.labels[i], x2, y2, 20);
				y2 += MainCanvas.instance.rowSpacing;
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

	public final void onData(byte ok, byte num, int req, byte[] buf) {
		super.onData(ok, num, req, buf);
		if (ok != 0) return;
		else if (req == 62309) {
			int chat = NetworkClient.readInt(buf, 0);
			// Both lists come from the same request; the leading id tells them apart, the session
			// id meaning the top row.
			if (chat == NetworkClient.instance.sessionId) {
				Vector items = NetworkClient.readXList(buf, 4, true, false, true, false, true, false);
				for (int ii = 0; ii < items.size(); ii++) {
					queueImage(getVectorEntry(items, ii).boxedValue);
				}
				// Re-run after registering icons so their images are requested too.
				super.loadResources();
				topItems = items;
			} else {
				Vector vector = NetworkClient.readXList(buf, 4, true, false, true, false, true, false);
				for (int ii = 0; ii < vector.size(); ii++) {
					queueImage(getVectorEntry(vector, ii).boxedValue);
				}
				super.loadResources();
				bottomItems = vector;
			}
		} else if (req == 62310) {
			int chat = NetworkClient.readInt(buf, 0);
			int i;
			// The reply is matched by item value and fills the first match, top row first.
			if (topItems != null) {
				for (i = 0; i < topItems.size(); i++) {
					NumberedItem2 item = (NumberedItem2) getVectorEntry(topItems, i);
					if (item.value == chat) {
						item.labels = MainCanvas.instance.wrapText(NetworkClient.readString(buf, new IntValue(4)), null, -1, null);
						scrollingDisabled = false;
						return;
					}
				}
			}
			if (bottomItems != null) {
				for (i = 0; i < bottomItems.size(); i++) {
					NumberedItem2 item = (NumberedItem2) getVectorEntry(bottomItems, i);
					if (item.value == chat) {
						item.labels = MainCanvas.instance.wrapText(NetworkClient.readString(buf, new IntValue(4)), null, -1, null);
						scrollingDisabled = false;
						return;
					}
				}
			}
		} else if (req == 62313) {
			// Dropping the bottom list forces it to be fetched again when the screen is shown
			// anew.
			bottomItems = null;
			MainCanvas.instance.replaceScreen(this);
		} else if (req == 62308) {
			scrollingDisabled = false;
		} else if (req == 62189) {
			title = NetworkClient.readString(buf, new IntValue(0));
		}
	}

	public final void onKey(int keyCode) {
		switch (keyCode) {
		case 1:
			MainCanvas.instance.pushScreen(this);
			NetworkClient.instance.sendPlayerLists(null, 62306, topItems, bottomItems);
			return;
		case 5:
			NumberedItem2 item = itemAt(cursorIndex);
			// Scrolls the label text down one line, stopping when the last page is in view.
			if (item != null && item.labels != null && scrollOffset < item.labels.length - visibleRows) scrollOffset += 1;
			return;
		case 6:
			showingTop = !showingTop;
			// Switching rows resets cursorIndex and both scroll positions, since the indices belong to
			// the other list.
			cursorIndex = firstVisibleIndex = scrollOffset = 0;
			return;
		}
		// The list named in scrollList must already be loaded, as size() is called on it.
		handleCommand(keyCode, (showingTop ? topItems.size() : bottomItems.size()), 0, false, true, true, true);
	}
}
