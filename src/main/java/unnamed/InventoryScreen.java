/*
 * Runs a screen whose state arrives from the server in several replies and is drawn only once
 * isReady sees every piece. loadResources sends a request for each piece that is still null,
 * onData parses each reply by its code into ownEntries, entries, offer, costLabels and the
 * counters, and some replies send further requests in turn. onUpdate draws the entry list, the
 * selected item's labels, a tab strip and the focused tab's rows, and stores headerY so onPointer
 * can hit-test the same tab strip. onKey and onPointer share focusedTab, selectedRow, scrollOffset
 * and cursorIndex, edit values locally, and send the edited item back to the server on confirm.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One screen class for three server-driven modes picked by dataId: 36901 and 37016 list entries with
 * primary and option tabs, 36870 edits an offer built from offerList.
 */
public final class InventoryScreen extends Screen {
   /**
    * Rows reserved above a tab's content in addition to the item's label rows; every window height
    * is visibleRows - padding - labels.length. The constructor raises it to 3 in mode 37016.
    */
   private int padding = 2;
   /**
    * Image ids for the stat panel; they are only tracked, and so only usable, when dataId is 36901
    * and the view is at least 160 pixels high.
    */
   private Integer firstBarIconId = new Integer(41336);
   private Integer secondBarIconId = new Integer(41337);
   private Integer imageIdC = new Integer(41338);
   private Integer imageIdD = new Integer(41339);
   private Integer imageIdE = new Integer(41340);
   private Integer imageIdF = new Integer(41341);
   private Integer imageIdG = new Integer(41342);
   private Integer imageIdH = new Integer(41343);
   /**
    * Frame image shared by both progress bars in the stat panel.
    */
   private Integer barFrameId = new Integer(41256);
   private Integer firstBarFillId = new Integer(41257);
   private Integer secondBarFillId = new Integer(41356);
   /**
    * Box image drawn behind every one of the six stat cells.
    */
   private Integer valueBoxId = new Integer(41361);
   // 10 while the item list has focus, otherwise one of the tab codes from layout
   private byte focusedTab;
   /**
    * List parsed from reply 62150 or 62209; each element's value is sent as a 62149 request, and
    * the replies are matched back to it by value. isReady compares its size with that of entries.
    */
   private Vector ownEntries;
   /**
    * Replaced by reply 25 with the id that reply 62049 passes to the new MenuScreen.
    */
   private int sourceId;
   /**
    * Number of 62147 hint replies that matched an option; in mode 36901 isReady waits until it
    * equals expectedCount.
    */
   private int loadedCount;
   /**
    * Number of 62147 hint requests sent. Both counters are reset together when the list or the
    * item stats are reloaded.
    */
   private int expectedCount;
   /**
    * Holds two kinds of amount. In mode 36870 it is the remaining pool from reply 15 that
    * primaries draw from. In mode 37016 it is the price per primary step, from reply 62152.
    */
   private int gold;
   /**
    * Same as gold, but for options: the option pool in mode 36870 and the price per checked option
    * in mode 37016.
    */
   private int silver;
   /**
    * Running cost in mode 37016, shown in the footer; reply 25 also sets it for the MenuScreen.
    */
   private int totalValue;
   /**
    * Source of offer mode: its iconId keys request 62032 and picks the starting cursor, and its
    * amounts are added onto the arrays from reply 15.
    */
   private ItemSpec offerList;
   /**
    * Editable item built from reply 15; onKey moves amounts between it and the gold and silver
    * pools.
    */
   private ItemSpec offer;
   /**
    * Only the offer-mode constructor sets it; getChild hands it replies 25 and 62049.
    */
   private Screen parentScreen;
   /**
    * Tab codes in display order: 11, 12, 13 and 14 draw string ids 6, 1, 2 and 7. Several methods
    * read layout[0] unconditionally, so it must hold at least one code.
    */
   private byte[] layout;
   /**
    * Wrapped text from reply 62152, drawn under the item labels in mode 37016; isReady needs it to
    * be non-null.
    */
   private String[] costLabels;
   /**
    * Y of the tab strip as last drawn by onUpdate; onPointer must run after a draw for its tab
    * hit-test to line up.
    */
   private int headerY;

   /**
    * Used for modes 36901 and 37016; a sourceId of -1 makes loadResources ask for the session's own
    * list instead of that source's.
    */
   public InventoryScreen(int dataId, Screen parent, int sourceId, byte[] layout) {
      super(dataId, 5, parent);
      // Icons are registered here so loadResources can use them when onUpdate draws.
      if (dataId == 36901) {
         this.queueImage(Screen.ID_CURSOR_IMAGE);
         this.queueImage(Screen.ID_SELECTED_IMAGE);
         if (MainCanvas.instance.viewHeight >= 160) {
            this.queueImage(this.firstBarIconId);
            this.queueImage(this.secondBarIconId);
            this.queueImage(this.imageIdC);
            this.queueImage(this.imageIdD);
            this.queueImage(this.imageIdE);
            this.queueImage(this.imageIdF);
            this.queueImage(this.imageIdG);
            this.queueImage(this.imageIdH);
            this.queueImage(this.barFrameId);
            this.queueImage(this.firstBarFillId);
            this.queueImage(this.secondBarFillId);
            this.queueImage(this.valueBoxId);
         }
      } else if (dataId == 37016) {
         ++this.padding;
      }

      // Starts empty rather than null because reply 62149 appends to it.
      this.entries = new Vector();
      // Focus starts on the item list, so the arrow keys first move cursorIndex.
      this.focusedTab = 10;
      this.sourceId = sourceId;
      this.layout = layout;
   }

