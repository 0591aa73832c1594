package unnamed;

import java.util.Vector;

public final class ListScreen extends ItemListScreen {
    private int mode;
    private int pageSize;
    private ItemBase source;
    public boolean hasFilter;
    public boolean autoLoad;
    public Vector primaryItems;
    private Vector secondaryItems;
    private Vector tertiaryItems;
    private GridScreen loader;
    public Vector favorites;

    public ListScreen(int dataId, Screen parentScreen, ItemBase sourceItem) {
        super(dataId, parentScreen);

        // Screen 0x901b shows three tabs and, unlike the other ids, clears parent, so nothing is
        // left to return to from it.
        if (dataId == 0x901b) {
            items = new Integer[]{
                new Integer(0x8015),
                new Integer(0x8016),
                new Integer(0x8017)
            };
            parent = null;
        } else if (dataId == 0x902e) {
            items = new Integer[]{new Integer(0x8032)};
        } else if (dataId == 0x9045) {
            items = new Integer[]{
                new Integer(0x8033),
                new Integer(0x8034),
                new Integer(0x8035)
            };
        }

        // Only screen 0x9045 reads source; it is handed on to the PagedListScreen opened from cursorIndex
        // 2.
        source = sourceItem;
    }

    /**
     * Builds the 0x901f list screen. A non-empty entries vector puts it in filter mode, where the
     * rows come in with the screen instead of from the server.
     */
    public ListScreen(Screen parentScreen, boolean autoLoad, Vector entries, int listMode, boolean withFavorites) {
        super(0x901f, parentScreen);

        mode = listMode;
        // A null or empty vector counts as no filter, so the three lists are then requested by
        // loadResources.
        hasFilter = entries != null && entries.size() > 0;
        primaryItems = entries;
        // Runs before cursorIndex is changed here, so it binds entries to primaryItems (cursorIndex 0) whether or not
        // a filter is active.
        updateActiveList();
        this.autoLoad = autoLoad;

        if (mode == -1) {
            if (hasFilter) {
                // The favorites tab is only offered in filter mode. Registering this screen as the
                // canvas's favorites screen lets other screens find it while it is open.
                if (withFavorites) {
                    MainCanvas.instance.favoritesScreen = this;
                    // A non-null favorites vector is what marks the favorites tab as present.
                    // onUpdate, updateActiveList and onKey all test it.
                    favorites = new Vector();
                    items = new Integer[]{
                        new Integer(0x8018),
                        new Integer(0x804d),
                        new Integer(0x8002)
                    };
                } else {
                    items = new Integer[]{
                        new Integer(0x8018),
                        new Integer(0x8002)
                    };
                }
            } else {
                items = new Integer[]{
                    new Integer(0x8018),
                    new Integer(0x8019),
                    new Integer(0x801a),
                    new Integer(0x801b)
                };
            }
        } else {
            items = new Integer[]{
                new Integer(0x8018),
                new Integer(0x8003)
            };
        }

        // The loader is built up front with this screen's parent and shown on tab 0 while the
        // server handles the request.
        loader = new GridScreen(parent);
        // The parent is kept as the canvas's list owner. onKey clears it again when
        // the list is left or confirmed.
        MainCanvas.instance.listOwner = parent;
    }

    public ListScreen(int dataId, Screen parent, int startMode, int size) {
        super(dataId, parent);

        if (dataId == 0x900a) {
            items = new Integer[]{
                new Integer(0x801d),
                new Integer(0x801e),
                new Integer(0x801f),
                new Integer(0x801c)
            };
        } else if (dataId == 0x904b) {
            items = new Integer[]{
                new Integer(0x803a),
                new Integer(0x803b),
                new Integer(0x803c)
            };
        }

        mode = startMode;
        pageSize = size;
    }

    /**
     * Points entries at the vector for the current cursorIndex. In filter mode cursorIndex 1 shows favorites
     * when they exist, and every other cursorIndex shows the filtered entries. Without a filter, tabs 0 to
     * 2 map to the three server lists, and other tabs keep the previous entries.
     */
    private void updateActiveList() {
        if (hasFilter) {
            // With a filter but no favorites, cursorIndex 1 falls back to primaryItems.
            entries = (cursorIndex == 1 && favorites != null) ? favorites : primaryItems;
            return;
        }

        switch (cursorIndex) {
            case 0:
                entries = primaryItems;
                return;
            case 1:
                entries = secondaryItems;
                return;
            case 2:
                entries = tertiaryItems;
                return;
        }
    }

