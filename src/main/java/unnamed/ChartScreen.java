/*
 * A nine-tab screen that loads its data from the server, draws either a list or a summary
 * depending on the tab, and opens a child screen when a tab is confirmed. loadResources sends a
 * request for each field that is still null, and onData fills that field from the matching reply.
 * isReady holds drawing back until the two lists and the data for the current layout are present.
 * On tall screens the summary is a graphic layout; on short screens it is wrapped text. onKey
 * moves the selection or opens child screens, and some tabs clear the summary first so that it is
 * requested again.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Screen 0x9009 has nine tabs. On screens at least 160 pixels tall, cursorIndex 0 draws a graphic summary;
 * on shorter screens it shows wrapped text.
 */
public final class ChartScreen extends ItemListScreen {
    /**
     * Image ids for the graphic summary layout. Each one is queued in the constructor and read
     * with getImage in onUpdate.
     */
    private Integer titleId;
    private Integer subtitleId;
    private Integer footerId;
    private Integer badgeId;
    private Integer headerId;
    private Integer progressFillId;
    private Integer barFrameId;
    private Integer iconIdG;
    private Integer valueBoxId;
    /**
     * Wrapped text lines from reply 0xf240, used only on short screens. It is null until the reply
     * arrives and again after onKey clears it.
     */
    private String[] names;
    /**
     * Rows for tab 5, from reply 0xf400. Tab 2 uses the inherited entries, which come from reply
     * 0xf3f0.
     */
    private Vector ownEntries;
    /**
     * The summary item read after the bars in reply 0xf243. It supplies the text, icon, row values
     * and progress bar of the graphic layout.
     */
    private ItemSpec summary;
    /**
     * One item per bar from reply 0xf243. It is assigned last in onData, so a non-null value means
     * the whole reply has been parsed.
     */
    private ItemSpec[] bars;
    /**
     * Image id built from the low 16 bits of summary.value. It is null when that value is -1.
     */
    private Integer extraIcon;

    public ChartScreen(Screen parent) {
        super(0x9009, parent);

        titleId = new Integer(0xa18a);
        subtitleId = new Integer(0xa188);
        footerId = new Integer(0xa189);
        badgeId = new Integer(0xa18b);
        headerId = new Integer(0xa128);
        progressFillId = new Integer(0xa18d);
        barFrameId = new Integer(0xa18e);
        iconIdG = new Integer(0xa18f);
        valueBoxId = new Integer(0xa190);
        // Tab labels. Their count of nine is what onKey passes to handleCommand as the number of
        // tabs.
        items = new Integer[]{
            new Integer(0x8001),
            new Integer(0x8002),
            new Integer(0x8000),
            new Integer(0x8003),
            new Integer(0x8004),
            new Integer(0x8005),
            new Integer(0x803e),
            new Integer(0x803f),
            new Integer(0x8041)
        };

        // These images are drawn only in the graphic branch of onUpdate, so short screens never
        // queue them.
        if (MainCanvas.instance.viewHeight >= 160) {
            queueImage(titleId);
            queueImage(subtitleId);
            queueImage(footerId);
            queueImage(badgeId);
            queueImage(headerId);
            queueImage(progressFillId);
            queueImage(barFrameId);
            queueImage(valueBoxId);
            queueImage(iconIdG);
        }
    }

