/*
 * Shows a read-only list of text lines, drawn a page at a time from scrollOffset with a scroll
 * bar; nothing in this class sets lines, so the screen stays not ready until a caller assigns it.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class TextListScreen extends Screen {

	// text lines
	public String[] lines;

	public TextListScreen(int dataId, Screen parent) {
		super(dataId, 4, parent);
	}

	public void onKey(int action) {
		// The entry count is 0 and lines.length is given as the line count, so keys only scroll
		// the text.
		handleCommand(action, 0, lines.length, false, false, false, false);
	}

	public final boolean onPointer(int x, int y) {
		return handleTouch(x, y, MainCanvas.instance.subtitleY, MainCanvas.instance.footerY, true, true, -1, true);
	}

	public void onUpdate() {
		drawTitle();
		int lineY = MainCanvas.instance.subHeaderY;
		if (lines != null) {
			// Draws at most maxRows lines from scrollOffset, skipping indexes outside the array.
			for (int i = scrollOffset; i < scrollOffset + MainCanvas.instance.maxRows; i++) {
				if (i >= 0 && i < lines.length) {
					MainCanvas.instance.tertiaryFont.drawText(lines[i], MainCanvas.instance.panelLeftX, lineY, Graphics.TOP | Graphics.LEFT);
					// Each drawn line moves down one pixel more than the row spacing, e.g. spacing
					// 12 gives 13.
					lineY += MainCanvas.instance.rowSpacing + 1;
				}
			}
			drawScrollBar(lines.length, MainCanvas.instance.maxRows, MainCanvas.instance.subtitleY, MainCanvas.instance.footerY, false);
		}
	}

	public boolean isReady() {
		// The base screen must be ready and lines must be set, or nothing is drawn.
		if (super.isReady() && lines != null) {
			return true;
		} else {
			return false;
		}
	}
}
