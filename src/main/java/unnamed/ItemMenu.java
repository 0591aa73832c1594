package unnamed;

import java.util.Vector;

// Item list screen; what it loads, shows and sends depends on the screen id
public final class ItemMenu extends Screen {
    private Vector savedItems;
    private int itemCount;
    private String label;
    private int slotIndex;
    private Integer footerTag;
    private Integer headerTag;
    private IntValue cursorState;
    private Vector options;

    public ItemMenu(int selectId, Screen parent, int slot) {
        super(selectId, 5, parent);

        // The two tags are registered as commands only on screen 36879 and are passed to
        // drawItemSlot as the header and footer images.
        this.footerTag = new Integer(41256);
        this.headerTag = new Integer(41257);

        // Adds CMD_FIRST for the view-only and label-style screens; this test uses selectId for
        // the last case, which equals screenId only if the superclass stores it unchanged.
        if (this.screenId == 36947 || this.screenId == 36941 || this.screenId == 36881 || this.screenId == 36981 || selectId == 36983) {
            this.addCommand(CMD_FIRST);
        }

        this.slotIndex = slot;
        // Screens 36941, 36947 and 36983 get an empty items vector at once. 36879, 36905 and 36982
        // get theirs here with their commands, and every other screen keeps items null so that
        // loadData asks for the id list.
        if (selectId != 36941 && selectId != 36947 && selectId != 36983) {
            if (this.screenId == 36879) {
                this.addCommand(CMD_FIRST);
                this.addCommand(CMD_SECOND);
                this.addCommand(this.footerTag);
                this.addCommand(this.headerTag);
                this.items = new Vector();
            } else if (this.screenId == 36905 || this.screenId == 36982) {
                this.addCommand(CMD_THIRD);
                this.addCommand(CMD_FOURTH);
                this.items = new Vector();
            }
        } else {
            this.items = new Vector();
        }

    }

    /**
     * items must be non-null here; on screens that fetch ids it exists only after the id-list
     * response.
     */
    public final boolean handleTap(int x, int y) {
        return this.hitList(x, y, GameCanvas.instance.titleY, GameCanvas.instance.footerY, true, true, this.items.size(), true);
    }

    public final void draw() {
        this.resetLayout();
        this.layoutList(this.items, true, false, false, false);
        if (this.screenId == 36879) {
            this.setSoftKeys(1, 0, null, null);
        } else if (this.screenId == 36905) {
            this.setSoftKeys(6, 5, null, null);
        } else {
            this.setSoftKeys(2, 1, null, null);
        }

        // An empty list or an out-of-range cursor gives null, and nothing below the soft keys is
        // drawn.
        ItemSpec entry = (ItemSpec) this.itemAt(this.cursorIndex);
        if (entry == null) {
            return;
        }
        if (this.screenId == 36947 || this.screenId == 36941 || this.screenId == 36983) {
            this.drawTitle(0, entry.title, entry.primaryOptions, entry.options);
            return;
        }
        if (this.screenId == 36881 || this.screenId == 36981) {
            this.drawTitle(0, this.getText(3) + this.label, entry.primaryOptions, entry.options);
            return;
        }

        int drawx;
        int drawy;

        if (this.screenId == 36879) {

            drawx = GameCanvas.instance.panelLeftX;
            drawy = GameCanvas.instance.headerY;
            GameCanvas.instance.tertiaryList.drawText(entry.title, drawx, drawy, 20);
            drawy += GameCanvas.instance.rowSpacing;
            // The extra 3 pixels separate the title row from the item slot row.
            drawy += 3;

            int textEnd = GameCanvas.instance.tertiaryList.drawText(this.getText(5), drawx, drawy, 20);
            drawy += 3;
            drawItemSlot(entry, 26, 5, -1, textEnd, drawy, this.headerTag, this.footerTag, true);

            // drawRowAt returns the y after the row, so the label line goes below the count
            // editor.
            drawy = this.drawRowAt(drawx, drawy + GameCanvas.instance.rowSpacing, 4, this.cursorState);
            GameCanvas.instance.tertiaryList.drawText(this.getText(3) + this.label, drawx, drawy, 20);
        } else if (this.screenId == 36905 || this.screenId == 36982) {
            ItemBase item = entry.findPrimary(37);
            // The stored option value (primary 37) is passed on, with 0 when the entry has none.
            this.showEntries(null, this.options, item == null ? 0 : item.value);
        } else {
            this.drawTitle(0, null, entry.primaryOptions, entry.options);
        }
    }

