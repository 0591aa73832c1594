package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Color;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

import server.GameServer.Request;
import server.In;

/** Chat (job 23): the chat screen from the map and from another screen, lines sent and coming back. */
public class SocialChatTest extends ClientTest
{
    /**
     * The newest chat line is always the last element of the client's list.
     */
    static ItemBase lastLine()
    {
        return (ItemBase)NetworkClient.instance.chatLines.lastElement();
    }

    static TextField input(ChatScreen chat) throws Exception
    {
        return (TextField)get(chat, "inputField");
    }

    /** Whether the log shows a pixel in the colour of the stand-in's font image of this id. */
    static boolean logShowsFont(ChatScreen chat, int fontId) throws Exception
    {
        Image log = ((ImageItem)get(chat, "logItem")).getImage();
        int[] rgb = new int[log.getWidth() * log.getHeight()];
        log.getRGB(rgb, 0, log.getWidth(), 0, 0, log.getWidth(), log.getHeight());
        // The hue is fontId * 37 % 100 / 100, at saturation 0.5 and brightness 1. For font 14, 14
        // * 37 = 518, which gives hue 0.18. Alpha is masked off on both sides, so pixels compare
        // on their RGB alone.
        int colour = Color.getHSBColor((fontId * 37 % 100) / 100f, 0.5f, 1f).getRGB() & 0xffffff;
        for(int p : rgb)
            if((p & 0xffffff) == colour)
                return true;
        return false;
    }

    @Test
    public void aLineSentFromTheMapComesBackInTheFontOfItsKind() throws Exception
    {
        MapCanvas map = map();
        // Requests are awaited from this count on, so requests sent before the chat opened cannot
        // satisfy the waits below.
        int mark = server.count();
        press(9);
        ChatScreen chat = shown(ChatScreen.class);
        // Opening the chat is itself a request (0xf3a4), sent before anything is typed.
        assertEquals(100, server.await(0xf3a4, mark, 5000).in().i32());
        type(chat, "hello all");
        command(chat, true);
        Request line = server.await(0xf3ab, mark, 5000);
        assertEquals(100, line.in().i32());
        // The line comes back asynchronously, so the checks below wait for it to land in the list.
        Thread.sleep(300);
        // to everyone: code 0xf3a9, the font of image 14
        assertEquals("Hero:hello all", lastLine().title);
        assertEquals(0xf3a9, lastLine().value);
        assertEquals("", input(chat).getString());
        assertTrue(logShowsFont(chat, 14));
        assertFalse(logShowsFont(chat, 15));
        // to one player: code 0xf3aa, image 15; the "name prefix stays in the field for the next line
        type(chat, "\"Trader psst");
        command(chat, true);
        Thread.sleep(300);
        assertEquals("Hero>Trader:psst", lastLine().title);
        assertEquals(0xf3aa, lastLine().value);
        assertEquals("\"Trader ", input(chat).getString());
        assertTrue(logShowsFont(chat, 15));
        assertTrue(MainCanvas.instance.hasChatIcon);
        // leaving says so and clears the chat icon
        mark = server.count();
        command(chat, false);
        assertEquals(100, server.await(0xf3a5, mark, 5000).in().i32());
        assertSame(map, shown(MapCanvas.class));
        assertFalse(MainCanvas.instance.hasChatIcon);
    }

    @Test
    public void keyZeroOnAnotherScreenOpensTheChatAndAnEmptyLineChangesNothing() throws Exception
    {
        map();
        press(7);
        shown(GameMenu.class);
        choose(2);
        ListScreen players = shown(ListScreen.class);
        int mark = server.count();
        press(9);
        ChatScreen chat = shown(ChatScreen.class);
        // The chat remembers the screen it was opened from, and closing it returns there instead
        // of to the map.
        assertSame(players, chat.parent);
        int lines = NetworkClient.instance.chatLines.size();
        // the empty line goes out all the same; the stand-in says nothing to it
        command(chat, true);
        In line = server.await(0xf3ab, mark, 5000).in();
        // Skips the leading int to reach the text.
        line.i32();
        assertEquals("", line.str());
        Thread.sleep(300);
        // No line was added for the empty text.
        assertEquals(lines, NetworkClient.instance.chatLines.size());
        assertSame(chat, current());
        command(chat, false);
        assertSame(players, shown(ListScreen.class));
    }
}
