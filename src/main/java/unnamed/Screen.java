/*
 * Abstract base for UI screens that fetches each screen's strings, images and sounds, handles key
 * and touch navigation, and draws lists and widgets through MainCanvas.instance. The constructor
 * and queueImage/queueSound put ids on queues. Each call to loadResources serves what it can from
 * local records and sends a network request once for the rest. onData stores the replies and
 * removes their ids. isReady turns true once the labels have arrived, both queues are empty and no
 * reply is awaited. Two pairs of fields describe the position: cursorIndex and firstVisibleIndex
 * for a horizontal item strip, and selectedRow and scrollOffset for vertical rows. Both queues are
 * guarded by locking the Vector itself.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Player;

public abstract class Screen
{
	/**
	 * Shared Integer objects used as image ids. isSpecialId compares ids with ==, so only these
	 * exact objects (and mainImageId) match it, not an equal Integer made elsewhere.
	 */
	public static final Integer ID_DEFAULT_IMAGE = new Integer(2);
	public static final Integer ID_CURSOR_IMAGE = new Integer(0xA000);
	public static final Integer ID_SELECTED_IMAGE = new Integer(0xA001);
	public static final Integer ID_TEXT_ICON = new Integer(3);
	public static final Integer ID_PANEL_IMAGE = new Integer(0xA192);
	public static final Integer ID_BORDER_IMAGE = new Integer(0xA003);
	
	/**
	 * Null when the constructor got -1.
	 */
	public Integer mainImageId;
	/**
	 * Strings for dataId, read by getString. isReady stays false while this is null.
	 */
	public String[] labels;
	/**
	 * Wrapped text lines from the 0xf014 reply, drawn by drawTitleBar. Requested only when
	 * hasResources is true.
	 */
	private String[] titleLabels;
	/**
	 * Image ids still needed. An id leaves once its image is stored, or once a reply for it
	 * arrives even if the reply fails to decode.
	 */
	public Vector imageQueue;
	/**
	 * Ids with a network request outstanding, so loadResources does not send a second request for
	 * them.
	 */
	public Vector requestedImages;
	/**
	 * Sound ids still needed. The lock on this Vector also guards removals from sounds in
	 * controlPlayer.
	 */
	public Vector soundQueue;
	public Vector requestedSounds;
	/**
	 * Record id for labels. A 0xf000 reply is accepted only when its leading short equals this
	 * value.
	 */
	public int dataId;
	public Hashtable images;
	public Hashtable sounds;
	public Hashtable sprites;
	/**
	 * cursorIndex is an absolute index into the horizontal item strip, and firstVisibleIndex is
	 * the first item drawn.
	 */
	public int cursorIndex;
	public int firstVisibleIndex;
	/**
	 * selectedRow is an absolute row index, compared directly with the loop index in the list
	 * drawers. scrollOffset is the first row drawn.
	 */
	public int selectedRow;
	public int scrollOffset;
	/**
	 * Any true value keeps isReady false.
	 */
	public boolean awaitingReply;
	public boolean closing;
	/**
	 * Screen that action 0 in handleCommand goes back to. With null, that action does nothing.
	 */
	public Screen parent;
	public Vector entries;
	/**
	 * Each flag makes loadResources send its request at most once for the life of the screen.
	 * Neither is reset, so a lost reply is not requested again.
	 */
	private boolean titleRequested;
	private boolean labelsRequested;

	/**
	 * Queues the main image first and then ID_TEXT_ICON, using the shared constants so isSpecialId
	 * recognises them. It also sets the canvas clearBackground flag.
	 */
	public Screen(int dataId, int mainImageId, Screen parent)
	{
		this.images = new Hashtable();
		this.sounds = new Hashtable();
		this.dataId = dataId;
		this.soundQueue = new Vector();
		this.requestedSounds = new Vector();
		this.imageQueue = new Vector();
		this.requestedImages = new Vector();
		this.parent = parent;
		if(mainImageId != -1)
		{
			this.mainImageId = new Integer(mainImageId);
			this.imageQueue.addElement(this.mainImageId);
		}
		// hasResources can be overridden, and it runs here before any subclass constructor body
		// has run.
		if(hasResources())
		{
			this.imageQueue.addElement(ID_TEXT_ICON);
		}
		MainCanvas.instance.clearBackground = true;
	}
	
	public abstract void onKey(int action);

	public abstract boolean onPointer(int x, int y);

	public abstract void onUpdate();

	public boolean hasResources()
	{
		// Needs both a client instance and settings[9]. A missing client gives false here instead
		// of an exception.
		if(NetworkClient.instance != null && NetworkClient.instance.settings[9])
		{
			return true;
		}
		return false;
	}

	/**
	 * Does nothing for a null id or when settings[0] is off. It also skips ids that are already
	 * loaded or already queued, so each sound is fetched once.
	 */
	public final void queueSound(Integer id)
	{
		if(id == null)
		{
			return;
		}
		if(NetworkClient.instance.settings[0])
		{
			synchronized(this.soundQueue)
			{
				if(this.sounds.get(id) == null)
				{
					if(!this.soundQueue.contains(id))
					{
						this.soundQueue.addElement(id);
					}
				}
			}
		}
	}

	/**
	 * Unlike queueSound, this has no settings gate. An id already in images or in imageQueue is
	 * not added again.
	 */
	@SuppressWarnings("unchecked")
	public final void queueImage(Integer id)
	{
		if(id == null)
		{
			return;
		}
		synchronized(this.imageQueue)
		{
			if(this.images.get(id) == null)
			{
				if(!this.imageQueue.contains(id))
				{
					this.imageQueue.addElement(id);
				}
			}
		}
	}

	/**
	 * Also true when an image or sound failed to decode, because onData removes such ids anyway.
	 * getImage then returns null for them.
	 */
	public boolean isReady()
	{
		boolean result = this.labels != null && this.imageQueue.size() == 0 && this.soundQueue.size() == 0 && !this.awaitingReply;
		if(result && hasResources())
		{
			if(this.titleLabels != null)
			{
				result = true;
			}
			else
			{
				result = false;
			}
		}
		return result;
	}

	/**
	 * Meant to be called again and again until isReady is true. Each pass starts at most one title
	 * request and one labels request, and a request for each queued id not yet asked for.
	 */
	public void loadResources()
	{
		byte[] data;
		if(this.titleLabels == null && hasResources())
		{
			if(!this.titleRequested)
			{
				this.titleRequested = true;
				NetworkClient.instance.sendStrings(this, 0xf014, null, false);
			}
		}
		// labelsRequested is set before the local load, so a missing or unparsable record leads to
		// exactly one network request.
		if(this.labels == null && !this.labelsRequested)
		{
			this.labelsRequested = true;
			if((data = NetworkClient.instance.loadRecord((byte)4, this.dataId)) != null)
			{
				// Local records are split from offset 3, while onData splits the payload it saves
				// from offset 2.
				this.labels = NetworkClient.instance.splitStrings(data, 3);
			}
			if(this.labels == null)
			{
				NetworkClient.instance.sendFlagValue(this, 0xf000, this.dataId, false);
			}
		}
		// Runs from the end so that removeElementAt(i) shifts only elements that have already been
		// visited.
		synchronized(this.imageQueue)
		{
			for(int i = this.imageQueue.size() - 1; i >= 0; i--)
			{
				Integer id = (Integer)this.imageQueue.elementAt(i);
				if(this.images.get(id) == null)
				{
					// Ids awaiting a reply are skipped. onData removes them from both lists when
					// the reply comes.
					if(!this.requestedImages.contains(id))
					{
						Image image = null;
                        if((data = NetworkClient.instance.loadRecord((byte)2, id.intValue())) != null)
                        {
                        	image = NetworkClient.createImage(id, data, 3);
                        }
						// A null image covers both a missing record and a record that failed to
						// decode. In either case the id stays queued and is fetched over the
						// network.
						if(image == null)
						{
							// these images are requested sized to the view
							if(isSpecialId(id))
							{
								NetworkClient.instance.sendTripleValue(this, 0xf009, MainCanvas.instance.viewWidth, MainCanvas.instance.viewHeight, id.intValue(), false);
							}
							else
							{
								NetworkClient.instance.sendFlagValue(this, 0xf001, id.intValue(), false);
							}
							// Marks the request as sent, so later passes skip this id until onData
							// handles it.
							this.requestedImages.addElement(id);
						}
						else
						{
							this.images.put(id, image);
							this.imageQueue.removeElementAt(i);
						}
					}
				}
				else
				{
					// Already loaded, for example through another path, so it is simply dropped.
					this.imageQueue.removeElementAt(i);
				}
			}
		}
		synchronized(this.soundQueue)
		{
			// Same pattern as the images, using record type 5. The tone data starts at offset 3
			// and runs to the end of the record.
			for(int i = this.soundQueue.size() - 1; i >= 0; i--)
			{
				Integer id = (Integer)this.soundQueue.elementAt(i);
				if(this.sounds.get(id) == null)
				{
					if(!this.requestedSounds.contains(id))
					{
						Player player = null;
                        if((data = NetworkClient.instance.loadRecord((byte)5, id.intValue())) != null)
                        {
                        	player = NetworkClient.createTone(id, data, 3, data.length - 3);
                        }
						if(player == null)
						{
							NetworkClient.instance.sendFlagValue(this, 0xf00a, id.intValue(), false);
							this.requestedSounds.addElement(id);
						}
						else
						{
							this.sounds.put(id, player);
							this.soundQueue.removeElementAt(i);
						}
					}
				}
				else
				{
					this.soundQueue.removeElementAt(i);
				}
			}
		}
	}

	/**
	 * Example: with visibleRows 8, scrollOffset 0 and reservedRows 2, moving selectedRow to 6
	 * meets 6 >= 8+0-2 and scrolls to 1. The selection is not limited here; callers check the
	 * upper bound.
	 */
	public final void advanceSelection(int reservedRows)
	{
		this.selectedRow++;
		// reservedRows reserves rows, such as headers, at the bottom of the visible area. The view
		// scrolls once the selection reaches that limit.
		if(this.selectedRow >= MainCanvas.instance.visibleRows + this.scrollOffset - reservedRows)
		{
			this.scrollOffset++;
		}
	}

	/**
	 * itemCount is used as the item count: cursor moves stay below it, and wrapping goes to
	 * its last index. A new screen is built in the switch but shown only once, after it.
	 */
	public final void handleCommand(int action, int itemCount, int entryCount, boolean selectRows, boolean resetRow, boolean shortcuts, boolean wrap)
	{
		MainCanvas canvas = null;
		Screen newScreen = null;
		switch(action)
		{
		// Moves left. When the cursor passes the first visible column, the window scrolls by one.
		case 2:
			if(this.cursorIndex > 0)
			{
				this.cursorIndex--;
				if(this.cursorIndex < this.firstVisibleIndex)
				{
					this.firstVisibleIndex--;
				}
				if(resetRow)
				{
					this.selectedRow = 0;
					this.scrollOffset = 0;
				}
			}
			else if(wrap)
			{
				// Example: itemCount 10 and visibleColumns 4 put the cursor on 9 and
				// firstVisibleIndex on 6, so the last item is the rightmost visible one.
				setCursor(itemCount - 1, -1);
			}
			break;
		// Moves right. Example: with firstVisibleIndex 0 and visibleColumns 4, moving to index 4
		// scrolls the window to 1.
		case 3:
			if(this.cursorIndex < itemCount - 1)
			{
				this.cursorIndex++;
				if(this.cursorIndex >= MainCanvas.instance.visibleColumns + this.firstVisibleIndex)
				{
					this.firstVisibleIndex++;
				}
				if(resetRow)
				{
					this.selectedRow = 0;
					this.scrollOffset = 0;
				}
			}
			else if(wrap)
			{
				setCursor(0, -1);
			}
			break;
		// A null parent leaves canvas null, so no screen change happens.
		case 0:
			if(this.parent != null)
			{
				canvas = MainCanvas.instance;
				newScreen = this.parent;
			}
			break;
		// In row mode the selection moves up and drags the scroll with it. Otherwise the view only
		// scrolls, stopping at 0.
		case 4:
			if(selectRows)
			{
				if(this.selectedRow > 0)
				{
					this.selectedRow--;
					if(this.selectedRow < this.scrollOffset)
					{
						this.scrollOffset--;
					}
				}
			}
			else if(this.scrollOffset > 0)
			{
				this.scrollOffset--;
			}
			break;
		// Row mode stops at the last entry. Plain scrolling stops at entryCount - maxRows, for
		// example 12 entries and maxRows 8 stop at 4. Note that this uses maxRows while
		// advanceSelection uses visibleRows.
		case 5:
			if(selectRows)
			{
				if(this.selectedRow < entryCount - 1)
				{
					advanceSelection(0);
				}
			}
			else if(this.scrollOffset < entryCount - MainCanvas.instance.maxRows)
			{
				this.scrollOffset++;
			}
			break;
		// Cases 9 and 11 open their screen only when shortcuts is true, with this screen as
		// parent.
		case 9:
			if(shortcuts)
			{
				canvas = MainCanvas.instance;
				newScreen = new ChatScreen(this, true);
			}
			break;
		case 11:
			if(shortcuts)
			{
				canvas = MainCanvas.instance;
				newScreen = new MailScreen(this, 1);
			}
			break;
		// Opens the ActionRequest whatever the flags are.
		case 8:
			canvas = MainCanvas.instance;
			newScreen = new ActionRequest(0x9004, 0xf385, this, -1, -1);
			break;
		}
		// canvas is set only in the cases that build a screen, so replaceScreen runs at most once
		// per call.
		if(canvas != null)
		{
			canvas.replaceScreen(newScreen);
		}
	}

	/**
	 * Tests regions in a fixed order and stops at the first hit, which it turns into a key action
	 * through setKeyAction. The order is title row (7), up arrow (4), down arrow (5), left softkey
	 * half (0), right softkey half (1), then the item strip. Actions 4, 5 and 0 match cases in
	 * handleCommand. Passing -1 for an arrow position or for itemCount turns that region off.
	 */
	public final boolean handleTouch(int x, int y, int upPosition, int downPosition, boolean leftClick, boolean rightClick, int itemCount, boolean titleTap)
	{
		if(titleTap && isInRect(x, y, MainCanvas.instance.originX, MainCanvas.instance.originY, MainCanvas.instance.originX + MainCanvas.instance.screenWidth, MainCanvas.instance.originY + MainCanvas.instance.rowSpacing))
		{
			MainCanvas.instance.setKeyAction(7);
			return true;
		}
		if(upPosition != -1 && isInRect(x, y, MainCanvas.instance.footerRightX - MainCanvas.instance.arrowHalfWidth, upPosition, MainCanvas.instance.footerRightX + MainCanvas.instance.arrowHalfWidth, upPosition + MainCanvas.instance.arrowHeight))
		{
			MainCanvas.instance.setKeyAction(4);
			return true;
		}
		if(downPosition != -1 && isInRect(x, y, MainCanvas.instance.footerRightX - MainCanvas.instance.arrowHalfWidth, downPosition, MainCanvas.instance.footerRightX + MainCanvas.instance.arrowHalfWidth, downPosition + MainCanvas.instance.arrowHeight))
		{
			MainCanvas.instance.setKeyAction(5);
			return true;
		}
		if(leftClick && isInRect(x, y, MainCanvas.instance.leftX, MainCanvas.instance.bottomY, MainCanvas.instance.centerX, MainCanvas.instance.bottomY + MainCanvas.instance.rowSpacing))
		{
			MainCanvas.instance.setKeyAction(0);
			return true;
		}
		if(rightClick && isInRect(x, y, MainCanvas.instance.centerX, MainCanvas.instance.bottomY, MainCanvas.instance.rightX, MainCanvas.instance.bottomY + MainCanvas.instance.rowSpacing))
		{
			MainCanvas.instance.setKeyAction(1);
			return true;
		}
		if(itemCount != -1 && handleScrollTouch(x, y, itemCount, MainCanvas.instance.topY, MainCanvas.instance.cursorY))
		{
			return true;
		}
		return false;
	}

	/**
	 * Checks the left arrow, then the right arrow, then a tap on an item. Each arrow acts only
	 * when the matching drawArrows image would be shown.
	 */
	public final boolean handleScrollTouch(int x, int y, int itemCount, int arrowY, int selectionCenter)
	{
		if(this.firstVisibleIndex > 0 && Screen.isInRect(x, y, MainCanvas.instance.listLeftX, arrowY, MainCanvas.instance.listLeftX + MainCanvas.instance.arrowWidth, arrowY + MainCanvas.instance.arrowHeight))
		{
			this.firstVisibleIndex--;
			return true;
		}
		// itemCount is the item count; the right arrow works only while items lie past the visible
		// window.
		if(this.firstVisibleIndex + MainCanvas.instance.visibleColumns < itemCount && Screen.isInRect(x, y, MainCanvas.instance.listRightX - MainCanvas.instance.arrowWidth, arrowY, MainCanvas.instance.listRightX, arrowY + MainCanvas.instance.arrowHeight))
		{
			this.firstVisibleIndex++;
			return true;
		}
		// The tap must lie strictly within itemHalf above or below selectionCenter. There is no
		// right edge on x; the index check below limits it instead.
		if(x > MainCanvas.instance.firstItemX - MainCanvas.instance.itemHalf && y > selectionCenter - MainCanvas.instance.itemHalf && y < selectionCenter + MainCanvas.instance.itemHalf)
		{
			// Example: firstItemX 20, itemHalf 8, itemWidth 16, itemGap 4 and x 50 give (50-12)/20
			// = 1, which is then added to firstVisibleIndex.
			int index = (x - (MainCanvas.instance.firstItemX - MainCanvas.instance.itemHalf)) / (MainCanvas.instance.itemWidth + MainCanvas.instance.itemGap) + this.firstVisibleIndex;
			if(index >= 0 && index < itemCount && index < this.firstVisibleIndex + MainCanvas.instance.visibleColumns)
			{
				this.cursorIndex = index;
				return true;
			}
		}
		return false;
	}

	/**
	 * Handles replies by code. The image and sound replies act only on ids still queued, so late
	 * or duplicate replies are ignored. labels and titleLabels are assigned without any lock.
	 */
	public void onData(byte kind, byte requestId, int code, byte[] payload)
	{
		if(code == 0xf000)
		{
			int id = NetworkClient.readShort(payload, 0);
			if(id == this.dataId)
			{
				// The payload is saved as record type 4 before it is parsed, so the next
				// loadResources for this dataId can read it locally.
				NetworkClient.instance.saveRecord(null, payload, (byte)4, id, true, false);
				this.labels = NetworkClient.instance.splitStrings(payload, 2);
			}
		}
		else if(code == 0xf001 || code == 0xf009)
		{
			// Codes 0xf001 and 0xf009 are handled alike. The record is saved and the id leaves
			// both lists even when decoding fails, so a failed image is not requested again.
			Integer id = new Integer(NetworkClient.readShort(payload, 0));
			synchronized(this.imageQueue)
			{
				if(this.imageQueue.contains(id))
				{
					NetworkClient.instance.saveRecord(null, payload, (byte)2, id.intValue(), true, false);
					Image image;
					if((image = NetworkClient.createImage(id, payload, 2)) != null)
					{
						this.images.put(id, image);
					}
					this.imageQueue.removeElement(id);
					this.requestedImages.removeElement(id);
				}
			}
		}
		else if(code == 0xf00a)
		{
			// Same as the images for sounds. The tone data starts at offset 2 and runs to the end
			// of the payload.
			Integer id = new Integer(NetworkClient.readShort(payload, 0));
			synchronized(this.soundQueue)
			{
				if(this.soundQueue.contains(id))
				{
					NetworkClient.instance.saveRecord(null, payload, (byte)5, id.intValue(), true, false);
					Player player;
					if((player = NetworkClient.createTone(id, payload, 2, payload.length - 2)) != null)
					{
						this.sounds.put(id, player);
					}
					this.soundQueue.removeElement(id);
					this.requestedSounds.removeElement(id);
				}
			}
		}
		else if(code == 0xf014)
		{
			// The title text starts at offset 0. It is wrapped to the canvas column count and then
			// drawn by drawTitleBar.
			IntValue offset = new IntValue(0);
			String text = NetworkClient.readString(payload, offset);
			this.titleLabels = MainCanvas.instance.wrapText(text, null, MainCanvas.instance.columns, null);
		}
	}

	public boolean isSelectable()
	{
		return false;
	}

	public void returnToPrevious(int code)
	{
		// Puts this screen back as the current one; code is not used here.
		MainCanvas.instance.replaceScreen(this);
	}

	/**
	 * Starts the player when isStop is false, and stops it (closing it too if close is set) when
	 * isStop is true. It does nothing when sound is off or the id has no player. On any Throwable
	 * the player is removed from sounds, so later calls skip that id, and the error is logged. The
	 * id is not queued again.
	 */
	public final void controlPlayer(Integer id, boolean isStop, boolean close)
	{
		if(id == null)
		{
			return;
		}
		Player player;
		if(NetworkClient.instance.settings[0] && (player = (Player)this.sounds.get(id)) != null)
		{
			try
			{
				if(isStop)
				{
					player.stop();
					if(close)
					{
						player.close();
					}
				}
				else
				{
					player.start();
				}
			}
			catch(Throwable e)
			{
				synchronized(this.soundQueue)
				{
					this.sounds.remove(id);
					NetworkClient.instance.logError("PlayTone", id.toString(), e, true, false);
				}
			}
		}
	}

	/**
	 * A null id gives the splash logo rather than null. An unknown id gives null.
	 */
	public final Image getImage(Integer id)
	{
		if(id == null)
		{
			return MainCanvas.instance.splashScreen.logoImage;
		}
		return (Image)this.images.get(id);
	}

	/**
	 * columnCount and rowCount must be non-zero, because the division sits outside the try blocks.
	 * A null id or missing image gives null.
	 */
	public final Sprite getSprite(Integer id, int columnCount, int rowCount)
	{
		if(id == null)
		{
			return null;
		}
		if(this.sprites == null)
		{
			this.sprites = new Hashtable();
		}
		Sprite sprite;
		if((sprite = (Sprite)this.sprites.get(id)) == null)
		{
			Image image;
			if((image = getImage(id)) == null)
			{
				return null;
			}
			// Frame width is image width / columnCount and frame height is image height /
			// rowCount, each at least 1. For example a 64x32 image with 4 and 2 gives 16x16
			// frames.
			int frameWidth = image.getWidth() / columnCount;
			if(frameWidth < 1)
			{
				frameWidth = 1;
			}
			int frameHeight = image.getHeight() / rowCount;
			if(frameHeight < 1)
			{
				frameHeight = 1;
			}
			// Sprite throws when the image size is not a whole multiple of the frame size. For
			// example, a 50-wide image with 4 columns gives frames 12 wide, and 50 is not a
			// multiple of 12. This block then falls back to a single frame the size of the whole
			// image, and returns null if that also fails.
			try
			{
				sprite = new Sprite(image, frameWidth, frameHeight);
			}
			catch(Throwable error2)
			{
				try
				{
					sprite = new Sprite(image, image.getWidth(), image.getHeight());
				}
				catch(Throwable error3)
				{
					return null;
				}
			}
			// Cached per id, so later calls ignore different columnCount or rowCount values.
			this.sprites.put(id, sprite);
		}
		return sprite;
	}

	/**
	 * Draws the up arrow at startY and the down arrow at endY, with a black line joining them.
	 * useIcon draws the ID_DEFAULT_IMAGE image bottom-anchored 2 px below startY.
	 */
	public final void drawScrollBar(int count, int visibleCount, int startY, int endY, boolean useIcon)
	{
		MainCanvas.instance.drawImage(MainCanvas.instance.scrollUpImage, MainCanvas.instance.footerRightX, startY, Graphics.TOP | Graphics.HCENTER);
		MainCanvas.instance.drawImage(MainCanvas.instance.scrollDownImage, MainCanvas.instance.footerRightX, endY, Graphics.TOP | Graphics.HCENTER);
		MainCanvas.instance.graphics.setColor(0);
		MainCanvas.instance.graphics.drawLine(MainCanvas.instance.footerRightX, startY + MainCanvas.instance.arrowHeight, MainCanvas.instance.footerRightX, endY);
		if(useIcon)
		{
			MainCanvas.instance.drawImage(getImage(ID_DEFAULT_IMAGE), MainCanvas.instance.centerX, startY + 2, Graphics.BOTTOM | Graphics.HCENTER);
		}
		// The thumb is drawn only when the list overflows, which also keeps the divisor count -
		// visibleCount above 0. With track 80 px, scrollOffset 3, count 13 and visible 8, the
		// thumb sits 3*80/5 = 48 px below the top arrow. The track is endY - startY - arrowHeight
		// minus the thumb height.
		if(count > visibleCount)
		{
			MainCanvas.instance.drawImage(MainCanvas.instance.scrollThumbImage, MainCanvas.instance.footerRightX, startY + MainCanvas.instance.arrowHeight + (this.scrollOffset * ((endY - startY - MainCanvas.instance.arrowHeight) - MainCanvas.instance.scrollThumbImage.getHeight())) / (count - visibleCount), Graphics.TOP | Graphics.HCENTER);
		}
	}

	/**
	 * Uses the same tests as handleScrollTouch, so an arrow is drawn exactly when tapping it would
	 * scroll.
	 */
	public final void drawArrows(int listSize, int y, boolean useHighlightedStyle)
	{
		if(this.firstVisibleIndex > 0)
		{
			MainCanvas.instance.drawImage(useHighlightedStyle ? MainCanvas.instance.arrowImage : MainCanvas.instance.frameImage, MainCanvas.instance.listLeftX, y, Graphics.TOP | Graphics.LEFT);
		}
		if(this.firstVisibleIndex + MainCanvas.instance.visibleColumns < listSize)
		{
			MainCanvas.instance.drawImage(useHighlightedStyle ? MainCanvas.instance.buttonImage : MainCanvas.instance.shadowImage, MainCanvas.instance.listRightX, y, Graphics.TOP | Graphics.RIGHT);
		}
	}

	public static void drawCursor(int x, int y)
	{
		MainCanvas.instance.drawImage(MainCanvas.instance.itemCursorImage, x, y, Graphics.VCENTER | Graphics.HCENTER);
	}

	/**
	 * Fills a band rowSpacing high, starting one pixel above and left of the text origin of row y.
	 */
	public static void drawHighlight(int y)
	{
		MainCanvas.instance.graphics.setColor(0xBFA77D);
		MainCanvas.instance.graphics.fillRect(MainCanvas.instance.panelLeftX - 1, y - 1, MainCanvas.instance.contentWidth + 1, MainCanvas.instance.rowSpacing);
	}

	/**
	 * -1 skips that side. A missing label comes back from getString as "???", which is not empty
	 * and so is still drawn.
	 */
	public final void drawLabels(int leftLabelIndex, int rightLabelIndex, String leftLabelOverride, String rightLabelOverride)
	{
		if(leftLabelIndex != -1)
		{
			drawOption(true, getString(leftLabelIndex), leftLabelOverride);
		}
		if(rightLabelIndex != -1)
		{
			drawOption(false, getString(rightLabelIndex), rightLabelOverride);
		}
	}

	/**
	 * Draws nothing for a null or empty label. A null value draws "1" on the left side or "3" on
	 * the right side at the inner position.
	 */
	public static void drawOption(boolean left, String label, String value)
	{
		int anchor;
		if(label != null && label.length() > 0)
		{
			anchor = left ? Graphics.LEFT : Graphics.RIGHT;
			MainCanvas.instance.tertiaryFont.drawText(label, left ? MainCanvas.instance.leftX : MainCanvas.instance.rightX, MainCanvas.instance.bottomY, anchor | Graphics.TOP);
			MainCanvas.instance.tabFont.drawText(value == null ? (left ? "1" : "3") : value, left ? MainCanvas.instance.innerLeftX : MainCanvas.instance.innerRightX, MainCanvas.instance.bottomY, Graphics.TOP | Graphics.HCENTER);
		}
	}

	public Screen getChild(int code)
	{
		return this;
	}

	public final ItemBase getEntry(int index)
	{
		if(this.entries != null && index >= 0 && index < this.entries.size())
		{
			return (ItemBase)this.entries.elementAt(index);
		}
		return null;
	}

	/**
	 * With count != -1 the index is first clamped to count-1. A negative result, including the one
	 * from count 0, then becomes 0. The window puts the cursor in the rightmost visible column.
	 * Example: index 2 with visibleColumns 4 gives -1, which becomes 0.
	 */
	public final void setCursor(int index, int count)
	{
		this.cursorIndex = index;
		if(count != -1 && this.cursorIndex >= count)
		{
			this.cursorIndex = count - 1;
		}
		if(this.cursorIndex < 0)
		{
			this.cursorIndex = 0;
		}
		this.firstVisibleIndex = (this.cursorIndex - MainCanvas.instance.visibleColumns) + 1;
		if(this.firstVisibleIndex < 0)
		{
			this.firstVisibleIndex = 0;
		}
	}

	/**
	 * Draws label 0, centred, half of edgeInset below the top of the screen.
	 */
	public final void drawTitle()
	{
		String label = getString(0);
		BitmapFont font = MainCanvas.instance.primaryFont;
		int x = MainCanvas.instance.centerX;
		int y = MainCanvas.instance.originY + (MainCanvas.instance.edgeInset >> 1);
		font.drawText(label, x, y, Graphics.TOP | Graphics.HCENTER);
	}

	/**
	 * Draws visibleColumns cells starting at firstVisibleIndex. Cells past the list get a
	 * placeholder: emptyItemImage when drawnInventory is set, otherwise tileImage. The cursor
	 * image goes last so it sits above the cell's icon.
	 */
	public final void drawList(Vector itemList, boolean drawnInventory, boolean drawSlots, boolean showCount, boolean viewSelected)
	{
		drawArrows(itemList == null ? 0 : itemList.size(), MainCanvas.instance.topY, true);
		int x = MainCanvas.instance.firstItemX;
		ItemBase item;
		for(int i = this.firstVisibleIndex; i < this.firstVisibleIndex + MainCanvas.instance.visibleColumns; i++)
		{
			if((item = getVectorEntry(itemList, i)) != null)
			{
				if(drawSlots)
				{
					MainCanvas.instance.drawImage(MainCanvas.instance.emptyItemImage, x, MainCanvas.instance.cursorY, Graphics.VCENTER | Graphics.HCENTER);
				}
				MainCanvas.instance.drawImage(getImage(item.iconId), x, MainCanvas.instance.cursorY, Graphics.VCENTER | Graphics.HCENTER);
				ItemEntry counted;
				// The casts mean lists drawn with showCount or viewSelected must hold only
				// ItemEntry. A count is shown only above 1.
				if(showCount && (counted = (ItemEntry)item).value2 > 1)
				{
					MainCanvas.instance.mapFont.drawText(counted.text, x, MainCanvas.instance.cursorY, Graphics.VCENTER | Graphics.HCENTER);
				}
				ItemEntry selected;
				if(viewSelected && (selected = (ItemEntry)item).level == 1)
				{
					MainCanvas.instance.drawImage(getImage(Screen.ID_PANEL_IMAGE), x, MainCanvas.instance.cursorY, Graphics.VCENTER | Graphics.HCENTER);
				}
			}
			else
			{
				MainCanvas.instance.drawImage(drawnInventory ? MainCanvas.instance.emptyItemImage : MainCanvas.instance.tileImage, x, MainCanvas.instance.cursorY, Graphics.VCENTER | Graphics.HCENTER);
			}
			if(i == this.cursorIndex)
			{
				drawCursor(x, MainCanvas.instance.cursorY);
			}
			// Each cell advances by item width plus gap, matching the division in
			// handleScrollTouch.
			x += MainCanvas.instance.itemWidth + MainCanvas.instance.itemGap;
		}
	}

	/**
	 * The header and subheader each take one row from visibleRows. For example, visibleRows 8 with
	 * both present leaves 6 entry rows starting at scrollOffset. Returns the y below the last row
	 * drawn. viewNumber needs NumberedItem entries; checked ones use secondaryFont.
	 */
	public final int drawTextList(String header, String subheader, Vector entries, boolean viewNumber)
	{
		int y = MainCanvas.instance.headerY;
		int headerRows = 0;
		ItemBase item;
		if(header != null)
		{
			headerRows++;
			MainCanvas.instance.tertiaryFont.drawText(header, MainCanvas.instance.panelLeftX, y, Graphics.TOP | Graphics.LEFT);
			y += MainCanvas.instance.rowSpacing;
		}
		if(subheader != null)
		{
			headerRows++;
			MainCanvas.instance.tertiaryFont.drawText(subheader, MainCanvas.instance.panelLeftX, y, Graphics.TOP | Graphics.LEFT);
			y += MainCanvas.instance.rowSpacing;
		}
		for(int i = this.scrollOffset; i < this.scrollOffset + MainCanvas.instance.visibleRows - headerRows; i++)
		{
			if((item = getVectorEntry(entries, i)) != null)
			{
				if(i == this.selectedRow)
				{
					drawHighlight(y);
				}
				if(viewNumber)
				{
					NumberedItem numbered = (NumberedItem)item;
					(numbered.checked ? MainCanvas.instance.secondaryFont : MainCanvas.instance.tertiaryFont).drawText(numbered.title, MainCanvas.instance.panelLeftX, y, Graphics.TOP | Graphics.LEFT);
				}
				else
				{
					MainCanvas.instance.tertiaryFont.drawText(item.title, MainCanvas.instance.panelLeftX, y, Graphics.TOP | Graphics.LEFT);
				}
				y += MainCanvas.instance.rowSpacing;
			}
		}
		// The scroll bar starts below the header rows and gets the header icon only when a header
		// or subheader exists.
		drawScrollBar(entries == null ? 0 : entries.size(), MainCanvas.instance.visibleRows - headerRows, MainCanvas.instance.titleY + (headerRows * MainCanvas.instance.rowSpacing), MainCanvas.instance.footerY, header != null || subheader != null);
		return y;
	}

	/**
	 * Like drawTextList with one optional header. Each row also gets a right-aligned marker:
	 * ID_SELECTED_IMAGE when item.value equals selectedValue, otherwise ID_CURSOR_IMAGE.
	 */
	public final int drawItemList(String label, Vector entries, int selectedValue)
	{
		Image selectedImage = getImage(ID_SELECTED_IMAGE);
		Image deselectedImage = getImage(ID_CURSOR_IMAGE);
		int y = MainCanvas.instance.headerY;
		int headerRows = 0;
		if(label != null)
		{
			headerRows++;
			MainCanvas.instance.tertiaryFont.drawText(label, MainCanvas.instance.panelLeftX, y, Graphics.TOP | Graphics.LEFT);
			y += MainCanvas.instance.rowSpacing;
		}
		for(int i = this.scrollOffset; i < this.scrollOffset + MainCanvas.instance.visibleRows - headerRows; i++)
		{
			ItemBase item;
			if((item = getVectorEntry(entries, i)) != null)
			{
				if(i == this.selectedRow)
				{
					drawHighlight(y);
				}
				MainCanvas.instance.tertiaryFont.drawText(item.title, MainCanvas.instance.panelLeftX, y, Graphics.TOP | Graphics.LEFT);
				MainCanvas.instance.drawImage(selectedValue == item.value ? selectedImage : deselectedImage, MainCanvas.instance.panelLeftX + MainCanvas.instance.contentWidth - 1, y, Graphics.TOP | Graphics.RIGHT);
				y += MainCanvas.instance.rowSpacing;
			}
		}
		drawScrollBar(entries == null ? 0 : entries.size(), MainCanvas.instance.visibleRows - headerRows, MainCanvas.instance.titleY + (headerRows * MainCanvas.instance.rowSpacing), MainCanvas.instance.footerY, label != null);
		return y;
	}

	/**
	 * Numbers rows across both arrays, enabled first. Example: 3 enabled, scrollOffset 2, 5
	 * visible rows and no headers draw enabled[2], then disabled[0] and disabled[1]. A null in
	 * enabledItems ends the enabled part, and the remaining rows below enabledCount come out
	 * blank.
	 */
	public final int drawMenuItems(int headerRows, String label, NumberedItem[] enabledItems, NumberedItem[] disabledItems)
	{
		int y = MainCanvas.instance.headerY + (headerRows * MainCanvas.instance.rowSpacing);
		int row = this.scrollOffset;
		BitmapFont font = MainCanvas.instance.tertiaryFont;
		if(label != null)
		{
			headerRows++;
			font.drawText(label, MainCanvas.instance.panelLeftX, y, Graphics.TOP | Graphics.LEFT);
			y += MainCanvas.instance.rowSpacing;
		}
		int enabledCount = enabledItems == null ? 0 : enabledItems.length;
		while(row < this.scrollOffset + MainCanvas.instance.visibleRows - headerRows && enabledItems != null && row < enabledItems.length && enabledItems[row] != null)
		{
			font.drawText(enabledItems[row].format(false), MainCanvas.instance.panelLeftX, y, Graphics.TOP | Graphics.LEFT);
			y += MainCanvas.instance.rowSpacing;
			row++;
		}
		while(disabledItems != null && row < this.scrollOffset + MainCanvas.instance.visibleRows - headerRows)
		{
			if(row - enabledCount >= 0 && row - enabledCount < disabledItems.length && disabledItems[row - enabledCount] != null)
			{
				font.drawText(disabledItems[row - enabledCount].format(false), MainCanvas.instance.panelLeftX, y, Graphics.TOP | Graphics.LEFT);
				y += MainCanvas.instance.rowSpacing;
			}
			row++;
		}
		drawScrollBar(enabledCount + (disabledItems == null ? 0 : disabledItems.length), MainCanvas.instance.visibleRows - headerRows, MainCanvas.instance.titleY + (headerRows * MainCanvas.instance.rowSpacing), MainCanvas.instance.footerY, label != null);
		return y;
	}

	/**
	 * lineCount is the number of rows already used above, and it offsets the start y. For example,
	 * lineCount 1 plus 2 fixed lines with visibleRows 8 leaves 5 scrolled lines starting at
	 * scrollOffset.
	 */
	public final int drawStringLists(int lineCount, String[] fixedLines, String[] scrolledLines, boolean allotScrollBar)
	{
		int y = MainCanvas.instance.headerY + (lineCount * MainCanvas.instance.rowSpacing);
		int headerHeight = lineCount * MainCanvas.instance.rowSpacing;
		if(fixedLines != null)
		{
			int i = 0;
			// Fixed lines are all drawn without scrolling. Each one shrinks the scrolled area
			// for scrolledLines by a row.
			for(; i < fixedLines.length; i++)
			{
				MainCanvas.instance.tertiaryFont.drawText(fixedLines[i], MainCanvas.instance.panelLeftX, y, Graphics.TOP | Graphics.LEFT);
				y += MainCanvas.instance.rowSpacing;
				headerHeight += MainCanvas.instance.rowSpacing;
				lineCount += 1;
			}
		}
		if(scrolledLines != null)
		{
			int i = this.scrollOffset;
			while(i < this.scrollOffset + MainCanvas.instance.visibleRows - lineCount)
			{
				if(i >= 0 && i < scrolledLines.length)
				{
					MainCanvas.instance.tertiaryFont.drawText(scrolledLines[i], MainCanvas.instance.panelLeftX, y, Graphics.TOP | Graphics.LEFT);
					y += MainCanvas.instance.rowSpacing;
				}
				i++;
			}
		}
		if(allotScrollBar)
		{
			drawScrollBar(scrolledLines == null ? 0 : scrolledLines.length, MainCanvas.instance.visibleRows - lineCount, MainCanvas.instance.titleY + headerHeight, MainCanvas.instance.footerY, lineCount > 0);
		}
		return y;
	}

	/**
	 * Draws either the item title followed by ":" or, if one is given, the icon. The item image
	 * and its label follow, with the label starting one pixel into the image. lineHeight is
	 * rowSpacing, or the icon's height when there is an icon, and is used for vertical centring.
	 * Returns the x after the last thing drawn.
	 */
	public final int drawRowItem(Integer iconImageId, Integer itemId, int itemIndex, ItemSpec itemSpec, int x, int y)
	{
		NumberedItem item = itemSpec.findSecondary(itemIndex);
        int lineHeight = MainCanvas.instance.rowSpacing;
		if(iconImageId == null)
		{
			if(item != null)
			{
				x = MainCanvas.instance.tertiaryFont.drawText(item.title + ":", x, y, Graphics.TOP | Graphics.LEFT);
			}
		}
		else
		{
			Image icon;
			if((icon = getImage(iconImageId)) != null)
			{
				MainCanvas.instance.drawImage(icon, x, y, Graphics.TOP | Graphics.LEFT);
				x += icon.getWidth() + 1;
				lineHeight = icon.getHeight();
			}
		}
		Image itemImage = getImage(itemId);
		if(item != null && itemImage != null)
		{
			MainCanvas.instance.drawImage(itemImage, x, y + (lineHeight >> 1), Graphics.VCENTER | Graphics.LEFT);
			MainCanvas.instance.tertiaryFont.drawText(item.label, x + 1, y + (lineHeight >> 1), Graphics.VCENTER | Graphics.LEFT);
			x += itemImage.getWidth() + 1;
		}
		return x;
	}

	/**
	 * Looks up value, limit and base in the secondary items first and then in the primary ones.
	 * The frame is drawn before the null checks.
	 */
	public final void drawProgressBar(ItemSpec itemSpec, int valueItemIndex, int limitItemIndex, int baseItemIndex, int x, int y, Integer fillImageId, Integer frameImageId, boolean showSeparator)
	{
		ItemBase baseItem;
		NumberedItem valueItem = itemSpec.findSecondary(valueItemIndex);
		if(valueItem == null)
		{
			valueItem = itemSpec.findPrimary(valueItemIndex);
		}
		NumberedItem limitItem = itemSpec.findSecondary(limitItemIndex);
		if(limitItem == null)
		{
			limitItem = itemSpec.findPrimary(limitItemIndex);
		}
		Image fillImage = getImage(fillImageId);
		Image frameImage = getImage(frameImageId);
		MainCanvas.instance.drawImage(frameImage, x, y, Graphics.VCENTER | Graphics.LEFT);
		if(valueItem == null || limitItem == null || frameImage == null)
		{
			return;
		}
		// The fill is frame width minus 2. Example: a frame 52 wide with value 30 and limit 60
		// fills 50*30/60 = 25 columns. With a base item, the fill is (value-base)/(limit-base). A
		// zero or negative range leaves the bar empty.
		int barWidth = frameImage.getWidth() - 2;
		int fillWidth = 0;
		if(baseItemIndex == -1)
		{
			if(limitItem.value > 0)
			{
				fillWidth = ((frameImage.getWidth() - 2) * valueItem.value) / limitItem.value;
			}
		}
		else
		{
			if((baseItem = itemSpec.findSecondary(baseItemIndex)) == null)
			{
				baseItem = itemSpec.findPrimary(baseItemIndex);
			}
			if(baseItem != null && limitItem.value - baseItem.value > 0)
			{
				fillWidth = ((frameImage.getWidth() - 2) * (valueItem.value - baseItem.value)) / (limitItem.value - baseItem.value);
			}
		}
		// Only the upper end is clamped. A negative width draws nothing, because the loop does not
		// run.
		if(fillWidth > barWidth)
		{
			fillWidth = barWidth;
		}
		// Draws fillImage once per pixel column, inside the 1 px frame border.
		for(int i = 0; i < fillWidth; i++)
		{
			MainCanvas.instance.drawImage(fillImage, x + 1 + i, y, Graphics.VCENTER | Graphics.LEFT);
		}
		if(valueItem.label != null && limitItem.label != null)
		{
			String label = showSeparator ? valueItem.label + "/" + limitItem.label : valueItem.label;
			MainCanvas.instance.tertiaryFont.drawText(label, x + (frameImage.getWidth() >> 1), y, Graphics.VCENTER | Graphics.HCENTER);
		}
	}

	/**
	 * Static form of getEntry that also accepts a null list.
	 */
	public static ItemBase getVectorEntry(Vector list, int index)
	{
		if(list != null && index >= 0 && index < list.size())
		{
			return (ItemBase)list.elementAt(index);
		}
		return null;
	}

	/**
	 * Returns "???" for no labels, an index out of range or a null entry, so callers never get
	 * null.
	 */
	public final String getString(int index)
	{
		if(this.labels != null && index >= 0 && index < this.labels.length && this.labels[index] != null)
		{
			return this.labels[index];
		}
		return "???";
	}

	/**
	 * Compares references. The constructor queues the shared constants, so those match, but an
	 * equal Integer made elsewhere does not.
	 */
	public boolean isSpecialId(Integer id)
	{
		if(!(id == this.mainImageId || id == Screen.ID_DEFAULT_IMAGE || id == Screen.ID_TEXT_ICON))
		{
			return false;
		}
		return true;
	}
	
	/**
	 * Draws only after both the text icon and titleLabels are present. The lines start at midX, 2
	 * px below the image top, and are rowSpacing+1 apart.
	 */
	public final void drawTitleBar()
	{
		Image image;
		if((image = getImage(ID_TEXT_ICON)) != null && this.titleLabels != null)
		{
			MainCanvas.instance.drawImage(image, MainCanvas.instance.centerX, MainCanvas.instance.centerY, Graphics.VCENTER | Graphics.HCENTER);
			int textX = MainCanvas.instance.midX;
			int textY = MainCanvas.instance.centerY - (image.getHeight() >> 1) + 2;
			for(int i = 0; i < this.titleLabels.length; i++)
			{
				MainCanvas.instance.tertiaryFont.drawText(this.titleLabels[i], textX, textY, Graphics.TOP | Graphics.LEFT);
				textY += MainCanvas.instance.rowSpacing + 1;
			}	
		}
	}

	/**
	 * Example: a border 10 px high gives spacing 5. Starting at baseY 100, the text is centred on
	 * 105 and the method returns 112, the y for the next footer line. A null value shows 0.
	 */
	public final int drawFooter(int x, int baseY, int labelId, IntValue value)
	{
		Image image;
		int spacing;
		if((image = getImage(ID_BORDER_IMAGE)) == null)
		{
			// fallback half height when the border image is not loaded
			spacing = 3;
		}
		else
		{
			spacing = image.getHeight() >> 1;
		}
		baseY += spacing;
		int labelEnd = MainCanvas.instance.tertiaryFont.drawText(getString(labelId), x, baseY, Graphics.VCENTER | Graphics.LEFT);
		MainCanvas.instance.drawImage(image, labelEnd, baseY, Graphics.VCENTER | Graphics.LEFT);
		MainCanvas.instance.tertiaryFont.drawText(String.valueOf(value == null ? 0 : value.value), labelEnd + 2, baseY, Graphics.VCENTER | Graphics.LEFT);
		return baseY + (spacing + 2);
	}

	/**
	 * Returns which cell of cellCount cells, each cellWidth pixels wide and starting at start,
	 * holds pixel, or -1 if none does. For example pixel 25, begin 5, width 10, count 3 gives
	 * 20/10 = 2. A width of 0 or less, a pixel before begin, or index 3 and up all give -1.
	 */
	public static int indexAt(int pixel, int start, int cellWidth, int cellCount)
	{
		int index;
		return cellWidth > 0 && pixel >= start && (index = (pixel - start) / cellWidth) < cellCount ? index : -1;
	}

	/**
	 * The bounds are exclusive. With left 0 and right 10, x 0 and x 10 miss, and 1 to 9 hit.
	 */
	public static boolean isInRect(int x, int y, int left, int top, int right, int bottom)
	{
		return top < y && y < bottom && left < x && x < right;
	}

	/**
	 * Reads one string from the start of data and shows it with showMessage, passing false and
	 * parent.
	 */
	public static IntValue parseData(byte[] data, Screen parent)
	{
		// offset is the position holder given to readString. It is returned so the caller can keep
		// reading from it.
		IntValue offset = new IntValue(0);
		MainCanvas.instance.showMessage(NetworkClient.readString(data, offset), false, parent);
		return offset;
	}

	public boolean isSpecial() { return false; }
}
