/*
 * Lets the user switch the settings held by NetworkClient on and off across five tabs, editing a
 * local copy and committing it on action 1. The constructor copies the settings into enabled,
 * onUpdate draws the current tab's rows, and onKey flips entries in that copy using the same
 * per-tab offsets. isReady must succeed before tab 4 is drawn or navigated, since it builds
 * keyNames.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class SettingsPanel extends ItemListScreen {
	private String[] keyNames;
	private boolean[] enabled;
	private ConnectMenu host;

	public SettingsPanel(ConnectMenu parent) {
		super(36866, parent);
		queueImage(Screen.ID_CURSOR_IMAGE);
		queueImage(Screen.ID_SELECTED_IMAGE);
		items = new Integer[] { new Integer(32813),
				new Integer(32834),
				new Integer(32817),
				new Integer(32835),
				new Integer(32861) };
		// Edits go to this copy; NetworkClient sees them only when action 1 writes them back.
		enabled = new boolean[NetworkClient.instance.settings.length];
		for (int i = 0; i < enabled.length; i++)
			enabled[i] = NetworkClient.instance.settings[i];
		this.host = parent;
	}

	/**
	 * The right-aligned image shows the setting's state: the selected image when on, the cursor
	 * image when off.
	 */
	private void drawRow(int label, int option, int y) {
		MainCanvas.instance.tertiaryFont.drawText(getString(label),
				MainCanvas.instance.panelLeftX, y, Graphics.TOP | Graphics.LEFT);
		MainCanvas.instance.drawImage(getImage(enabled[option] ? Screen.ID_SELECTED_IMAGE
				: Screen.ID_CURSOR_IMAGE), MainCanvas.instance.panelLeftX
				+ MainCanvas.instance.contentWidth - 1, y,
				Graphics.TOP | Graphics.RIGHT);
	}

	public final void onUpdate() {
		super.onUpdate();
		int y = MainCanvas.instance.headerY;
		// y advances for every visible slot, even when the tab has no row there, so row spacing
		// stays fixed.
		for (int i = scrollOffset; i < scrollOffset + MainCanvas.instance.visibleRows; i++) {
			if (i == selectedRow)
				Screen.drawHighlight(y);
			// each tab shows its own range of the settings array
			if (cursorIndex == 0) {
				if (i < 1)
					drawRow(i + 1, 0 + i, y);
			} else if (cursorIndex == 1) {
				if (i < 2)
					drawRow(i + 2, 1 + i, y);
			} else if (cursorIndex == 2) {
				// Example: row 0 uses label 4 and setting 3, and row 4 uses label 8 and setting 7,
				// so tab 2 covers settings 3 to 7.
				if (i < 5)
					drawRow(i + 4, 3 + i, y);
			} else if (cursorIndex == 3) {
				// Likewise tab 3 covers settings 9 to 13.
				if (i < 5)
					drawRow(i + 9, 9 + i, y);
			} else if (cursorIndex == 4) {
				if (i < keyNames.length)
					MainCanvas.instance.tertiaryFont.drawText(keyNames[i],
							MainCanvas.instance.panelLeftX, y, Graphics.TOP | Graphics.LEFT);
			}
			y += MainCanvas.instance.rowSpacing;
		}
		drawLabels(15, 14, null, null);
	}

	public final boolean isReady() {
		boolean loaded = super.isReady();
		if (loaded) {
			// Tab 4 in onUpdate() and handleCommand() reads keyNames.length, so it must be built here before
			// those run.
			if (keyNames == null)
				keyNames = MainCanvas.instance.wrapText(super.labels[16], null, -1, null);
		}
		return loaded;
	}

	public final boolean hasResources() {
		return false;
	}

	public final void onKey(int action) {
		switch (action) {
		case 1:
			// All settings are written back before sendSettings, and host is refreshed only when
			// setting 0 ends up on.
			for (int i = 0; i < enabled.length; i++)
				NetworkClient.instance.setSetting(enabled[i], i);
			NetworkClient.instance.sendSettings();
			if (enabled[0])
				host.refresh();
			MainCanvas.instance.replaceScreen(parent);
			break;
		// Toggling uses the same offsets as onUpdate, so a row always flips the setting it shows;
		// tab 4 instead opens an ActionRequest for the chosen row.
		case 6:
			if (cursorIndex == 0) {
				if (selectedRow == 0)
					enabled[selectedRow] = !enabled[selectedRow];
			} else if (cursorIndex == 1)
				enabled[selectedRow + 1] = !enabled[selectedRow + 1];
			else if (cursorIndex == 2)
				enabled[selectedRow + 3] = !enabled[selectedRow + 3];
			else if (cursorIndex == 3)
				enabled[selectedRow + 9] = !enabled[selectedRow + 9];
			else if (cursorIndex == 4)
				MainCanvas.instance.replaceScreen(new ActionRequest(
						37008, this, selectedRow));
			break;
		default:
			// The row count per tab must match the bounds tested in onUpdate(), or the selection can
			// land on a row that draws nothing or toggles the wrong setting.
			handleCommand(action, items.length, (cursorIndex == 0 ? 1
					: cursorIndex == 2 ? 5 : cursorIndex == 3 ? 5 : cursorIndex == 4 ? keyNames.length : 2), true,
					true, false, false);
		}
	}
}
