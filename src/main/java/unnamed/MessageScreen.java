package unnamed;

import javax.microedition.lcdui.Graphics;

import ru.beldabex.IDR;

/* maximized screen showing message text */
public final class MessageScreen extends Screen
{
	private String[] lines;
	
	public MessageScreen()
	{
		// The wrap width is screenWidth / 7 characters.
		super(40959, -1, null);
	}

        /* sets message text */
	public final void setMessage(String message, Screen parent)
        {
                this.parent = parent;
		lines = MainCanvas.instance.wrapText(message, null, MainCanvas.instance.screenWidth / 7, null);
	}
	
	public final void onKey(int action)
	{
		// Only actions 1 and 6 exit; 6 is the fire key and 1 the key mapped from the first entry of
		// keyCodes.
		if (action != 1 && action != 6) return;
		IDR.exit();
	}

	public final Screen getChild(int code)
        {
            return parent != null ? parent.getChild(code) : null;
        }
	/**
	 * Any tap closes the application.
	 */
	public final boolean onPointer(int x, int y)
	{
		IDR.exit();
		return true;
	}
	
	public final boolean isSelectable()
        {
            return true;
        }
	public final boolean hasResources()
        {
            return false;
        }

	/* it loads nothing (onData drops every reply), so it is ready at once, also behind the splash */
	public final boolean isReady()
        {
            return true;
        }

        public final void onData(byte kind, byte requestId, int code, byte[] payload) {
        }
	
	public final void onUpdate()
	{
                if (lines != null && MainCanvas.instance.graphics != null) {
                    int y = 0;
                    MainCanvas.instance.graphics.setColor(0xFFFFDD);
                    for (int i = 0; i < lines.length; i++) {
                        MainCanvas.instance.graphics.drawString(lines[i], 0, y, Graphics.LEFT | Graphics.TOP);
                        // Lines are spaced a fixed 16 px apart regardless of the font.
                        y += 16;
                    }
                }
	}
}
