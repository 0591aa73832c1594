/*
 * Shows which of an item's entries sit in fixed level slots and sends requests to change them,
 * with a bottom row built from ownEntries and a middle panel of text for the selected entry.
 * loadResources requests each missing piece, onData stores the replies, and isReady holds the
 * screen back until entries, ownEntries, title, detailLines and the current item's entry list are
 * all present. onPointer turns touches into selections or into action codes passed to
 * setKeyAction. onKey changes cursorIndex, selectedRow, selectedIndex or scrollOffset, or pushes
 * this screen and sends a request; replies 62082 and 62083 make onData clear and refetch the
 * affected lists, and onUpdate only draws from this shared state.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Editor for one item's ownEntries. The top row lists the entries, the bottom row lists the available
 * ownEntries, and five fixed slots each hold one level.
 */
public final class ItemEditor extends Screen {
    /**
     * Index into entries of the item whose entry list fills the slots; it starts at 0 and only
     * action 6 changes it, wrapping from the last item back to the first.
     */
    private int selectedIndex;
    /**
     * Number of label rows the middle panel shows, fixed at construction; onKey action 10 and the
     * detail-text branch of onUpdate both test whether it exceeds five.
     */
    private int visibleRows;
    /**
     * Centre positions of the level slots, indexed like ItemEntry.LEVEL_CODES; onUpdate draws at
     * them and onPointer hit-tests a square of itemHalf around each.
     */
    private int[] slotX = new int[ItemEntry.LEVEL_CODES.length];
    private int[] slotY = new int[ItemEntry.LEVEL_CODES.length];
    /**
     * Text from reply 62189, drawn beside slot 1; nulled and fetched again after each 62082 or
     * 62083 reply.
     */
    private String title;
    /**
     * Entries drawn in the bottom row, from reply 62084; set to null and fetched again after each
     * 62082 or 62083 reply.
     */
    private Vector ownEntries;
    /**
     * Parallel to entries, one entry list per item, null until fetched by 62081. A null at an index
     * means that list is not loaded or has been cleared.
     */
    private Vector entryLists;
    /**
     * Entry whose labels or detail text the middle panel shows; it comes from either the
     * bottom-row cursor or the selected slot, and may be null.
     */
    private ItemEntry selectedEntry;
    /**
     * A value of -1 makes loadResources ask for entries with request 61443 and the session id; any
     * other value is sent as the value of request 62209.
     */
    private int initialMode;
    /**
     * Wrapped lines from reply 62191, shown in the middle panel when the selected entry has no
     * labels and visibleRows is above five.
     */
    private String[] detailLines;
    /**
     * Image id queued at construction and drawn over slot 0 or 1 in place of the cursor when that
     * slot is selected.
     */
    private Integer tagId;

    public ItemEditor(Screen parent, int mode) {
        super(36902, 6, parent);
        this.tagId = new Integer(41234);
        this.queueImage(this.tagId);
        this.initialMode = mode;

        // fixed slot positions around the centre of the view
        this.slotX[0] = MainCanvas.instance.centerX - 24;
        // Slots 0 and 1 share a row, slot 2 sits below them near the centre, and slots 3 and 4
        // share a lower row.
        this.slotY[0] = MainCanvas.instance.originY + 30;
        this.slotX[1] = MainCanvas.instance.centerX + 22;
        this.slotY[1] = this.slotY[0];
        this.slotX[2] = MainCanvas.instance.centerX - 1;
        this.slotY[2] = MainCanvas.instance.originY + 45;
        this.slotX[3] = MainCanvas.instance.centerX + 26;
        this.slotY[3] = MainCanvas.instance.originY + 57;
        this.slotX[4] = MainCanvas.instance.centerX - 29;
        this.slotY[4] = this.slotY[3];

        // Rows left after 128 pixels of fixed layout; integer division drops any partial row, e.g.
        // a viewHeight of 208 and rowSpacing of 14 give 80 / 14 = 5 rows.
        this.visibleRows = (MainCanvas.instance.viewHeight - 128) / MainCanvas.instance.rowSpacing;
    }

