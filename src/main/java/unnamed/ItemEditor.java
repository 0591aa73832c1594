package unnamed;

import java.util.Vector;

/**
 * Editor for one item's entries. The top row lists the items, the bottom row lists the available
 * entries, and five fixed slots each hold one level.
 */
public final class ItemEditor extends Screen {
    private int selectedIndex;
    private int visibleRows;
    /**
     * One slot per LEVEL_CODES value; the constructor sets positions for indices 0 to 4 only.
     */
    private int[] slotX = new int[NumberedItem2.LEVEL_CODES.length];
    private int[] slotY = new int[NumberedItem2.LEVEL_CODES.length];
    private String title;
    private Vector entries;
    /**
     * Parallel to items, one entry list per item, null until fetched by 62081. A null at an index
     * means that list is not loaded or has been cleared.
     */
    private Vector entryLists;
    private NumberedItem2 selectedEntry;
    private int initialMode;
    private String[] detailLines;
    private Integer tagId;

    public ItemEditor(Screen parent, int mode) {
        super(36902, 6, parent);
        this.tagId = new Integer(41234);
        this.addCommand(this.tagId);
        this.initialMode = mode;

        // fixed slot positions around the centre of the view
        this.slotX[0] = GameCanvas.instance.centerX - 24;
        this.slotY[0] = GameCanvas.instance.originY + 30;
        this.slotX[1] = GameCanvas.instance.centerX + 22;
        this.slotY[1] = this.slotY[0];
        this.slotX[2] = GameCanvas.instance.centerX - 1;
        this.slotY[2] = GameCanvas.instance.originY + 45;
        this.slotX[3] = GameCanvas.instance.centerX + 26;
        this.slotY[3] = GameCanvas.instance.originY + 57;
        this.slotX[4] = GameCanvas.instance.centerX - 29;
        this.slotY[4] = this.slotY[3];

        // This is the number of detail rows that fit below the fixed 128-pixel slot area; with a
        // height of 200 and spacing 12 it is 6.
        this.visibleRows = (GameCanvas.instance.viewHeight - 128) / GameCanvas.instance.rowSpacing;
    }

    /**
     * Fetches the entry list for that item only if it has not been loaded.
     */
    private void resetSelection(int entryIndex) {
        this.cursorIndex = 0;
        this.topIndex = 0;
        if (this.items.size() > entryIndex && this.entryLists.elementAt(entryIndex) == null) {
            GameCanvas.instance.pushScreen(this);
            NetworkClient.client.sendPairValue(this, 62081, NetworkClient.client.sessionId, this.itemAt(entryIndex).value, true);
        }
    }

    private void loadItems(Vector dataVec) {
        for(int idx = 0; idx < dataVec.size(); ++idx) {
            this.addCommand(((NumberedItem2) dataVec.elementAt(idx)).boxedValue);
        }

        super.loadData();
    }

    private void updateSelection(boolean allowSubFallback) {
        this.selectedEntry = null;
        // cursorIndex 0 is the empty first cell of the bottom row, so cursor n points at
        // entries[n-1].
        if (this.cursorIndex > 0 && this.cursorIndex <= this.entries.size()) {
            this.selectedEntry = (NumberedItem2) listItemAt(this.entries, this.cursorIndex - 1);
        }

        if (allowSubFallback && this.selectedEntry == null) {
            this.selectedEntry = this.findEntryByType(this.subIndex);
        }

    }

    private NumberedItem2 findEntryByType(int type) {
        if (this.entryLists != null && this.selectedIndex >= 0 && this.selectedIndex < this.items.size()) {
            Vector list = (Vector) this.entryLists.elementAt(this.selectedIndex);
            if (list != null) {
                for(int idx = 0; idx < list.size(); ++idx) {
                    NumberedItem2 entry = (NumberedItem2) list.elementAt(idx);
                    // type is a slot index into LEVEL_CODES, not the level code itself.
                    if (entry.level == NumberedItem2.LEVEL_CODES[type]) {
                        return entry;
                    }
                }
            }

            return null;
        } else {
            return null;
        }
    }

