/*
 * Shows a list of items whose source, readiness rule, drawing and key handling are all chosen by
 * dataId. Some screens fetch a saved list into savedItems and then one detail reply per saved
 * item, which onData matches back to its saved item and adds to entries; others fetch an id list,
 * store its length in itemCount and request one detail per id. isReady compares entries against
 * savedItems or itemCount, so the screen waits until every detail has arrived. Several key actions
 * push this screen and send a request, whose reply edits entries in place or nulls a field and
 * calls loadResources to request it again.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// Item list screen; what it loads, shows and sends depends on the screen id
public final class ItemMenu extends Screen {
    /**
     * Saved list from reply 62208, 62209, 61443 or 62099; each element supplies the icon and title
     * copied onto its matching detail reply.
     */
    private Vector savedItems;
    /**
     * Number of detail replies expected after an id list; it drops by one whenever an entry is
     * removed, so isReady can still compare it with entries.size().
     */
    private int itemCount;
    /**
     * Decimal text from reply 62224, drawn after string 3; nulled and requested again after a
     * count change or a removal.
     */
    private String label;
    /**
     * Sent as the value of requests 62209, 62000, 62256 and 62003, and as the first value of
     * 62002, 62258 and 62004.
     */
    private int slotIndex;
    private Integer frameImageId;
    private Integer fillImageId;
    /**
     * Count typed in the DigitEditor on screen 36879 and added to the entry's current count when
     * action 1 sends 62097; replaced by a new zero value after a 62096 detail, a 62097 reply or
     * any action passed to handleCommand.
     */
    private IntValue amount;
    /**
     * Option list from reply 62129, used by screens 36905 and 36982; action 1 takes its element at
     * selectedRow.
     */
    private Vector options;

    public ItemMenu(int dataId, Screen parent, int slot) {
        super(dataId, 5, parent);

        // The two tags are registered as commands only on screen 36879 and are passed to
        // drawProgressBar as the fill and frame images.
        this.frameImageId = new Integer(41256);
        this.fillImageId = new Integer(41257);

        // Adds ID_DEFAULT_IMAGE for the view-only and label-style screens; this test uses dataId for
        // the last case, which equals this.dataId only if the superclass stores it unchanged.
        if (this.dataId == 36947 || this.dataId == 36941 || this.dataId == 36881 || this.dataId == 36981 || dataId == 36983) {
            this.queueImage(Screen.ID_DEFAULT_IMAGE);
        }

        this.slotIndex = slot;
        // Screens 36941, 36947 and 36983 get an empty entries vector at once. 36879, 36905 and 36982
        // get theirs here with their commands, and every other screen keeps entries null so that
        // loadResources asks for the id list.
        if (dataId != 36941 && dataId != 36947 && dataId != 36983) {
            if (this.dataId == 36879) {
                this.queueImage(Screen.ID_DEFAULT_IMAGE);
                this.queueImage(Screen.ID_BORDER_IMAGE);
                this.queueImage(this.frameImageId);
                this.queueImage(this.fillImageId);
                this.entries = new Vector();
            } else if (this.dataId == 36905 || this.dataId == 36982) {
                this.queueImage(Screen.ID_CURSOR_IMAGE);
                this.queueImage(Screen.ID_SELECTED_IMAGE);
                this.entries = new Vector();
            }
        } else {
            this.entries = new Vector();
        }

    }

    /**
     * entries must be non-null here; on screens that fetch ids it exists only after the id-list
     * response.
     */
    public final boolean onPointer(int x, int y) {
        return this.handleTouch(x, y, MainCanvas.instance.titleY, MainCanvas.instance.footerY, true, true, this.entries.size(), true);
    }

    /**
     * Draws the title, the list and screen-specific labels, then a detail panel for the entry
     * under the cursor; with no entry there, only the list and labels are drawn.
     */
    public final void onUpdate() {
        this.drawTitle();
        this.drawList(this.entries, true, false, false, false);
        if (this.dataId == 36879) {
            this.drawLabels(1, 0, null, null);
        } else if (this.dataId == 36905) {
            this.drawLabels(6, 5, null, null);
        } else {
            this.drawLabels(2, 1, null, null);
        }

        ItemSpec entry = (ItemSpec) this.getEntry(this.cursorIndex);
        if (entry == null) {
            return;
        }
        if (this.dataId == 36947 || this.dataId == 36941 || this.dataId == 36983) {
            this.drawMenuItems(0, entry.title, entry.primaryOptions, entry.options);
            return;
        }
        if (this.dataId == 36881 || this.dataId == 36981) {
            this.drawMenuItems(0, this.getString(3) + this.label, entry.primaryOptions, entry.options);
            return;
        }

        int drawx;
        int drawy;

        if (this.dataId == 36879) {

            drawx = MainCanvas.instance.panelLeftX;
            drawy = MainCanvas.instance.headerY;
            MainCanvas.instance.tertiaryFont.drawText(entry.title, drawx, drawy, Graphics.TOP | Graphics.LEFT);
            drawy += MainCanvas.instance.rowSpacing;
            drawy += 3;

            // The bar is drawn 3 pixels below string 5 and takes drawText's return value as
            // textEnd.
            int textEnd = MainCanvas.instance.tertiaryFont.drawText(this.getString(5), drawx, drawy, Graphics.TOP | Graphics.LEFT);
            drawy += 3;
            drawProgressBar(entry, 26, 5, -1, textEnd, drawy, this.fillImageId, this.frameImageId, true);

            // drawFooter returns the y after the row, so the label line goes below the count
            // editor.
            drawy = this.drawFooter(drawx, drawy + MainCanvas.instance.rowSpacing, 4, this.amount);
            MainCanvas.instance.tertiaryFont.drawText(this.getString(3) + this.label, drawx, drawy, Graphics.TOP | Graphics.LEFT);
        } else if (this.dataId == 36905 || this.dataId == 36982) {
            // drawItemList is given the value of the entry's primary 37, or 0 when it has none;
            // reply 62130 updates that value.
            ItemBase item = entry.findPrimary(37);
            this.drawItemList(null, this.options, item == null ? 0 : item.value);
        } else {
            this.drawMenuItems(0, null, entry.primaryOptions, entry.options);
        }
    }

    /**
     * Screen 36894 waits until entries holds itemCount details, and 36881 and 36981 also need
     * label. 36905 and 36982 need one detail per saved item plus options, 36879 needs one per
     * saved item plus label, and every other screen needs one per saved item. For example, three
     * ids from reply 62256 leave 36894 unready until the third 62257 detail is added.
     */
    public final boolean isReady() {

        if (this.dataId == 36894) {
            return super.isReady() && this.entries != null && this.itemCount == this.entries.size() ? true : false;
        } else if (this.dataId != 36881 && this.dataId != 36981) {
            if (this.dataId != 36905 && this.dataId != 36982) {
                return this.dataId == 36879
                        ?
                        super.isReady() && this.savedItems != null && this.entries.size() == this.savedItems.size() && this.label != null
                        :
                        super.isReady() && this.savedItems != null && this.entries.size() == this.savedItems.size() ? true : false;
            } else {
                return super.isReady() && this.savedItems != null && this.entries.size() == this.savedItems.size() && this.options != null ? true : false;
            }
        } else {
            return super.isReady() && this.entries != null && this.itemCount == this.entries.size() && this.label != null ? true : false;
        }
    }

    /**
     * Sends one request for each piece that is still null and that this dataId uses, so onData can
     * clear a single field and call this to refetch just that piece; screens whose entries start
     * as an empty vector never send the id-list requests.
     */
    public final void loadResources() {
        super.loadResources();
        if (this.savedItems == null) {
            if (this.dataId == 36982 || this.dataId == 36983) {
                NetworkClient.instance.sendFlagValue(this, 62209, this.slotIndex, true);
            } else if (this.dataId != 36941 && this.dataId != 36947 && this.dataId != 36905) {
                if (this.dataId == 36879) {
                    NetworkClient.instance.sendFlagValue(this, 62099, NetworkClient.instance.sessionId, true);
                }
            } else {
                NetworkClient.instance.sendFlagValue(this, 61443, NetworkClient.instance.sessionId, true);
            }
        }

        if (this.entries == null) {
            if (this.dataId == 36881) {
                NetworkClient.instance.sendFlagValue(this, 62000, this.slotIndex, true);
            } else if (this.dataId == 36894) {
                NetworkClient.instance.sendPairValue(this, 62256, NetworkClient.instance.sessionId, this.slotIndex, true);
            } else if (this.dataId == 36981) {
                NetworkClient.instance.sendPairValue(this, 62003, NetworkClient.instance.sessionId, this.slotIndex, true);
            }
        }

        if (this.label == null) {
            if (this.dataId == 36881 || this.dataId == 36879 || this.dataId == 36981) {
                NetworkClient.instance.sendFlagValue(this, 62224, NetworkClient.instance.sessionId, true);
            }
        }

        if (this.options == null && (this.dataId == 36905 || this.dataId == 36982)) {
            NetworkClient.instance.sendStrings(this, 62129, null, false);
        }

    }

    /**
     * Only kind 0 is handled; for any other kind only the superclass sees the response.
     */
    public final void onData(byte kind, byte requestId, int code, byte[] payload) {
        super.onData(kind, requestId, code, payload);
        if (kind == 0) {
            if (code != 62208 && code != 62209 && code != 61443 && code != 62099) {
                if (code != 62211 && code != 62096 && code != 62128) {
                    if (code == 62210) {
                        // 62210 confirms a removal, and the whole saved list is dropped and
                        // fetched again. awaitingReply is cleared after loadResources so the request
                        // that loadResources sends does not leave the screen waiting.
                        this.savedItems = null;
                        this.entries.removeAllElements();
                        this.cursorIndex = 0;
                        this.firstVisibleIndex = 0;
                        this.loadResources();
                        this.awaitingReply = false;
                        return;
                    }

                    if (code != 62000 && code != 62256 && code != 62003) {
                        if (code != 62001 && code != 62257) {
                            if (code != 62002 && code != 62258 && code != 62004) {
                                if (code == 62224) {
                                    // The label shows the number read from the payload as decimal
                                    // text.
                                    this.label = String.valueOf(NetworkClient.readInt(payload, 0));
                                } else {
                                    int targetItem;
                                    int i;
                                    if (code == 62097) {
                                        // Reply 62097 carries the entry id and its new count; only
                                        // when an entry matches are its primary 26 updated, amount
                                        // reset, label refetched and awaitingReply cleared.
                                        targetItem = NetworkClient.readInt(payload, 0);
                                        int newValue = NetworkClient.readInt(payload, 4);

                                        for(i = 0; i < this.entries.size(); ++i) {
                                            ItemSpec entry = (ItemSpec) this.getEntry(i);
                                            if (entry.value == targetItem) {
                                                NumberedItem countItem = entry.findPrimary(26);
                                                if (countItem != null) {
                                                    countItem.value = newValue;
                                                    countItem.refreshLabel();
                                                }

                                                this.amount = new IntValue(0);
                                                this.label = null;
                                                this.loadResources();
                                                this.awaitingReply = false;
                                                break;
                                            }
                                        }
                                    } else if (code == 62129) {
                                        this.options = NetworkClient.readPackedList(payload, 0, true, false, false);
                                    } else if (code == 62130) {
                                        // Reply 62130 carries the entry id and, at byte 4, the new
                                        // value for its primary 37.
                                        targetItem = NetworkClient.readInt(payload, 0);

                                        for(i = 0; i < this.entries.size(); ++i) {
                                            ItemSpec entry = (ItemSpec) this.getEntry(i);
                                            if (entry.value == targetItem) {
                                                ItemBase optionItem = entry.findPrimary(37);
                                                if (optionItem != null) {
                                                    optionItem.value = NetworkClient.readInt(payload, 4);
                                                }

                                                this.awaitingReply = false;
                                                break;
                                            }
                                        }
                                    }
                                }
                            } else {
                                // The entry id is read from byte 4, after four leading bytes;
                                // itemCount drops with a matching removal so isReady still
                                // compares equal counts, and the label is requested again.
                                int targetItem = NetworkClient.readInt(payload, 4);

                                for(int i = 0; i < this.entries.size(); ++i) {
                                    if (targetItem == this.getEntry(i).value) {
                                        this.entries.removeElementAt(i);
                                        --this.itemCount;
                                        this.cursorIndex = 0;
                                        this.firstVisibleIndex = 0;
                                        break;
                                    }
                                }

                                this.label = null;
                                this.loadResources();
                                this.awaitingReply = false;
                            }
                        } else {
                            // Detail reply for one id. Its image command is registered and
                            // super.loadResources is run before the item is added.
                            ItemBase entry = NetworkClient.readItem(payload, new IntValue(0), true, true, false, false, false, false, true, false);
                            this.queueImage(entry.iconId);
                            super.loadResources();
                            this.entries.addElement(entry);
                        }
                    } else {
                        // Each id is four bytes, so the array holds length >> 2 ids and trailing
                        // bytes are ignored: a 10-byte payload gives 2 ids.
                        int[] ids = new int[payload.length >> 2];

                        for(int offset = 0; offset + 4 <= payload.length; offset += 4) {
                            ids[offset >> 2] = NetworkClient.readInt(payload, offset);
                        }

                        // itemCount is the number of detail replies expected, and isReady waits
                        // until entries reaches it.
                        this.itemCount = ids.length;
                        this.entries = new Vector();

                        for(int idx = 0; idx < ids.length; ++idx) {
                            // Details for a 62256 reply are requested with 62257, and for 62000 or
                            // 62003 with 62001.
                            NetworkClient.instance.sendFlagValue(this, code == 62256 ? 62257 : 62001, ids[idx], true);
                        }
                    }
                } else {
                    // A detail is kept only if a saved item has the same value, and it then takes
                    // that saved item's icon and title.
                    ItemBase detail = NetworkClient.readItem(payload, new IntValue(0), false, false, false, false, false, false, true, false);

                    for(int idx = 0; idx < this.savedItems.size(); ++idx) {
                        ItemBase saved = (ItemBase) this.savedItems.elementAt(idx);
                        if (detail.value == saved.value) {
                            detail.iconId = saved.iconId;
                            detail.title = saved.title;
                            this.entries.addElement(detail);

                            if (code == 62096) {
                                this.amount = new IntValue(0);
                            }
                            break;
                        }
                    }
                }
            } else {
                // Replies 61443 and 62099 have four bytes before the list; 62208 and 62209 start
                // at byte 0.
                this.savedItems = NetworkClient.readPackedList(payload, code == 61443 || code == 62099 ? 4 : 0, true, true, false);

                for(int idx = 0; idx < this.savedItems.size(); ++idx) {
                    int requestCmd = 62211;
                    ItemBase item = (ItemBase) this.savedItems.elementAt(idx);
                    this.queueImage(item.iconId);
                    // Each saved item gets its own detail request: 62096 on screen 36879, 62128 on
                    // 36905 and 36982, and 62211 on all others.
                    if (this.dataId != 36905 && this.dataId != 36982) {
                        if (this.dataId == 36879) {
                            requestCmd = 62096;
                        }
                    } else {
                        requestCmd = 62128;
                    }

                    NetworkClient.instance.sendFlagValue(this, requestCmd, item.value, true);
                }

                // Loads the icons just queued through the superclass, so this class's requests for
                // null fields are not sent again.
                super.loadResources();
            }
        }
    }

    /**
     * Action 1 acts on the entry under the cursor, action 5 scrolls its detail panel with a limit
     * set per screen, and action 6 opens the count editor on 36879. Actions not consumed fall
     * through to handleCommand, after which 36879 discards the typed amount.
     */
    public final void onKey(int action) {
        ItemSpec entry;
        switch (action) {
            case 1:
                entry = (ItemSpec) this.getEntry(this.cursorIndex);
                // While a reply is awaited, or with no entry under the cursor, action 1 does
                // nothing.
                if (this.awaitingReply || entry == null) {
                    return;
                }

                if (this.dataId == 36941 || this.dataId == 36983) {
                    // The dialog is given code 62210, which returnToPrevious turns into request
                    // 62210 for the entry under the cursor.
                    MainCanvas.instance.replaceScreen(new ConfirmDialog(36979, this, 62210, entry.title));
                } else if (this.dataId == 36947) {
                    MainCanvas.instance.replaceScreen(new TextInputForm(36948, this, entry, null));
                } else if (this.dataId == 36881) {
                    MainCanvas.instance.pushScreen(this);
                    NetworkClient.instance.sendTripleValue(this, 62002, this.slotIndex, NetworkClient.instance.sessionId, entry.value, true);
                } else if (this.dataId == 36894) {
                    MainCanvas.instance.pushScreen(this);
                    NetworkClient.instance.sendTripleValue(this, 62258, this.slotIndex, NetworkClient.instance.sessionId, entry.value, true);
                } else if (this.dataId == 36981) {
                    MainCanvas.instance.pushScreen(this);
                    NetworkClient.instance.sendTripleValue(this, 62004, this.slotIndex, NetworkClient.instance.sessionId, entry.value, true);
                } else if (this.dataId == 36879) {
                    // The count sent is the typed amount plus the entry's current primary 26
                    // value: typing 3 for an entry at 7 sends 10, and reply 62097 stores the new
                    // value.
                    int count = this.amount.value;
                    ItemBase countItem = entry.findPrimary(26);
                    if (countItem != null) {
                        count += countItem.value;
                    }

                    MainCanvas.instance.pushScreen(this);
                    NetworkClient.instance.sendTripleValue(this, 62097, NetworkClient.instance.sessionId, entry.value, count, true);
                } else if (this.dataId == 36905 || this.dataId == 36982) {
                    // selectedRow selects from the options list; nothing is sent if it is out of
                    // range.
                    ItemBase optionItem = getVectorEntry(this.options, this.selectedRow);
                    if (optionItem == null) {
                        return;
                    }

                    MainCanvas.instance.pushScreen(this);
                    NetworkClient.instance.sendPairValue(this, 62130, entry.value, optionItem.value, true);
                }
                return;
            case 5:
                entry = (ItemSpec) this.getEntry(this.cursorIndex);
                if (this.dataId == 36879) {
                    // Screen 36879 allows four more steps than the plain limit: with 10 primaries
                    // and 8 visible rows the offset can reach 6.
                    if (entry != null && this.scrollOffset < entry.countPrimary() - MainCanvas.instance.visibleRows + 4) {
                        ++this.scrollOffset;
                    }

                    return;
                } else if (this.dataId == 36881 || this.dataId == 36981) {
                    // These limits count primaries and options together plus one row: 6 primaries,
                    // 4 options and 8 rows let the offset reach 3.
                    if (entry != null && this.scrollOffset < entry.countPrimary() + entry.countOptions() - MainCanvas.instance.visibleRows + 1) {
                        ++this.scrollOffset;
                    }

                    return;
                } else if (this.dataId == 36894) {
                    if (entry != null && this.scrollOffset < entry.countPrimary() + entry.countOptions() - MainCanvas.instance.visibleRows) {
                        ++this.scrollOffset;
                    }

                    return;
                } else if ((this.dataId == 36947 || this.dataId == 36941 || this.dataId == 36983) && entry != null && entry.title != null) {
                    if (this.scrollOffset < entry.countPrimary() - MainCanvas.instance.visibleRows + 1) {
                        ++this.scrollOffset;
                    }

                    return;
                } else if (this.dataId != 36905 && this.dataId != 36982) {
                    if (entry != null && this.scrollOffset < entry.countPrimary() - MainCanvas.instance.visibleRows) {
                        ++this.scrollOffset;
                    }

                    return;
                }
                break;
            case 6:
                if (this.dataId == 36879) {
                    entry = (ItemSpec) this.getEntry(this.cursorIndex);
                    if (entry == null) {
                        return;
                    }

                    // The digit editor opens only for entries that have a primary of type 5, and
                    // it edits amount in place.
                    if (entry.findPrimary(5) == null) {
                        return;
                    }

                    MainCanvas.instance.replaceScreen(new DigitEditor(this, this.amount));
                    return;
                }
                break;
            default:
                break;
        }

        this.handleCommand(action, this.entries.size(), this.options == null ? 0 : this.options.size(), this.dataId == 36905 || this.dataId == 36982, true, false, false);
        // Any action reaching handleCommand on 36879 gives amount a fresh zero value, so a typed
        // count does not carry over to later actions.
        if (this.dataId == 36879) {
            this.amount = new IntValue(0);
        }

    }

    /**
     * Code 62210 with an entry under the cursor pushes this screen and sends request 62210 with
     * that entry's value; the 62210 reply then drops savedItems and entries and fetches them
     * again. Any other code, or no entry, goes to the superclass.
     */
    public final void returnToPrevious(int code) {
        if (code == 62210) {
            ItemBase entry = (ItemSpec) this.getEntry(this.cursorIndex);
            if (entry != null) {
                MainCanvas.instance.pushScreen(this);
                NetworkClient.instance.sendFlagValue(this, 62210, entry.value, true);
                return;
            }
        }

        super.returnToPrevious(code);
    }

    public final Screen getChild(int code) {
        // Replies to the list and id requests go to parent, and all others go to this screen.
        return code != 62208 && code != 62209 && code != 62003 ? this : this.parent;
    }
}