   /**
    * Offer mode 36870; entries stays null until the 62032 reply arrives, so isReady is false until
    * then.
    */
   public InventoryScreen(Screen parent, ItemSpec offerList, Screen parentScreen, byte[] layout) {
      super(36870, 5, parent);
      this.focusedTab = 10;
      this.offerList = offerList;
      this.parentScreen = parentScreen;
      this.layout = layout;
   }

   /**
    * Parses a short count followed by that many records, each holding a short number, a string
    * title, one byte value and a short level. The shared offset is advanced past everything read,
    * so the caller can keep reading after the array. For example, a count of 2 with titles of t
    * bytes each consumes 2 + 2 × (5 + t) bytes.
    */
   private static NumberedItem[] readItemArray(byte[] data, IntValue offset) {
      int count = NetworkClient.readShort(data, offset.value);
      offset.value += 2;
      NumberedItem[] result = new NumberedItem[count];

      for(int i = 0; i < count; ++i) {
         NumberedItem item;
         (item = new NumberedItem()).number = NetworkClient.readShort(data, offset.value);
         offset.value += 2;
         item.title = NetworkClient.readString(data, offset);
         // A Java byte is signed, so values above 127 read back as negative numbers.
         item.value = data[offset.value];
         ++offset.value;
         item.level = NetworkClient.readShort(data, offset.value);
         offset.value += 2;
         // Rebuilds the item's display label now that its value and level are set.
         item.refreshLabel();
         result[i] = item;
      }

      return result;
   }

   /**
    * The list modes show the item under the list cursorIndex; mode 36870 always shows offer, which is
    * null until the reply 15 arrives.
    */
   private ItemSpec selectedItem() {
      return this.dataId != 36901 && this.dataId != 37016 ? this.offer : (ItemSpec)this.getEntry(this.cursorIndex);
   }

   /**
    * Gives the position of focusedTab in layout, or the first match if the code repeats. It
    * returns -1 while the list has focus, which onKey uses to decide between moving the
    * cursorIndex and switching tabs.
    */
   private int focusedTabIndex() {
      for(int i = 0; i < this.layout.length; ++i) {
         if (this.layout[i] == this.focusedTab) {
            return i;
         }
      }

      return -1;
   }

   /**
    * Fills a background as wide as the label's length times columnSpacing and one row high, then
    * draws the label in tertiaryFont when active and secondaryFont otherwise. It returns
    * drawText's result, which callers use as the tab's right edge.
    */
   private int drawTab(int x, int y, int labelId, boolean active) {
      MainCanvas.instance.graphics.setColor(active ? 16761436 : 3355443);
      MainCanvas.instance.graphics.fillRect(x, y, this.getString(labelId).length() * MainCanvas.instance.columnSpacing, MainCanvas.instance.rowSpacing);
      return active ? MainCanvas.instance.tertiaryFont.drawText(this.getString(labelId), x, y + 1, Graphics.TOP | Graphics.LEFT) : MainCanvas.instance.secondaryFont.drawText(this.getString(labelId), x, y + 1, Graphics.TOP | Graphics.LEFT);
   }