    /**
     * Each screen is complete only when every item it asked for has arrived. Id-list screens
     * compare with itemCount, and saved-list screens compare with the size of savedItems. Screens
     * that show a label or options also wait for those.
     */
    public final boolean isComplete() {

        if (this.screenId == 36894) {
            return super.isComplete() && this.items != null && this.itemCount == this.items.size() ? true : false;
        } else if (this.screenId != 36881 && this.screenId != 36981) {
            if (this.screenId != 36905 && this.screenId != 36982) {
                return this.screenId == 36879
                        ?
                        super.isComplete() && this.savedItems != null && this.items.size() == this.savedItems.size() && this.label != null
                        :
                        super.isComplete() && this.savedItems != null && this.items.size() == this.savedItems.size() ? true : false;
            } else {
                return super.isComplete() && this.savedItems != null && this.items.size() == this.savedItems.size() && this.options != null ? true : false;
            }
        } else {
            return super.isComplete() && this.items != null && this.itemCount == this.items.size() && this.label != null ? true : false;
        }
    }

    /**
     * Each piece is requested only while it is still null, so calling this again after a change
     * fetches only what was cleared.
     */
    public final void loadData() {
        super.loadData();
        if (this.savedItems == null) {
            if (this.screenId == 36982 || this.screenId == 36983) {
                // Screens 36982 and 36983 list by slotIndex; 36941, 36947 and 36905 list by the
                // session id.
                NetworkClient.client.sendFlagValue(this, 62209, this.slotIndex, true);
            } else if (this.screenId != 36941 && this.screenId != 36947 && this.screenId != 36905) {
                if (this.screenId == 36879) {
                    NetworkClient.client.sendFlagValue(this, 62099, NetworkClient.client.sessionId, true);
                }
            } else {
                NetworkClient.client.sendFlagValue(this, 61443, NetworkClient.client.sessionId, true);
            }
        }

        if (this.items == null) {
            if (this.screenId == 36881) {
                NetworkClient.client.sendFlagValue(this, 62000, this.slotIndex, true);
            } else if (this.screenId == 36894) {
                NetworkClient.client.sendPairValue(this, 62256, NetworkClient.client.sessionId, this.slotIndex, true);
            } else if (this.screenId == 36981) {
                NetworkClient.client.sendPairValue(this, 62003, NetworkClient.client.sessionId, this.slotIndex, true);
            }
        }

        if (this.label == null) {
            if (this.screenId == 36881 || this.screenId == 36879 || this.screenId == 36981) {
                NetworkClient.client.sendFlagValue(this, 62224, NetworkClient.client.sessionId, true);
            }
        }

        if (this.options == null && (this.screenId == 36905 || this.screenId == 36982)) {
            NetworkClient.client.sendStrings(this, 62129, null, false);
        }

    }