    public final void onUpdate() {
        super.onUpdate();

        if (dataId == 0x901b || dataId == 0x900a || dataId == 0x902e || dataId == 0x901f) {
            drawTextList(null, null, entries, false);
        }

        if (dataId == 0x901b || dataId == 0x9045) {
            // Gives the tab header, then a 1-based index for the current tab (cursorIndex 0 is shown as
            // 1).
            drawLabels(4, 1 + cursorIndex, null, null);
            return;
        }

        if (dataId == 0x900a) {
            drawLabels(5, 1 + cursorIndex, null, null);
            return;
        }

        if (dataId == 0x902e) {
            drawLabels(2, 1, null, null);
            return;
        }

        if (dataId == 0x904b) {
            drawLabels(-1, 1 + cursorIndex, null, null);
            return;
        }

        // Only 0x901f gets past here. It has a choice of header styles.
        if (dataId != 0x901f) {
            return;
        }

        if (autoLoad) {
            drawLabels(5, -1, null, null);
        }

        // In filter mode cursorIndex 1 is the favorites tab. It uses header index 6 when favorites exist
        // and 4 otherwise.
        boolean favoritesTab = hasFilter && cursorIndex == 1;
        if (favoritesTab) {
            if (favorites != null) {
                drawLabels(-1, 6, null, null);
                return;
            }

            drawLabels(-1, 4, null, null);
            return;
        }

        drawLabels(-1, 1 + cursorIndex, null, null);
    }

    public final boolean isReady() {
        if (dataId == 0x9045 || dataId == 0x904b) {
            return super.isReady();
        }

        if (dataId == 0x901f) {
            // Without a filter, all three lists must have arrived before 0x901f counts as ready.
            // With a filter, only the entries passed in are needed.
            return super.isReady() && primaryItems != null && (hasFilter || (tertiaryItems != null && secondaryItems != null));
        }

        return super.isReady() && entries != null;
    }

    public final void loadResources() {
        super.loadResources();

        if (dataId == 0x901f) {
            // Each list is requested only while it is still null, so repeated calls do not send a
            // request again for data already received.
            if (!hasFilter && primaryItems == null) {
                NetworkClient.instance.sendFlagValue(this, 0xf270, NetworkClient.instance.sessionId, true);
            }

            if (!hasFilter && secondaryItems == null) {
                NetworkClient.instance.sendFlagValue(this, 0xf271, NetworkClient.instance.sessionId, true);
            }

            if (hasFilter || tertiaryItems != null) {
                return;
            }

            NetworkClient.instance.sendFlagValue(this, 0xf272, NetworkClient.instance.sessionId, true);
            return;
        }

        // The other screens need a single list and send nothing once it has arrived.
        if (entries != null) {
            return;
        }

        if (dataId == 0x901b) {
            NetworkClient.instance.sendStrings(this, 0xf260, null, false);
            return;
        }

        if (dataId == 0x900a) {
            NetworkClient.instance.sendFlagValue(this, 0xf003, NetworkClient.instance.sessionId, true);
            return;
        }

        if (dataId != 0x902e) {
            return;
        }

        NetworkClient.instance.sendFlagValue(this, 0xf360, NetworkClient.instance.sessionId, true);
    }