   /**
    * Checks the item list first, then the tab strip at headerY, then the rows of the focused tab.
    * The bounds here must match those onUpdate draws with, or taps land on the wrong row.
    */
   public final boolean onPointer(int x, int y) {
      // A hit on the list gives the list focus and resets the row selection, so a tab starts again
      // at its top.
      if (this.handleTouch(x, y, -1, -1, false, false, this.entries.size(), false)) {
         this.focusedTab = 10;
         this.selectedRow = this.scrollOffset = 0;
         return true;
      } else {
         // The strip is one row high and starts at the headerY stored by the last onUpdate; both
         // bounds are exclusive.
         if (y > this.headerY && y < this.headerY + MainCanvas.instance.rowSpacing) {
            int left = MainCanvas.instance.panelLeftX;
            int right = MainCanvas.instance.panelLeftX;
            byte tab = 10;

            // The tabs are redrawn only to learn their right edges; each one is hit-tested before
            // left moves on by the 2-pixel gap onUpdate uses too.
            for(int i = 0; i < this.layout.length; ++i) {
               if ((tab = this.layout[i]) == 12) {
                  right = this.drawTab(left, this.headerY, 1, this.focusedTab == 12);
               } else if (tab == 13) {
                  right = this.drawTab(left, this.headerY, 2, this.focusedTab == 13);
               } else if (tab == 11) {
                  right = this.drawTab(left, this.headerY, 6, this.focusedTab == 11);
               } else if (tab == 14) {
                  right = this.drawTab(left, this.headerY, 7, this.focusedTab == 14);
               }

               // For example, a tab spanning 2 to 30 takes a tap at x = 15, and the next tab then
               // starts at 32.
               if (left < x && x < right) {
                  this.focusedTab = tab;
                  this.selectedRow = this.scrollOffset = 0;
                  return true;
               }

               left = right + 2;
            }

            if (left < x && x < right) {
               this.focusedTab = tab;
               this.selectedRow = this.scrollOffset = 0;
               return true;
            }
         }

         // The bounds computed next describe the focused tab's content area. They default to the
         // span from titleY to footerY.
         ItemSpec item = this.selectedItem();
         int top = MainCanvas.instance.titleY;
         int bottom = MainCanvas.instance.footerY;
         // Focus 10 counts as the first tab in layout, since onUpdate shows that tab's content
         // while the list has focus.
         if (this.focusedTab != 11 && (this.focusedTab != 10 || this.layout[0] != 11)) {
            if (this.focusedTab == 12 || this.focusedTab == 10 && this.layout[0] == 12) {
               // The primary rows start two rows below titleY and end one row above footerY, which
               // matches the scroll bar onUpdate draws for them.
               top += MainCanvas.instance.rowSpacing << 1;
               bottom -= MainCanvas.instance.rowSpacing;
            } else if (this.focusedTab == 13 || this.focusedTab == 10 && this.layout[0] == 13) {
               // The option rows start at the same place, but their scroll bar in onUpdate runs
               // down to footerY itself.
               top += MainCanvas.instance.rowSpacing << 1;
            } else if ((this.focusedTab == 14 || this.focusedTab == 10 && this.layout[0] == 14) && item != null && item.labels != null) {
               // For example, padding 2, 3 label rows and rowSpacing 12 give a top of 60.
               top = (this.padding + item.labels.length) * MainCanvas.instance.rowSpacing;
            }
         } else if (MainCanvas.instance.viewHeight >= 160) {
            // On tall views the stat panel is shown, and its area starts at the canvas headerY.
            top = MainCanvas.instance.headerY;
         } else if (item != null && item.labels != null) {
            top = (this.padding + item.labels.length) * MainCanvas.instance.rowSpacing;
         }

         // The tap ends here if the helper uses it within these bounds.
         if (this.handleTouch(x, y, top, bottom, true, true, -1, false)) {
            return true;
         } else if (item != null && item.labels != null) {
            int row;
            if (this.focusedTab == 12) {
               // Rows start one row plus one pixel below headerY, as in onUpdate. Their count is
               // capped at the smaller of the free rows and the number of primaries; for example,
               // 10 visible rows, padding 2 and 3 labels leave 5 rows, so 8 primaries give 5. The
               // hit row plus scrollOffset becomes selectedRow, and action 6 is passed on, the
               // code onKey uses to adjust the selected entry.
               row = this.indexAt(y, this.headerY + MainCanvas.instance.rowSpacing + 1, MainCanvas.instance.rowSpacing, Math.min(MainCanvas.instance.visibleRows - this.padding - item.labels.length, item.countPrimary()));
               if (row != -1) {
                  this.selectedRow = row + this.scrollOffset;
                  MainCanvas.instance.setKeyAction(6);
                  return true;
               }
            } else if (this.focusedTab == 13) {
               // Same as the primary case, but counted against the options.
               row = this.indexAt(y, this.headerY + MainCanvas.instance.rowSpacing + 1, MainCanvas.instance.rowSpacing, Math.min(MainCanvas.instance.visibleRows - this.padding - item.labels.length, item.countOptions()));
               if (row != -1) {
                  this.selectedRow = row + this.scrollOffset;
                  MainCanvas.instance.setKeyAction(6);
                  return true;
               }
            }

            return false;
         } else {
            return false;
         }
      }
   }

