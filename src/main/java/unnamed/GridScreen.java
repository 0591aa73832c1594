/*
 * Runs a turn-based grid battle view. A 57972 reply loads the battle and starts playback. A 57973
 * reply starts a timed turn by reading the countdown, battle id, turn id and the cells that can be
 * chosen. While a turn is pending, onUpdate and the keys move a cursor over a 6-by-6 window of the
 * grid, and tick reports a timeout. Each way a turn can end (a pick, a pass, a timeout, a timer
 * toggle or a confirm cancel) sends a record with choiceCode, the battle id, the turn id and an
 * action number, restores savedFrame and sets pendingTurnId back to -1. A 62071 or 62291 reply is
 * stored and later opened as a follow-up screen, which also clears the canvas's battle reference.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Grid-selection screen that registers itself as the canvas's active battle; a countdown runs
 * while a turn is pending, and the player's pick is sent back with the slot and turn id.
 */
public final class GridScreen
extends BattleScreen {
    /**
     * Request code used for every turn report, and passed to the confirm dialog as the code it
     * returns on cancel.
     */
    private int choiceCode = 57974;
    /**
     * Request code used to send the server the new timer display setting.
     */
    private int timerToggleCode = 57975;
    /**
     * The turn being answered, or -1 when no turn is pending; it is also compared with actor
     * frameIds to find the acting unit.
     */
    private int pendingTurnId;
    /**
     * Cells of the current turn that can be chosen, matched by column (count) and row (value2).
     */
    private Vector cells;
    /**
     * Fallback cell used when no entry exists at the cursor position; it starts at level 0.
     */
    private ItemEntry defaultCell;
    private ItemEntry selected;
    /**
     * Countdown length in milliseconds from the turn reply, measured against startTime, which is
     * set on the turn's first frame.
     */
    private int countdownMs;
    private long startTime;
    private byte frameIndex;
    /**
     * Toggled by action 10. When set, the timer area shows a fixed string instead of the seconds
     * left, and follow-up replies open at once.
     */
    private boolean showSeconds;
    /**
     * The frame made current again whenever a turn ends.
     */
    private Frame savedFrame;
    /**
     * Vertical range of the units, used together with maxY to decide whether the scroll arrows are
     * drawn.
     */
    private int minY;
    private int maxY;
    /**
     * Code of a stored 62071 or 62291 reply; its body is kept in payload until it is opened.
     */
    private int commandCode;
    private byte[] payload;

    public GridScreen(Screen parent) {
        super(36980, parent);
        this.queueImage(this.overlayImageId);
        this.queueImage(this.labelImageId);
        this.defaultCell = new ItemEntry();
        this.defaultCell.level = 0;
        this.pendingTurnId = -1;
        MainCanvas.instance.battle = this;
    }

    /**
     * Points selected at the cell entry whose column and row match. Cells are scanned in order, so
     * the first match wins, and null entries are skipped.
     */
    private void selectCell(int column, int row) {
        if (this.cells != null) {
            for (int i = 0; i < this.cells.size(); ++i) {
                ItemEntry cell;
                if ((cell = (ItemEntry)this.cells.elementAt(i)) == null || cell.count != column || cell.value2 != row) continue;
                this.selected = cell;
                return;
            }
        }
        // No entry at that cell: reuse the default cell positioned there
        this.selected = this.defaultCell;
        if (this.selected != null) {
            this.selected.count = column;
            this.selected.value2 = row;
        }
    }

    /**
     * True when no turn is pending (pendingTurnId is -1) or playback is running; input and rendering
     * switch between the grid and the plain view on this.
     */
    private boolean isIdle() {
        if (!(this.pendingTurnId == -1 || this.playing)) {
            return false;
        }
        return true;
    }

    /**
     * Parses the stored payload for the saved command code and replaces this screen; only the two
     * codes kept by onData are handled, anything else does nothing.
     */
    private void openResponse() {
        switch (this.commandCode) {
            case 62291: {
                MainCanvas.instance.battle = null;
                byte[] data = this.payload;
                IntValue offset = new IntValue(0);
                String text = NetworkClient.readString(data, offset);
                // In the 62291 layout the string is followed by a 2-byte mode, a 4-byte screen id,
                // and then a 4-byte replay id.
                int mode = NetworkClient.readShort(data, offset.value);
                offset.value += 2;
                int screenId = NetworkClient.readInt(data, offset.value);
                offset.value += 4;
                int replayId = NetworkClient.readInt(data, offset.value);
                MainCanvas.instance.replaceScreen(new ActionRequest(36978, new MenuScreen(screenId, mode, null, true), replayId, text, false));
                return;
            }
            case 62071: {
                MainCanvas.instance.battle = null;
                byte[] data = this.payload;
                IntValue offset = new IntValue(0);
                String text = NetworkClient.readString(data, offset);
                // A flag byte follows the string. Flag 0 skips 8 bytes and reads a mode and a
                // screen id to build a new menu; any other flag reuses the parent.
                byte flag = data[offset.value];
                ++offset.value;
                Screen screen = this.parent;
                if (flag == 0) {
                    offset.value += 8;
                    int mode = NetworkClient.readShort(data, offset.value);
                    offset.value += 2;
                    int screenId = NetworkClient.readInt(data, offset.value);
                    offset.value += 4;
                    screen = new MenuScreen(screenId, mode, null, false);
                }
                // If the string ends at offset 10, flag 0 reads the mode at 19, the screen id at
                // 21 and this final int at 25, while flag 1 reads the final int at 11. Flag 2 sets
                // the last argument.
                MainCanvas.instance.replaceScreen(new ActionRequest(36978, screen, NetworkClient.readInt(data, offset.value), text, flag == 2));
                return;
            }
        }
    }

    /**
     * Runs only while a turn is pending and the cursor has been placed, which happens on the
     * turn's first onUpdate.
     */
    public final void tick() {
        if (!this.isIdle() && this.selected != null) {
            int elapsed;
            // Timeout: shows this screen, reports action 3 for the turn id, restores the saved
            // frame and clears the id so the countdown stops.
            if ((elapsed = (int)(System.currentTimeMillis() - this.startTime)) >= this.countdownMs) {
                MainCanvas.instance.replaceScreen(this);
                NetworkClient.instance.sendRecordData(null, (byte)0, this.choiceCode, this.battleId, this.pendingTurnId, 3, -1, -1, 0);
                this.currentFrame = this.savedFrame;
                this.pendingTurnId = -1;
                return;
            }
            if (MainCanvas.instance.isCurrentDisplay(false)) {
                Image image;
                if ((image = this.getImage(this.overlayImageId)) != null) {
                    BitmapFont font;
                    String text;
                    if (this.showSeconds) {
                        font = MainCanvas.instance.tertiaryFont;
                        text = this.getString(1);
                    } else {
                        font = MainCanvas.instance.mapFont;
                        // Whole seconds left, by integer division: a 10000 ms countdown with 2500
                        // ms elapsed shows 7.
                        text = String.valueOf((this.countdownMs - elapsed) / 1000);
                    }
                    font.drawText(text, MainCanvas.instance.centerX - (image.getWidth() >> 1), MainCanvas.instance.originY + this.topOffset, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }

    @Override
    public final boolean onPointer(int x, int y) {
        // Touches taken by the base controls are consumed first.
        if (this.handleTouch(x, y, -1, -1, true, true, -1, false)) {
            return true;
        }
        Image image;
        if ((image = this.getImage(this.overlayImageId)) != null && this.selected != null) {
            // 6x6 grid of 16px cells centred on the overlay image
            int gridX = MainCanvas.instance.centerX - 48;
            int gridY = MainCanvas.instance.originY + this.topOffset + (image.getHeight() - 96 >> 1);
            // A touch 40 px right of and 20 px below the grid origin gives cell 2 and row 1; the
            // window offsets then turn these into grid coordinates.
            int cell = (x - gridX) / 16;
            int row = (y - gridY) / 16;
            if (cell >= 0 && cell < 6 && row >= 0 && row < 6) {
                int column = this.firstVisibleIndex + cell;
                // cell is reused here to hold the absolute row.
                cell = this.scrollOffset + row;
                boolean sameCell = this.selected.count == column && this.selected.value2 == cell;
                this.selectCell(column, cell);
                // Tapping the already selected cell again raises key action 6, which onKey handles
                // as the pick.
                if (sameCell) {
                    MainCanvas.instance.setKeyAction(6);
                }
                return true;
            }
            return false;
        }
        return false;
    }

    @Override
    public final void onUpdate() {
        int n;
        NetworkClient.instance.logTag = ";27";
        Image image = this.getImage(this.overlayImageId);
        NetworkClient.instance.logTag = ";28";
        // With no turn pending, a stored follow-up reply opens once headerId is null. Otherwise
        // the plain view is drawn, and render is told whether a turn is still pending during
        // playback.
        if (this.isIdle()) {
            if (this.payload != null && this.headerId == null) {
                NetworkClient.instance.logTag = ";30";
                this.openResponse();
                return;
            }
            NetworkClient.instance.logTag = ";31";
            this.render(true, this.pendingTurnId != -1, false, false);
            if (this.showSeconds) {
                NetworkClient.instance.logTag = ";32";
                MainCanvas.instance.tertiaryFont.drawText(this.getString(1), MainCanvas.instance.centerX - (image.getWidth() >> 1), MainCanvas.instance.originY + this.topOffset, Graphics.TOP | Graphics.LEFT);
            }
            // Labels are drawn while a stored reply waits; action 1 opens it.
            if (this.payload != null) {
                NetworkClient.instance.logTag = ";33";
                this.drawLabels(-1, 2, null, null);
            }
            return;
        }
        // First frame of a new turn: starts the countdown, highlights the actor whose frameId
        // matches pendingTurnId and records the vertical range for the scroll arrows.
        if (this.selected == null) {
            NetworkClient.instance.logTag = ";29";
            this.maxY = Integer.MIN_VALUE;
            this.minY = Integer.MAX_VALUE;
            this.startTime = System.currentTimeMillis();
            if (this.entries != null) {
                for (n = 0; n < this.entries.size(); ++n) {
                    UnitSprite actor;
                    (actor = (UnitSprite)this.entries.elementAt(n)).mirrored = false;
                    if (actor.frameId == this.pendingTurnId) {
                        NetworkClient.instance.logTag = ";34";
                        this.selectCell(actor.x, actor.y);
                        actor.mirrored = true;
                    }
                    if (actor.y < this.minY) {
                        this.minY = actor.targetY;
                    }
                    if (actor.y <= this.maxY) continue;
                    this.maxY = actor.targetY;
                }
            }
            NetworkClient.instance.logTag = ";35";
            // If no acting unit was found, the cursor starts at column 0, row 0.
            if (this.selected == null) {
                this.selectCell(0, 0);
            }
        }
        // Scrolls the window to the selected row whenever that row falls outside the 6 visible
        // rows.
        if (this.selected != null && this.scrollOffset > this.selected.value2 || (n = this.selected.value2) >= this.scrollOffset + 6) {
            this.scrollOffset = n = this.selected.value2;
        }
        NetworkClient.instance.logTag = ";36";
        // An arrow is requested when units lie above the top of the window, and another when units
        // lie beyond its last row.
        this.render(false, false, this.scrollOffset > this.minY, this.scrollOffset + 6 <= this.maxY);
        int gridX = MainCanvas.instance.centerX - 48;
        int gridY = MainCanvas.instance.originY + this.topOffset + (image.getHeight() - 96 >> 1);
        if (this.selected != null) {
            NetworkClient.instance.logTag = ";37";
            // Shifting left by 4 multiplies by the 16 px cell size: column 3 with
            // firstVisibleIndex 1 sits 32 px right of the grid origin.
            int cursorX = gridX + (this.selected.count - this.firstVisibleIndex << 4);
            n = gridY + (this.selected.value2 - this.scrollOffset << 4);
            // frameIndex cycles from 0 to 3, one step per update, to animate the 4-frame cursor
            // sprite.
            if (++this.frameIndex >= 4) {
                this.frameIndex = 0;
            }
            MainCanvas.instance.drawSprite(this.getSprite(this.selected.iconId, 4, 1), -1, this.frameIndex, cursorX, n, false);
        }
        // Shows the cell label, then up to contentRows - 1 lines from the first living unit
        // standing on the selected tile.
        if (this.contentRows > 0 && this.selected != null) {
            NetworkClient.instance.logTag = ";38";
            int row = this.contentTop;
            MainCanvas.instance.tertiaryFont.drawText(this.selected.title, MainCanvas.instance.panelLeftX, row, Graphics.TOP | Graphics.LEFT);
            int lineY = row + (MainCanvas.instance.rowSpacing + 1);
            if (this.entries != null) {
                for (int i = 0; i < this.entries.size(); ++i) {
                    UnitSprite unit;
                    if ((unit = (UnitSprite)this.entries.elementAt(i)).x != this.selected.count || unit.y != this.selected.value2 || unit.dead) continue;
                    // Lines beyond the unit's own count are skipped, so a unit with 2 lines and
                    // contentRows of 5 draws 2 lines.
                    for (row = 0; row < this.contentRows - 1; ++row) {
                        if (row >= unit.lines.length) continue;
                        NetworkClient.instance.logTag = ";39";
                        MainCanvas.instance.tertiaryFont.drawText(unit.lines[row], MainCanvas.instance.panelLeftX, lineY, Graphics.TOP | Graphics.LEFT);
                        lineY += MainCanvas.instance.rowSpacing + 1;
                    }
                    break;
                }
            }
        }
    }

    @Override
    public final void onData(byte kind, byte requestId, int code, byte[] payload) {
        super.onData(kind, requestId, code, payload);
        if (kind == 0) {
            if (code == 57972) {
                // A 57972 reply loads the battle, with its first byte choosing the second load
                // argument, and restarts playback from tick 0.
                this.load(payload, payload[0] == 1, 1, this.defaultCell);
                MainCanvas.instance.replaceScreen(this);
                this.lastTick = 0;
                this.playing = true;
                return;
            }
            if (code == 57973) {
                // The turn starts from the last queued frame, which is taken off the queue. With
                // nothing queued, it keeps the current frame and stops playback. The vector is
                // locked while it is checked and changed.
                block8 : {
                    synchronized (this.pendingFrames) {
                        if (this.pendingFrames.size() > 0) {
                            this.savedFrame = (Frame)this.pendingFrames.elementAt(this.pendingFrames.size() - 1);
                            this.pendingFrames.removeElementAt(this.pendingFrames.size() - 1);
                            break block8;
                        }
                        this.savedFrame = this.currentFrame;
                        this.playing = false;
                    }
                }
                // Turn reply layout: countdown in ms at offset 0, battle id at 4, turn id at 8,
                // and cell entries from 12.
                this.countdownMs = NetworkClient.readInt(payload, 0);
                this.battleId = NetworkClient.readInt(payload, 4);
                int turnId = NetworkClient.readInt(payload, 8);
                this.cells = NetworkClient.readItemEntries(payload, 12, true, true, true, true, false, true);
                // Each cell's icon is queued for loading.
                for (int i = 0; i < this.cells.size(); ++i) {
                    int imageId = Screen.getVectorEntry(this.cells, i).iconId;
                    this.queueImage(imageId);
                }
                MainCanvas.instance.replaceScreen(this);
                // Clearing selected makes the next onUpdate place the cursor and start the
                // countdown.
                this.selected = null;
                this.pendingTurnId = turnId;
                return;
            }
            // Follow-up replies are kept. They open at once when showSeconds is set or setting 2
            // is on; otherwise they open later from onUpdate or on action 1.
            if (code == 62071 || code == 62291) {
                this.commandCode = code;
                this.payload = payload;
                this.loaded = true;
                if (this.showSeconds || NetworkClient.instance.settings[2]) {
                    this.openResponse();
                    return;
                }
            }
        }
    }

    @Override
    public final void onKey(int action) {
        // Action 10 works in any state. It flips the timer display, reports the new value with the
        // session id, and ends a pending turn with action 4.
        if (action == 10) {
            this.showSeconds = !this.showSeconds;
            NetworkClient.instance.sendByteValue(null, this.timerToggleCode, NetworkClient.instance.sessionId, (byte)(this.showSeconds ? 1 : 0));
            if (this.pendingTurnId != -1) {
                NetworkClient.instance.sendRecordData(null, (byte)0, this.choiceCode, this.battleId, this.pendingTurnId, 4, -1, -1, 0);
                this.currentFrame = this.savedFrame;
                this.pendingTurnId = -1;
            }
            return;
        }
        // While idle, keys go to adjustSpeed, and action 1 opens a stored reply.
        if (this.isIdle()) {
            super.adjustSpeed(action);
            if (action == 1 && this.payload != null) {
                this.openResponse();
                return;
            }
        } else {
            switch (action) {
                // Actions 7, 8 and 9 open a chart, an action request and a confirm dialog. The
                // dialog's cancel returns choiceCode to returnToPrevious, and the turn stays
                // pending while these screens are open.
                case 7: {
                    MainCanvas.instance.replaceScreen(new ChartScreen(this));
                    return;
                }
                case 8: {
                    MainCanvas.instance.replaceScreen(new ActionRequest(36868, 62341, this, -1, -1));
                    return;
                }
                case 9: {
                    MainCanvas.instance.replaceScreen(new ConfirmDialog(37007, this, this.choiceCode, ""));
                    return;
                }
                case 11: {
                    // Action 11 passes the turn, reported as action 1.
                    NetworkClient.instance.sendRecordData(null, (byte)0, this.choiceCode, this.battleId, this.pendingTurnId, 1, -1, -1, 0);
                    this.currentFrame = this.savedFrame;
                    this.pendingTurnId = -1;
                    return;
                }
                case 5: {
                    if (this.selected != null) {
                        // The window scrolls down one row when the cursor moves below its sixth
                        // row.
                        this.selectCell(this.selected.count, this.selected.value2 + 1);
                        if (this.selected.value2 >= this.scrollOffset + 6) {
                            ++this.scrollOffset;
                            return;
                        }
                    }
                    return;
                }
                case 2: {
                    // Columns are kept between 0 and 5 by this check and the one in case 3.
                    if (this.selected != null && this.selected.count > 0) {
                        this.selectCell(this.selected.count - 1, this.selected.value2);
                        return;
                    }
                    return;
                }
                case 3: {
                    if (this.selected != null && this.selected.count < 5) {
                        this.selectCell(this.selected.count + 1, this.selected.value2);
                        return;
                    }
                    return;
                }
                case 4: {
                    if (this.selected != null) {
                        // The window scrolls up one row when the cursor moves above its first row.
                        this.selectCell(this.selected.count, this.selected.value2 - 1);
                        if (this.selected.value2 < this.scrollOffset) {
                            --this.scrollOffset;
                            return;
                        }
                    }
                    return;
                }
                case 6: {
                    // Only cells at level 1 can be picked; the pick is sent as action 0 with the
                    // row before the column.
                    if (this.selected != null && this.selected.level == 1) {
                        NetworkClient.instance.sendRecordData(null, (byte)0, this.choiceCode, this.battleId, this.pendingTurnId, 0, this.selected.value2, this.selected.count, 0);
                        this.currentFrame = this.savedFrame;
                        this.pendingTurnId = -1;
                        return;
                    }
                    return;
                }
            }
        }
    }

    @Override
    public final void returnToPrevious(int code) {
        // Cancelling this screen's own choice code reports action 2 and ends the turn; other codes go
        // to the base class.
        if (code == this.choiceCode) {
            NetworkClient.instance.sendRecordData(null, (byte)0, this.choiceCode, this.battleId, this.pendingTurnId, 2, -1, -1, 0);
            this.currentFrame = this.savedFrame;
            this.pendingTurnId = -1;
            return;
        }
        super.returnToPrevious(code);
    }
}