    public final void onData(byte kind, byte requestId, int code, byte[] payload) {
        super.onData(kind, requestId, code, payload);

        if (kind == 0) {
            if (code == 0xf270) {
                // Each reply fills its own list and rebinds entries, so the current cursorIndex picks up
                // the data as it arrives.
                primaryItems = NetworkClient.readPackedList(payload, 0, true, false, false);
                updateActiveList();
                return;
            }

            if (code == 0xf271) {
                secondaryItems = NetworkClient.readPackedList(payload, 0, true, false, false);
                updateActiveList();
                return;
            }

            if (code == 0xf272) {
                tertiaryItems = NetworkClient.readPackedList(payload, 0, true, false, false);
                updateActiveList();
                return;
            }

            if (code == 0xf275) {
                // The lists were cleared before 0xf275 was sent, so the reply requests them again.
                loadResources();
                awaitingReply = false;
                return;
            }

            if (code == 0xf260) {
                Vector entries = NetworkClient.readPackedList(payload, 0, true, false, false);
                // An empty list opens screen 0x9064 in place of this one. entries is still set
                // in that case.
                if (entries.size() == 0) {
                    MainCanvas.instance.replaceScreen(new PickListScreen(0x9064, null, null, null));
                }

                this.entries = entries;
                return;
            }

            if (code == 0xf262) {
                // Removes the first row whose value equals the returned id and moves the selectedRow
                // back to the top. If no row matches, nothing changes.
                int itemId = NetworkClient.readInt(payload, 0);

                for (int i = 0; i < entries.size(); i++) {
                    if (getEntry(i).value == itemId) {
                        entries.removeElementAt(i);
                        selectedRow = 0;
                        scrollOffset = 0;
                        break;
                    }
                }

                awaitingReply = false;
                return;
            }

            if (code == 0xf261) {
                // The reply holds the new session id, which later requests send. It is stored
                // before the map screen opens.
                NetworkClient.instance.sessionId = NetworkClient.readInt(payload, 0);
                NetworkClient.instance.inGame = true;
                MainCanvas.instance.replaceScreen(new MapCanvas());
                awaitingReply = false;
                return;
            }

            if (code == 0xf003) {
                // The reply is applied only when its leading id matches the current session id.
                // The list starts after that 4-byte id.
                if (NetworkClient.readInt(payload, 0) == NetworkClient.instance.sessionId) {
                    entries = NetworkClient.readPackedList(payload, 4, true, true, false);
                }
                return;
            }

            if (code == 0xf2d4 || code == 0xf500) {
                // For 0xf2d4 the list is cleared, so loadResources asks for it again. 0xf500
                // replies keep the list as it is.
                if (code == 0xf2d4) {
                    selectedRow = 0;
                    entries = null;
                }

                Screen.parseData(payload, this);
                awaitingReply = false;
                return;
            }

            if (code == 0xf360) {
                entries = NetworkClient.readPackedList(payload, 0, true, false, false);
                return;
            }

            if (code == 0xf361) {
                MainCanvas.instance.secondaryScreen = parent;
                // Screen 0x9045 opens with the row the request was sent for.
                MainCanvas.instance.replaceScreen(new ListScreen(0x9045, this, getEntry(selectedRow)));
                awaitingReply = false;
                return;
            }

            if (code == 0xf410) {
                Screen.parseData(payload, parent);
                awaitingReply = false;
                return;
            }

            if (code == 0xf263) {
                entries = null;
                MainCanvas.instance.replaceScreen(new PickListScreen(0x9064, null, this, this));
                awaitingReply = false;
                return;
            }

            if (code == NetworkClient.favoriteCode) {
                IntValue offset = Screen.parseData(payload, this);
                // After the standard reply, one flag byte follows. A value of 1 means a text entry
                // comes next, and it is appended only while favorites are being collected.
                if (payload[offset.value++] == 1 && favorites != null) {
                    favorites.addElement(NetworkClient.readEntry(payload, offset, false, false, false));
                }

                return;
            }

            if (code != 0xf274) {
                return;
            }

            MainCanvas.instance.replaceScreen(new GridScreen(parent));
            awaitingReply = false;
            return;
        }

        // Non-zero kinds are handled only for these two ids. Each one reads a 4-byte id, a
        // 2-byte value and a string starting at offset 6.
        if (code == 0xf2d4) {
            if (kind == 3) {
                ItemBase selected = getEntry(selectedRow);
                if (selected != null) {
                    // Kind 3 passes the reply on to a new 0x904b screen, with the selected row's
                    // value as its mode.
                    Screen.parseData(payload, new ListScreen(0x904b, this, selected.value, -1));
                }

                selectedRow = 0;
                entries = null;
            } else if (kind == 4) {
                int resourceId = NetworkClient.readInt(payload, 0);
                int menuMode = NetworkClient.readShort(payload, 4);
                MainCanvas.instance.showMessage(NetworkClient.readString(payload, new IntValue(6)), false, new MenuScreen(resourceId, menuMode, null, false));
            } else if (kind == 5) {
                selectedRow = 0;
                entries = null;
                Screen.parseData(payload, this);
            } else {
                return;
            }

            awaitingReply = false;
            return;
        }

        if (code != 0xf410 || kind != 3) {
            return;
        }

        int resourceId = NetworkClient.readInt(payload, 0);
        int menuMode = NetworkClient.readShort(payload, 4);
        MainCanvas.instance.showMessage(NetworkClient.readString(payload, new IntValue(6)), false, new MenuScreen(resourceId, menuMode, null, false));
        awaitingReply = false;
    }

