/*
 * Abstract screen that shows the entries of items as a horizontal row of icons with a cursor.
 * loadResources queues one image per entry before the superclass load, and onPointer passes the
 * item count to handleTouch. onUpdate draws visibleColumns slots starting at firstVisibleIndex.
 * items must be assigned before any of these run.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class ItemListScreen extends Screen {

    public Integer[] items; /* available items */

    public ItemListScreen(int dataId, Screen parent) {
        super(dataId, 5, parent);
    }

    public void loadResources() {
        for (int i = 0; i < items.length; i++) {
            queueImage(items[i]);
        }
        super.loadResources();
    }

    public final boolean onPointer(int x, int y) {
        return handleTouch(x, y, MainCanvas.instance.titleY, MainCanvas.instance.footerY, true, true, items.length, true);
    }

    public void onUpdate() {
        drawTitle();
        drawArrows(items.length, MainCanvas.instance.topY, true);
        int x = MainCanvas.instance.firstItemX;
        for (int i = firstVisibleIndex; i < firstVisibleIndex + MainCanvas.instance.visibleColumns; i++) {
            // Indexes before the start or past the end of items draw emptyItemImage, so the row
            // always fills visibleColumns slots.
            Image image = i < 0 || i >= items.length ? MainCanvas.instance.emptyItemImage : getImage(items[i]);
            MainCanvas.instance.drawImage(image, x, MainCanvas.instance.cursorY, Graphics.HCENTER | Graphics.VCENTER);
            if (i == cursorIndex) {
                Screen.drawCursor(x, MainCanvas.instance.cursorY);
            }
            x += MainCanvas.instance.itemWidth + MainCanvas.instance.itemGap;
        }
    }
}