   /**
    * Draws the list, the selectedRow item's labels, the tab strip, then the focused tab's content and
    * a footer. headerY is saved for onPointer's tab hit tests.
    */
   public final void onUpdate() {
      this.drawTitle();
      // The list is drawn first so the labels and the tab strip can be placed below it.
      this.drawList(this.entries, true, false, false, false);
      this.drawLabels(4, 3, null, null);
      int x = MainCanvas.instance.panelLeftX;
      int y = MainCanvas.instance.headerY;
      ItemSpec item;
      if ((item = this.selectedItem()) != null) {
         // drawStringLists returns the next free y; in mode 37016 the cost labels continue from
         // row labels.length.
         y = this.drawStringLists(0, item.labels, null, false);
         if (this.dataId == 37016) {
            y = this.drawStringLists(item.labels.length, this.costLabels, null, false);
         }
      }

      this.headerY = y;

      byte tab;
      // Each tab starts 2 pixels after the right edge returned by the previous one, the same
      // spacing onPointer assumes.
      for(int i = 0; i < this.layout.length; ++i) {
         if ((tab = this.layout[i]) == 12) {
            x = this.drawTab(x, y, 1, this.focusedTab == 12);
         } else if (tab == 13) {
            x = this.drawTab(x, y, 2, this.focusedTab == 13);
         } else if (tab == 11) {
            x = this.drawTab(x, y, 6, this.focusedTab == 11);
         } else if (tab == 14) {
            x = this.drawTab(x, y, 7, this.focusedTab == 14);
         }

         x += 2;
      }

      // With no item selected, only the list and the tab strip are shown.
      if (item == null) {
         return;
      }

      // These icons are queued only by the mode 36901 constructor, and only that mode uses them
      // below.
      Image checkedIcon = this.getImage(Screen.ID_SELECTED_IMAGE);
      Image uncheckedIcon = this.getImage(Screen.ID_CURSOR_IMAGE);
      // Content starts one row plus one pixel below the tab strip.
      y += MainCanvas.instance.rowSpacing + 1;
      int left = MainCanvas.instance.panelLeftX;
      NumberedItem entry;
      int row;
      // Chooses the content: 11 gives the stat panel or a menu, 12 the primaries, 13 the options
      // and 14 the hints.
      if (this.focusedTab != 11 && (this.focusedTab != 10 || this.layout[0] != 11)) {
         if (this.focusedTab != 12 && (this.focusedTab != 10 || this.layout[0] != 12)) {
            if (this.focusedTab != 13 && (this.focusedTab != 10 || this.layout[0] != 13)) {
               if (this.focusedTab == 14 || this.focusedTab == 10 && this.layout[0] == 14) {
                  // Hints start after the reserved rows and the label rows.
                  this.drawStringLists(this.padding + item.labels.length, null, item.hints, true);
               }
            } else {
               // Draws a window of visibleRows - padding - labels.length rows from scrollOffset
               // onward. y advances even for a missing entry, so the rows keep their spacing. The
               // highlight appears only when tab 13 itself has focus, not while the list has
               // focus.
               for(row = this.scrollOffset; row < this.scrollOffset + MainCanvas.instance.visibleRows - this.padding - item.labels.length; ++row) {
                  if ((entry = item.getOption(row)) != null) {
                     if (row == this.selectedRow && this.focusedTab == 13) {
                        this.drawHighlight(y);
                     }

                     // Offer mode shows the title on the left and the amount right-aligned at
                     // contentWidth; the list modes draw the formatted entry.
                     if (this.dataId != 36901 && this.dataId != 37016) {
                        MainCanvas.instance.tertiaryFont.drawText(entry.title, left, y, Graphics.TOP | Graphics.LEFT);
                        MainCanvas.instance.tertiaryFont.drawText(String.valueOf(entry.value), left + MainCanvas.instance.contentWidth, y, Graphics.TOP | Graphics.RIGHT);
                     } else {
                        int textEnd = MainCanvas.instance.tertiaryFont.drawText(entry.format(true), left, y, Graphics.TOP | Graphics.LEFT);
                        if (this.dataId == 36901) {
                           // Mode 36901 shows a checked or unchecked icon at the right edge. Mode
                           // 37016 instead strikes a checked option through at half row height,
                           // from left to the text end that drawText returned.
                           MainCanvas.instance.drawImage(entry.checked ? checkedIcon : uncheckedIcon, left + MainCanvas.instance.contentWidth - 1, y, Graphics.TOP | Graphics.RIGHT);
                        } else if (entry.checked) {
                           MainCanvas.instance.graphics.setColor(0);
                           MainCanvas.instance.graphics.drawLine(left, y + (MainCanvas.instance.rowSpacing >> 1), textEnd, y + (MainCanvas.instance.rowSpacing >> 1));
                        }
                     }
                  }

                  y += MainCanvas.instance.rowSpacing;
               }

               // The scroll bar covers countOptions rows with the same window height as the loop
               // above.
               this.drawScrollBar(item.countOptions(), MainCanvas.instance.visibleRows - this.padding - item.labels.length, MainCanvas.instance.titleY + (MainCanvas.instance.rowSpacing << 1), MainCanvas.instance.footerY, false);
            }
         } else {
            // Same windowing as the options, but over the primaries, with no checkbox or
            // strike-through.
            for(row = this.scrollOffset; row < this.scrollOffset + MainCanvas.instance.visibleRows - this.padding - item.labels.length; ++row) {
               if ((entry = item.getPrimary(row)) != null) {
                  if (row == this.selectedRow && this.focusedTab == 12) {
                     this.drawHighlight(y);
                  }

                  if (this.dataId != 36901 && this.dataId != 37016) {
                     MainCanvas.instance.tertiaryFont.drawText(entry.title, left, y, Graphics.TOP | Graphics.LEFT);
                     MainCanvas.instance.tertiaryFont.drawText(String.valueOf(entry.value), left + MainCanvas.instance.contentWidth, y, Graphics.TOP | Graphics.RIGHT);
                  } else {
                     MainCanvas.instance.tertiaryFont.drawText(entry.format(true), left, y, Graphics.TOP | Graphics.LEFT);
                  }
               }

               y += MainCanvas.instance.rowSpacing;
            }

            this.drawScrollBar(item.countPrimary(), MainCanvas.instance.visibleRows - this.padding - item.labels.length, MainCanvas.instance.titleY + (MainCanvas.instance.rowSpacing << 1), MainCanvas.instance.footerY - MainCanvas.instance.rowSpacing, false);
         }
      } else if (MainCanvas.instance.viewHeight >= 160) {
         if ((entry = item.findSecondary(6)) != null) {
            MainCanvas.instance.tertiaryFont.drawText(entry.format(true), left, y, Graphics.TOP | Graphics.LEFT);
            y += MainCanvas.instance.rowSpacing + 1;
         }

         Image statIcon = this.getImage(this.firstBarIconId);
         MainCanvas.instance.drawImage(statIcon, left, y, Graphics.TOP | Graphics.LEFT);
         // Each bar starts 2 pixels right of its icon and sits at the icon's vertical middle. For
         // example, a 16-pixel icon at y = 100 puts the first bar at 108, the second icon at 118
         // and the second bar at 126.
         int rowX = left + (statIcon.getWidth() + 2);
         int rowY = y + (statIcon.getHeight() >> 1);
         this.drawProgressBar(item, 26, 5, -1, rowX, rowY, this.firstBarFillId, this.barFrameId, true);
         rowX = MainCanvas.instance.panelLeftX;
         rowY += (statIcon.getHeight() >> 1) + 2;
         MainCanvas.instance.drawImage(this.getImage(this.secondBarIconId), rowX, rowY, Graphics.TOP | Graphics.LEFT);
         rowX += statIcon.getWidth() + 2;
         rowY += statIcon.getHeight() >> 1;
         this.drawProgressBar(item, 28, 64, 65, rowX, rowY, this.secondBarFillId, this.barFrameId, false);
         rowX = MainCanvas.instance.panelLeftX;
         rowY += (statIcon.getHeight() >> 1) + 2;
         // Six cells are drawn in two rows of three; drawRowItem returns the x for the next cell.
         rowX = this.drawRowItem(this.imageIdC, this.valueBoxId, 16, item, rowX, rowY);
         rowX = this.drawRowItem(this.imageIdE, this.valueBoxId, 18, item, rowX, rowY);
         this.drawRowItem(this.imageIdG, this.valueBoxId, 21, item, rowX, rowY);
         rowX = MainCanvas.instance.panelLeftX;
         // The second row of cells starts one icon height plus one pixel lower.
         rowY += statIcon.getHeight() + 1;
         rowX = this.drawRowItem(this.imageIdD, this.valueBoxId, 17, item, rowX, rowY);
         rowX = this.drawRowItem(this.imageIdF, this.valueBoxId, 19, item, rowX, rowY);
         left = this.drawRowItem(this.imageIdH, this.valueBoxId, 20, item, rowX, rowY);
      } else {
         // Short views show the secondary options as a menu below the reserved rows and labels.
         this.drawMenuItems(this.padding + item.labels.length, null, item.secondaryOptions, null);
      }

      // The footer line sits 23 pixels above the bottom of the view.
      int footerY = MainCanvas.instance.originY + MainCanvas.instance.viewHeight - 23;
      // Footer amounts appear only when a tab itself has focus. Tab 12 shows the points left to
      // spend in the list modes and the gold pool in offer mode.
      if (this.focusedTab == 12) {
         if (this.dataId != 36901 && this.dataId != 37016) {
            if (this.dataId == 36870) {
               MainCanvas.instance.tertiaryFont.drawText(this.getString(5) + String.valueOf(this.gold), left + MainCanvas.instance.contentWidth, footerY, Graphics.TOP | Graphics.RIGHT);
            }
         } else {
            MainCanvas.instance.tertiaryFont.drawText(this.getString(5) + String.valueOf(item.primaryPoints), left + MainCanvas.instance.contentWidth, footerY, Graphics.TOP | Graphics.RIGHT);
         }
      } else if (this.focusedTab == 13) {
         // For tab 13, mode 36901 shows the option points plus the selected option's hint, offer
         // mode shows the silver pool, and mode 37016 shows nothing.
         if (this.dataId == 36901) {
            MainCanvas.instance.tertiaryFont.drawText(this.getString(5) + String.valueOf(item.optionPoints), left + MainCanvas.instance.contentWidth, footerY, Graphics.TOP | Graphics.RIGHT);
            if ((entry = item.getOption(this.selectedRow)) != null && entry.hint != null) {
               MainCanvas.instance.tertiaryFont.drawText(entry.hint, MainCanvas.instance.panelLeftX, footerY, Graphics.TOP | Graphics.LEFT);
            }
         } else if (this.dataId == 36870) {
            MainCanvas.instance.tertiaryFont.drawText(this.getString(5) + String.valueOf(this.silver), left + MainCanvas.instance.contentWidth, footerY, Graphics.TOP | Graphics.RIGHT);
         }
      }

      // Mode 37016 always shows its running total, whatever has focus.
      if (this.dataId == 37016) {
         MainCanvas.instance.tertiaryFont.drawText(this.getString(8) + String.valueOf(this.totalValue), left, footerY, Graphics.TOP | Graphics.LEFT);
      }

   }

