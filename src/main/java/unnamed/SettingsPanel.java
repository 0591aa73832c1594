package unnamed;

public final class SettingsPanel extends ItemListScreen {
	private String[] labels;
	private boolean[] enabled;
	private ConnectMenu host;

	public SettingsPanel(ConnectMenu host) {
		super(36866, host);
		loadImage(Screen.uncheckedIcon);
		loadImage(Screen.checkedIcon);
		items = new Integer[] { new Integer(32813),
				new Integer(32834),
				new Integer(32817),
				new Integer(32835),
				new Integer(32861) };
		// Edits go to this copy and only reach NetworkClient when command 1 is handled, so leaving
		// any other way discards them.
		enabled = new boolean[NetworkClient.instance.settings.length];
		for (int i = 0; i < enabled.length; i++)
			enabled[i] = NetworkClient.instance.settings[i];
		this.host = host;
	}

	private void drawRow(int label, int option, int y) {
		MainCanvas.instance.tertiaryList.drawString(getText(label),
				MainCanvas.instance.panelLeftX, y, 20);
		MainCanvas.instance.drawImage(getImage(enabled[option] ? Screen.checkedIcon
				: Screen.uncheckedIcon), MainCanvas.instance.panelLeftX
				+ MainCanvas.instance.contentWidth - 1, y,
				24);
	}

	public final void paint() {
		super.paint();
		int y = MainCanvas.instance.headerY;
		for (int i = scrollOffset; i < scrollOffset + MainCanvas.instance.visibleRows; i++) {
			if (i == selectedIndex)
				Screen.drawHighlight(y);
			// each tab shows its own range of the settings array
			if (tabIndex == 0) {
				if (i < 1)
					drawRow(i + 1, 0 + i, y);
			} else if (tabIndex == 1) {
				if (i < 2)
					drawRow(i + 2, 1 + i, y);
			} else if (tabIndex == 2) {
				// Label and setting offsets differ per tab; for example row 2 here shows label 6
				// and setting 5.
				if (i < 5)
					drawRow(i + 4, 3 + i, y);
			} else if (tabIndex == 3) {
				if (i < 5)
					drawRow(i + 9, 9 + i, y);
			} else if (tabIndex == 4) {
				if (i < labels.length)
					MainCanvas.instance.tertiaryList.drawString(labels[i],
							MainCanvas.instance.panelLeftX, y, 20);
			}
			y += MainCanvas.instance.rowSpacing;
		}
		drawCommands(15, 14, null, null);
	}

	public final boolean prepare() {
		boolean loaded = super.prepare();
		if (loaded) {
			// Tab 4 in paint() and navigate() reads labels.length, so it must be built here before
			// those run.
			if (labels == null)
				labels = MainCanvas.instance.wrapText(texts[16], null, -1, null);
		}
		return loaded;
	}

	public final boolean isPopup() {
		return false;
	}

	public final void handleClick(int command) {
		switch (command) {
		case 1:
			// Every flag is written back before sendSettings(), not just the ones changed.
			for (int i = 0; i < enabled.length; i++)
				NetworkClient.instance.setSetting(enabled[i], i);
			NetworkClient.instance.sendSettings();
			// The host is refreshed only when setting 0 ends up on.
			if (enabled[0])
				host.refresh();
			MainCanvas.instance.replaceScreen(previousScreen);
			break;
		case 6:
			if (tabIndex == 0) {
				if (selectedIndex == 0)
					enabled[selectedIndex] = !enabled[selectedIndex];
			} else if (tabIndex == 1)
				enabled[selectedIndex + 1] = !enabled[selectedIndex + 1];
			else if (tabIndex == 2)
				enabled[selectedIndex + 3] = !enabled[selectedIndex + 3];
			else if (tabIndex == 3)
				enabled[selectedIndex + 9] = !enabled[selectedIndex + 9];
			else if (tabIndex == 4)
				MainCanvas.instance.replaceScreen(new ActionRequest(
						37008, this, selectedIndex));
			break;
		default:
			// The row count per tab must match the bounds tested in paint(), or the selection can
			// land on a row that draws nothing or toggles the wrong setting.
			navigate(command, items.length, (tabIndex == 0 ? 1
					: tabIndex == 2 ? 5 : tabIndex == 3 ? 5 : tabIndex == 4 ? labels.length : 2), true,
					true, false, false);
		}
	}
}
