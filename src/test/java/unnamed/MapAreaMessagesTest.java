package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

import server.MapArea;
import server.Out;

/**
 * The server's own messages in the game: texts shown in the message screen, the mail and chat
 * icons, chat pop-ups, and a fatal server error, which ends the session (so it comes last, in
 * the one test of this class).
 */
public class MapAreaMessagesTest extends ClientTest
{
    /**
     * The lines of the chat pop-up shown now, or null when none is shown.
     */
    static String[] popup() throws Exception
    {
        return (String[])get(MainCanvas.instance, "popupLines");
    }

    @Test
    public void messagesIconsPopUpsAndAFatalError() throws Exception
    {
        // before the game: a notice (0xf00c) shows, a game message (0xf279) is not for the start menu
        ConnectMenu start = shown(ConnectMenu.class);
        // Pushed first, so only the notice pushed after it may appear in the message screen.
        server.push(0xf279, 0, new Out().u8(1).str("Not yet"));
        server.push(0xf00c, 0, new Out().str("Welcome to the stand-in"));
        TextHistoryScreen message = shown(TextHistoryScreen.class);
        assertEquals("Welcome to the stand-in", text(message.lines));
        press(0);
        // Back returns to the very same start menu, not a new one.
        assertSame(start, shown(ConnectMenu.class));

        MapCanvas map = enterGame();
        server.push(0xf00c, 0, new Out().str("The server restarts at noon"));
        final TextHistoryScreen messages = shown(TextHistoryScreen.class);
        assertEquals("The server restarts at noon", text(messages.lines));
        assertSame(map, messages.parent);
        // a second message goes over the first; back shows the first again, then the map
        server.push(0xf279, 0, new Out().u8(1).str("Ulf has left the game"));
        until(() -> text(messages.lines).equals("Ulf has left the game"));
        // Leaves time for a second message screen to open if one were made; the first screen must
        // be reused.
        Thread.sleep(100);
        assertSame(messages, shown(TextHistoryScreen.class));
        press(0);
        assertEquals("The server restarts at noon", text(messages.lines));
        press(0);
        assertSame(map, shown(MapCanvas.class));

        // new mail lights the left icon, a chat line the right one and pops up
        assertFalse(MainCanvas.instance.hasMailIcon);
        server.push(0xf3bf, 0, new Out());
        until(() -> MainCanvas.instance.hasMailIcon);
        assertFalse(MainCanvas.instance.hasChatIcon);
        server.push(0xf3a8, 0, new Out().i32(7).str("Ulf").str("hello"));
        until(() -> MainCanvas.instance.hasChatIcon);
        assertEquals("Ulf:hello", popup()[0]);
        Vector lines = NetworkClient.instance.chatLines;
        assertEquals("Ulf:hello", ((ItemBase)lines.lastElement()).title);
        assertEquals(0xf3a8, ((ItemBase)lines.lastElement()).value);
        // the pop-up goes after a while, and with setting 10 off none comes
        until(() -> popup() == null);
        // With setting 10 off, the next chat line is still kept but no longer pops up.
        NetworkClient.instance.settings[10] = false;
        server.push(0xf3aa, 0, new Out().i32(8).str("Ida").str("hi all"));
        until(() -> "Ida:hi all".equals(((ItemBase)lines.lastElement()).title));
        // Gives a pop-up time to appear before asserting that none did.
        Thread.sleep(100);
        assertNull(popup());
        assertSame(map, current());

        // the server ended the session: the map asks for a character that is not in play (kind 1)
        server.world.hero = null;
        int mark = server.count();
        MapArea.of(server).toMap();
        server.await(0xf21c, mark, 2000);
        until(() -> current() instanceof MessageScreen);
        String[] error = (String[])get(current(), "lines");
        assertEquals("Server error:", error[0]);
        assertEquals("No character in play", error[1]);
        // After the error, the ended session asks for no chunks (0xf211).
        Thread.sleep(200);
        assertTrue(sent(0xf211, mark).isEmpty());
    }
}