   /**
    * Mode 36870 needs the offer and the list; the list modes also need one loaded item per entry,
    * then all option hints (36901) or the cost labels (37016).
    */
   public final boolean isReady() {
      if (this.dataId == 36870) {
         return super.isReady() && this.offer != null && this.entries != null;
      } else {
         // The sizes match only once every 62149 reply has found its entry, because unmatched
         // replies are never added.
         boolean ready = super.isReady() && this.ownEntries != null && this.entries != null && this.ownEntries.size() == this.entries.size();
         if (this.dataId == 36901) {
            ready = ready && this.loadedCount == this.expectedCount;
         } else if (this.dataId == 37016) {
            ready = ready && this.costLabels != null;
         }

         return ready;
      }
   }

   /**
    * Sends a request only for each piece still null, so a second call after a partial load asks
    * only for what is missing. Modes other than the three named ones stop after the base class
    * load.
    */
   public final void loadResources() {
      super.loadResources();
      if (this.dataId == 36901) {
         if (this.ownEntries == null) {
            if (this.sourceId == -1) {
               // A sourceId of -1 asks for the session's own list; any other value asks for that
               // source's list.
               NetworkClient.instance.sendFlagValue(this, 62150, NetworkClient.instance.sessionId, true);
            } else {
               NetworkClient.instance.sendFlagValue(this, 62209, this.sourceId, true);
            }
         }
      } else {
         int code;
         if (this.dataId == 36870) {
            if (this.entries == null) {
               // The list request is keyed by offerList's iconId and is repeated until entries
               // exists.
               NetworkClient.instance.sendFlagValue(this, 62032, this.offerList.iconId.intValue(), false);
            }

            if (this.offer != null) {
               return;
            }

            code = 15;
         } else {
            if (this.dataId != 37016) {
               return;
            }

            if (this.ownEntries == null) {
               NetworkClient.instance.sendFlagValue(this, 62150, NetworkClient.instance.sessionId, true);
            }

            if (this.costLabels != null) {
               return;
            }

            code = 62152;
         }

         // Reached only when the offer (15) or the cost labels (62152) are still missing.
         NetworkClient.instance.sendStrings(this, code, null, false);
      }
   }

