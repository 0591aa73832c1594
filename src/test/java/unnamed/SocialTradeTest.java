package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import server.GameServer.Request;

public class SocialTradeTest extends ClientTest
{
    static void dump(String what) throws Exception
    {
        Screen s = MainCanvas.instance.getCurrentScreen();
        System.out.println(what + ": " + current() + " / " + s + " tab " + s.cursorIndex + " row " + s.selectedColumn + " entries " + s.entries
            + (s instanceof TextListScreen ? " lines " + java.util.Arrays.toString(((TextListScreen)s).lines) : ""));
    }

    @Test
    public void trade() throws Exception
    {
        enterGame();
        press(7);
        shown(ItemListScreen3.class);
        choose(2);
        ListScreen players = shown(ListScreen.class);
        dump("players");
        press(1);
        Thread.sleep(1000);
        dump("trade");
        press(1);
        Thread.sleep(1000);
        dump("add");
        press(1);
        Thread.sleep(1000);
        dump("added");
        press(0);
        Thread.sleep(500);
        press(3);
        press(3);
        press(1);
        Thread.sleep(1000);
        dump("offer");
        press(1);
        Thread.sleep(1000);
        dump("confirmed");
    }
}
