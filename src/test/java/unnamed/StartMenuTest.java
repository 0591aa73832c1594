package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Name order runs a_, b_ and c_ in turn, and c_ must come last because it shuts the program down.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartMenuTest extends ClientTest
{
    @Test
    public void a_startMenuSetsUpTheScreenFromTheServer() throws Exception
    {
        ConnectMenu menu = shown(ConnectMenu.class);
        assertEquals("Log in", menu.getString(1));
        assertEquals(server.CHARSET, MainCanvas.instance.statusText);
        assertNotNull(MainCanvas.instance.tertiaryFont);
        assertNotNull(MainCanvas.instance.scrollThumbImage);
        assertEquals(MainCanvas.instance.screenWidth, MainCanvas.instance.viewWidth);
    }

    @Test
    public void b_eachEntryOpensItsScreenAndBackReturns() throws Exception
    {
        Class<?>[] forms = {CredentialsForm.class, ProfileForm.class, TextInputScreen.class};
        for(int row = 0; row < forms.length; row++)
        {
            // The selection is reset first, so choose(row) counts from the top row.
            top(shown(ConnectMenu.class));
            choose(row);
            BaseFormScreen form = shown(forms[row].asSubclass(BaseFormScreen.class));
            command(form, false);
        }
        ConnectMenu menu = top(shown(ConnectMenu.class));
        choose(3);
        SettingsPanel settings = shown(SettingsPanel.class);
        // Settings keeps the menu itself as its parent, which is why Back shows the same instance
        // again.
        assertSame(menu, settings.parent);
        press(0);
        assertSame(menu, shown(ConnectMenu.class));
    }

    /** Moves the menu's selection up to its first row. */
    static ConnectMenu top(ConnectMenu menu) throws Exception
    {
        while(menu.selectedRow > 0)
            press(4);
        return menu;
    }

    @Test
    public void c_leavingEndsTheProgram() throws Exception
    {
        top(shown(ConnectMenu.class));
        choose(4);
        // The flags are read only after 300 ms, so the test passes only if both are cleared within
        // that time.
        Thread.sleep(300);
        assertFalse(MainCanvas.instance.running);
        assertFalse(NetworkClient.instance.running);
    }
}