   /**
    * Replies are told apart by code; anything but kind 0 is ignored here. Items end up in
    * reply order, not entry order.
    */
   public final void onData(byte kind, byte requestId, int code, byte[] payload) {
      // The base class sees every reply first.
      super.onData(kind, requestId, code, payload);
      if (kind == 0) {
         ItemSpec item;
         // Replies 62150 and 62209 both carry the entry list and are handled together in the final
         // branch.
         if (code != 62150 && code != 62209) {
            if (code == 62149) {
               (item = NetworkClient.readItem(payload, new IntValue(0), false, true, true, true, true, true, MainCanvas.instance.viewHeight >= 160, this.dataId == 37016)).hints = MainCanvas.instance.wrapText(item.name, null, -1, null);
               item.name = null;

               for(int i = 0; i < this.ownEntries.size(); ++i) {
                  ItemBase entry;
                  if (item.value == (entry = (ItemBase)this.ownEntries.elementAt(i)).value) {
                     item.iconId = entry.iconId;
                     item.labels = MainCanvas.instance.wrapText(entry.title, null, -1, null);
                     // In mode 36901 each checked option needs its hint, so a 62147 request is
                     // sent and counted in expectedCount.
                     if (item.options != null && this.dataId != 37016) {
                        for(int j = 0; j < item.options.length; ++j) {
                           NumberedItem option;
                           if ((option = item.options[j]) != null && option.checked) {
                              ++this.expectedCount;
                              NetworkClient.instance.sendTripleValue(this, 62147, NetworkClient.instance.sessionId, item.value, option.number, false);
                           }
                        }
                     }

                     this.entries.addElement(item);
                     break;
                  }
               }

               return;
            }

            if (code == 62145) {
               // Reply 62145 answers the confirm of mode 36901. It clears both counters, calls
               // resetOptions on every loaded item and asks again for the hints of the options
               // that are still checked.
               this.loadedCount = this.expectedCount = 0;

               for(int i = this.entries.size() - 1; i >= 0; --i) {
                  (item = (ItemSpec)this.getEntry(i)).resetOptions();
                  if (item.options != null) {
                     for(int j = 0; j < item.options.length; ++j) {
                        NumberedItem option;
                        if ((option = item.options[j]) != null && option.checked) {
                           ++this.expectedCount;
                           NetworkClient.instance.sendTripleValue(this, 62147, NetworkClient.instance.sessionId, item.value, option.number, false);
                        }
                     }
                  }
               }

               this.awaitingReply = false;
               return;
            }

            if (code == 62151) {
               // Reply 62151 answers the confirm of mode 37016. Everything loaded is cleared and
               // loadResources fetches it all again. entries is emptied in place, because reply
               // 62149 appends to it.
               this.costLabels = null;
               this.totalValue = 0;
               this.ownEntries = null;
               this.entries.removeAllElements();
               this.selectedRow = this.scrollOffset = 0;
               this.loadResources();
               this.awaitingReply = false;
               return;
            }

            if (code == 62147) {
               // The reply holds the item value as an int at byte 4, the option number as a short
               // at 8 and the hint string from 10. A reply with no matching item or option is not
               // counted, so loadedCount would never reach expectedCount.
               int itemValue = NetworkClient.readInt(payload, 4);
               int optionNumber = NetworkClient.readShort(payload, 8);
               String hint = NetworkClient.readString(payload, new IntValue(10));

               for(int i = this.entries.size() - 1; i >= 0; --i) {
                  NumberedItem option;
                  if (itemValue == (item = (ItemSpec)this.getEntry(i)).value && (option = item.findOption(optionNumber)) != null) {
                     ++this.loadedCount;
                     option.hint = hint;
                     break;
                  }
               }

               return;
            }

            // Reads gold, the primary array, silver, then the option array. Amounts already put
            // into offerList are moved onto the new ownEntries and taken from the pools, which floor
            // at 0.
            if (code == 15) {
               item = new ItemSpec();
               this.gold = NetworkClient.readShort(payload, 0);
               IntValue offset = new IntValue(2);
               item.primaryOptions = readItemArray(payload, offset);
               this.silver = NetworkClient.readShort(payload, offset.value);
               offset.value += 2;
               item.options = readItemArray(payload, offset);

               NumberedItem offered;
               ItemBase match;
               for(int i = 0; i < this.offerList.countPrimary(); ++i) {
                  offered = this.offerList.getPrimary(i);
                  if ((match = item.findPrimary(offered.number)) != null) {
                     // For example, a gold pool of 10 and an offered primary of 3 leave a pool of
                     // 7, and the matching primary rises by 3. A pool of 2 would drop to -1, which
                     // the floor below turns into 0.
                     this.gold -= offered.value;
                     match.value += offered.value;
                  }
               }

               if (this.gold < 0) {
                  this.gold = 0;
               }

               for(int i = 0; i < this.offerList.countOptions(); ++i) {
                  offered = this.offerList.getOption(i);
                  if ((match = item.findOption(offered.number)) != null) {
                     this.silver -= offered.value;
                     match.value += offered.value;
                  }
               }

               if (this.silver < 0) {
                  this.silver = 0;
               }

               this.offer = item;
               // Labels must be set, because onUpdate and onKey read labels.length for the
               // selected item.
               this.offer.labels = MainCanvas.instance.wrapText(this.offerList.subtitle, null, -1, null);
            } else if (code == 25) {
               // Reply 25 answers the offer confirm: it holds the session id as an int at 0, a
               // short value at 12 and an int source at 14. Both values are kept for reply 62049,
               // which is requested next.
               NetworkClient.instance.sessionId = NetworkClient.readInt(payload, 0);
               this.totalValue = NetworkClient.readShort(payload, 12);
               this.sourceId = NetworkClient.readInt(payload, 14);
               NetworkClient.instance.sendFlagValue(this, 62049, NetworkClient.instance.sessionId, true);
            } else if (code == 62049) {
               // This builds the MenuScreen from the values saved by reply 25, so that reply must
               // have been handled first.
               NetworkClient.instance.inGame = true;
               MainCanvas.instance.replaceScreen(new MenuScreen(this.sourceId, this.totalValue, null, false));
               this.awaitingReply = false;
            } else if (code == 62032) {
               this.awaitingReply = true;
               // The flag stays set while the list is read, and is cleared once the icon loads
               // have been started.
               this.entries = NetworkClient.readItemEntries(payload, 0, false, true, false, false, false, false);

               for(int i = 0; i < this.entries.size(); ++i) {
                  ItemBase entry;
                  // The list entry that matches the current offer is moved with setCursor(i, -1);
                  // every entry's image is tracked.
                  if ((entry = this.getEntry(i)).iconId.intValue() == this.offerList.iconId.intValue()) {
                     this.setCursor(i, -1);
                  }

                  this.queueImage(entry.iconId);
               }

               // The base class load is run again so the icons queued above are loaded.
               super.loadResources();
               this.awaitingReply = false;
            } else if (code == 62152) {
               // Reply 62152 holds the primary step price as an int at 0, the option price as an
               // int at 4, and cost text from byte 8.
               this.gold = NetworkClient.readInt(payload, 0);
               this.silver = NetworkClient.readInt(payload, 4);
               this.costLabels = MainCanvas.instance.wrapText(NetworkClient.readString(payload, new IntValue(8)), null, -1, null);
            }
         } else {
            // A new list restarts the hint counters, queues each entry's icon and requests one
            // 62149 item per entry value; entries then fills as those replies arrive.
            this.loadedCount = this.expectedCount = 0;
            this.ownEntries = NetworkClient.readPackedList(payload, 0, true, true, false);

            for(int i = 0; i < this.ownEntries.size(); ++i) {
               ItemBase entry = (ItemBase)this.ownEntries.elementAt(i);
               this.queueImage(entry.iconId);
               NetworkClient.instance.sendFlagValue(this, 62149, entry.value, true);
            }

            super.loadResources();
         }
      }

   }