    /**
     * Only result 0 is handled; for any other result only the superclass sees the response.
     */
    public final void onResponse(byte result, byte dlg, int cmd, byte[] buffer) {
        super.onResponse(result, dlg, cmd, buffer);
        if (result == 0) {
            if (cmd != 62208 && cmd != 62209 && cmd != 61443 && cmd != 62099) {
                if (cmd != 62211 && cmd != 62096 && cmd != 62128) {
                    if (cmd == 62210) {
                        // 62210 confirms a removal, and the whole saved list is dropped and
                        // fetched again. needsRefresh is cleared after loadData so the request
                        // that loadData sends does not leave the screen waiting.
                        this.savedItems = null;
                        this.items.removeAllElements();
                        this.cursorIndex = 0;
                        this.topIndex = 0;
                        this.loadData();
                        this.needsRefresh = false;
                        return;
                    }

                    if (cmd != 62000 && cmd != 62256 && cmd != 62003) {
                        if (cmd != 62001 && cmd != 62257) {
                            if (cmd != 62002 && cmd != 62258 && cmd != 62004) {
                                if (cmd == 62224) {
                                    // The label shows the number read from the buffer as decimal
                                    // text.
                                    this.label = String.valueOf(NetworkClient.readInt(buffer, 0));
                                } else {
                                    int targetItem;
                                    int i;
                                    // 62097 reply: item id at offset 0 and new count at offset 4.
                                    // Only the first matching entry is updated. The count editor
                                    // is reset and the label fetched again.
                                    if (cmd == 62097) {
                                        targetItem = NetworkClient.readInt(buffer, 0);
                                        int newValue = NetworkClient.readInt(buffer, 4);

                                        for(i = 0; i < this.items.size(); ++i) {
                                            ItemSpec entry = (ItemSpec) this.itemAt(i);
                                            if (entry.value == targetItem) {
                                                ValueItem countItem = entry.findPrimary(26);
                                                if (countItem != null) {
                                                    countItem.value = newValue;
                                                    countItem.refreshLabel();
                                                }

                                                this.cursorState = new IntValue(0);
                                                this.label = null;
                                                this.loadData();
                                                this.needsRefresh = false;
                                                break;
                                            }
                                        }
                                    } else if (cmd == 62129) {
                                        // The option list is used by the 36905 and 36982 screens
                                        // for their second-level scroll.
                                        this.options = NetworkClient.readPackedList(buffer, 0, true, false, false);
                                    } else if (cmd == 62130) {
                                        // 62130 reply: item id at offset 0 and chosen option value
                                        // at offset 4.
                                        targetItem = NetworkClient.readInt(buffer, 0);

                                        for(i = 0; i < this.items.size(); ++i) {
                                            ItemSpec entry = (ItemSpec) this.itemAt(i);
                                            if (entry.value == targetItem) {
                                                ItemBase optionItem = entry.findPrimary(37);
                                                if (optionItem != null) {
                                                    optionItem.value = NetworkClient.readInt(buffer, 4);
                                                }

                                                this.needsRefresh = false;
                                                break;
                                            }
                                        }
                                    }
                                }
                            } else {
                                // Removal replies hold the removed item id at offset 4. itemCount
                                // is reduced so that the completeness check still matches the
                                // shorter list. If no item matches, the list is left as it is.
                                int targetItem = NetworkClient.readInt(buffer, 4);

                                for(int i = 0; i < this.items.size(); ++i) {
                                    if (targetItem == this.itemAt(i).value) {
                                        this.items.removeElementAt(i);
                                        --this.itemCount;
                                        this.cursorIndex = 0;
                                        this.topIndex = 0;
                                        break;
                                    }
                                }

                                this.label = null;
                                this.loadData();
                                this.needsRefresh = false;
                            }
                        } else {
                            // Detail reply for one id. Its image command is registered and
                            // super.loadData is run before the item is added.
                            ItemBase entry = NetworkClient.readItem(buffer, new IntValue(0), true, true, false, false, false, false, true, false);
                            this.addCommand(entry.boxedValue);
                            super.loadData();
                            this.items.addElement(entry);
                        }
                    } else {
                        // The body is a run of 4-byte ids; a length of 10 gives 2 ids and the last
                        // 2 bytes are skipped.
                        int[] ids = new int[buffer.length >> 2];

                        for(int offset = 0; offset < buffer.length; offset += 4) {
                            ids[offset >> 2] = NetworkClient.readInt(buffer, offset);
                        }

                        // itemCount is the number of detail replies expected, and isComplete waits
                        // until items reaches it.
                        this.itemCount = ids.length;
                        this.items = new Vector();

                        for(int idx = 0; idx < ids.length; ++idx) {
                            // The ids from 62256 use detail command 62257, and all others use
                            // 62001.
                            NetworkClient.client.sendFlagValue(this, cmd == 62256 ? 62257 : 62001, ids[idx], true);
                        }
                    }
                } else {
                    // A detail reply is kept only if its id is in savedItems; it takes its image
                    // and title from the saved entry. Replies with no match are dropped.
                    ItemBase temp = NetworkClient.readItem(buffer, new IntValue(0), false, false, false, false, false, false, true, false);

                    for(int idx = 0; idx < this.savedItems.size(); ++idx) {
                        ItemBase saved = (ItemBase) this.savedItems.elementAt(idx);
                        if (temp.value == saved.value) {
                            temp.boxedValue = saved.boxedValue;
                            temp.title = saved.title;
                            this.items.addElement(temp);

                            if (cmd == 62096) {
                                this.cursorState = new IntValue(0);
                            }
                            break;
                        }
                    }
                }
            } else {
                // Lists keyed by session id (61443 and 62099) start after a 4-byte prefix.
                this.savedItems = NetworkClient.readPackedList(buffer, cmd == 61443 || cmd == 62099 ? 4 : 0, true, true, false);

                for(int idx = 0; idx < this.savedItems.size(); ++idx) {
                    // Detail command by screen: 62096 for 36879, 62128 for 36905 and 36982, and
                    // 62211 for the rest.
                    int requestCmd = 62211;
                    ItemBase item = (ItemBase) this.savedItems.elementAt(idx);
                    this.addCommand(item.boxedValue);
                    if (this.screenId != 36905 && this.screenId != 36982) {
                        if (this.screenId == 36879) {
                            requestCmd = 62096;
                        }
                    } else {
                        requestCmd = 62128;
                    }

                    NetworkClient.client.sendFlagValue(this, requestCmd, item.value, true);
                }

                super.loadData();
            }
        }
    }