    /**
     * Moves the bottom-row cursor back to its first cell and, if entryIndex names an item whose
     * entry list is not loaded, pushes this screen and sends request 62081 with the session id and
     * that item's value. An index at or past entries.size(), as when entries is empty, only resets
     * the cursor.
     */
    private void resetSelection(int entryIndex) {
        this.cursorIndex = 0;
        this.firstVisibleIndex = 0;
        if (this.entries.size() > entryIndex && this.entryLists.elementAt(entryIndex) == null) {
            MainCanvas.instance.pushScreen(this);
            NetworkClient.instance.sendPairValue(this, 62081, NetworkClient.instance.sessionId, this.getEntry(entryIndex).value, true);
        }
    }

    /**
     * Queues every icon in list and then calls super.loadResources rather than this class's
     * override, so the requests for still-null fields are not sent again while images load.
     */
    private void loadItems(Vector list) {
        for(int idx = 0; idx < list.size(); ++idx) {
            this.queueImage(((ItemEntry) list.elementAt(idx)).iconId);
        }

        super.loadResources();
    }

    /**
     * Recomputes selectedEntry from the bottom-row cursor; with allowSubFallback the empty cell
     * falls back to the entry in the selected slot, while the slot handlers pass false because
     * they have already found that slot empty.
     */
    private void updateSelection(boolean allowSubFallback) {
        this.selectedEntry = null;
        // cursorIndex 0 is the empty first cell of the bottom row, so cursor n points at
        // ownEntries[n-1].
        if (this.cursorIndex > 0 && this.cursorIndex <= this.ownEntries.size()) {
            this.selectedEntry = (ItemEntry) getVectorEntry(this.ownEntries, this.cursorIndex - 1);
        }

        if (allowSubFallback && this.selectedEntry == null) {
            this.selectedEntry = this.findEntryInSlot(this.selectedRow);
        }

    }

    /**
     * Scans the selected item's loaded list for the first entry whose level equals
     * LEVEL_CODES[slot], so if two entries share a level the earlier one wins. It returns null
     * when entryLists is not built, selectedIndex is outside entries, the list is not loaded yet
     * or no entry matches.
     */
    private ItemEntry findEntryInSlot(int slot) {
        if (this.entryLists != null && this.selectedIndex >= 0 && this.selectedIndex < this.entries.size()) {
            Vector list = (Vector) this.entryLists.elementAt(this.selectedIndex);
            if (list != null) {
                for(int idx = 0; idx < list.size(); ++idx) {
                    ItemEntry entry = (ItemEntry) list.elementAt(idx);
                    // slot is a slot index into LEVEL_CODES, not the level code itself.
                    if (entry.level == ItemEntry.LEVEL_CODES[slot]) {
                        return entry;
                    }
                }
            }

            return null;
        } else {
            return null;
        }
    }

