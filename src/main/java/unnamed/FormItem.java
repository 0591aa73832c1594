/*
 * Shows a server-supplied list of entries for one owner and item, in a variant chosen by the data
 * id. The variant decides which images are queued, which request codes are sent, which header is
 * drawn above a scrollable block of text and what the select key does. loadResources requests
 * every field still null, onData fills them as replies arrive, and isReady stays false until the
 * fields that variant needs are present. Selecting an entry sends an action whose reply clears the
 * cached data and reloads it, while viewing an entry fetches its detail text once and stores it on
 * that entry. lowerBound and upperBound hold numbers that DigitEditor edits and that actions send.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class FormItem extends Screen
{

    /**
     * Owner and item ids go into the list, hint and action requests; whether they come before or
     * after the session id differs by request code.
     */
    private int ownerId;

    private int itemId;

    /**
     * Editable numbers for the bound-using variants, seeded by loadBounds from the selected
     * entry's count and value2; they stay null for other variants.
     */
    private IntValue lowerBound;

    private IntValue upperBound;

    /**
     * Hint text shown after string 4 in the header, fetched only for 0x900C, 0x909D and 0x907A.
     */
    private String hint;

    /**
     * Header label, kept as the decimal text of the int that the label reply carries.
     */
    private String label;

    /**
     * Wrapped general text, drawn below the header when the selected entry has no detail text of
     * its own.
     */
    private String[] lines;

    /**
     * Wrapped option lines for the 0x902B to 0x902D variants; their count sets the header height.
     */
    private String[] options;

    public FormItem(int id, Screen parent, int ownerId, int itemId)
    {
        super(id, 5, parent);
        // The two id lists differ only in 0x902B, which gets the default image without the border
        // image.
        if(dataId == 0x900D || dataId == 0x9087 || dataId == 0x9040 || dataId == 0x9041 || dataId == 0x900C || dataId == 0x902C || dataId == 0x902D || dataId == 0x904E || dataId == 0x909D)
            queueImage(Screen.ID_BORDER_IMAGE);
        if(dataId == 0x900D || dataId == 0x900C || dataId == 0x9087 || dataId == 0x9040 || dataId == 0x9041 || dataId == 0x902C || dataId == 0x902D || dataId == 0x902B || dataId == 0x904E || dataId == 0x909D)
            queueImage(Screen.ID_DEFAULT_IMAGE);
        if(dataId == 0x907A)
            queueImage(Screen.ID_PANEL_IMAGE);
        this.ownerId = ownerId;
        this.itemId = itemId;
        // Runs before any entries exist, so the bound-using variants start with both bounds at
        // zero.
        loadBounds();
    }

    private void loadBounds()
    {
        // Each call replaces both objects with new ones, so reseeding after a cursor move or a
        // list reload discards numbers entered earlier.
        if(dataId == 0x900D || dataId == 0x9087 || dataId == 0x9041 || dataId == 0x9040 || dataId == 0x900C || dataId == 0x902D || dataId == 0x902C || dataId == 0x904E || dataId == 0x909D)
        {
            ItemEntry entry = (ItemEntry)getEntry(cursorIndex);
            if(entry != null)
            {
                lowerBound = new IntValue(entry.count);
                upperBound = new IntValue(entry.value2);
            } else
            {
                lowerBound = new IntValue(0);
                upperBound = new IntValue(0);
            }
        }
    }

    /**
     * Height of the header above the text block: in rows when compact is true, in pixels
     * otherwise. The row counts must match the extra scroll limits in onKey; e.g. 0x900D takes 4
     * rows, or 3 * rowSpacing + 12 pixels. The options variants read options.length.
     */
    private int measureHeader(boolean compact)
    {
        int result = 0;
        if(dataId == 0x900D || dataId == 0x900C || dataId == 0x909D)
            result = compact ? 4 : MainCanvas.instance.rowSpacing * 2 + MainCanvas.instance.rowSpacing + 12;
        else
        if(dataId == 0x907A)
            result = compact ? 2 : MainCanvas.instance.rowSpacing * 2 + 3;
        else
        if(dataId == 0x9087)
            result = compact ? 3 : MainCanvas.instance.rowSpacing * 2 + MainCanvas.instance.rowSpacing + 6;
        else
        if(dataId == 0x9040 || dataId == 0x9041 || dataId == 0x904E)
            result = compact ? 2 : MainCanvas.instance.rowSpacing + 6;
        else
        if(dataId == 0x902B || dataId == 0x902C || dataId == 0x902D)
        {
            result = compact ? options.length + 1 : (options.length + 1) * MainCanvas.instance.rowSpacing;
            if(dataId == 0x902C || dataId == 0x902D)
                result += compact ? 1 : 6;
        }
        return result;
    }

    public final boolean onPointer(int x, int y)
    {
        // The touch area starts below the title and header, using the same header height that
        // onUpdate draws, so hits line up with the drawn rows.
        if(handleTouch(x, y, MainCanvas.instance.titleY + measureHeader(false), MainCanvas.instance.footerY, true, true, entries.size(), true))
            return true;
        ItemEntry entry = (ItemEntry)getEntry(cursorIndex);
        // A touch the list ignores asks for the entry's detail text through key action 10, which
        // onKey sends on to the detail request, but only while that text is not yet loaded.
        if(entry != null && entry.labels == null)
        {
            MainCanvas.instance.setKeyAction(10);
            return true;
        } else
        {
            return false;
        }
    }

    public final void onUpdate()
    {
        ItemEntry entry = (ItemEntry)getEntry(cursorIndex);
        drawTitle();
        drawList(entries, true, true, dataId == 0x900D || dataId == 0x9087 || dataId == 0x9040 || dataId == 0x9041 || dataId == 0x900C || dataId == 0x902C || dataId == 0x902D || dataId == 0x904E || dataId == 0x909D, dataId == 0x907A);
        drawLabels(2, 1, null, null);
        if(entry == null)
            return;
        int left = MainCanvas.instance.panelLeftX;
        int headerY = MainCanvas.instance.headerY;
        int compactHeight = measureHeader(true);
        int fullHeight = measureHeader(false);
        int rowY = headerY + fullHeight;
        // The entry's own detail text takes priority over the general lines; either block starts
        // at scrollOffset and fills the rows left after the compact header.
        if(entry.labels != null)
        {
            // Rows available: with visibleRows 8 and a compact header of 4, indices scrollOffset
            // to scrollOffset + 3 are drawn, stopping early at the end of the text.
            for(int i = scrollOffset; i < (scrollOffset + MainCanvas.instance.visibleRows) - compactHeight; i++)
            {
                if(i < 0)
                    continue;
                if(i >= entry.labels.length)
                    break;
                MainCanvas.instance.tertiaryFont.drawText(entry.labels[i], left, rowY, Graphics.TOP | Graphics.LEFT);
                rowY += MainCanvas.instance.rowSpacing;
            }

            drawScrollBar(entry.labels.length, MainCanvas.instance.visibleRows - compactHeight, MainCanvas.instance.titleY + fullHeight, MainCanvas.instance.footerY, compactHeight > 0);
        } else
        if(lines != null)
        {
            for(int i = scrollOffset; i < (scrollOffset + MainCanvas.instance.visibleRows) - compactHeight; i++)
            {
                if(i < 0)
                    continue;
                if(i >= lines.length)
                    break;
                MainCanvas.instance.tertiaryFont.drawText(lines[i], left, rowY, Graphics.TOP | Graphics.LEFT);
                rowY += MainCanvas.instance.rowSpacing;
            }
            drawScrollBar(lines.length, MainCanvas.instance.visibleRows - compactHeight, MainCanvas.instance.titleY + fullHeight, MainCanvas.instance.footerY, compactHeight > 0);
        }
        // The header fills the fullHeight pixels reserved between headerY and the first text row.
        int top = MainCanvas.instance.headerY;
        if(dataId == 0x900D)
        {
            MainCanvas.instance.tertiaryFont.drawText(getString(5) + label, left, top, Graphics.TOP | Graphics.LEFT);
            // drawFooter's result gives the y for the next field; the extra pixel separates the
            // two bound fields.
            top = drawFooter(left, top + MainCanvas.instance.rowSpacing, 4, lowerBound) + 1;
            drawFooter(left, top, 3, upperBound);
        } else
        if(dataId == 0x900C || dataId == 0x907A || dataId == 0x9087 || dataId == 0x909D)
        {
            MainCanvas.instance.tertiaryFont.drawText(getString(5) + label, left, top, Graphics.TOP | Graphics.LEFT);
            top += MainCanvas.instance.rowSpacing;
            // 0x9087 has no hint line, which is why its header is one row shorter than 0x900C's.
            if(dataId != 0x9087)
            {
                MainCanvas.instance.tertiaryFont.drawText(getString(4) + hint, left, top, Graphics.TOP | Graphics.LEFT);
                top += MainCanvas.instance.rowSpacing;
            }
            if(dataId == 0x900C || dataId == 0x9087 || dataId == 0x909D)
            {
                // drawText returns the x where the label ended, so the count is drawn right after
                // it in the other font.
                int labelEnd = MainCanvas.instance.tertiaryFont.drawText(getString(6), left, top, Graphics.TOP | Graphics.LEFT);
                MainCanvas.instance.mapFont.drawText(String.valueOf(entry.count), labelEnd, top, Graphics.TOP | Graphics.LEFT);
                top += MainCanvas.instance.rowSpacing;
                drawFooter(MainCanvas.instance.panelLeftX, top, 3, upperBound);
            }
        } else
        if(dataId == 0x9040 || dataId == 0x9041 || dataId == 0x904E)
        {
            drawFooter(MainCanvas.instance.panelLeftX, top, 3, upperBound);
        } else
        if(dataId == 0x902B || dataId == 0x902C || dataId == 0x902D)
        {
            // The options list is drawn first and its result gives the y for the bound field below
            // it.
            top = drawStringLists(0, options, null, false);
            if(dataId == 0x902D || dataId == 0x902C)
                drawFooter(MainCanvas.instance.panelLeftX, top, 3, upperBound);
        }
    }

    public final boolean isReady()
    {
        // Each group waits for the same fields that loadResources requests for it; the 0x902B to
        // 0x902D group does not wait for lines, although lines is still requested.
        if(dataId == 0x900C || dataId == 0x907A || dataId == 0x909D)
        {
            if(super.isReady() && entries != null && hint != null && label != null && lines != null)
                return true;
        } else
        if(dataId == 0x900D || dataId == 0x9087)
        {
            if(super.isReady() && entries != null && label != null && lines != null)
                return true;
        } else
        if(dataId == 0x902D || dataId == 0x902C || dataId == 0x902B)
        {
            if(super.isReady() && entries != null && options != null)
                return true;
        } else
        if(super.isReady() && entries != null && lines != null)
            return true;
        return false;
    }

    public final void loadResources()
    {
        super.loadResources();
        // Each variant asks for its list under its own code, which onData must recognise as a list
        // reply.
        if(entries == null)
        {
            switch(dataId)
            {
                case 0x900C: 
                case 0x909D: 
                    NetworkClient.instance.sendTripleValue(this, 0xe2e0, ownerId, NetworkClient.instance.sessionId, itemId, false);
                    break;

                case 0x900D: 
                case 0x9087: 
                    NetworkClient.instance.sendTripleValue(this, 0xf2e2, NetworkClient.instance.sessionId, ownerId, itemId, false);
                    break;

                case 0x902B: 
                    NetworkClient.instance.sendPairValue(this, 0xf2d1, NetworkClient.instance.sessionId, ownerId, true);
                    break;

                case 0x902C: 
                    NetworkClient.instance.sendPairValue(this, 0xf2d2, NetworkClient.instance.sessionId, ownerId, true);
                    break;

                case 0x902D: 
                    NetworkClient.instance.sendPairValue(this, 0xf2d3, NetworkClient.instance.sessionId, ownerId, true);
                    break;

                case 0x9038: 
                    NetworkClient.instance.sendTripleValue(this, 0xf2e4, ownerId, NetworkClient.instance.sessionId, itemId, false);
                    break;

                case 0x9040: 
                    NetworkClient.instance.sendTripleValue(this, 0xf2f2, NetworkClient.instance.sessionId, ownerId, itemId, false);
                    break;

                case 0x9041: 
                    NetworkClient.instance.sendTripleValue(this, 0xf2f4, NetworkClient.instance.sessionId, ownerId, itemId, false);
                    break;

                case 0x9046: 
                    NetworkClient.instance.sendFlagValue(this, 0xf36a, NetworkClient.instance.sessionId, true);
                    break;

                case 0x9047: 
                    NetworkClient.instance.sendFlagValue(this, 0xf365, NetworkClient.instance.sessionId, true);
                    break;

                case 0x904E: 
                    NetworkClient.instance.sendFlagValue(this, 0xf284, NetworkClient.instance.sessionId, true);
                    break;

                case 0x907A: 
                    NetworkClient.instance.sendTripleValue(this, 0xf4b0, ownerId, NetworkClient.instance.sessionId, itemId, false);
                    break;
            }
        }
        // Only 0x900C, 0x909D and 0x907A fetch a hint; 0x907A's request puts ownerId before the
        // session id.
        if(hint == null)
            switch(dataId)
            {
                case 0x900C: 
                case 0x909D: 
                    NetworkClient.instance.sendFlagValue(this, 0xf2ed, NetworkClient.instance.sessionId, true);
                    break;

                case 0x907A: 
                    NetworkClient.instance.sendPairValue(this, 0xf4b1, ownerId, NetworkClient.instance.sessionId, true);
                    break;
            }
        // 0x909D asks for its label through a strings request with code 0xf590, the others through
        // 0xf310; onData reads both replies as one int.
        if(label == null)
            switch(dataId)
            {
                case 0x900C: 
                case 0x900D: 
                case 0x907A: 
                case 0x9087: 
                    NetworkClient.instance.sendFlagValue(this, 0xf310, NetworkClient.instance.sessionId, true);
                    break;

                case 0x909D: 
                    NetworkClient.instance.sendStrings(this, 0xf590, null, false);
                    break;
            }
        // lines is requested for every variant and is never cleared by onData's reload path, so it
        // is fetched only while still null.
        if(lines == null)
            NetworkClient.instance.sendStrings(this, 0xf2ef, null, false);
        if(options == null && (dataId == 0x902D || dataId == 0x902C || dataId == 0x902B))
            NetworkClient.instance.sendFlagValue(this, 0xf2dd, NetworkClient.instance.sessionId, true);
    }

    public final void onData(byte kind, byte requestId, int code, byte payload[])
    {
        super.onData(kind, requestId, code, payload);
        // Only replies of kind 0 carry data for this screen.
        if(kind != 0)
            return;
        if(code == 0xe2e0 || code == 0xf2e2 || code == 0xf2e4 || code == 0xf2f2 || code == 0xf2f4 || code == 0xf36a || code == 0xf365 || code == 0xf4b0 || code == 0xf2d1 || code == 0xf2d2 || code == 0xf2d3 || code == 0xf284)
        {
            int offset = 0;
            // The 0xf365 list has 4 bytes before the entries, which are skipped.
            if(code == 0xf365)
                offset = 4;
            // The flag is set around the rebuild and cleared at its end; onKey's select branch
            // refuses to act while it is set.
            awaitingReply = true;
            // The boolean arguments depend on the code, so a new list code must be added both to
            // the check above and to the matching flags here.
            entries = NetworkClient.readItemEntries(payload, offset, true, code == 0xf4b0, true, code == 0xe2e0 || code == 0xf2e2 || code == 0xf2f2 || code == 0xf2f4 || code == 0xf2d2 || code == 0xf2d3 || code == 0xf284, true, code == 0xe2e0 || code == 0xf2e2);
            for(int i = 0; i < entries.size(); i++)
            {
                queueImage(getEntry(i).iconId);
            }

            // The cursor is clamped to the new size before loadBounds reads the entry under it,
            // and super.loadResources then loads the icons just queued.
            setCursor(cursorIndex, entries.size());
            loadBounds();
            super.loadResources();
            awaitingReply = false;
        } else
        if(code == 0xf2e1 || code == 0xf2e3 || code == 0xe2e1 || code == 0xf2e5 || code == 0xf2f3 || code == 0xf2f5 || code == 0xf367 || code == 0xf368 || code == 0xf4b3 || code == 0xf2d6 || code == 0xf2d7 || code == 0xf431 || code == 0xf591)
        {
            // Replies to the actions sent by the select key: cached data is dropped, scrolling
            // returns to the top, and loadResources requests everything again.
            entries = null;
            options = null;
            hint = null;
            label = null;
            scrollOffset = 0;
            loadBounds();
            loadResources();
            awaitingReply = false;
        } else
        if(code == 0xf310 || code == 0xf590)
            label = String.valueOf(NetworkClient.readInt(payload, 0));
        else
        if(code == 0xf2ea || code == 0xf2eb || code == 0xf2ec || code == 0xf2f6 || code == 0xf2f7 || code == 0xf366 || code == 0xf366 || code == 0xf4b2 || code == 0xf2da || code == 0xf2d9 || code == 0xf2db || code == 0xf366 || code == 0xf592)
        {
            // Detail text reply: an int entry id, then the string at offset 4, stored wrapped on
            // the entry whose value matches. If no entry matches, nothing is stored and
            // awaitingReply keeps its value.
            int entryId = NetworkClient.readInt(payload, 0);
            for(int i = 0; i < entries.size(); i++)
            {
                ItemEntry entry = (ItemEntry)getEntry(i);
                if(entry.value != entryId)
                    continue;
                entry.labels = MainCanvas.instance.wrapText(NetworkClient.readString(payload, new IntValue(4)), null, -1, null);
                awaitingReply = false;
                return;
            }

        } else
        if(code == 0xf2ed || code == 0xf4b1)
            hint = NetworkClient.readString(payload, new IntValue(0));
        else
        if(code == 0xf2ef)
            lines = MainCanvas.instance.wrapText(NetworkClient.readString(payload, new IntValue(0)), null, -1, null);
        else
        if(code == 0xf2dd)
            options = MainCanvas.instance.wrapText(NetworkClient.readString(payload, new IntValue(0)), null, -1, null);
    }

    public final Screen getChild(int code)
    {
        // Returns the parent for the codes 0xf4b0, 0xf4b1 and 0xf2d1, and this screen for all
        // others.
        if(code == 0xf4b0 || code == 0xf4b1 || code == 0xf2d1)
            return parent;
        else
            return this;
    }

    public final void onKey(int action)
    {
        switch(action)
        {
        case 1: // '\001'
            // Select sends the variant's action with the selected entry's value; the reply goes
            // through onData's reload path.
            if(!awaitingReply && cursorIndex < entries.size())
            {
                MainCanvas.instance.pushScreen(this);
                int entryId = getEntry(cursorIndex).value;
                switch(dataId)
                {
                    case 0x900C:
                        NetworkClient.instance.sendFourValues(this, 0xf2e1, ownerId, NetworkClient.instance.sessionId, entryId, upperBound.value, true);
                        break;

                    case 0x900D:
                        // 0x900D and 0x9087 send both bounds; most other variants send only
                        // upperBound.
                        NetworkClient.instance.sendFiveInts(this, 0xf2e3, ownerId, NetworkClient.instance.sessionId, entryId, lowerBound.value, upperBound.value);
                        break;

                    case 0x902B:
                        // 0x902B sends no request: it opens EntryScreen for the entry and clears
                        // the list and options so they are requested again.
                        MainCanvas.instance.replaceScreen(new EntryScreen(ownerId, (ItemEntry)getEntry(cursorIndex), this));
                        entries = null;
                        options = null;
                        break;

                    case 0x902C:
                        NetworkClient.instance.sendFourValues(this, 0xf2d6, NetworkClient.instance.sessionId, ownerId, entryId, upperBound.value, true);
                        break;

                    case 0x902D:
                        NetworkClient.instance.sendFourValues(this, 0xf2d7, NetworkClient.instance.sessionId, ownerId, entryId, upperBound.value, true);
                        break;

                    case 0x9038:
                        NetworkClient.instance.sendTripleValue(this, 0xf2e5, ownerId, NetworkClient.instance.sessionId, entryId, true);
                        break;

                    case 0x9040:
                        NetworkClient.instance.sendFourValues(this, 0xf2f3, ownerId, NetworkClient.instance.sessionId, entryId, upperBound.value, true);
                        break;

                    case 0x9041:
                        NetworkClient.instance.sendFourValues(this, 0xf2f5, ownerId, NetworkClient.instance.sessionId, entryId, upperBound.value, true);
                        break;

                    case 0x9046:
                        NetworkClient.instance.sendPairValue(this, 0xf367, NetworkClient.instance.sessionId, entryId, true);
                        break;

                    case 0x9047:
                        NetworkClient.instance.sendPairValue(this, 0xf368, NetworkClient.instance.sessionId, entryId, true);
                        break;

                    case 0x904E:
                        NetworkClient.instance.sendTripleValue(this, 0xf431, NetworkClient.instance.sessionId, entryId, upperBound.value, true);
                        break;

                    case 0x907A:
                        NetworkClient.instance.sendTripleValue(this, 0xf4b3, ownerId, NetworkClient.instance.sessionId, entryId, true);
                        break;

                    case 0x9087:
                        NetworkClient.instance.sendFiveInts(this, 0xe2e1, ownerId, NetworkClient.instance.sessionId, entryId, lowerBound.value, upperBound.value);
                        break;

                    case 0x909D:
                        NetworkClient.instance.sendFourValues(this, 0xf591, ownerId, NetworkClient.instance.sessionId, entryId, upperBound.value, true);
                        break;
                }
            }
            return;

        case 4: // '\004'
            // Scrolling up stops at offset 0.
            if(scrollOffset > 0)
                scrollOffset--;
            return;

        case 5: // '\005'
        {
            ItemEntry entry = (ItemEntry)getEntry(cursorIndex);
            if(dataId == 0x907A || dataId == 0x9040 || dataId == 0x9041 || dataId == 0x904E)
            {
                if(entry != null && entry.labels != null && scrollOffset < (entry.labels.length - MainCanvas.instance.visibleRows) + 2)
                    scrollOffset++;
            } else
            if(dataId == 0x9087)
            {
                if(entry != null && entry.labels != null && scrollOffset < (entry.labels.length - MainCanvas.instance.visibleRows) + 3)
                    scrollOffset++;
            } else
            if(dataId == 0x900D || dataId == 0x900C || dataId == 0x909D)
            {
                if(entry != null && entry.labels != null && scrollOffset < (entry.labels.length - MainCanvas.instance.visibleRows) + 4)
                    scrollOffset++;
            } else
            if(dataId == 0x902B || dataId == 0x902C || dataId == 0x902D)
            {
                if(entry != null && entry.labels != null && scrollOffset < (entry.labels.length - MainCanvas.instance.visibleRows) + options.length + (dataId == 0x902B ? 1 : 2))
                    scrollOffset++;
            } else
            if(entry != null && entry.labels != null && scrollOffset < entry.labels.length - MainCanvas.instance.visibleRows)
                scrollOffset++;
            return;
        }

        case 6: // '\006'
            // Only 0x900D edits lowerBound; the editor is given the IntValue object itself.
            if(dataId == 0x900D)
                MainCanvas.instance.replaceScreen(new DigitEditor(this, lowerBound));
            return;

        case 10: // '\n'
            break;

        case 11: // '\013'
            // other kinds go on to request the entry's details below
            if(dataId != 0x900D && dataId != 0x9087 && dataId != 0x9040 && dataId != 0x9041 && dataId != 0x900C && dataId != 0x902C && dataId != 0x902D && dataId != 0x904E && dataId != 0x909D)
                break;
            // The bound-using variants open the editor on upperBound instead of requesting
            // details.
            MainCanvas.instance.replaceScreen(new DigitEditor(this, upperBound));
            return;

        default:
            // The entry count lets handleCommand move the cursor; loadBounds afterwards reseeds
            // the bounds from the newly selected entry.
            handleCommand(action, entries != null ? entries.size() : 0, 0, true, true, dataId == 0x9046 || dataId == 0x9047, true);
            loadBounds();
            return;
        }
        ItemEntry entry = (ItemEntry)getEntry(cursorIndex);
        // Detail text is fetched once per entry; a null entry or one already holding labels stops
        // here.
        if(entry == null || entry.labels != null)
            return;
        MainCanvas.instance.pushScreen(this);
        // 0xf2ea is the default code, used by 0x900C and by any data id not listed below.
        int requestCode = 0xf2ea;
        switch(dataId)
        {
            case 0x900D:
            case 0x9087:
                requestCode = 0xf2eb;
                break;

            case 0x902B:
                requestCode = 0xf2d9;
                break;

            case 0x902C:
                requestCode = 0xf2da;
                break;

            case 0x902D:
                // 0x902D sends a pair with ownerId and returns before the common request.
                NetworkClient.instance.sendPairValue(this, 0xf2db, entry.value, ownerId, true);
                return;

            case 0x9038:
                requestCode = 0xf2ec;
                break;

            case 0x9040:
                requestCode = 0xf2f6;
                break;

            case 0x9041:
                requestCode = 0xf2f7;
                break;

            case 0x9046:
                requestCode = 0xf366;
                break;

            case 0x9047:
                requestCode = 0xf366;
                break;

            case 0x904E:
                requestCode = 0xf366;
                break;

            case 0x907A:
                requestCode = 0xf4b2;
                break;

            case 0x909D:
                requestCode = 0xf592;
                break;
        }
        // The reply starts with this entry.value, which onData uses to find the entry that
        // receives the text.
        NetworkClient.instance.sendFlagValue(this, requestCode, entry.value, true);
    }
}