    /**
     * Clears the list after a 0xf2d4 step so it is requested again. This screen is always
     * returned.
     */
    public final Screen getChild(int code) {
        if (code == 0xf2d4) {
            selectedRow = 0;
            entries = null;
        }

        return this;
    }

    public final void onKey(int action) {
        if (action == 0) {
            if (dataId == 0x901b) {
                MainCanvas.instance.replaceScreen(new CredentialsForm(0x9005, null, null, null));
                return;
            }

            if (dataId == 0x9045) {
                MainCanvas.instance.secondaryScreen = null;
                // The 0x9045 screen sends 0xf362 without a handler, then drops the secondary slot
                // and goes back to its parent.
                NetworkClient.instance.sendByteValue(null, 0xf362, NetworkClient.instance.sessionId, (byte) 0);
                MainCanvas.instance.replaceScreen(parent);
                return;
            }

            if (dataId == 0x901f) {
                // Screen 0x901f can only be left this way when it was opened with autoLoad.
                if (!autoLoad) {
                    return;
                }

                if (hasFilter) {
                    // In filter mode the server is sent 0xf278 with 0 when the list is left, and
                    // with 1 when it is confirmed (cursorIndex 0).
                    NetworkClient.instance.sendByteValue(null, 0xf278, NetworkClient.instance.sessionId, (byte) 0);
                }

                MainCanvas.instance.listOwner = null;
                MainCanvas.instance.favoritesScreen = null;
                MainCanvas.instance.replaceScreen(parent);
                return;
            }
        } else if (action == 1) {
            if (dataId == 0x901b) {
                ItemBase selected = getEntry(selectedRow);
                if (cursorIndex == 0 && selected != null) {
                    MainCanvas.instance.pushScreen(this);
                    NetworkClient.instance.sendFlagValue(this, 0xf261, selected.value, true);
                    return;
                }

                if (cursorIndex == 1) {
                    MainCanvas.instance.pushScreen(this);
                    NetworkClient.instance.sendStrings(this, 0xf263, null, false);
                    return;
                }

                if (cursorIndex != 2 || selected == null) {
                    return;
                }

                MainCanvas.instance.replaceScreen(new ConfirmDialog(0x9070, this, 0xf262, selected.title));
                return;
            }

            ItemBase selected;
            Screen screen;

            if (dataId == 0x900a) {
                if ((selected = getEntry(selectedRow)) == null) {
                    return;
                }

                if (cursorIndex == 3 && mode != -1) {
                    MainCanvas.instance.pushScreen(this);
                    // The last cursorIndex sends a request only when a mode was given; with mode -1 it
                    // does nothing.
                    NetworkClient.instance.sendFourValues(this, 0xf2d4, NetworkClient.instance.sessionId, selected.value, mode, pageSize, false);
                    return;
                }

                if (cursorIndex == 0) {
                    screen = new FormItem(0x902b, this, selected.value, -1);
                } else {
                    if (cursorIndex == 1) {
                        screen = new FormItem(0x902c, this, selected.value, -1);
                    } else {
                        if (cursorIndex != 2) {
                            return;
                        }

                        screen = new FormItem(0x902d, this, selected.value, -1);
                    }
                }

                MainCanvas.instance.replaceScreen(screen);
                return;
            }

            if (dataId == 0x902e) {
                if ((selected = getEntry(selectedRow)) == null) {
                    return;
                }

                MainCanvas.instance.pushScreen(this);
                NetworkClient.instance.sendPairValue(this, 0xf361, NetworkClient.instance.sessionId, selected.value, true);
                return;
            }

            if (dataId == 0x9045) {
                if (cursorIndex == 0) {
                    MainCanvas.instance.replaceScreen(new FormItem(0x9046, this, -1, -1));
                    return;
                }

                if (cursorIndex == 1) {
                    MainCanvas.instance.replaceScreen(new FormItem(0x9047, this, -1, -1));
                    return;
                }

                if (cursorIndex == 2) {
                    MainCanvas.instance.replaceScreen(new PagedListScreen(this, source));
                    return;
                }

                return;
            }

            if (dataId == 0x904b) {
                MainCanvas.instance.pushScreen(this);
                NetworkClient.instance.sendIntsAndByte(this, 0xf410, NetworkClient.instance.sessionId, mode, (byte) cursorIndex);
                return;
            }

            if (dataId != 0x901f) {
                return;
            }

            selected = getEntry(selectedRow);
            // Confirming cursorIndex 0 always shows the loader. In filter mode it needs no selected row.
            if (cursorIndex == 0 && (hasFilter || selected != null)) {
                MainCanvas.instance.listOwner = null;
                MainCanvas.instance.favoritesScreen = null;
                MainCanvas.instance.replaceScreen(loader);
                if (hasFilter) {
                    NetworkClient.instance.sendByteValue(null, 0xf278, NetworkClient.instance.sessionId, (byte) 1);
                    return;
                }

                if (selected == null) {
                    return;
                }

                // The lists are cleared before sending, so this screen has to request them again
                // when it next becomes active.
                primaryItems = tertiaryItems = secondaryItems = null;
                NetworkClient.instance.sendPairValue(this, 0xf273, NetworkClient.instance.sessionId, selected.value, true);
                return;
            }

            // The last cursorIndex, cursorIndex 2 or 3 depending on how many tabs there are, opens a chart when
            // mode is -1 and an item grid otherwise.
            if (cursorIndex == items.length - 1) {
                if (mode == -1) {
                    MainCanvas.instance.replaceScreen(new ChartScreen(this));
                    return;
                }

                MainCanvas.instance.replaceScreen(new ItemGridScreen(0x9042, this, mode));
                return;
            }

            // In filter mode with favorites, cursorIndex 1 asks for the favorites list from the server
            // instead of acting on a row.
            if (cursorIndex == 1 && favorites != null) {
                MainCanvas.instance.pushScreen(this);
                NetworkClient.instance.sendFlagValue(this, 0xf500, NetworkClient.instance.sessionId, true);
                return;
            }

            if (cursorIndex == 1 && selected != null) {
                MainCanvas.instance.pushScreen(this);
                primaryItems = tertiaryItems = secondaryItems = null;
                NetworkClient.instance.sendPairValue(this, 0xf274, NetworkClient.instance.sessionId, selected.value, true);
                return;
            }

            if (cursorIndex != 2 || selected == null) {
                return;
            }

            MainCanvas.instance.pushScreen(this);
            primaryItems = tertiaryItems = secondaryItems = null;
            NetworkClient.instance.sendPairValue(this, 0xf275, NetworkClient.instance.sessionId, selected.value, true);
            return;
        }

        // Any other action moves within the tabs or rows. For 0x901f the cursorIndex may change here, so
        // the visible list is rebound after the move.
        handleCommand(action, items.length, entries == null ? 0 : entries.size(), true, dataId == 0x901f, dataId == 0x900a || dataId == 0x902e || dataId == 0x9045, false);
        if (dataId == 0x901f) {
            updateActiveList();
        }
    }

    public final void returnToPrevious(int code) {
        // Sends the removal request again for the current row. With no row selected, the
        // superclass handles the retry.
        if (code == 0xf262) {
            ItemBase selected = getEntry(selectedRow);
            if (selected != null) {
                MainCanvas.instance.pushScreen(this);
                NetworkClient.instance.sendFlagValue(this, 0xf262, selected.value, true);
                return;
            }
        }

        super.returnToPrevious(code);
    }
}