    /**
     * Hit-tests in priority order: level slots, then the bottom row, then the middle band between
     * originY+75 and originY+viewHeight-47, and finally the generic handler. Every branch returns
     * true, and a touch that hits nothing becomes action 6, which moves to the next item.
     */
    public final boolean onPointer(int x, int y) {
        int idx;
        for(idx = 0; idx < ItemEntry.LEVEL_CODES.length; ++idx) {
            // Each slot's hit box reaches itemHalf on every side of its centre; the first slot
            // whose square contains the point wins.
            if (Screen.isInRect(x, y, this.slotX[idx] - MainCanvas.instance.itemHalf, this.slotY[idx] - MainCanvas.instance.itemHalf, this.slotX[idx] + MainCanvas.instance.itemHalf, this.slotY[idx] + MainCanvas.instance.itemHalf)) {
                this.selectedRow = idx;
                // Touching a slot shows its entry if it has one; otherwise selection falls back to
                // the bottom-row cursor without trying the slot again.
                ItemEntry entry = this.findEntryInSlot(this.selectedRow);
                if (entry != null) {
                    this.selectedEntry = entry;
                } else {
                    this.updateSelection(false);
                }

                return true;
            }
        }

        // The bottom row has one more cell than there are ownEntries, to hold the empty first cell.
        if (this.handleScrollTouch(x, y, this.ownEntries.size() + 1, MainCanvas.instance.originY + MainCanvas.instance.viewHeight - 24, MainCanvas.instance.originY + MainCanvas.instance.viewHeight - 47)) {
            // Touching a bottom-row cell re-derives selectedEntry with the slot fallback, as the
            // left and right actions do.
            this.updateSelection(true);
            return true;
        } else if (MainCanvas.instance.originY + 75 <= y && y <= MainCanvas.instance.originY + MainCanvas.instance.viewHeight - 47) {
            if (this.selectedEntry != null && this.selectedEntry.labels != null) {
                if (Screen.isInRect(x, y, MainCanvas.instance.footerRightX - MainCanvas.instance.arrowHalfWidth, MainCanvas.instance.originY + 75, MainCanvas.instance.footerRightX + MainCanvas.instance.arrowHalfWidth, MainCanvas.instance.originY + 75 + MainCanvas.instance.arrowHeight)) {
                    MainCanvas.instance.setKeyAction(7);
                    return true;
                } else if (Screen.isInRect(x, y, MainCanvas.instance.footerRightX - MainCanvas.instance.arrowHalfWidth, MainCanvas.instance.originY + 75 + this.visibleRows * MainCanvas.instance.rowSpacing, MainCanvas.instance.footerRightX + MainCanvas.instance.arrowHalfWidth, MainCanvas.instance.originY + 75 + this.visibleRows * MainCanvas.instance.rowSpacing + MainCanvas.instance.arrowHeight)) {
                    MainCanvas.instance.setKeyAction(9);
                    return true;
                } else if (this.handleTouch(x, y, -1, -1, true, true, -1, false)) {
                    return true;
                } else {
                    MainCanvas.instance.setKeyAction(6);
                    return true;
                }
            } else {
                MainCanvas.instance.setKeyAction(10);
                return true;
            }
        } else if (this.handleTouch(x, y, -1, -1, true, true, -1, false)) {
            return true;
        } else {
            MainCanvas.instance.setKeyAction(6);
            return true;
        }
    }

