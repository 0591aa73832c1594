package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;

/**
 * Screen displaying the chat log with an input field.
 */
public final class ChatScreen extends BaseFormScreen {

	private final Integer firstFontId = new Integer(14);
	private final Integer secondFontId = new Integer(15);
	private BitmapFont firstFont;
	private BitmapFont secondFont;

	/** The one and only input text field. */
	private TextField inputField;

	/** One image item used to display the log. */
	private ImageItem logItem;
	private int visibleLines;
	private boolean showHint;

	public ChatScreen(Screen parent, boolean hint) {
		super(36916, parent);
		super.queueImage(firstFontId);
		super.queueImage(secondFontId);

		showHint = hint;
		if (showHint) {
			NetworkClient.instance.sendFlagValue(this, 0xF3A4, NetworkClient.instance.sessionId, true);
		}
	}

	private void redrawLog() {
		if (logItem == null && MainCanvas.instance != null)
			return;
		
		Image image = logItem.getImage();
		if (image == null)
			return;
		// The item keeps an immutable copy of the image it was given (MIDP 2.0), so the log is
		// drawn into a new mutable image of the size made in isReady.
		image = Image.createImage(MainCanvas.instance.screenWidth, MainCanvas.instance.screenHeight - 70);
		
		Graphics gfx = image.getGraphics();
		if (gfx == null)
			return;

		gfx.setColor(0);
		gfx.fillRect(0, 0, image.getWidth(), image.getHeight());
		
		int y = 0;
		synchronized (NetworkClient.instance.chatLines) {
			// Only the newest visibleLines entries are drawn, so older lines scroll off the top;
			// with 20 lines and 15 visible, drawing starts at index 5.
			int firstLine = (NetworkClient.instance.chatLines.size() > visibleLines ? (NetworkClient.instance.chatLines.size() - visibleLines) : 0);
			for (int i = firstLine; i < NetworkClient.instance.chatLines.size(); i++) {
				ItemBase line = (ItemBase)NetworkClient.instance.chatLines.elementAt(i);
				
				// Lines tagged 0xF3A9 use the first font, 0xF3AA and 0xF3AC use the second, and
				// anything else falls back to the canvas font.
				BitmapFont font = (line.value == 0xF3A9 ? firstFont : ((line.value == 0xF3AA || line.value == 0xF3AC) ? secondFont : MainCanvas.instance.secondaryFont));
				font.drawText(gfx, line.title, 0, y, Graphics.TOP | Graphics.LEFT);
				y += MainCanvas.instance.rowSpacing;
			}
		}
		// Setting the image makes the item repaint with the new contents.
		logItem.setImage(image);
	}

	public final boolean isReady() {
		boolean ready;

		// Fonts and form items are built only once, on the first ready pass; later passes skip
		// creation because the fields are no longer null.
		if ((ready = super.isReady())) {
			if (firstFont == null) {
				firstFont = new BitmapFont(super.getImage(firstFontId), MainCanvas.instance.columnSpacing, MainCanvas.instance.rowSpacing - 1, MainCanvas.instance.statusText, -1);
				secondFont = new BitmapFont(super.getImage(secondFontId), MainCanvas.instance.columnSpacing, MainCanvas.instance.rowSpacing - 1, MainCanvas.instance.statusText, -1);
			}
			if (inputField == null) {
				// Input is capped at 128 characters of any kind; the field is appended to the form
				// before the log image is inserted at index 0, so the log ends up above it.
				inputField = new TextField(null, "", 128, TextField.ANY);
				super.form.append(inputField);
				
				// The log image takes the full screen width and leaves 70 pixels of height for the
				// input field and chrome.
				Image image = Image.createImage(MainCanvas.instance.screenWidth, MainCanvas.instance.screenHeight - 70);
				logItem = new ImageItem(null, image, Item.LAYOUT_DEFAULT, null);
				super.form.insert(0, logItem);
				
				// Calculate how many lines we can display.
				visibleLines = (image.getHeight() - 10) / MainCanvas.instance.rowSpacing;
				redrawLog();
			}
		}
		return ready;
	}

	public final void onData(byte kind, byte requestId, int code, byte[] payload) {
		super.onData(kind, requestId, code, payload);

		// Only replies that can change the chat log trigger a redraw.
		if (kind == 0 && (code == 0xF3A8 || code == 0xF3A9 || code == 0xF3AA || code == 0xF3AC)) {
			redrawLog();
		}
	}

	public final void onKey(int action) {
		if (action == Command.OK) {
			validateField(inputField);

			// Keep a leading '"', '#' or '$' prefix up to the first space for the next message.
			String text = inputField.getString();
			if (text.length() > 0) {
				String prefix = "";
				// Leading '"', '#' or '$' marks a prefixed message; the prefix and its trailing
				// space stay in the field so the next message reuses it, and any other text clears
				// the field.
				if (text.charAt(0) == '"' || text.charAt(0) == '#' || text.charAt(0) == '$') {
					int idx = text.indexOf(' ');
					if (idx != -1)
						prefix = text.substring(0, idx + 1);
				}
				inputField.setString(prefix);
			}

			// Send message.
			NetworkClient.instance.sendStrings(null, 0xF3AB, new String[] { text }, true);
			return;
		}
		
		if (action == Command.BACK) {
			MainCanvas.instance.hasChatIcon = false;
			// The closing flag is sent only when the opening one was sent in the constructor,
			// keeping the two paired.
			if (showHint) {
				NetworkClient.instance.sendFlagValue(null, 0xF3A5, NetworkClient.instance.sessionId, true);
			}
			MainCanvas.instance.replaceScreen(super.parent);
		}
	}

	public final boolean isSpecialId(Integer id) {
		// Font ids are matched by identity with the Integer objects held in this screen, not by value.
		return (id == secondFontId || id == firstFontId || super.isSpecialId(id));
	}
}
