/*
 * Full-screen canvas that owns the client's one render loop and its current screen. run first
 * calls initialize to create the splash and text screens, measure the display, connect the network
 * client and choose a drawing surface. Then, every 50 ms, it hands at most one pending pointer
 * event and one pending key event to the current screen, redraws, overlays icons and popup text,
 * and flushes. Input, dispatch, drawing and screen switches share the canvas lock. The key and
 * pointer callbacks only record state for the loop. layout fills the geometry fields that screens
 * read and sets layoutReady.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

import ru.beldabex.IDR;

public final class MainCanvas extends GameCanvas implements Runnable
{
        public static MainCanvas instance;
        public short textSize;
        /**
         * The loop dispatches while this is 0 or 2 and then sets 1. A second press before the next
         * frame overwrites keyAction, so only the last one is seen.
         */
        private byte keyState; /* key state: 0 pressed, 1 handled, 2 repeated */
        private int keyAction; /* code of button */
        /**
         * run dispatches a pointer event while this is 0 or 2, and resets it to 1 before calling
         * the screen.
         */
        private byte pointerState; /* pointer state: 0 pressed, 1 released or handled */
        private int pointerX, pointerY; /* coords of pointer touch */
        public Graphics graphics; /* rendering surface */

        /**
         * May be splashScreen or textScreen acting as hosts; getCurrentScreen returns the hosted
         * parent instead.
         */
        private Screen currentScreen; /* currently active screen */
        public SplashScreen splashScreen; /* host screen for non-modal screens */
        private TextHistoryScreen textScreen; /* screen for plain text messages */
        public MapCanvas mapScreen;
        public Screen secondaryScreen;
        public GridScreen battle; /* battle page */
        public Screen listOwner;
        public Screen favoritesScreen;
        public boolean layoutReady; /* true once layout was computed */
        public boolean paused;
        public boolean running; /* work flag of main loop */
        public Image mailIcon; /* icon drawn at top right corner */
        public boolean hasMailIcon; /* true if mailIcon is shown */
        public Image chatIcon; /* icon drawn left of mailIcon */
        public boolean hasChatIcon; /* true if chatIcon is shown */
        public Image itemCursorImage;
        public Image emptyItemImage; /* image for item slots without item */
        public Image tileImage;
        public Image buttonImage;
        public Image arrowImage;
        public Image frameImage;
        public Image shadowImage;
        public Image scrollUpImage; /* scroll bar's up arrow, gives the arrow metrics */
        public Image scrollDownImage;
        public Image scrollThumbImage;
        /**
         * For keys with no game action, mapKey uses the index of the matching entry as the action.
         * Indexes 2 to 6 (keys 4, 6, 2, 8, 5) equal the codes that mapKey gives LEFT, RIGHT, UP,
         * DOWN and FIRE, so keypad digits and direction keys yield the same actions.
         */
        public int[] keyCodes = {Canvas.KEY_NUM1, /* 1 */
                                    Canvas.KEY_NUM3,
                                    Canvas.KEY_NUM4,
                                    Canvas.KEY_NUM6,
                                    Canvas.KEY_NUM2,
                                    Canvas.KEY_NUM8,
                                    Canvas.KEY_NUM5,
                                    Canvas.KEY_NUM9,
                                    Canvas.KEY_NUM7,
                                    Canvas.KEY_NUM0,
                                    Canvas.KEY_STAR,
                                    Canvas.KEY_POUND}; /* # */
        public String statusText;

        /* text offsets */
        public byte rowSpacing = 7; /* line height */
        public byte columnSpacing = 5; /* char width */
        public int screenHeight; /* height of screen */
        public int screenWidth; /* width of screen */
        public int centerY; /* vertical center of screen */
        public int centerX; /* horizontal center of screen */
        public String platform; /* platform identifier */

        /* border offsets */
        public int viewHeight; /* height of layout area */
        public int viewWidth; /* width of layout area */
        public int originY; /* top border */
        public int originX; /* left border */

        /* layout header */
        public int headerY;
        public int subHeaderY;
        public int subtitleY;
        public int titleY;
        public int panelLeftX; /* left margin of content */
        public int contentWidth; /* width of content */
        public int leftColumns; /* chars per line inside the content margins */
        public int columns; /* chars per line inside the midX margins */
        public int columnCount; /* chars per line across the whole screen */

        /* layout footer */
        public int bottomY; /* bottom border */
        public int footerY;
        public int leftX;
        public int rightX;
        public int footerRightX;

        /* scroll arrow metrics */
        public int arrowHeight;
        public int arrowWidth;
        public int arrowHalfWidth;

        /* layout center */
        public int visibleRows; /* text rows in content area */
        public int maxRows; /* text rows in content area with one pixel between rows */
        public int visibleColumns; /* item icons per row */
        public int midX; /* left margin of a 128 px wide centered block, plus 8 */

        public int topY;

        /* horizontal menu layout */
        public int cursorY; /* Y of item icons */
        public int itemHalf; /* half of item width plus gap */
        public int firstItemX; /* X of first icon center */
        public int itemWidth; /* width of icon */
        public int itemGap; /* gap between icons */
        public int edgeInset;
        public int innerLeftX;
        public int innerRightX;
        public int listLeftX;
        public int listRightX;

        /* LCDUI */
        public boolean clearBackground; /* true until a screen other than splashScreen gets input */

        /* fonts */
        public BitmapFont primaryFont;
        public BitmapFont secondaryFont;
        public BitmapFont tertiaryFont;
        public BitmapFont detailFont;
        public BitmapFont tabFont;
        public BitmapFont mapFont;
        public BitmapFont historyFont;

        /**
         * Only the first error is kept; reportError shows a screen only while this is null.
         */
        public Throwable lastError;
        public int bytesReceived;
        public int bytesSent;

        /**
         * popupLines is drawn by run while popupTimer counts frames up to 30. The timer only
         * advances while this canvas is displayed, so a popup lasts at least 30 × 50 ms = 1.5 s of
         * visible time.
         */
        private String[] popupLines;
        private int popupTimer;

        public MainCanvas()
        {
            // false keeps key events flowing to keyPressed and keyRepeated, which is how this
            // canvas receives keys.
            super(false);
            instance = this;
            platform = System.getProperty("microedition.platform");
            // Full-screen mode is skipped only when the platform string contains "SonyEricssonP".
            if ((platform == null || platform.indexOf("SonyEricssonP") == -1)) {
                setFullScreenMode(true);
            }

            // 1 means no pending key, so the loop does not dispatch keyAction before the first
            // press.
            keyState = 1;
            textSize = 9;
            clearBackground = true;
        }

        /**
         * Places a width × height view centred on the measured screen, with text cells charWidth
         * wide and lineHeight tall. It reads screenWidth, screenHeight and centerX, so it only
         * gives correct values after initialize has measured them. Example for a 240 × 320 screen
         * with a 176 × 208 view: originX = 32, originY = 56, panelLeftX = 37.
         */
        public final void layout(int width, int height, byte charWidth, byte lineHeight)
        {
            /* horizontal layout */
            columnSpacing = charWidth;
            rowSpacing = lineHeight;
            viewWidth = width;
            viewHeight = height;
            edgeInset = 8;
            // The shift halves the leftover space and rounds down for odd differences, e.g. (240 −
            // 176) >> 1 = 32.
            originX = (((screenWidth - viewWidth)) >> 1);
            originY = (((screenHeight - viewHeight)) >> 1);
            this.itemWidth = 25;
            itemGap = 4;
            itemHalf = (this.itemWidth + itemGap) >> 1;
            panelLeftX = originX + 5;
            headerY = originY + 51;
            contentWidth = viewWidth - 13;

            /* derived */
            visibleRows = ((viewHeight - 70) / rowSpacing);
            // Example with lineHeight 7 and a view height of 208: (208 − 45) / 8 = 20 rows,
            // against visibleRows = (208 − 70) / 7 = 19.
            maxRows = ((viewHeight - 45) / (rowSpacing + 1));
            // The 5-pixel panel margin is removed on both sides and one gap is added back, since n
            // icons need only n − 1 gaps. Example: ((176 − 10) + 4) / 29 = 5 icons.
            visibleColumns = (((viewWidth - (panelLeftX - originX) * 2) + itemGap) / (this.itemWidth + itemGap));
            subHeaderY = originY + 26;
            // The count is one more than the characters that fit between the content margins.
            // Example: 166 / 5 = 33, so 34.
            leftColumns = (1 + ((viewWidth - (panelLeftX - originX) * 2)) / columnSpacing);
            columnCount = (1 + ((screenWidth - 10)) / columnSpacing);
            midX = ((screenWidth - 128) >> 1) + 8;
            // Uses the same rule as leftColumns, but with the midX margin on each side.
            columns = (1 + ((viewWidth - (midX - originX) * 2)) / columnSpacing);
            int half = visibleColumns >> 1;

            bottomY = height + originY - 12;
            /* footer */
            leftX = 12 + originX;
            rightX = width - 11 + originX;
            innerLeftX = originX + 7;
            innerRightX = width - 7 + originX;

            cursorY = 31 + originY;
            // The first centre is placed so that half icons fall left of centerX, starting half a
            // gap plus half an icon into the first slot. Example: centerX 120 with 4 icons gives
            // 120 − 58 + 2 + 12 = 76, then 105, 134 and 163, which sit evenly around 120.
            firstItemX = MainCanvas.instance.centerX - half * (this.itemWidth + itemGap) + (itemGap >> 1) + (this.itemWidth >> 1);
            // With an odd count the row moves left by itemHalf so the middle icon lands on
            // centerX. Example: 5 icons give 76 − 14 = 62, then 91, 120, 149 and 178.
            if (visibleColumns - (half << 1) != 0) firstItemX -= itemHalf;
            topY = originY + 13;
            // listRightX mirrors listLeftX about the screen centre.
            listLeftX = firstItemX - 19;
            listRightX = screenWidth - listLeftX;
            titleY = headerY;
            subtitleY = subHeaderY;
            footerY = (viewHeight + originY - 25);
            footerRightX = (viewWidth + originX - 6);
            layoutReady = true;
        }

        /* creates screens, measures display, prepares drawing surface */
        private Image initialize()
        {
            // currentScreen starts as textScreen and switches to splashScreen only if the
            // connection below succeeds.
            splashScreen = new SplashScreen();
            textScreen = new TextHistoryScreen();
            currentScreen = textScreen;

            Image frameBuffer = null;
            Graphics deviceGraphics = getGraphics();
            screenWidth = getWidth();
            // The clip can be larger than getWidth or getHeight; the larger value is used so the
            // frame covers it.
            if (deviceGraphics.getClipWidth() > screenWidth) {
                screenWidth = deviceGraphics.getClipWidth();
            }
            screenHeight = getHeight();
            if (deviceGraphics.getClipHeight() > screenHeight) {
                screenHeight = deviceGraphics.getClipHeight();
            }

            // Only for platform strings containing "Nokia", certain measured heights are replaced
            // by fixed larger ones; for example, 156 becomes 208. Any other height is kept as
            // measured.
            if (platform != null && platform.indexOf("Nokia") != -1) {
                if (screenHeight == 144 || screenHeight == 156) {
                    screenHeight = 208;
                } else if (screenHeight == 234 || screenHeight == 248 || screenHeight == 250) {
                    screenHeight = 320;
                } else if (screenHeight == 288) {
                    screenHeight = 416;
                } else if(screenHeight == 96) {
                    screenHeight = 160;
                }
            }

            centerX = screenWidth >> 1;
            centerY = screenHeight >> 1;

            // connect runs on the loop thread before the first frame. On failure, no splash is
            // opened and currentScreen remains textScreen.
            if (new NetworkClient().connect())
            {
                IDR.display.setCurrent(instance);
                currentScreen = splashScreen;
                splashScreen.open(new ConnectMenu(null), true);
            }

            /* create off-screen frame buffer if the canvas is not double buffered */
            if (isDoubleBuffered())
            {
                // A double-buffered canvas is drawn directly, and frameBuffer stays null so run
                // skips the blit.
                graphics = deviceGraphics;
            }
            else
            {
                // The buffer has the measured size, which may exceed getWidth or getHeight after
                // the adjustments above.
                frameBuffer = Image.createImage(screenWidth, screenHeight);
                graphics = frameBuffer.getGraphics();
            }
            graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            // Returns null when the canvas is double-buffered; run uses null to mean that no blit
            // is needed.
            return frameBuffer;
        }

        /* main loop */
        public final void run()
        {
            // Names the phase of the current frame. If something throws, the last value written is
            // logged as where the failure happened.
            String stage = null;
            Image frameBuffer = null;
            running = true;
            /* prepare */
            frameBuffer = initialize();
            // Keeps the last dispatched key action so it can be reported with an error.
            int buttonAction = 0;
            // This separate Graphics is only used to copy frameBuffer onto the display.
            Graphics deviceGraphics = getGraphics();

            /* event submission loop */
            while(running)
            {
                try
                {
                    // Holding the canvas lock makes keyPressed, keyRepeated, switchScreen,
                    // setScreen and getCurrentScreen wait until this frame's input and drawing are
                    // done.
                    synchronized(this)
                    {
                        stage = "ViewStylus";
                        /* handle pointer */
                        if (isCurrentDisplay(false) && currentScreen != null && (pointerState == 2 || pointerState == 0))
                        {
                            // Input reaching any screen other than the splash clears
                            // clearBackground; in this class, only the constructor sets it.
                            if (currentScreen != splashScreen) clearBackground = false;
                            // The state is reset before onPointer runs. pointerPressed is not
                            // synchronized, so a tap arriving during the call sets 0 again and is
                            // handled on the next frame instead of being lost.
                            pointerState = 1;
                            currentScreen.onPointer(pointerX, pointerY);
                        }

                        stage = "ViewButton";
                        /* handle button */
                        if (isCurrentDisplay(false) && currentScreen != null && (keyState == 2 || keyState == 0))
                        {
                            if (currentScreen != splashScreen) clearBackground = false;
                            keyState = 1;
                            buttonAction = keyAction;
                            currentScreen.onKey(buttonAction);
                        }

                        stage = "ViewProgress";
                        // The splash advances only on frames where it is the current screen.
                        if (currentScreen == splashScreen) splashScreen.tick();

                        stage = "ViewDrawInitial";
                        if (currentScreen != null)
                        {
                            // When another Displayable is shown, the clear and overlays are
                            // skipped, but the screens still update.
                            if (isCurrentDisplay(false))
                            {
                                graphics.setColor(0);
                                graphics.setClip(0, 0, screenWidth, screenHeight);
                                graphics.fillRect(0, 0, screenWidth, screenHeight);
                            }
                            // A screen's main image is drawn centred before the screen draws over
                            // it.
                            if(currentScreen.mainImageId != null)
                            {
                                drawImage(currentScreen.getImage(currentScreen.mainImageId), centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
                            }

                            stage = "ViewDrawCart";
                            MapCanvas map = this.mapScreen;
                            // The map updates every frame, whichever screen is current, before
                            // that screen's onUpdate.
                            if (map != null) map.update();

                            stage = "ViewDrawMain";
                            /* paint main client */
                            currentScreen.onUpdate();
                            if (isCurrentDisplay(false))
                            {
                                if (currentScreen != splashScreen && hasMailIcon) {
                                    drawImage(mailIcon, screenWidth, 0, Graphics.TOP | Graphics.RIGHT);
                                }
                                if (currentScreen != splashScreen && hasChatIcon) {
                                    // The chat icon's offset depends only on mailIcon being
                                    // loaded, not on hasMailIcon.
                                    drawImage(chatIcon, screenWidth - ((mailIcon == null ? 0 : mailIcon.getWidth())), 0, Graphics.TOP | Graphics.RIGHT);
                                }
                                /* draw what lies below a transparent screen */
                                if (clearBackground && currentScreen.hasResources()) currentScreen.drawTitleBar();

                                /* draw popup */
                                if (popupLines != null) {
                                    // The popup is drawn on frames 1 through 30, and on frame 31
                                    // it is dropped without being drawn.
                                    popupTimer++;
                                    if (popupTimer > 30) {
                                        popupLines = null;
                                    } else {
                                        String[] lines = popupLines;
                                        int y = screenHeight - 5;
                                        for (int i = 2; i >= 0; --i) {
                                            if (i < lines.length) {
                                                historyFont.drawText(lines[i], 0, y, Graphics.LEFT | Graphics.BOTTOM);
                                                y -= rowSpacing;
                                            }
                                        }
                                    }
                                }
                            }
                            // The battle ticks last while the lock is held, so it draws over the
                            // screen and overlays.
                            stage = "ViewDrawBattle";
                            /* paint battle over current client */
                            if(battle != null) battle.tick();
                        }
                    }

                    stage = "ViewFlush";
                    // Nothing is flushed while another Displayable is current.
                    if (isCurrentDisplay(false))
                    {
                        if(frameBuffer != null)
                        {
                            /* flush back buffer to screen */
                            deviceGraphics.drawImage(frameBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
                        }
                        /* render scene */
                        flushGraphics();
                    }

                    /* delay */
                    Thread.sleep(50);
                }
                catch(Throwable ex)
                {
                    // Any throwable from the frame, including from the sleep, is logged with the
                    // stage and the last action. The loop then goes on with the next frame.
                    NetworkClient.instance.logError(stage, Integer.toString(buttonAction), ex, false, true);
                    reportError(ex);
                }
            }
        }

        /**
         * Synchronized, so a new key cannot change keyAction while a frame is dispatching it.
         */
        public final synchronized void keyPressed(int keyCode)
        {
            // Keys rejected by mapKey leave keyState unchanged, though keyAction has already been
            // rewritten.
            if (mapKey(keyCode)) keyState = 0;
        }
        /**
         * Releases are ignored; holding a key arrives through keyRepeated.
         */
        public final void keyReleased(int keyCode)
        {
        }
        public final synchronized void keyRepeated(int keyCode)
        {
            if (mapKey(keyCode)) keyState = 2;
        }

        /**
         * Only records the touch; the loop reads these fields on its next frame.
         */
        public final void pointerPressed(int x, int y)
        {
            pointerX = x;
            pointerY = y;
            pointerState = 0;
        }
        public final void pointerReleased(int x, int y)
        {
            // A press the loop has not handled yet is kept, so a quick tap still reaches the screen.
            if (pointerState == 0) return;
            // A release after the press was handled only updates the coordinates; state 1 does not
            // trigger dispatch.
            pointerX = x;
            pointerY = y;
            pointerState = 1;
        }

        /**
         * Sets keyAction for a raw key code and returns whether the key counts as input. UP, LEFT,
         * RIGHT, DOWN and FIRE become 4, 2, 3, 5 and 6. With no screen or a screen that is not
         * special, any other key takes its index in keyCodes, or stays −1 if it is not listed, and
         * true is returned. A special screen receives the raw code of keys without one of these
         * game actions, and keys with them are rejected.
         */
        private boolean mapKey(int keyCode)
        {
            keyAction = -1;
            try
            {
                // getGameAction throws IllegalArgumentException for invalid codes; the catch
                // leaves keyAction at −1 so the key is treated as having no game action.
                switch (getGameAction(keyCode))
                {
                    case Canvas.UP:
                        keyAction = 4;
                        break;
                    case Canvas.LEFT:
                        keyAction = 2;
                        break;
                    case Canvas.RIGHT:
                        keyAction = 3;
                        break;
                    case Canvas.DOWN:
                        keyAction = 5;
                        break;
                    case Canvas.FIRE:
                        keyAction = 6;
                        break;
                }
            }
            catch (Throwable e)
            {
            }
            Screen active = currentScreen;
            if (active == null || !active.isSpecial())
            {
                if (keyAction == -1)
                {
                    for (int i = 0; i < keyCodes.length; ++i)
                    {
                        if (keyCodes[i] != keyCode) continue;
                        keyAction = i;
                        break;
                    }
                    // Returns true even when no entry matched, so the screen may receive −1.
                    return true;
                }
                return true;
            }
            if (keyAction == -1)
            {
                keyAction = keyCode;
                return true;
            }
            // This case is reached only by game-action keys on a special screen.
            return false;
        }

        /* sets code of pressed button externally */
        public final void setKeyAction(int action)
        {
            // Queues an action as if a key had been pressed; the loop dispatches it on its next
            // frame.
            keyAction = action;
            keyState = 0;
        }

        /* opens new menu on top of current menu */
        public final void pushScreen(Screen screen)
        {
            if(screen == null) return;
            // Only pushes set awaitingReply; replaceScreen leaves the flag as it is.
            screen.awaitingReply = true;
            switchScreen(screen, false);
        }

        /* replaces current menu with new menu */
        public final void replaceScreen(Screen screen)
        {
            if(screen == null) return;
            switchScreen(screen, true);
        }

        /* processes screen changes; modal screens are shown directly */
        private void switchScreen(Screen screen, boolean replaceNotPush)
        {
            // The whole switch runs under the canvas lock, so it cannot interleave with a frame.
            synchronized (this)
            {
                /* clean-up */
                if(currentScreen != null)
                {
                    currentScreen.closing = true;
                }
                /* switch */
                if (currentScreen == splashScreen)
                {
                    // While the splash is current, the target is not shown directly: it becomes
                    // the splash's parent. Only a replace starts its loading here. Switching to
                    // the splash itself while it shows only marks it closing.
                    if (screen != splashScreen)
                    {
                        splashScreen.parent = screen;
                        if (replaceNotPush) screen.loadResources();
                    }
                }
                else
                {
                    // Selectable screens are shown at once; any other screen is opened inside the
                    // splash, which becomes current.
                    if (screen.isSelectable())
                    {
                        setScreen(screen);
                    }
                    else
                    {
                        // The canvas is made the current Displayable before the splash takes over,
                        // in case something else was shown.
                        isCurrentDisplay(true);
                        currentScreen = splashScreen;
                        splashScreen.open(screen, replaceNotPush);
                    }
                }
            }
        }

        /* makes this canvas visible display one */
        public final void setScreen(Screen screen)
        {
            // The display switch runs before the lock is taken when this method is called
            // directly.
            isCurrentDisplay(true);
            synchronized (this)
            {
                currentScreen = screen;
            }
        }

        /* shows the first error as a full-screen message */
        public final void reportError(Throwable error)
        {
            // Later errors are still logged by run, but they do not replace the first error
            // screen.
            if (lastError == null)
            {
                lastError = error;
                error.printStackTrace();
                String message = "Client error:\n" + error.toString();
                // The message ends with the class of the hosted screen, so it names the logical
                // screen rather than the splash or text host. Example: "Client
                // error:\njava.lang.NullPointerException\n" followed by that class name.
                showMessage(message + "\n" + getCurrentScreen().getClass().getName(), true, currentScreen);
            }
        }

        /* shows message screen with plain text */
        public final void showMessage(final String caption, boolean maximize, Screen parent)
        {
            // A null caption shows an empty message.
            String message = caption != null ? caption : "";
            if (maximize)
            {
                /* full-screen message */
                MessageScreen messageMenu = new MessageScreen();
                // The message screen wraps at screenWidth / 7 characters; for example, 240 px
                // gives 34.
                messageMenu.setMessage(message, parent == null ? currentScreen : parent);
                replaceScreen(messageMenu);
            }
            else
            {
                // Before initialize creates textScreen, a non-maximized message is dropped.
                if(textScreen == null) return;
                textScreen.openPage(message, parent == null ? currentScreen : parent);
                replaceScreen(textScreen);
            }
        }

        /**
         * Returns the screen hosted by splashScreen or the text screen rather than the host itself.
         */
        public final Screen getCurrentScreen()
        {
            synchronized(this)
            {
                // Hosting screens are looked through, so callers get the screen the user is
                // working with.
                if(currentScreen == splashScreen) return splashScreen.parent;
                if(currentScreen == textScreen) return textScreen.parent;
                return currentScreen;
            }
        }

        public final void drawImage(Image image, int x, int y, int anchor)
        {
            // This is a no-op before the drawing surface exists or for a null image. Exceptions
            // from the draw are swallowed, so a bad image or anchor just draws nothing.
            if (image == null || graphics == null) return;
            try
            {
                graphics.drawImage(image, x, y, anchor);
            }
            catch(Throwable ignored)
            {
            }
        }

        public final void drawSprite(Sprite sprite, int transformation, int frame, int x, int y, boolean centered)
        {
            if (sprite == null || graphics == null) return;
            try
            {
                if(centered)
                {
                    // Centring moves the point by half the sprite size. Example: a 16 × 16 sprite
                    // at (50, 50) is placed at (42, 42).
                    x -= (sprite.getWidth() >> 1);
                    y -= (sprite.getHeight() >> 1);
                }
                // −1 keeps the sprite's current transform.
                if(transformation != -1) sprite.setTransform(transformation);
                sprite.setFrame(frame);
                sprite.setPosition(x, y);
                sprite.paint(graphics);
            }
            catch(Throwable ignored)
            {
            }
        }
		
        /* splits text into pieces by width */
        public final String[] wrapText(String description, NumberedItem[] options, int lineLength, String[] userLines)
        {
            // A lineLength of −1 means leftColumns. The result lists userLines unchanged, then the
            // wrapped description, then each option's format(false) wrapped.
            if (lineLength == -1) lineLength = instance.leftColumns;
            Vector lines = new Vector();

            if (userLines != null)
            {
                for (int i = 0; i < userLines.length; ++i) lines.addElement(userLines[i]);
            }
            splitLines(description, lineLength, lines);

            if(options != null)
            {
                for (int i = 0; i < options.length; ++i)
                {
                    splitLines(options[i].format(false), lineLength, lines);
                }
            }
            // The result is never empty; with no input it is a single empty string.
            if (lines.size() == 0) lines.addElement("");

            String[] result = new String[lines.size()];
            lines.copyInto(result);
            return result;
        }

        /**
         * Appends desc to lines, cut into pieces of at most lineWidth characters. Inside each
         * window it breaks at the first newline, otherwise at the last space, otherwise at the
         * hard width. Example with width 8: "hello world foo" gives "hello" (break at the space,
         * index 5), then "world", then "foo" from the second loop.
         */
        private static void splitLines (String desc, int lineWidth, Vector lines) {
            if (desc == null) return;
            String text = desc;
            /* cut off lines while text is wider than page */
            while (text.length() > lineWidth) {
                // Counts the characters dropped after the cut: 1 for a space or "\n", 2 for
                // "\r\n".
                int breakChars = 1;
                String line = text.substring(0, lineWidth);
                int nextBreak;
                // Only the first lineWidth characters are searched, and a newline there wins over
                // any space.
                if ((nextBreak = line.indexOf("\r\n")) == -1) {
                    if ((nextBreak = line.indexOf("\n")) == -1) {
                        nextBreak = line.lastIndexOf(' ');
                    }
                } else {
                    /* an earlier unix break is used instead of the windows one */
                    int nextNewLine;
                    if ((nextNewLine = line.indexOf("\n")) != -1 && nextNewLine < nextBreak) {
                        nextBreak = nextNewLine;
                    } else {
                        // If the only "\n" belongs to the "\r\n" pair, it sits right after the
                        // found index, so both characters are dropped.
                        breakChars = 2;
                    }
                }
                // A break at index 0 adds an empty line here. With no break at all, the full
                // window is kept and nothing is dropped; for example, "abcdefghij" at width 4
                // gives "abcd", "efgh" and then "ij".
                if (nextBreak != -1) {
                    line = text.substring(0, nextBreak);
                    text = text.substring(nextBreak + breakChars);
                } else {
                    /* no break found - just chop it at line width */
                    text = text.substring(lineWidth);
                }
                lines.addElement(line);
            }

            /* text fits into page width, split the rest at newline chars */
            int newLineAt = 0;
            // Starts at 0 only to enter the loop; it ends once no newline remains.
            while (newLineAt != -1) {
                int breakChars = 1;
                newLineAt = text.indexOf("\r\n");
                if (newLineAt == -1) {
                    newLineAt = text.indexOf("\n");
                } else {
                    breakChars = 2;
                }

                /* newline char found - add another line */
                if (newLineAt != -1) {
                    String line = text.substring(0, newLineAt);
                    // Empty pieces from consecutive newlines are skipped here, unlike in the first
                    // loop.
                    if (line.length() > 0) {
                        lines.addElement(line);
                    }
                    /* cut the line and its newline marker from the text */
                    text = (text.substring(newLineAt + breakChars, text.length()));
                } else if (text.length() > 0) {
                    /* no newline char found - add rest of text as another line */
                    lines.addElement(text);
                }
            }
        }

        public final void showPopup(String[] lines) {
            // Popups show only when settings[10] is true, and empty arrays are ignored. Resetting
            // the timer lets a new popup replace the current one for a full 30 frames.
            if (NetworkClient.instance.settings[10] && lines.length > 0) {
                popupTimer = 0;
                popupLines = lines;
            }
        }

        /**
         * Returns whether this canvas was current before the call. With activate set, it also
         * requests the switch, but the returned value still reflects the earlier state.
         */
        public final boolean isCurrentDisplay (boolean activate) {
            boolean isCurrent = IDR.display.getCurrent() == this;
            if (activate && !isCurrent) {
                IDR.display.setCurrent(this);
            }
            return isCurrent;
        }

        /**
         * Requires scrollUpImage to be loaded. The half width rounds down; for example, 7 gives 3.
         */
        public final void loadMetrics() {
            arrowHeight = scrollUpImage.getHeight();
            arrowWidth = scrollUpImage.getWidth();
            arrowHalfWidth = arrowWidth >> 1;
        }
}