    public final void onAction(int action) {
        ItemSpec entry;
        switch (action) {
            case 1:
                entry = (ItemSpec) this.itemAt(this.cursorIndex);
                // Actions are ignored while a request is pending or the list is empty.
                if (this.needsRefresh || entry == null) {
                    return;
                }

                if (this.screenId == 36941 || this.screenId == 36983) {
                    GameCanvas.instance.replaceScreen(new ConfirmDialog(36979, this, 62210, entry.title));
                } else if (this.screenId == 36947) {
                    GameCanvas.instance.replaceScreen(new TextInputForm(36948, this, entry, null));
                } else if (this.screenId == 36881) {
                    GameCanvas.instance.pushScreen(this);
                    NetworkClient.client.sendTripleValue(this, 62002, this.slotIndex, NetworkClient.client.sessionId, entry.value, true);
                } else if (this.screenId == 36894) {
                    GameCanvas.instance.pushScreen(this);
                    NetworkClient.client.sendTripleValue(this, 62258, this.slotIndex, NetworkClient.client.sessionId, entry.value, true);
                } else if (this.screenId == 36981) {
                    GameCanvas.instance.pushScreen(this);
                    NetworkClient.client.sendTripleValue(this, 62004, this.slotIndex, NetworkClient.client.sessionId, entry.value, true);
                } else if (this.screenId == 36879) {
                    // The count sent is the current stored count plus the amount entered in the
                    // editor.
                    int count = this.cursorState.value;
                    ItemBase countItem = entry.findPrimary(26);
                    if (countItem != null) {
                        count += countItem.value;
                    }

                    GameCanvas.instance.pushScreen(this);
                    NetworkClient.client.sendTripleValue(this, 62097, NetworkClient.client.sessionId, entry.value, count, true);
                } else if (this.screenId == 36905 || this.screenId == 36982) {
                    // subIndex selects from the options list; nothing is sent if it is out of
                    // range.
                    ItemBase optionItem = listItemAt(this.options, this.subIndex);
                    if (optionItem == null) {
                        return;
                    }

                    GameCanvas.instance.pushScreen(this);
                    NetworkClient.client.sendPairValue(this, 62130, entry.value, optionItem.value, true);
                }
                return;
            case 5:
                entry = (ItemSpec) this.itemAt(this.cursorIndex);
                if (this.screenId == 36879) {
                    // Each screen scrolls its detail rows against its own row budget; the + 4 and
                    // + 1 give room for its extra fixed rows.
                    if (entry != null && this.scrollOffset < entry.countPrimary() - GameCanvas.instance.visibleRows + 4) {
                        ++this.scrollOffset;
                    }

                    return;
                } else if (this.screenId == 36881 || this.screenId == 36981) {
                    if (entry != null && this.scrollOffset < entry.countPrimary() + entry.countOptions() - GameCanvas.instance.visibleRows + 1) {
                        ++this.scrollOffset;
                    }

                    return;
                } else if (this.screenId == 36894) {
                    if (entry != null && this.scrollOffset < entry.countPrimary() + entry.countOptions() - GameCanvas.instance.visibleRows) {
                        ++this.scrollOffset;
                    }

                    return;
                } else if ((this.screenId == 36947 || this.screenId == 36941 || this.screenId == 36983) && entry != null && entry.title != null) {
                    if (this.scrollOffset < entry.countPrimary() - GameCanvas.instance.visibleRows + 1) {
                        ++this.scrollOffset;
                    }

                    return;
                } else if (this.screenId != 36905 && this.screenId != 36982) {
                    if (entry != null && this.scrollOffset < entry.countPrimary() - GameCanvas.instance.visibleRows) {
                        ++this.scrollOffset;
                    }

                    return;
                }
                // On screens 36905 and 36982, action 5 goes to the shared list scroll below.
                break;
            case 6:
                if (this.screenId == 36879) {
                    entry = (ItemSpec) this.itemAt(this.cursorIndex);
                    if (entry == null) {
                        return;
                    }

                    // The digit editor opens only for entries that have a primary of type 5, and
                    // it edits cursorState in place.
                    ValueItem countItem = entry.findPrimary(5);
                    if (countItem == null) {
                        return;
                    }

                    GameCanvas.instance.replaceScreen(new DigitEditor(this, this.cursorState));
                    return;
                }
                break;
            default:
                break;
        }

        this.scrollList(action, this.items.size(), this.options == null ? 0 : this.options.size(), this.screenId == 36905 || this.screenId == 36982, true, false, false);
        if (this.screenId == 36879) {
            // Moving the cursor clears any amount entered for the previous item.
            this.cursorState = new IntValue(0);
        }

    }

    public final void onSpecialAction(int markItem) {
        // Sent after the confirm dialog returns 62210; with no item under the cursor it falls
        // through to the superclass.
        if (markItem == 62210) {
            ItemBase entry = (ItemSpec) this.itemAt(this.cursorIndex);
            if (entry != null) {
                GameCanvas.instance.pushScreen(this);
                NetworkClient.client.sendFlagValue(this, 62210, entry.value, true);
                return;
            }
        }

        super.onSpecialAction(markItem);
    }

    public final Screen pickChild(int cmd) {
        // Replies to the list and id requests go to helpScreen, and all others go to this screen.
        return cmd != 62208 && cmd != 62209 && cmd != 62003 ? this : this.helpScreen;
    }
}