    /**
     * Draws in layers: the current item's title, the bottom row, the slots, the middle panel and
     * the screen title beside slot 1; it assigns no fields.
     */
    public final void onUpdate() {
        ItemBase curItem = this.getEntry(this.selectedIndex);
        if (curItem != null) {
            MainCanvas.instance.primaryFont.drawText(curItem.title, MainCanvas.instance.centerX, MainCanvas.instance.originY + (MainCanvas.instance.edgeInset >> 1), Graphics.TOP | Graphics.HCENTER);
        }

        this.drawLabels(2, 1, null, null);
        // The arrows get a count of size()+1 to include the empty cell, or 0 while ownEntries is
        // still null.
        this.drawArrows(this.ownEntries == null ? 0 : this.ownEntries.size() + 1, MainCanvas.instance.originY + MainCanvas.instance.viewHeight - 24, false);
        int drawX = MainCanvas.instance.firstItemX;
        int drawY = MainCanvas.instance.originY + MainCanvas.instance.viewHeight - 35;

        int idx;
        ItemEntry entry;
        // Column firstVisibleIndex is the empty cell, so getVectorEntry is given idx - 1.
        for(idx = this.firstVisibleIndex; idx < this.firstVisibleIndex + MainCanvas.instance.visibleColumns; ++idx) {
            MainCanvas.instance.drawImage(MainCanvas.instance.emptyItemImage, drawX, drawY, Graphics.VCENTER | Graphics.HCENTER);
            entry = (ItemEntry) getVectorEntry(this.ownEntries, idx - 1);
            if (entry != null) {
                MainCanvas.instance.drawImage(this.getImage(entry.iconId), drawX, drawY, Graphics.VCENTER | Graphics.HCENTER);
                // The text overlay is drawn only when value2 is above 1, so an entry with value2
                // of 1 shows just its icon.
                if (entry.value2 > 1) {
                    MainCanvas.instance.mapFont.drawText(entry.text, drawX, drawY, Graphics.VCENTER | Graphics.HCENTER);
                }
            }

            // The cursor is drawn over whichever visible cell equals cursorIndex, including the
            // empty first cell.
            if (idx == this.cursorIndex) {
                drawCursor(drawX, drawY);
            }

            drawX += MainCanvas.instance.itemWidth + MainCanvas.instance.itemGap;
        }

        for(idx = 0; idx < ItemEntry.LEVEL_CODES.length; ++idx) {
            entry = this.findEntryInSlot(idx);
            if (entry != null) {
                MainCanvas.instance.drawImage(this.getImage(entry.iconId), this.slotX[idx], this.slotY[idx], Graphics.VCENTER | Graphics.HCENTER);
            }

            // Slots 0 and 1 mark selection with the tagId image instead of drawCursor.
            if (idx == this.selectedRow) {
                if (idx != 0 && idx != 1) {
                    drawCursor(this.slotX[idx], this.slotY[idx]);
                } else {
                    MainCanvas.instance.drawImage(this.getImage(this.tagId), this.slotX[idx], this.slotY[idx], Graphics.VCENTER | Graphics.HCENTER);
                }
            }
        }

        drawX = MainCanvas.instance.panelLeftX;
        drawY = MainCanvas.instance.originY + 75;
        if (this.selectedEntry != null && this.selectedEntry.labels != null) {
            // drawY advances even for rows outside labels, so it ends at
            // originY+75+visibleRows*rowSpacing, the same y onPointer uses for the down arrow.
            for(idx = this.scrollOffset; idx < this.scrollOffset + this.visibleRows; ++idx) {
                if (idx >= 0 && idx < this.selectedEntry.labels.length) {
                    MainCanvas.instance.tertiaryFont.drawText(this.selectedEntry.labels[idx], drawX, drawY, Graphics.TOP | Graphics.LEFT);
                }

                drawY += MainCanvas.instance.rowSpacing;
            }

            this.drawScrollBar(this.selectedEntry.labels.length, this.visibleRows, MainCanvas.instance.originY + 75, drawY, false);
        } else if (this.selectedEntry != null && this.visibleRows > 5 && this.detailLines != null) {
            for(idx = 0; idx < this.detailLines.length; ++idx) {
                MainCanvas.instance.tertiaryFont.drawText(this.detailLines[idx], drawX, drawY, Graphics.TOP | Graphics.LEFT);
                drawY += MainCanvas.instance.rowSpacing;
            }
        }

        MainCanvas.instance.tertiaryFont.drawText(this.title, this.slotX[1] + 12, this.slotY[1] + 6, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Requires the base data first; then, while selectedIndex points into entries, it also waits
     * for that item's entry list, and the first call that finds the list loaded with nothing
     * selected runs updateSelection(true). With entries empty, selectedIndex 0 is not below size
     * 0, so the base data alone is enough.
     */
    public final boolean isReady() {
        boolean entriesReady = super.isReady() && this.ownEntries != null && this.entries != null && this.entryLists != null && this.title != null && this.detailLines != null;
        if (!entriesReady) {
            return false;
        } else {
            if (this.selectedIndex < this.entries.size()) {
                boolean entryListReady = this.entryLists.elementAt(this.selectedIndex) != null;
                if (entryListReady && this.selectedEntry == null) {
                    this.updateSelection(true);
                }

                return entryListReady;
            } else {
                return entriesReady;
            }
        }
    }

    /**
     * Requests only the pieces still null, so onData can null a field and call this method to
     * refetch just that piece; onData never nulls entries or detailLines, so they are requested
     * once.
     */
    public final void loadResources() {
        super.loadResources();
        if (this.entries == null) {
            if (this.initialMode == -1) {
                NetworkClient.instance.sendFlagValue(this, 61443, NetworkClient.instance.sessionId, true);
            } else {
                NetworkClient.instance.sendFlagValue(this, 62209, this.initialMode, true);
            }
        }

        if (this.ownEntries == null) {
            NetworkClient.instance.sendFlagValue(this, 62084, NetworkClient.instance.sessionId, true);
        }

        if (this.title == null) {
            NetworkClient.instance.sendFlagValue(this, 62189, NetworkClient.instance.sessionId, true);
        }

        if (this.detailLines == null) {
            NetworkClient.instance.sendStrings(this, 62191, null, false);
        }

    }

    /**
     * Acts only on replies of kind 0, chosen by code. List replies replace data and reset the
     * cursor, 62081 and 62310 answer requests sent while this screen was pushed and clear
     * awaitingReply, and 62082 and 62083 invalidate the affected entry list, the bottom row and
     * the title and request them again.
     */
    public final void onData(byte kind, byte requestId, int code, byte[] payload) {
        super.onData(kind, requestId, code, payload);
        if (kind == 0) {
            Vector entryList;
            int targetId;
            if (code != 61443 && code != 62209) {
                if (code == 62084) {
                    entryList = NetworkClient.readItemEntries(payload, 0, true, false, true, true, true, false);
                    // A new bottom row restarts the cursor at the empty cell, since an old
                    // position may exceed the new size.
                    this.cursorIndex = 0;
                    this.firstVisibleIndex = 0;
                    this.loadItems(entryList);
                    this.ownEntries = entryList;
                } else if (code == 62081) {
                    // The reply begins with the id of the item it belongs to and holds its entries
                    // from byte 4; an id matching no item in entries is dropped, but awaitingReply
                    // is still cleared.
                    targetId = NetworkClient.readInt(payload, 0);
                    entryList = NetworkClient.readItemEntries(payload, 4, true, true, false, false, true, false);

                    for(int idx = 0; idx < this.entries.size(); ++idx) {
                        if (targetId == this.getEntry(idx).value) {
                            this.entryLists.setElementAt(entryList, idx);
                            this.loadItems(entryList);
                            break;
                        }
                    }

                    this.awaitingReply = false;
                } else {
                    int index;
                    if (code != 62083 && code != 62082) {
                        if (code == 62310) {
                            if (this.selectedEntry != null) {
                                // The label text starts at byte 4 and is wrapped into lines; once
                                // set, onUpdate shows labels instead of detailLines and action 10
                                // stops requesting them.
                                this.selectedEntry.labels = MainCanvas.instance.wrapText(NetworkClient.readString(payload, new IntValue(4)), null, -1, null);
                            }

                            this.awaitingReply = false;
                        } else if (code == 62189) {
                            this.title = NetworkClient.readString(payload, new IntValue(0));
                        } else if (code == 62191) {
                            this.detailLines = MainCanvas.instance.wrapText(NetworkClient.readString(payload, new IntValue(0)), null, -1, null);
                        }
                    } else {
                        // Replies 62082 and 62083 start with the affected item's id; its list is
                        // cleared and resetSelection requests it again at once, then loadResources
                        // refetches ownEntries and title, which are nulled just before.
                        targetId = NetworkClient.readInt(payload, 0);

                        for(index = 0; index < this.entries.size(); ++index) {
                            if (this.getEntry(index).value == targetId) {
                                this.entryLists.setElementAt(null, index);
                                this.resetSelection(index);
                                break;
                            }
                        }

                        this.ownEntries = null;
                        this.title = null;
                        this.loadResources();
                        this.awaitingReply = false;
                    }
                }
            } else {
                // This replaces entries and makes entryLists the same size, all unloaded.
                this.entries = NetworkClient.readPackedList(payload, code == 61443 ? 4 : 0, true, true, false);
                this.entryLists = new Vector();
                this.entryLists.setSize(this.entries.size());
                // selectedIndex is kept across a new list, so resetSelection fetches the entry
                // list at that same index if it still exists.
                this.resetSelection(this.selectedIndex);
            }
        }

    }

    /**
     * Action 2 and 3 move the bottom-row cursor, 4 and 5 the slot, 1 sends a request for the
     * current item, 6 moves to the next item, 7 and 9 scroll labels, 10 loads labels or opens an
     * ActionRequest, and every other action goes to handleCommand.
     */
    public final void onKey(int action) {
        ItemBase item;
        ItemBase entry;
        ItemEntry slotEntry;
        switch (action) {
            case 2:
                // Moving the cursor changes selectedEntry, so label scrolling restarts at the top.
                this.scrollOffset = 0;
                if (this.cursorIndex > 0) {
                    --this.cursorIndex;
                    if (this.cursorIndex < this.firstVisibleIndex) {
                        --this.firstVisibleIndex;
                    }
                } else {
                    // Left from the empty cell wraps to the last cell, index ownEntries.size();
                    // with three entries it jumps from 0 to 3.
                    this.setCursor(this.ownEntries.size(), -1);
                }

                this.updateSelection(true);
                return;
            case 3:
                this.scrollOffset = 0;
                if (this.cursorIndex < this.ownEntries.size()) {
                    ++this.cursorIndex;
                    // The view follows the cursor one cell at a time: with visibleColumns 4 and
                    // firstVisibleIndex 0, moving to cell 4 makes firstVisibleIndex 1.
                    if (this.cursorIndex >= MainCanvas.instance.visibleColumns + this.firstVisibleIndex) {
                        ++this.firstVisibleIndex;
                    }
                } else {
                    this.setCursor(0, -1);
                }

                this.updateSelection(true);
                return;
            case 4:
                // Slot 0 wraps to the last slot: selectedRow is raised to LEVEL_CODES.length and
                // then lowered by one.
                this.selectedRow = this.selectedRow > 0 ? this.selectedRow : ItemEntry.LEVEL_CODES.length;
                --this.selectedRow;
                slotEntry = this.findEntryInSlot(this.selectedRow);
                if (slotEntry != null) {
                    this.selectedEntry = slotEntry;
                    return;
                }

                this.updateSelection(false);
                return;
            case 5:
                this.selectedRow = this.selectedRow < ItemEntry.LEVEL_CODES.length - 1 ? this.selectedRow + 1 : 0;
                slotEntry = this.findEntryInSlot(this.selectedRow);
                if (slotEntry != null) {
                    this.selectedEntry = slotEntry;
                    return;
                }

                this.updateSelection(false);
                return;
            case 1:
                item = this.getEntry(this.selectedIndex);
                // With the cursor on the empty cell, request 62083 names the item and the entry in
                // the selected slot, and nothing is sent when that slot is empty.
                if (item != null && this.cursorIndex <= 0) {
                    entry = this.findEntryInSlot(this.selectedRow);
                    if (item != null && entry != null) {
                        MainCanvas.instance.pushScreen(this);
                        NetworkClient.instance.sendTripleValue(this, 62083, NetworkClient.instance.sessionId, item.value, entry.value, true);
                    }

                    return;
                }

                if (item != null) {
                    MainCanvas.instance.pushScreen(this);
                    // Otherwise request 62082 names the item, the bottom-row entry under the
                    // cursor and the level code of the selected slot.
                    entry = getVectorEntry(this.ownEntries, this.cursorIndex - 1);
                    if (entry != null) {
                        NetworkClient.instance.sendFourValues(this, 62082, NetworkClient.instance.sessionId, item.value, entry.value, ItemEntry.LEVEL_CODES[this.selectedRow], true);
                    }
                }
                break;
            case 6:
                // This cycles through entries and wraps from the last back to the first.
                if (this.selectedIndex == this.entries.size() - 1) {
                    this.selectedIndex = 0;
                } else if (this.selectedIndex < this.entries.size() - 1) {
                    ++this.selectedIndex;
                }

                this.resetSelection(this.selectedIndex);
                return;
            case 7:
                if (this.scrollOffset > 0) {
                    --this.scrollOffset;
                }

                return;
            case 9:
                // Scrolling stops once the last label reaches the bottom row: with 8 labels and 5
                // rows the offset stops at 3.
                if (this.selectedEntry != null && this.selectedEntry.labels != null && this.scrollOffset < this.selectedEntry.labels.length - this.visibleRows) {
                    ++this.scrollOffset;
                }

                return;
            case 10:
                // Views with more than five rows fetch labels into the middle panel with request
                // 62310 and the entry's value; smaller views open an ActionRequest for the entry
                // in place of this screen.
                if (this.visibleRows > 5) {
                    if (this.selectedEntry != null && this.selectedEntry.labels == null) {
                        MainCanvas.instance.pushScreen(this);
                        NetworkClient.instance.sendFlagValue(this, 62310, this.selectedEntry.value, true);
                    }
                } else if (this.selectedEntry != null) {
                    MainCanvas.instance.replaceScreen(new ActionRequest(36966, this, this.selectedEntry));
                }
                break;
            default:
                this.handleCommand(action, 0, 0, false, false, false, false);
        }

    }
}
