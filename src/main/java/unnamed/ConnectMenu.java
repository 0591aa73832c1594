/*
 * Builds and runs the start menu: it lays out the shared canvas, queues font and UI images and a
 * sound, and on the first pass where the base class reports its resources ready, turns those
 * images into the canvas's bitmap fonts and UI images. Until then primaryFont stays null, and that
 * null is the flag both the constructor and isReady test, so later menus skip the whole set-up.
 * Each update draws five rows starting from string 1. Key or touch input moves the highlight or
 * replaces this screen with the chosen one.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import ru.beldabex.IDR;

/**
 * The start menu: log in, register, change password, settings, leave. Its labels are the title,
 * the rows, the two soft keys, then the character set of the server's font images. On its first ready
 * pass it sets up the canvas layout, fonts and UI images that every screen draws with.
 */
public final class ConnectMenu extends Screen
{
    /* font images: primary, secondary, tertiary, detail, tab, map, history (ids no other screen asks for) */
    private static final int FONT_IDS[] = {28, 29, 30, 31, 32, 33, 34};
    /* UI images, from mailIcon to scrollThumbImage in the order isReady assigns them */
    private static final int FIRST_UI_ID = 16;
    /**
     * Twelve consecutive image ids, FIRST_UI_ID to FIRST_UI_ID + 11, are queued in the constructor
     * and read back in the same order in isReady.
     */
    private static final int UI_COUNT = 12;
    private static final Integer SOUND_ID = new Integer(1);
    private static final int ROWS = 5;

    /**
     * False until onUpdate has called controlPlayer for the sound; refresh clears it so the next
     * update does so again.
     */
    private boolean playing;

    public ConnectMenu(Screen parent)
    {
        super(36867, 4, parent);
        MainCanvas canvas = MainCanvas.instance;
        // Lays out only when no earlier screen did, reusing the canvas's own size and spacing.
        if(!canvas.layoutReady)
            canvas.layout(canvas.screenWidth, canvas.screenHeight, canvas.columnSpacing, canvas.rowSpacing);
        if(canvas.primaryFont == null)
        {
            for(int i = 0; i < FONT_IDS.length; i++)
                queueImage(new Integer(FONT_IDS[i]));
            for(int i = 0; i < UI_COUNT; i++)
                queueImage(new Integer(FIRST_UI_ID + i));
        }
        // Queued on every construction, unlike the images, which are queued only while the fonts
        // are missing.
        queueSound(SOUND_ID);
    }

    public final boolean isReady()
    {
        boolean ready = super.isReady();
        MainCanvas canvas = MainCanvas.instance;
        if(ready && canvas.primaryFont == null)
        {
            // String ROWS + 3, index 8, comes after the title (0), the five rows (1 to 5) and the
            // soft keys (6, 7). It is the character set given to each font built below.
            canvas.statusText = getString(ROWS + 3);
            BitmapFont fonts[] = new BitmapFont[FONT_IDS.length];
            for(int i = 0; i < fonts.length; i++)
                fonts[i] = new BitmapFont(getImage(new Integer(FONT_IDS[i])), canvas.columnSpacing, canvas.rowSpacing - 1, canvas.statusText, -1);
            Image ui[] = new Image[UI_COUNT];
            for(int i = 0; i < UI_COUNT; i++)
                ui[i] = getImage(new Integer(FIRST_UI_ID + i));
            canvas.mailIcon = ui[0];
            canvas.chatIcon = ui[1];
            canvas.itemCursorImage = ui[2];
            canvas.emptyItemImage = ui[3];
            canvas.tileImage = ui[4];
            canvas.buttonImage = ui[5];
            canvas.arrowImage = ui[6];
            canvas.frameImage = ui[7];
            canvas.shadowImage = ui[8];
            canvas.scrollUpImage = ui[9];
            canvas.scrollDownImage = ui[10];
            canvas.scrollThumbImage = ui[11];
            canvas.loadMetrics();
            canvas.secondaryFont = fonts[1];
            canvas.tertiaryFont = fonts[2];
            canvas.detailFont = fonts[3];
            canvas.tabFont = fonts[4];
            canvas.mapFont = fonts[5];
            canvas.historyFont = fonts[6];
            // Assigned last because it is the flag tested above: if any step before it throws, the
            // whole set-up runs again on the next ready pass.
            canvas.primaryFont = fonts[0];
        }
        return ready;
    }

    /* picks up the sound after it was switched on in the settings */
    public final void refresh()
    {
        queueSound(SOUND_ID);
        playing = false;
    }

    public final void onUpdate()
    {
        // Only the first update after construction or refresh touches the player, not every frame.
        if(!playing)
        {
            playing = true;
            controlPlayer(SOUND_ID, false, false);
        }
        drawTitle();
        int y = MainCanvas.instance.headerY;
        for(int i = 0; i < ROWS; i++)
        {
            if(i == selectedRow)
                Screen.drawHighlight(y);
            // Row i shows string i + 1, so rows 0 to 4 use strings 1 to 5.
            MainCanvas.instance.tertiaryFont.drawText(getString(i + 1), MainCanvas.instance.centerX, y, Graphics.TOP | Graphics.HCENTER);
            y += MainCanvas.instance.rowSpacing;
        }
        // The left soft key (string 6) appears only when there is a parent screen, and -1 leaves
        // it out; the right key always uses string 7.
        drawLabels(parent == null ? -1 : ROWS + 1, ROWS + 2, null, null);
    }

    public final boolean onPointer(int x, int y)
    {
        // Touches that handleTouch consumes end here, before the rows are hit-tested.
        if(handleTouch(x, y, -1, -1, true, true, -1, false))
            return true;
        // Maps y to one of the five rows below headerY, each rowSpacing tall; -1 means the touch
        // fell outside them.
        int row = Screen.indexAt(y, MainCanvas.instance.headerY, MainCanvas.instance.rowSpacing, ROWS);
        if(row == -1)
            return false;
        selectedRow = row;
        // Passes action 6 to the canvas, which onKey treats like action 1: open the selected row.
        MainCanvas.instance.setKeyAction(6);
        return true;
    }

    public final void onKey(int action)
    {
        Screen next = null;
        switch(action)
        {
        case 1:
        case 6:
            // Row 0 opens the login form with no parent, rows 1 to 3 open screens given this menu
            // as parent, and row 4 exits, leaving next null.
            if(selectedRow == 0)
                next = new CredentialsForm(36869, null, null, null);
            else if(selectedRow == 1)
                next = new ProfileForm(this);
            else if(selectedRow == 2)
                next = new TextInputScreen(this);
            else if(selectedRow == 3)
                next = new SettingsPanel(this);
            else
                IDR.exit();
            break;
        case 4:
            // Moves up with wrap; adding ROWS - 1 keeps the value non-negative, so row 0 becomes
            // (0 + 4) % 5 = 4.
            selectedRow = (selectedRow + ROWS - 1) % ROWS;
            break;
        case 5:
            // Moves down with wrap: row 4 becomes 5 % 5 = 0.
            selectedRow = (selectedRow + 1) % ROWS;
            break;
        default:
            // Any other action goes to the base class's shared command handling.
            handleCommand(action, 0, 0, true, false, false, false);
        }
        // Null after a move, an exit or a default action, so the screen stays.
        if(next != null)
            MainCanvas.instance.replaceScreen(next);
    }
}
