package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class StartMenuTest extends ClientTest
{
    @Test
    public void startMenuSetsUpTheScreenFromTheServer() throws Exception
    {
        ConnectMenu menu = shown(ConnectMenu.class);
        assertEquals("Log in", menu.getString(1));
        assertEquals(server.CHARSET, MainCanvas.instance.statusText);
        assertNotNull(MainCanvas.instance.tertiaryList);
        assertNotNull(MainCanvas.instance.cursorImage);
        assertEquals(MainCanvas.instance.screenWidth, MainCanvas.instance.viewWidth);
    }

    @Test
    public void eachEntryOpensItsScreenAndBackReturns() throws Exception
    {
        ConnectMenu menu = shown(ConnectMenu.class);
        choose(3);
        SettingsPanel settings = shown(SettingsPanel.class);
        assertSame(menu, settings.parent);
        press(0);
        assertSame(menu, shown(ConnectMenu.class));
    }
}