    public final void onUpdate() {
        super.onUpdate();

        Vector actionItems = null;
        // Tabs 2 and 5 show plain lists. Every other cursorIndex draws the summary view.
        if (cursorIndex == 2) {
            actionItems = entries;
        } else if (cursorIndex == 5) {
            actionItems = ownEntries;
        }

        // Null means the tab is neither 2 nor 5, so the summary is drawn.
        if (actionItems == null) {
            if (MainCanvas.instance.viewHeight < 160) {
                drawStringLists(0, null, names, true);
            } else {
                Image barIcon = getImage(barFrameId);
                // The fill area is the frame height less 2, leaving one pixel above and below;
                // this matches the y + fillY + 1 offset used by fillRect.
                int height = barIcon.getHeight() - 2;
                int startX = MainCanvas.instance.panelLeftX;
                int y = MainCanvas.instance.headerY;

                MainCanvas.instance.tertiaryFont.drawText(summary.subtitle, startX, y, Graphics.TOP | Graphics.LEFT);
                y += MainCanvas.instance.rowSpacing + 1;

                int x = startX;
                for (int i = 0; i < bars.length; i++) {
                    MainCanvas.instance.drawImage(barIcon, x, y, Graphics.TOP | Graphics.LEFT);
                    // The icon is drawn 3 pixels in from the left edge of the frame and 2 pixels
                    // down from its top.
                    MainCanvas.instance.drawSprite(getSprite(bars[i].iconId, 5, 5), -1, 0x0a, x + 2 + 1, y + 2, false);

                    ItemBase current = bars[i].findPrimary(0x1a);
                    ItemBase total = bars[i].findPrimary(5);
                    if (current != null && total != null) {
                        // fillY is the empty part at the top of the bar, in proportion to total
                        // minus current. For example, with height 20, total 10 and current 4,
                        // fillY = 20*6/10 = 12, so an 8-pixel red bar starts at y + 13. A total of
                        // 0 gives an empty bar.
                        int fillY = total.value == 0 ? height : height * (total.value - current.value) / total.value;
                        // Clamping covers a current value above total, which gives a negative
                        // fillY, and a negative current value, which gives more than height.
                        if (fillY > height) {
                            fillY = height;
                        } else if (fillY < 0) {
                            fillY = 0;
                        }

                        MainCanvas.instance.graphics.setColor(0xff0000);
                        MainCanvas.instance.graphics.fillRect(x + 1, y + fillY + 1, 2, height - fillY);
                    }

                    // Bars sit side by side, each one a frame width apart. The extra and summary
                    // icons follow on the same row.
                    x += barIcon.getWidth();
                }

                if (extraIcon != null) {
                    Image extraImage = getImage(extraIcon);
                    MainCanvas.instance.drawImage(extraImage, x, y, Graphics.TOP | Graphics.LEFT);
                    x += extraImage.getWidth();
                }

                if (summary.iconId != null) {
                    Image summaryIcon = getImage(summary.iconId);
                    MainCanvas.instance.drawImage(summaryIcon, x, y, Graphics.TOP | Graphics.LEFT);
                    summaryIcon.getWidth();
                }

                Image headerImage = getImage(headerId);
                // The value rows start 5 pixels below the bottom of the bar row.
                y += height + 5;
                x = MainCanvas.instance.panelLeftX;
                drawRowItem(null, valueBoxId, 0x21, summary, x, y);
                y += headerImage.getHeight() + 1;

                headerImage = getImage(headerId);
                // Half the header image height is added so the vertically centred label and the
                // progress bar sit in the middle of that image's row.
                y += headerImage.getHeight() >> 1;

                // The x returned by drawText is where the progress bar begins, directly after the
                // label.
                x = MainCanvas.instance.tertiaryFont.drawText(getString(0x000b), x, y, Graphics.VCENTER | Graphics.LEFT);
                drawProgressBar(summary, 0x0011, 0x0015, -1, x, y, progressFillId, headerId, true);
                y += (headerImage.getHeight() >> 1) + 2;

                x = MainCanvas.instance.panelLeftX;
                // drawRowItem returns the next x, so the second item on the row is placed right
                // after the first.
                x = drawRowItem(titleId, valueBoxId, 5, summary, x, y);
                drawRowItem(subtitleId, valueBoxId, 0x3d, summary, x, y);

                y += getImage(titleId).getHeight() + 2;
                x = MainCanvas.instance.panelLeftX;
                x = drawRowItem(footerId, valueBoxId, 0x3e, summary, x, y);
                drawRowItem(badgeId, valueBoxId, 0x3b, summary, x, y);
            }
        } else {
            drawTextList(null, null, actionItems, false);
        }

        // Draws the tab header with a 1-based tab number; tab 0 is shown as 1.
        drawLabels(10, 1 + cursorIndex, null, null);
    }

    public final boolean isReady() {
        // Both lists are needed at any height. Beyond that, short screens wait for names and tall
        // screens wait for bars.
        boolean loaded = super.isReady() && entries != null && ownEntries != null;
        if (MainCanvas.instance.viewHeight < 160) {
            return names != null && loaded;
        }

        return bars != null && loaded;
    }

    public final void loadResources() {
        super.loadResources();

        // Only the data for the current layout is requested, and only while its field is null.
        // Once the data is stored, later calls send nothing for it.
        if (MainCanvas.instance.viewHeight < 160) {
            if (names == null) {
                NetworkClient.instance.sendFlagValue(this, 0xf240, NetworkClient.instance.sessionId, true);
            }
        } else if (bars == null) {
            NetworkClient.instance.sendFlagValue(this, 0xf243, NetworkClient.instance.sessionId, true);
        }

        if (entries == null) {
            NetworkClient.instance.sendFlagValue(this, 0xf3f0, NetworkClient.instance.sessionId, true);
        }

        if (ownEntries == null) {
            NetworkClient.instance.sendFlagValue(this, 0xf400, NetworkClient.instance.sessionId, true);
        }
    }