    public final boolean handleTap(int x, int y) {
        int idx;
        for(idx = 0; idx < NumberedItem2.LEVEL_CODES.length; ++idx) {
            if (inBounds(x, y, this.slotX[idx] - GameCanvas.instance.itemHalf, this.slotY[idx] - GameCanvas.instance.itemHalf, this.slotX[idx] + GameCanvas.instance.itemHalf, this.slotY[idx] + GameCanvas.instance.itemHalf)) {
                this.subIndex = idx;
                NumberedItem2 entry = this.findEntryByType(this.subIndex);
                if (entry != null) {
                    this.selectedEntry = entry;
                } else {
                    this.updateSelection(false);
                }

                return true;
            }
        }

        // The bottom row has one more cell than there are entries, to hold the empty first cell.
        if (this.hitRow(x, y, this.entries.size() + 1, GameCanvas.instance.originY + GameCanvas.instance.viewHeight - 24, GameCanvas.instance.originY + GameCanvas.instance.viewHeight - 47)) {
            this.updateSelection(true);
            return true;
        } else if (GameCanvas.instance.originY + 75 <= y && y <= GameCanvas.instance.originY + GameCanvas.instance.viewHeight - 47) {
            if (this.selectedEntry != null && this.selectedEntry.labels != null) {
                // Taps on the up and down arrows of the detail text are turned into scroll actions
                // 7 and 9.
                if (inBounds(x, y, GameCanvas.instance.footerRightX - GameCanvas.instance.fontHalfWidth, GameCanvas.instance.originY + 75, GameCanvas.instance.footerRightX + GameCanvas.instance.fontHalfWidth, GameCanvas.instance.originY + 75 + GameCanvas.instance.fontHeight)) {
                    GameCanvas.instance.setKeyAction(7);
                    return true;
                } else if (inBounds(x, y, GameCanvas.instance.footerRightX - GameCanvas.instance.fontHalfWidth, GameCanvas.instance.originY + 75 + this.visibleRows * GameCanvas.instance.rowSpacing, GameCanvas.instance.footerRightX + GameCanvas.instance.fontHalfWidth, GameCanvas.instance.originY + 75 + this.visibleRows * GameCanvas.instance.rowSpacing + GameCanvas.instance.fontHeight)) {
                    GameCanvas.instance.setKeyAction(9);
                    return true;
                } else if (this.hitList(x, y, -1, -1, true, true, -1, false)) {
                    return true;
                } else {
                    GameCanvas.instance.setKeyAction(6);
                    return true;
                }
            } else {
                // A tap in the detail area with no text loaded asks for it, through action 10.
                GameCanvas.instance.setKeyAction(10);
                return true;
            }
        } else if (this.hitList(x, y, -1, -1, true, true, -1, false)) {
            return true;
        } else {
            GameCanvas.instance.setKeyAction(6);
            return true;
        }
    }

    public final void draw() {
        ItemBase curItem = this.itemAt(this.selectedIndex);
        if (curItem != null) {
            GameCanvas.instance.painter.drawText(curItem.title, GameCanvas.instance.centerX, GameCanvas.instance.originY + (GameCanvas.instance.visibleItems >> 1), 17);
        }

        this.setSoftKeys(2, 1, null, null);
        this.drawScrollbar(this.entries == null ? 0 : this.entries.size() + 1, GameCanvas.instance.originY + GameCanvas.instance.viewHeight - 24, false);
        int drawX = GameCanvas.instance.firstItemX;
        int drawY = GameCanvas.instance.originY + GameCanvas.instance.viewHeight - 35;

        int idx;
        NumberedItem2 entry;
        // Column topIndex is the empty cell, so listItemAt is given idx - 1.
        for(idx = this.topIndex; idx < this.topIndex + GameCanvas.instance.visibleColumns; ++idx) {
            GameCanvas.instance.drawImage(GameCanvas.instance.emptyItemImage, drawX, drawY, 3);
            entry = (NumberedItem2) listItemAt(this.entries, idx - 1);
            if (entry != null) {
                GameCanvas.instance.drawImage(this.imageFor(entry.boxedValue), drawX, drawY, 3);
                if (entry.value2 > 1) {
                    GameCanvas.instance.cartList.drawText(entry.text, drawX, drawY, 3);
                }
            }

            if (idx == this.cursorIndex) {
                drawCursor(drawX, drawY);
            }

            drawX += GameCanvas.instance.itemWidth + GameCanvas.instance.itemGap;
        }

        for(idx = 0; idx < NumberedItem2.LEVEL_CODES.length; ++idx) {
            entry = this.findEntryByType(idx);
            if (entry != null) {
                GameCanvas.instance.drawImage(this.imageFor(entry.boxedValue), this.slotX[idx], this.slotY[idx], 3);
            }

            if (idx == this.subIndex) {
                // Slots 0 and 1 show the tag image as the cursor instead of the normal frame.
                if (idx != 0 && idx != 1) {
                    drawCursor(this.slotX[idx], this.slotY[idx]);
                } else {
                    GameCanvas.instance.drawImage(this.imageFor(this.tagId), this.slotX[idx], this.slotY[idx], 3);
                }
            }
        }

        drawX = GameCanvas.instance.panelLeftX;
        drawY = GameCanvas.instance.originY + 75;
        if (this.selectedEntry != null && this.selectedEntry.labels != null) {
            for(idx = this.scrollOffset; idx < this.scrollOffset + this.visibleRows; ++idx) {
                if (idx >= 0 && idx < this.selectedEntry.labels.length) {
                    GameCanvas.instance.tertiaryList.drawText(this.selectedEntry.labels[idx], drawX, drawY, 20);
                }

                drawY += GameCanvas.instance.rowSpacing;
            }

            this.drawScrollbar(this.selectedEntry.labels.length, this.visibleRows, GameCanvas.instance.originY + 75, drawY, false);
        } else if (this.selectedEntry != null && this.visibleRows > 5 && this.detailLines != null) {
            for(idx = 0; idx < this.detailLines.length; ++idx) {
                GameCanvas.instance.tertiaryList.drawText(this.detailLines[idx], drawX, drawY, 20);
                drawY += GameCanvas.instance.rowSpacing;
            }
        }

        GameCanvas.instance.tertiaryList.drawText(this.title, this.slotX[1] + 12, this.slotY[1] + 6, 20);
    }