   public final Screen getChild(int code) {
      // Replies 25 and 62049 go to parentScreen when it is set; every other code stays with this
      // screen.
      return code != 62049 && code != 25 || this.parentScreen == null ? this : this.parentScreen;
   }

   public final void onKey(int action) {
      // Computed once before the switch; -1 means the arrow keys act on the list.
      int tabIndex = this.focusedTabIndex();
      ItemSpec item;
      NumberedItem option;
      NumberedItem primary;
      switch(action) {
      case 1:
         if (this.dataId == 36901) {
            if ((item = (ItemSpec)this.getEntry(this.cursorIndex)) != null) {
               // Confirm pushes this screen and sends the selected entry: 62145 in mode 36901, 25
               // in offer mode and 62151 in mode 37016. The replies are handled in onData.
               MainCanvas.instance.pushScreen(this);
               NetworkClient.instance.sendItemStats(this, 62145, item);
            }
         } else if (this.dataId == 36870) {
            ItemEntry entry;
            if ((entry = (ItemEntry)this.getEntry(this.cursorIndex)) != null) {
               MainCanvas.instance.pushScreen(this);
               // The submitted offer takes the icon of the list entry chosen in offer mode.
               this.offer.iconId = entry.iconId;
               NetworkClient.instance.sendItemDetail(this, 25, this.offerList.flags, entry.level, this.offerList.name, this.offerList.subtitle, this.offer, this.offerList.value);
            }
         } else if (this.dataId == 37016 && (item = (ItemSpec)this.getEntry(this.cursorIndex)) != null) {
            MainCanvas.instance.pushScreen(this);
            NetworkClient.instance.sendItemStats(this, 62151, item);
         }
         break;
      case 2:
         if (tabIndex < 0) {
            if (this.cursorIndex > 0) {
               --this.cursorIndex;
               // The first visible index follows the cursorIndex to the left.
               if (this.cursorIndex < this.firstVisibleIndex) {
                  --this.firstVisibleIndex;
               }
            }
            break;
         }

         // Left and right step through the tabs in layout order and wrap at both ends. While the
         // list has focus they move the list cursorIndex instead.
         this.focusedTab = tabIndex > 0 ? this.layout[tabIndex - 1] : this.layout[this.layout.length - 1];
         this.selectedRow = this.scrollOffset = 0;
         break;
      case 3:
         if (tabIndex < 0) {
            if (this.cursorIndex < this.entries.size() - 1) {
               ++this.cursorIndex;
               // Moves the window down once the cursorIndex leaves the visible columns.
               if (this.cursorIndex >= MainCanvas.instance.visibleColumns + this.firstVisibleIndex) {
                  ++this.firstVisibleIndex;
               }
            }
            break;
         }

         this.focusedTab = tabIndex < this.layout.length - 1 ? this.layout[tabIndex + 1] : this.layout[0];
         this.selectedRow = this.scrollOffset = 0;
         break;
      case 4:
         // Up does nothing while the list has focus. On tab 11 of a short view it scrolls the
         // menu; at row 0 of any other tab it gives the focus back to the list; otherwise it moves
         // the selection up and scrolls when it leaves the window.
         if (this.focusedTab != 10) {
            if (this.focusedTab == 11 && MainCanvas.instance.viewHeight < 160 && this.scrollOffset > 0) {
               --this.scrollOffset;
            } else if (this.selectedRow == 0) {
               this.focusedTab = 10;
            } else {
               --this.selectedRow;
               if (this.selectedRow < this.scrollOffset) {
                  --this.scrollOffset;
               }
            }
         }
         break;
      case 5:
         item = this.selectedItem();
         if (this.focusedTab == 10) {
            // Down from the list enters the first tab in layout, at its top.
            this.focusedTab = this.layout[0];
            this.selectedRow = 0;
            this.scrollOffset = 0;
         } else if (this.focusedTab == 12 && item != null && this.selectedRow < item.countPrimary() - 1) {
            // Steps are limited by the number of primaries, and the reserved rows plus the labels
            // are passed so the window height matches onUpdate.
            this.advanceSelection(this.padding + item.labels.length);
         } else if (this.focusedTab == 13 && item != null && this.selectedRow < item.countOptions() - 1) {
            this.advanceSelection(this.padding + item.labels.length);
         } else if (this.focusedTab == 11 && MainCanvas.instance.viewHeight < 160 && item != null && this.selectedRow < item.countSecondary() - 1 && this.scrollOffset < item.countSecondary() - MainCanvas.instance.visibleRows + this.padding + item.labels.length) {
            ++this.scrollOffset;
         }
         break;
      case 6:
         if (this.dataId == 36901) {
            item = (ItemSpec)this.getEntry(this.cursorIndex);
            // Mode 36901 spends points: primaryPoints raises primaries one at a time, and optionPoints
            // is the number of options that can still be checked; unchecking gives one back.
            if (this.focusedTab != 12 || item == null || item.primaryPoints <= 0) {
               if (this.focusedTab == 13 && item != null && (option = item.getOption(this.selectedRow)) != null) {
                  if (option.checked) {
                     option.checked = false;
                     ++item.optionPoints;
                  } else if (item.optionPoints > 0) {
                     option.checked = true;
                     --item.optionPoints;
                  }
               }
            } else if ((primary = item.getPrimary(this.selectedRow)) != null) {
               // Each press moves one point into the primary, and refreshLabel rebuilds the text
               // it shows.
               --item.primaryPoints;
               ++primary.value;
               primary.refreshLabel();
            }
         } else if (this.dataId == 37016) {
            item = (ItemSpec)this.getEntry(this.cursorIndex);
            if (this.focusedTab != 12 || item == null) {
               if (this.focusedTab == 13 && item != null && (option = item.getOption(this.selectedRow)) != null) {
                  // Mode 37016 costs: each checked option adds silver, each primary step down adds
                  // gold and gives one point back to primaryPoints.
                  option.checked = !option.checked;
                  if (option.checked) {
                     this.totalValue += this.silver;
                  } else {
                     this.totalValue -= this.silver;
                  }
               }
            } else if ((primary = item.getPrimary(this.selectedRow)) != null && primary.value > 0) {
               // For example, a step price of 5 and a primary at 3 give a primary of 2, a total 5
               // higher and one more point. At 0 nothing changes.
               this.totalValue += this.gold;
               ++item.primaryPoints;
               --primary.value;
               primary.refreshLabel();
            }
         } else if (this.dataId == 36870) {
            if (this.focusedTab == 12) {
               if ((primary = this.offer.getPrimary(this.selectedRow)) != null) {
                  // There are three cases. An empty pool takes back the primary's whole amount. A
                  // primary at or above its level returns its amount to the pool and resets to 0.
                  // Otherwise one unit moves from the pool to the primary. For example, with a
                  // pool of 3 and level 2, repeated presses give 2/1, 1/2, then 3/0 again.
                  if (this.gold <= 0 && primary.value > 0) {
                     this.gold = primary.value;
                     primary.value = 0;
                  } else if (this.gold > 0 && primary.value >= primary.level) {
                     this.gold += primary.value;
                     primary.value = 0;
                  } else if (this.gold > 0 && primary.value < primary.level) {
                     --this.gold;
                     ++primary.value;
                  }
               }
            } else if (this.focusedTab == 13 && (option = this.offer.getOption(this.selectedRow)) != null) {
               // Options follow the same three cases, using the silver pool.
               if (this.silver <= 0 && option.value > 0) {
                  this.silver = option.value;
                  option.value = 0;
               } else if (this.silver > 0 && option.value >= option.level) {
                  this.silver += option.value;
                  option.value = 0;
               } else if (this.silver > 0 && option.value < option.level) {
                  --this.silver;
                  ++option.value;
               }
            }
         }
         break;
      case 10:
         item = this.selectedItem();
         if (this.focusedTab == 13 && item != null && (option = item.getOption(this.selectedRow)) != null) {
            // Opens the action for the selectedRow option by its number.
            MainCanvas.instance.replaceScreen(new ActionRequest(36970, this, option.number));
         }
         break;
      default:
         // Every other action goes to the shared command handler.
         this.handleCommand(action, 0, 0, true, true, false, false);
      }

   }
}
