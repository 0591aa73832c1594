/*
 * A scrolling menu whose rows are this screen's labels except the last two, which drawLabels uses
 * as key captions. The constructor sizes the visible window from the view height. Actions 4 and 5
 * move selectedRow with wraparound and adjust scrollOffset so the selection stays visible. Action
 * 1, or 6 issued by a tap, opens the screen mapped to the selected row. With twoColumn, isReady
 * removes label 1 once, and the mapping skips that entry. Row 9 (8 with twoColumn) sends a request
 * first, and onData opens a ClanScreen from the 62672 reply.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class GameMenu extends Screen
{
    private final int menuId;
    private final int menuArg;
    private final boolean twoColumn;

    private boolean initialized;
    private int visibleRows;
    private int rowGap;

    /**
     * With twoColumn, the menu has one entry fewer and the selection indices in onKey shift
     * down by one from index 1.
     */
    public GameMenu(Screen parent, int menuId, int menuArg, boolean twoColumn)
    {
        super(36936, 4, parent);
        this.menuId = menuId;
        this.menuArg = menuArg;
        this.twoColumn = twoColumn;
        // Rows are spaced 2 px apart on views under 140 px high and 3 px otherwise.
        this.rowGap = MainCanvas.instance.viewHeight < 140 ? 2 : 3;
        // For example, viewHeight 200, rowSpacing 12 and rowGap 3 give (200 - 45) / 15 = 10 rows;
        // the result is at least 1.
        this.visibleRows = (MainCanvas.instance.viewHeight - 45) / (MainCanvas.instance.rowSpacing + this.rowGap);

        if(this.visibleRows < 1)
            this.visibleRows = 1;
    }

    public final boolean onPointer(int x, int y)
    {
        // Shared touch handling runs first, and rows are hit-tested only if it did not consume the
        // tap.
        if(super.handleTouch(x, y, -1, -1, true, true, -1, false))
            return true;
        else
        {
            // The last two labels are not rows, so hits are limited to labels.length - 2 rows.
            int row = Screen.indexAt(y, MainCanvas.instance.subHeaderY, MainCanvas.instance.rowSpacing + this.rowGap, Math.min(this.labels.length - 2, this.visibleRows));

            if(row != -1)
            {
                // indexAt returns a position inside the visible window, so scrollOffset is added;
                // setKeyAction(6) then opens the row through onKey.
                this.selectedRow = row + this.scrollOffset;
                MainCanvas.instance.setKeyAction(6);
                return true;
            }
            return false;
        }
    }

    public final void onUpdate()
    {
        // Each row takes rowSpacing + rowGap pixels from subHeaderY down. The highlight is filled
        // before the text so the text stays on top, and slots past the last entry stay blank.
        int rowY = MainCanvas.instance.subHeaderY;

        for(int i = 0; i < this.visibleRows; ++i)
        {
            int index = this.scrollOffset + i;

            if(index == this.selectedRow)
            {
                MainCanvas.instance.graphics.setColor(16777181);
                MainCanvas.instance.graphics.fillRect(MainCanvas.instance.originX + MainCanvas.instance.edgeInset, rowY, MainCanvas.instance.viewWidth - (MainCanvas.instance.edgeInset << 1), MainCanvas.instance.rowSpacing);
            }

            if(index < this.labels.length - 2)
                MainCanvas.instance.tertiaryFont.drawText(getString(index), MainCanvas.instance.centerX, rowY + 1, Graphics.TOP | Graphics.HCENTER);
            rowY += MainCanvas.instance.rowSpacing + this.rowGap;
        }

        // The caption indices are one lower with twoColumn, matching the label array that isReady
        // shortens by one.
        if(this.twoColumn)
            drawLabels(11, 10, null, null);
        else
            drawLabels(12, 11, null, null);
    }

    public final boolean isReady()
    {
        boolean ready = super.isReady();

        if(ready && !this.initialized)
        {
            // The flag ensures that label 1 is removed only once, though isReady is called
            // repeatedly.
            this.initialized = true;

            if(this.twoColumn)
            {
                // Drop the label at index 1 from the menu
                int offset = 0;
                // Copies every label except index 1: from i == 1 on, getString(i + 1) is read.
                String[] labels = new String[this.labels.length - 1];

                for(int i = 0; i < labels.length; ++i)
                {
                    if(i == 1)
                        offset = 1;
                    // For example, labels [A, B, C, D] become [A, C, D].
                    labels[i] = getString(i + offset);
                }
                this.labels = labels;
            }
        }
        return ready;
    }

    public final void onData(byte kind, byte requestId, int code, byte[] payload)
    {
        super.onData(kind, requestId, code, payload);

        if(kind == 0 && code == 62672)
        {
            // A first payload byte of 1 selects 36987, and anything else selects 36988.
            MainCanvas.instance.replaceScreen(new ClanScreen(payload[0] == 1 ? 36987 : 36988, this));
            super.awaitingReply = false;
        }
    }

    public final void onKey(int action)
    {
        switch(action)
        {
            default:
                // Actions without their own case go to the shared command handler.
                super.handleCommand(action, 0, 0, true, false, false, false);
                return;

            case 1:
            case 6:
                Screen next;

                // Each row maps to a screen, and with twoColumn the same screen sits one row
                // higher; for example, row 2 with twoColumn opens the same ListScreen(36874, ...)
                // as row 3 without it.
                if(this.selectedRow == 0)
                    next = new ChartScreen(this);
                else
                    if(!this.twoColumn && this.selectedRow == 1)
                        next = new ListScreen(this, true, null, -1, false);
                    else
                        if(!this.twoColumn && this.selectedRow == 2 || this.twoColumn && this.selectedRow == 1)
                            next = new ListScreen(36910, this, null);
                        else
                            if(!this.twoColumn && this.selectedRow == 3 || this.twoColumn && this.selectedRow == 2)
                                next = new ListScreen(36874, this, this.menuId, this.menuArg);
                            else
                                if(!this.twoColumn && this.selectedRow == 4 || this.twoColumn && this.selectedRow == 3)
                                    next = new MailScreen(this, 0);
                                else
                                    if(!this.twoColumn && this.selectedRow == 5 || this.twoColumn && this.selectedRow == 4)
                                        next = new AnimatedCursor(36960, this);
                                    else
                                        if(!this.twoColumn && this.selectedRow == 6 || this.twoColumn && this.selectedRow == 5)
                                            next = new AnimatedCursor(36961, this);
                                        else
                                            if(!this.twoColumn && this.selectedRow == 7 || this.twoColumn && this.selectedRow == 6)
                                                next = new ConnectMenu(this);
                                            else
                                                if(!this.twoColumn && this.selectedRow == 8 || this.twoColumn && this.selectedRow == 7)
                                                    next = new RoomListScreen(37014, this);
                                                else
                                                    if(!this.twoColumn && this.selectedRow == 9 || this.twoColumn && this.selectedRow == 8)
                                                    {
                                                        // This entry waits for the server reply handled in
                                                        // onData rather than opening a screen at once.
                                                        MainCanvas.instance.pushScreen(this);
                                                        NetworkClient.instance.sendFlagValue(this, 62672, NetworkClient.instance.sessionId, true);
                                                        return;
                                                    }
                                                    else
                                                        if(!this.twoColumn && this.selectedRow == 10 || this.twoColumn && this.selectedRow == 9)
                                                            next = new RoomListScreen(37000, this);
                                                        else
                                                            return;
                MainCanvas.instance.replaceScreen(next);
                break;

            case 4:
                if(this.selectedRow > 0)
                {
                    --this.selectedRow;

                    // The window scrolls up only when the selection moves above its top row.
                    if(this.selectedRow >= this.scrollOffset)
                        break;
                    --this.scrollOffset;
                    break;
                }
                // Moving up from the first entry wraps to the last listed one (labels.length - 3)
                // and scrolls so it is the bottom row, with scrollOffset at least 0.
                this.selectedRow = this.labels.length - 3;
                // For example, 12 labels make entry 9 the last one; with 5 visible rows
                // scrollOffset becomes 5, showing entries 5 to 9, and with 10 or more visible rows
                // it ends at 0.
                this.scrollOffset = (this.selectedRow - this.visibleRows) + 1;
                if(this.scrollOffset >= 0)
                    break;
                this.scrollOffset = 0;
                break;

            case 5:
                if(this.selectedRow < this.labels.length - 3)
                {
                    ++this.selectedRow;

                    // Scrolls once the selection passes the last visible row.
                    if(this.selectedRow < this.scrollOffset + this.visibleRows)
                        break;
                    ++this.scrollOffset;
                    break;
                }
                // Moving down from the last entry wraps to the first and resets the scroll.
                this.selectedRow = this.scrollOffset = 0;
                break;

            case 0:
                // With no parent, back opens a MapCanvas instead of the shared handler.
                if(this.parent == null)
                    MainCanvas.instance.replaceScreen(new MapCanvas());
                else
                    super.handleCommand(action, 0, 0, true, false, false, false);
                break;
        }
    }
}