    public final void onData(byte kind, byte requestId, int code, byte[] payload) {
        super.onData(kind, requestId, code, payload);

        if (kind == 0) {
            if (code == 0xf240) {
                // The entries are read starting at offset 4 and wrapped into display lines.
                names = MainCanvas.instance.wrapText(null, NetworkClient.readEntries(payload, new IntValue(4), false, false, true, true, false), -1, null);
                return;
            }

            if (code == 0xf3f0) {
                entries = NetworkClient.readPackedList(payload, 0, true, false, false);
                return;
            }

            if (code == 0xf400) {
                ownEntries = NetworkClient.readPackedList(payload, 0, true, false, false);
                return;
            }

            if (code != 0xf243) {
                return;
            }

            // Reply 0xf243 holds a 4-byte count, then that many bar items, then the summary item,
            // all read through the shared offset.
            IntValue offset = new IntValue(0);
            int entryCount = NetworkClient.readInt(payload, offset.value);
            offset.value += 4;

            ItemSpec[] rows = new ItemSpec[entryCount];
            for (int i = 0; i < entryCount; i++) {
                rows[i] = NetworkClient.readItem(payload, offset, true, true, false, false, false, false, true, false);
                // An icon id of 0xffff is turned into null.
                if (rows[i].iconId.intValue() == 0xffff) {
                    rows[i].iconId = null;
                }

                queueImage(rows[i].iconId);
            }

            summary = NetworkClient.readItem(payload, offset, true, true, false, false, true, false, true, false);
            if (summary.iconId.intValue() == 0xffff) {
                summary.iconId = null;
            }

            queueImage(summary.iconId);

            extraIcon = null;
            if (summary.value != -1) {
                // The short cast keeps the low 16 bits and sign-extends them. For example, a value
                // of 0x12345 becomes id 0x2345.
                extraIcon = new Integer((short) summary.value);
            }

            queueImage(extraIcon);
            summary.secondaryOptions = summary.primaryOptions;
            super.loadResources();
            // Assigned after the inherited loadResources call, so isReady on a tall screen can
            // only pass once all of this reply has been handled.
            bars = rows;
        }
    }

    public final void onKey(int action) {
        boolean redraw = false;
        // Actions -1, 0, 2 and 3, and any others without a case, go straight to handleCommand with
        // redraw left false.
        switch (action) {
            case -1:
            case 0:
            case 2:
            case 3:
            default:
                break;

            // On the list tabs, action 4 passes redraw as true to handleCommand.
            case 4:
                if (cursorIndex == 2 || cursorIndex == 5) {
                    redraw = true;
                }
                break;

            case 5:
                // Moves down a row in a list cursorIndex only while rows remain. On other tabs it scrolls
                // the text, stopping once the last visible row reaches the end.
                if ((cursorIndex == 2 && selectedRow < entries.size() - 1) || (cursorIndex == 5 && selectedRow < ownEntries.size() - 1)) {
                    advanceSelection(0);
                } else if (cursorIndex != 2 && cursorIndex != 5 && names != null && scrollOffset < names.length - MainCanvas.instance.visibleRows) {
                    scrollOffset++;
                }
                return;

            // Confirm opens a screen chosen by the tab. Tabs 2 and 5 act on the selected row and
            // return without reaching the shared replaceScreen call.
            case 1:
                MainCanvas canvas;
                Screen screen;
                ItemBase selected;

                switch (cursorIndex) {
                    default:
                        return;

                    case 0:
                        // Clearing the summary data makes loadResources fetch it again when this
                        // screen becomes active after the edit.
                        names = null;
                        bars = null;
                        canvas = MainCanvas.instance;
                        screen = new ItemEditor(this, -1);
                        break;

                    case 1:
                        canvas = MainCanvas.instance;
                        screen = new InventoryScreen(0x9025, this, -1, new byte[]{
                            11, 12, 13, 14
                        });
                        break;

                    case 2:
                        selected = getEntry(selectedRow);
                        if (selected != null) {
                            // Clearing entries makes loadResources request reply 0xf3f0 again. Tab
                            // 5 leaves ownEntries as it is.
                            entries = null;
                            MainCanvas.instance.replaceScreen(new ActionRequest(0x9027, this, selected));
                        }
                        return;

                    case 3:
                        canvas = MainCanvas.instance;
                        screen = new ItemGridScreen(0x9028, this, -1);
                        break;

                    case 4:
                        canvas = MainCanvas.instance;
                        screen = new ItemMenu(0x9029, this, -1);
                        break;

                    case 5:
                        selected = Screen.getVectorEntry(ownEntries, selectedRow);
                        if (selected != null) {
                            MainCanvas.instance.replaceScreen(new ActionRequest(0x902a, this, selected));
                        }
                        return;

                    case 6:
                        // Tabs 0, 6 and 8 clear the summary data before opening their screen; the
                        // other tabs keep it.
                        names = null;
                        bars = null;
                        canvas = MainCanvas.instance;
                        screen = new ItemMenu(0x904d, this, -1);
                        break;

                    case 7:
                        canvas = MainCanvas.instance;
                        screen = new FormItem(0x904e, this, -1, -1);
                        break;

                    case 8:
                        names = null;
                        bars = null;
                        canvas = MainCanvas.instance;
                        screen = new ItemMenu(0x9053, this, -1);
                        break;
                }

                canvas.replaceScreen(screen);
                return;
        }

        // Reached for every action except 5 and 1, with the tab count and zero as the row count.
        handleCommand(action, items.length, 0, redraw, true, true, false);
    }
}
