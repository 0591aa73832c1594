/*
 * Edits an IntValue as eight decimal digits, with digits[0] the ones place drawn rightmost. The
 * constructor splits the value. Actions 4 and 5 roll the digit under cursorIndex with wraparound,
 * and 2 and 3 move the cursor. Action 1 rebuilds the number into setting.value and then falls into
 * action 0, which returns to the parent. onPointer turns taps into cursor moves or into actions 4
 * and 5 on the arrows that onUpdate draws.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class DigitEditor extends Screen
{
    private IntValue setting;
    private int[] digits;

    public DigitEditor(Screen parent, IntValue setting)
    {
        super(36962, 4, parent);
        this.setting = setting;

        int value = this.setting.value;
        // Only the lowest eight digits are kept; for example 1234 becomes {4,3,2,1,0,0,0,0}, and
        // any digits above the eighth are dropped.
        this.digits = new int[8];

        for(int i = 0; i < 8; ++i)
        {
            this.digits[i] = value % 10;
            value /= 10;
        }
    }

    public final boolean onPointer(int x, int y)
    {
        // baseX is the right edge of digit 0, and each digit cell is columnSpacing + 2 wide,
        // counting leftward; onUpdate uses the same origin, so the two must change together.
        int baseX = MainCanvas.instance.centerX + 4 * (MainCanvas.instance.columnSpacing + 2);

        if(MainCanvas.instance.centerY - (MainCanvas.instance.rowSpacing >> 1) < y && y < MainCanvas.instance.centerY + (MainCanvas.instance.rowSpacing >> 1) && x < baseX)
        {
            // For example, with columnSpacing 8 a cell is 10 px wide, so a tap 25 px left of baseX
            // selects index 2.
            int index = (baseX - x) / (MainCanvas.instance.columnSpacing + 2);

            if(index < 8)
            {
                this.cursorIndex = index;
                return true;
            }
            // A tap in the digit row further left than the eighth cell is not handled.
            return false;
        }
        else
        {
            int digitX = baseX - (MainCanvas.instance.columnSpacing + 2) * this.cursorIndex;

            // The arrow areas above and below the selected digit, where onUpdate draws them, issue
            // key action 4, the increment, and 5, the decrement.
            if(Screen.isInRect(x, y, digitX - MainCanvas.instance.columnSpacing, MainCanvas.instance.centerY - (MainCanvas.instance.rowSpacing << 1), digitX, MainCanvas.instance.centerY - MainCanvas.instance.rowSpacing))
            {
                MainCanvas.instance.setKeyAction(4);
                return true;
            }

            if(Screen.isInRect(x, y, digitX - MainCanvas.instance.columnSpacing, MainCanvas.instance.centerY + MainCanvas.instance.rowSpacing, digitX, MainCanvas.instance.centerY + (MainCanvas.instance.rowSpacing << 1)))
            {
                MainCanvas.instance.setKeyAction(5);
                return true;
            }
            return false;
        }
    }

    public final void onUpdate()
    {
        drawTitle();
        drawLabels(2, 1, null, null);
        int drawX = MainCanvas.instance.centerX + 4 * (MainCanvas.instance.columnSpacing + 2);
        for(int i = 0; i < 8; ++i)
        {
            MainCanvas.instance.tertiaryFont.drawText(String.valueOf(this.digits[i]), drawX, MainCanvas.instance.centerY, Graphics.VCENTER | Graphics.RIGHT);
            if(i == this.cursorIndex)
            {
                MainCanvas.instance.graphics.setColor(0);
                MainCanvas.instance.graphics.fillTriangle(drawX, MainCanvas.instance.centerY - MainCanvas.instance.rowSpacing, drawX - MainCanvas.instance.columnSpacing, MainCanvas.instance.centerY - MainCanvas.instance.rowSpacing, drawX - (MainCanvas.instance.columnSpacing >> 1), MainCanvas.instance.centerY - (MainCanvas.instance.rowSpacing << 1));
                MainCanvas.instance.graphics.fillTriangle(drawX, MainCanvas.instance.centerY + MainCanvas.instance.rowSpacing, drawX - MainCanvas.instance.columnSpacing, MainCanvas.instance.centerY + MainCanvas.instance.rowSpacing, drawX - (MainCanvas.instance.columnSpacing >> 1), MainCanvas.instance.centerY + (MainCanvas.instance.rowSpacing << 1));
            }
            drawX -= MainCanvas.instance.columnSpacing + 2;
        }
    }

    public final void onKey(int action)
    {
        switch(action)
        {
            // There is no break here: after storing, control falls into case 0 and returns to the
            // parent. Reading from index 7 down, {4,3,2,1,0,0,0,0} rebuilds to 1234.
            case 1:
                int value = 0;

                for(int i = 7; i >= 0; --i)
                    value = value * 10 + this.digits[i];
                this.setting.value = value;

            case 0:
                MainCanvas.instance.replaceScreen(super.parent);
                break;

            case 4:
                // The selected digit rolls over, so 9 becomes 0; case 5 rolls 0 to 9.
                this.digits[this.cursorIndex] = this.digits[this.cursorIndex] == 9 ? 0 : this.digits[this.cursorIndex] + 1;
                break;

            case 5:
                this.digits[this.cursorIndex] = this.digits[this.cursorIndex] == 0 ? 9 : this.digits[this.cursorIndex] - 1;
                break;

            case 2:
                // Command 2 moves the cursorIndex left to higher digits and wraps from 7 to 0.
                this.cursorIndex = this.cursorIndex < 7 ? this.cursorIndex + 1 : 0;
                break;

            case 3:
                // Moves right to the next lower digit, wrapping from 0 to 7.
                this.cursorIndex = this.cursorIndex > 0 ? this.cursorIndex - 1 : 7;
                break;

            default:
                // Any other action goes to the shared Screen command handler.
                super.handleCommand(action, 0, 0, false, false, false, false);
                break;
        }
    }

    public final boolean isSelectable()
    {
        return false;
    }
}
