package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

import server.GameServer;
import server.Out;
import server.World;

/**
 * Visiting a location (jobs.md 12): the menu of the market town, travel, the ways out, and the amounts the bank
 * takes in its digit editor.
 */
public class LocationsTest extends ClientTest
{
    static World.Hero hero()
    {
        return server.world.heroes.get("player").get(0);
    }

    /** Puts the character into the market town and shows its menu: by entering the game, later by the server's 0xf22b. */
    static MenuScreen visit() throws Exception
    {
        hero().location = 500;
        hero().mode = 1;
        Screen old = current();
        if(NetworkClient.instance.inGame)
            server.push(0xf22b, 0, new Out());
        else
        {
            logIn();
            press(1);
        }
        return next(MenuScreen.class, old);
    }

    /** Waits for a new screen of this class (not the one given) to be shown and ready. */
    @SuppressWarnings("unchecked")
    static <T extends Screen> T next(Class<T> type, Screen old) throws Exception
    {
        for(int i = 0; i < 200; i++)
        {
            Screen screen = current();
            if(screen != old && type.isInstance(screen) && screen.isReady())
                return (T)screen;
            Thread.sleep(50);
        }
        throw new AssertionError("not shown: " + type.getName() + ", but " + current() + " / " + MainCanvas.instance.getCurrentScreen());
    }

    /** Moves to the icon of this item type in a menu's icon row and returns the screen. */
    static <T extends Screen> T icon(T screen, int type) throws Exception
    {
        while(screen.getEntry(screen.cursorIndex).value != type)
            press(3);
        return screen;
    }

    static Object field(Object o, String name) throws Exception
    {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    @Test
    public void visitTravelAndLeave() throws Exception
    {
        int mark = server.count();
        MenuScreen town = visit();
        GameServer.Request r = server.await(0xf222, mark, 5000);
        assertEquals("session, location, mode and flag asked", "100 500 1 1", in(r, 4, 4, 4, 2));
        assertEquals("Market town", field(town, "title"));
        assertEquals(100, field(town, "itemIndex"));
        assertEquals(8, town.entries.size());

        // travel: the destinations are asked when the icon is shown, OK goes
        icon(town, 8);
        server.await(0xf340, mark, 5000);
        press(1);
        MenuScreen harbour = next(MenuScreen.class, town);
        assertEquals("100 501", in(server.await(0xf341, mark, 5000), 4, 4));
        assertEquals("Harbour", field(harbour, "title"));
        assertEquals(85, field(harbour, "itemIndex"));
        assertEquals(501, hero().location);

        // back at the root leaves through 0xf224
        press(0);
        next(MapCanvas.class, harbour);
        server.await(0xf224, mark, 5000);
        assertEquals(0, hero().location);
    }

    static String in(GameServer.Request r, int... sizes)
    {
        server.In in = r.in();
        StringBuilder b = new StringBuilder();
        for(int size : sizes)
            b.append(b.length() > 0 ? " " : "").append(size == 4 ? in.i32() : size == 2 ? in.u16() : in.u8());
        return b.toString();
    }
}
