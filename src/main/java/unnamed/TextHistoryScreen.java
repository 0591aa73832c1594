/*
 * Shows wrapped text pages with a back stack. openPage pushes the lines currently shown onto
 * history before showing the new text. Action 0 pops the previous page, or, when history is empty,
 * clears the lines and returns to parent. Other keys reach the base list only while lines exist.
 */
package unnamed;

import java.util.Vector;

public final class TextHistoryScreen extends TextListScreen {
	/**
	 * Stack of previously shown pages.
	 */
	private Vector history = new Vector();

	public TextHistoryScreen() {
		super(36967, null);
	}

	public final void openPage(String text, Screen parent) {
		synchronized (history) {
			if (super.lines != null)
				history.addElement(super.lines);
			// Opening a page from this screen keeps the existing parent, so going back still ends
			// at the original caller.
			if (parent != this)
				super.parent = parent;
			super.lines = MainCanvas.instance.wrapText(text, null, -1, null);
		}
	}

	public final void onUpdate() {
		super.onUpdate();
		super.drawLabels(1, -1, null, null);
	}

	public final Screen getChild(int code) {
		if (super.parent != null)
			return super.parent.getChild(code);

		return null;
	}

	public final void onKey(int action) {
		if (action == 0) {
			// Reset the scroll position.
			super.scrollOffset = 0;

			// Pop out the last page added to the list.
			synchronized (history) {
				if (history.size() > 0) {
					super.lines = (String[])history.elementAt(history.size() - 1);
					history.removeElementAt(history.size() - 1);
				} else {
					super.lines = null;
					MainCanvas.instance.replaceScreen(super.parent);
				}
			}
		} else if (super.lines != null) {
			super.onKey(action);
		}
	}

	public final boolean isSelectable() {
		return false;
	}
}