    public final boolean isComplete() {
        boolean entriesReady = super.isComplete() && this.entries != null && this.items != null && this.entryLists != null && this.title != null && this.detailLines != null;
        if (!entriesReady) {
            return false;
        } else {
            // Once the lists exist, the screen waits for the selected item's entry list and picks
            // a default selection when that list arrives.
            if (this.selectedIndex < this.items.size()) {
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

    public final void loadData() {
        super.loadData();
        if (this.items == null) {
            if (this.initialMode == -1) {
                NetworkClient.client.sendFlagValue(this, 61443, NetworkClient.client.sessionId, true);
            } else {
                NetworkClient.client.sendFlagValue(this, 62209, this.initialMode, true);
            }
        }

        if (this.entries == null) {
            NetworkClient.client.sendFlagValue(this, 62084, NetworkClient.client.sessionId, true);
        }

        if (this.title == null) {
            NetworkClient.client.sendFlagValue(this, 62189, NetworkClient.client.sessionId, true);
        }

        if (this.detailLines == null) {
            NetworkClient.client.sendStrings(this, 62191, null, false);
        }

    }

    public final void onResponse(byte result, byte dlg, int cmd, byte[] data) {
        super.onResponse(result, dlg, cmd, data);
        if (result == 0) {
            Vector entryList;
            int targetId;
            if (cmd != 61443 && cmd != 62209) {
                if (cmd == 62084) {
                    // Loading a new entry list moves the bottom-row cursor back to the empty cell.
                    entryList = NetworkClient.readXList(data, 0, true, false, true, true, true, false);
                    this.cursorIndex = 0;
                    this.topIndex = 0;
                    this.loadItems(entryList);
                    this.entries = entryList;
                } else if (cmd == 62081) {
                    targetId = NetworkClient.readInt(data, 0);
                    // 62081 reply: item id at offset 0 and its entry list from offset 4. A list
                    // for an id that is not shown is dropped.
                    entryList = NetworkClient.readXList(data, 4, true, true, false, false, true, false);

                    for(int idx = 0; idx < this.items.size(); ++idx) {
                        if (targetId == this.itemAt(idx).value) {
                            this.entryLists.setElementAt(entryList, idx);
                            this.loadItems(entryList);
                            break;
                        }
                    }

                    this.needsRefresh = false;
                } else {
                    int index;
                    if (cmd != 62083 && cmd != 62082) {
                        if (cmd == 62310) {
                            if (this.selectedEntry != null) {
                                // The text starts after the 4-byte id at offset 0, and it is
                                // stored only on the entry selected now.
                                this.selectedEntry.labels = GameCanvas.instance.wrapText(NetworkClient.readString(data, new IntValue(4)), null, -1, null);
                            }

                            this.needsRefresh = false;
                        } else if (cmd == 62189) {
                            this.title = NetworkClient.readString(data, new IntValue(0));
                        } else if (cmd == 62191) {
                            this.detailLines = GameCanvas.instance.wrapText(NetworkClient.readString(data, new IntValue(0)), null, -1, null);
                        }
                    } else {
                        // After an assign or remove, the changed item's list is cleared and
                        // fetched again. Entries and title are refetched as well, because the
                        // counts may have changed.
                        targetId = NetworkClient.readInt(data, 0);

                        for(index = 0; index < this.items.size(); ++index) {
                            if (this.itemAt(index).value == targetId) {
                                this.entryLists.setElementAt(null, index);
                                this.resetSelection(index);
                                break;
                            }
                        }

                        this.entries = null;
                        this.title = null;
                        this.loadData();
                        this.needsRefresh = false;
                    }
                }
            } else {
                // This replaces items and makes entryLists the same size, all unloaded.
                this.items = NetworkClient.readPackedList(data, cmd == 61443 ? 4 : 0, true, true, false);
                this.entryLists = new Vector();
                this.entryLists.setSize(this.items.size());
                this.resetSelection(this.selectedIndex);
            }
        }

    }

    public final void onAction(int action) {
        ItemBase leftItem;
        ItemBase rightItem;
        NumberedItem2 slotEntry;
        switch (action) {
            case 2:
                this.scrollOffset = 0;
                if (this.cursorIndex > 0) {
                    --this.cursorIndex;
                    if (this.cursorIndex < this.topIndex) {
                        --this.topIndex;
                    }
                } else {
                    // When the cursor is at the first cell, moving left wraps to the last entry.
                    this.moveSelection(this.entries.size(), -1);
                }

                this.updateSelection(true);
                return;
            case 3:
                this.scrollOffset = 0;
                if (this.cursorIndex < this.entries.size()) {
                    ++this.cursorIndex;
                    if (this.cursorIndex >= GameCanvas.instance.visibleColumns + this.topIndex) {
                        ++this.topIndex;
                    }
                } else {
                    this.moveSelection(0, -1);
                }

                this.updateSelection(true);
                return;
            case 4:
                // Moving left from slot 0 wraps to the last slot.
                this.subIndex = this.subIndex > 0 ? this.subIndex : NumberedItem2.LEVEL_CODES.length;
                --this.subIndex;
                slotEntry = this.findEntryByType(this.subIndex);
                if (slotEntry != null) {
                    this.selectedEntry = slotEntry;
                    return;
                }

                this.updateSelection(false);
                return;
            case 5:
                this.subIndex = this.subIndex < NumberedItem2.LEVEL_CODES.length - 1 ? this.subIndex + 1 : 0;
                slotEntry = this.findEntryByType(this.subIndex);
                if (slotEntry != null) {
                    this.selectedEntry = slotEntry;
                    return;
                }

                this.updateSelection(false);
                return;
            case 1:
                leftItem = this.itemAt(this.selectedIndex);
                // With the empty cell selected, the confirm action removes the entry from the
                // current slot. Otherwise it puts the entry under the cursor into the current
                // slot.
                if (leftItem != null && this.cursorIndex <= 0) {
                    rightItem = this.findEntryByType(this.subIndex);
                    if (leftItem != null && rightItem != null) {
                        GameCanvas.instance.pushScreen(this);
                        NetworkClient.client.sendTripleValue(this, 62083, NetworkClient.client.sessionId, leftItem.value, rightItem.value, true);
                    }

                    return;
                }

                if (leftItem != null) {
                    // The screen is pushed even when no entry is under the cursor and nothing is
                    // sent.
                    GameCanvas.instance.pushScreen(this);
                    rightItem = listItemAt(this.entries, this.cursorIndex - 1);
                    if (rightItem != null) {
                        NetworkClient.client.sendRectangle(this, 62082, NetworkClient.client.sessionId, leftItem.value, rightItem.value, NumberedItem2.LEVEL_CODES[this.subIndex], true);
                    }
                }
                break;
            case 6:
                // This cycles through items and wraps from the last back to the first.
                if (this.selectedIndex == this.items.size() - 1) {
                    this.selectedIndex = 0;
                } else if (this.selectedIndex < this.items.size() - 1) {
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
                // Scrolling stops when the last label reaches the bottom row.
                if (this.selectedEntry != null && this.selectedEntry.labels != null && this.scrollOffset < this.selectedEntry.labels.length - this.visibleRows) {
                    ++this.scrollOffset;
                }

                return;
            case 10:
                // On short screens the detail goes to a separate prompt screen instead of the
                // inline text.
                if (this.visibleRows > 5) {
                    if (this.selectedEntry != null && this.selectedEntry.labels == null) {
                        GameCanvas.instance.pushScreen(this);
                        NetworkClient.client.sendFlagValue(this, 62310, this.selectedEntry.value, true);
                    }
                } else if (this.selectedEntry != null) {
                    GameCanvas.instance.replaceScreen(new ItemPrompt(36966, this, this.selectedEntry));
                }
                break;
            default:
                this.scrollList(action, 0, 0, false, false, false, false);
        }

    }
}
