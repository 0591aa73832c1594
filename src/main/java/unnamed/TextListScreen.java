package unnamed;

/**
 * Screen that shows a scrollable array of text lines.
 */
public class TextListScreen extends Screen {

	// text lines
	public String[] lines;

	public TextListScreen(int title, Screen parent) {
		super(title, 4, parent);
	}

	public void onCommand(int top) {
		// Paging is bounded by the line count; lines must be set before this runs.
		showEntries(top, 0, lines.length, false, false, false, false);
	}

	public final boolean isAreaFree(int x, int y) {
		return hitTest(x, y, MainCanvas.instance.viewY, MainCanvas.instance.footerY, true, true, -1, true);
	}

	public void buildScreen() {
		prepare();
		int lineY = MainCanvas.instance.subHeaderY;
		if (lines != null) {
			// Draws at most maxRows lines from topIndex, skipping indexes outside the array.
			for (int i = topIndex; i < topIndex + MainCanvas.instance.maxRows; i++) {
				if (i >= 0 && i < lines.length) {
					MainCanvas.instance.font.drawText(lines[i], MainCanvas.instance.panelLeftX, lineY, 20);
					lineY += MainCanvas.instance.rowSpacing + 1;
				}
			}
			updateScroll(lines.length, MainCanvas.instance.maxRows, MainCanvas.instance.viewY, MainCanvas.instance.footerY, false);
		}
	}

	public boolean isReady() {
		if (super.isReady() && lines != null) {
			return true;
		} else {
			return false;
		}
	}
}
