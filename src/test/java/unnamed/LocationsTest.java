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

    /** Opens the item of this type from a menu with OK and returns the screen it opens. */
    static <T extends Screen> T open(Screen menu, int type, Class<T> opens) throws Exception
    {
        icon(menu, type);
        press(1);
        return next(opens, menu);
    }

    /** Enters an amount in the digit editor shown now, digit by digit from the ones, and gives OK. */
    static void amount(int n) throws Exception
    {
        next(DigitEditor.class, null);
        for(; n > 0; n /= 10)
        {
            for(int i = 0; i < n % 10; i++)
                press(4);
            press(2);
        }
        press(1);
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
        int mark = server.count(), money = hero().money;
        MenuScreen town = visit();
        GameServer.Request r = server.await(0xf222, mark, 5000);
        assertEquals("session, location, mode and flag asked", "100 500 1 1", in(r, 4, 4, 4, 2));
        assertEquals("Market town", field(town, "title"));
        assertEquals(money, field(town, "itemIndex"));
        assertEquals(8, town.entries.size());

        // travel: the destinations are asked when the icon is shown, OK goes
        icon(town, 8);
        server.await(0xf340, mark, 5000);
        press(1);
        MenuScreen harbour = next(MenuScreen.class, town);
        assertEquals("100 501", in(server.await(0xf341, mark, 5000), 4, 4));
        assertEquals("Harbour", field(harbour, "title"));
        assertEquals("the fare is paid", money - 15, field(harbour, "itemIndex"));
        assertEquals(501, hero().location);

        // back at the root leaves through 0xf224
        press(0);
        next(MapCanvas.class, harbour);
        server.await(0xf224, mark, 5000);
        assertEquals(0, hero().location);
    }

    @Test
    public void otherWaysOut() throws Exception
    {
        // the pier (0xf227) leads to the map
        MenuScreen town = visit();
        int mark = server.count();
        MenuScreen exits = open(town, 25, MenuScreen.class);
        assertEquals("session, location, mode and flag asked", "100 500 1006 0", in(server.await(0xf222, mark, 5000), 4, 4, 4, 2));
        icon(exits, 31);
        press(1);
        next(MapCanvas.class, exits);
        assertEquals("100 500", in(server.await(0xf227, mark, 5000), 4, 4));
        assertEquals(0, hero().location);

        // the gate (0xf221) answers with a message, whose back key leads to the map
        exits = open(visit(), 25, MenuScreen.class);
        icon(exits, 23);
        press(1);
        TextHistoryScreen message = next(TextHistoryScreen.class, null);
        assertEquals("You walk out through the gate.", message.lines[0]);
        press(0);
        next(MapCanvas.class, null);
        assertEquals(0, hero().location);
    }

    @Test
    public void bankAmounts() throws Exception
    {
        int mark = server.count(), money = hero().money;
        MenuScreen bank = open(visit(), 2, MenuScreen.class);
        // deposit 30: FIRE opens the digit editor, OK on the item sends the amount
        icon(bank, 26);
        press(6);
        amount(30);
        shown(MenuScreen.class);
        press(1);
        shown(MenuScreen.class);
        assertEquals("500 100 30", in(server.await(0xf2f8, mark, 5000), 4, 4, 4));
        assertEquals(money - 30, field(bank, "itemIndex"));
        assertEquals(30, field(bank, "pageCount"));
        // withdraw 10
        icon(bank, 27);
        press(6);
        amount(10);
        shown(MenuScreen.class);
        press(1);
        shown(MenuScreen.class);
        assertEquals("500 100 10", in(server.await(0xf2f9, mark, 5000), 4, 4, 4));
        assertEquals(money - 20, field(bank, "itemIndex"));
        assertEquals(20, field(bank, "pageCount"));
        // donate 7 (0xf311) and set the plan to 12 (0xf4c1)
        icon(bank, 5);
        press(6);
        amount(7);
        shown(MenuScreen.class);
        press(1);
        shown(MenuScreen.class);
        assertEquals("100 500 7", in(server.await(0xf311, mark, 5000), 4, 4, 4));
        assertEquals(money - 27, field(bank, "itemIndex"));
        icon(bank, 40);
        press(6);
        amount(12);
        shown(MenuScreen.class);
        press(1);
        shown(MenuScreen.class);
        assertEquals("100 500 12", in(server.await(0xf4c1, mark, 5000), 4, 4, 4));
        assertEquals(12, field(bank, "offset"));

        // a deposit over the money is refused with a message, and the money stays
        press(2);
        press(2);
        press(2);
        press(6);
        amount(500);
        shown(MenuScreen.class);
        press(1);
        TextHistoryScreen message = next(TextHistoryScreen.class, null);
        assertTrue(message.lines[0], message.lines[0].startsWith("Not enough money"));
        press(0);
        shown(MenuScreen.class);
        assertEquals(money - 27, field(bank, "itemIndex"));
        assertEquals(money - 27, hero().money);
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
