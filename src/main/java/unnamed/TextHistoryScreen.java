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
			// The current page is pushed before being replaced so the back command can restore it.
			if (super.lines != null)
				history.addElement(super.lines);
			// Passing this screen as parent keeps the existing parent, so nested pages still
			// return to the original caller.
			if (parent != this)
				super.parent = parent;
			super.lines = MainCanvas.instance.wrapText(text, null, -1, null);
		}
	}

	public final void refreshItems() {
		super.refreshItems();
		super.setCommands(1, -1, null, null);
	}

	public final Screen resolveScreen(int textScreen) {
		if (super.parent != null)
			return super.parent.resolveScreen(textScreen);

		return null;
	}

	public final void onCommand(int index) {
		if (index == 0) {
			// Reset the scroll position.
			super.offset = 0;

			// Pop out the last page added to the list.
			synchronized (history) {
				if (history.size() > 0) {
					super.lines = (String[])history.elementAt(history.size() - 1);
					history.removeElementAt(history.size() - 1);
				} else {
					// With an empty history the screen clears its text and hands control back to
					// the parent.
					super.lines = null;
					MainCanvas.instance.replaceScreen(super.parent);
				}
			}
		} else if (super.lines != null) {
			super.onCommand(index);
		}
	}

	public final boolean isModal() {
		return false;
	}
}
