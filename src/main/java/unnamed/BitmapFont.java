/*
 * Draws text from a one-row sprite sheet of fixed-size glyphs, where the glyph at charset position
 * i starts at x = i * charWidth. Characters missing from charset use fallbackIndex, and a negative
 * index leaves that cell blank but still advances. drawText shifts the start point for the
 * horizontal and vertical anchor bits, draws left to right and returns the x just past the last
 * cell.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class BitmapFont
{
    public BitmapFont(Image spriteSheet, int charWidth, int charHeight, String charset, int fallbackIndex)
    {
        this.image = spriteSheet;
        // Width and height are kept in bytes, so they only hold values up to 127.
        this.charWidth = (byte)charWidth;
        this.charHeight = (byte)charHeight;
        this.charset = charset;
        // With fallbackIndex -1, characters not in the charset are drawn with the glyph at the
        // position of '?' in MainCanvas.instance.statusText.
        this.fallbackIndex = (short)(fallbackIndex != -1 ? fallbackIndex : MainCanvas.instance.statusText.indexOf('?'));
    }

    public final int drawText(String text, int x, int y, int anchor)
    {
        return drawText(MainCanvas.instance.graphics, text, x, y, anchor);
    }

    public final int drawText(Graphics g, String text, int x, int y, int anchor)
    {
        if(text != null && g != null)
        {
            // For example, five characters at charWidth 6 with HCENTER move x left by 15, and with
            // RIGHT by 30.
            if((anchor & Graphics.HCENTER) == Graphics.HCENTER)
                x -= (text.length() * this.charWidth) >> 1;
            else
                if((anchor & Graphics.RIGHT) == Graphics.RIGHT)
                    x -= text.length() * this.charWidth;

            if((anchor & Graphics.VCENTER) == Graphics.VCENTER)
                y -= this.charHeight >> 1;
            else
                if((anchor & Graphics.BOTTOM) == Graphics.BOTTOM)
                    y -= this.charHeight;

            // Any exception while drawing ends the loop silently, and the x reached so far is
            // returned.
            try
            {
                for(int i = 0; i < text.length(); i++)
                {
                    char c = text.charAt(i);
                    int index = this.charset.indexOf(c);

                    if(index == -1)
                        index = this.fallbackIndex;

                    if(index >= 0)
                        g.drawRegion(this.image, index * this.charWidth, 0, this.charWidth, this.charHeight, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);

                    x += this.charWidth;
                }
            }
            catch(Throwable thr)
            {
            }
        }
        // When text or g is null, the input x comes back unchanged; otherwise this is the right
        // edge of the drawn text.
        return x;
    }

    public Image image;
    public String charset;
    public short fallbackIndex;
    private byte charWidth;
    private byte charHeight;
}
