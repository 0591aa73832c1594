package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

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
    /**
     * The first character of the account "player" on the server; the tests read and set its fields
     * there directly.
     */
    static World.Hero hero()
    {
        return server.world.heroes.get("player").get(0);
    }

    /** Puts the character into the market town and shows its menu: by entering the game, later by the server's 0xf22b. */
    static MenuScreen visit() throws Exception
    {
        // Set before the menu is asked for. The server answers the location request 0xf222 from
        // these, and visitTravelAndLeave expects 500 and mode 1 back.
        hero().location = 500;
        hero().mode = 1;
        // When not yet in the game, entering it with the character inside location 500 opens that
        // location's menu instead of the map.
        if(!NetworkClient.instance.inGame)
            return enterGame(MenuScreen.class);
        // Taken before the push, so next waits for a screen other than the one shown now.
        Screen old = current();
        server.push(0xf22b, 0, new Out());
        return next(MenuScreen.class, old);
    }

    /** Moves to the icon of this item type in a menu's icon row and returns the screen. */
    static <T extends Screen> T icon(T screen, int type) throws Exception
    {
        // Waits up to 200 × 50 ms = 10 s for the screen to be current, because the search below
        // reads its entries.
        for(int i = 0; i < 200 && current() != screen; i++)
            Thread.sleep(50);
        int at = 0;
        // The type must be among the entries; this search has no bound.
        while(screen.getEntry(at).value != type)
            at++;
        while(screen.cursorIndex != at)
        {
            // Key 3 moves the cursor to the next icon, key 2 to the previous one.
            press(screen.cursorIndex < at ? 3 : 2);
            // a location item with a list of its own asks for it when it is first drawn, and waits for it
            Thread.sleep(60);
            for(int i = 0; i < 200 && current() != screen; i++)
                Thread.sleep(20);
        }
        return screen;
    }

    /** Shows a list item's icon, waits for its list to arrive and returns it. */
    static Vector list(MenuScreen menu, int type, String name) throws Exception
    {
        icon(menu, type);
        // Waits up to 5 s. If the list never comes, null is returned and the caller's size()
        // fails.
        for(int i = 0; i < 100 && (current() != menu || get(menu, name) == null); i++)
            Thread.sleep(50);
        return (Vector)get(menu, name);
    }

    /** Opens the item of this type from a menu with OK and returns the screen it opens. */
    static <T extends Screen> T open(Screen menu, int type, Class<T> opens) throws Exception
    {
        icon(menu, type);
        press(1);
        return next(opens, menu);
    }

    /** Sets the amount in the digit editor shown now, digit by digit from the ones, and gives OK. */
    static void amount(int n) throws Exception
    {
        DigitEditor editor = at(DigitEditor.class);
        // Eight digits, with index 0 the ones; the editor's cursor is taken to start on the ones.
        int[] digits = (int[])get(editor, "digits");
        int last = -1;
        // last is the highest digit that must change, and digits above it are left alone. With all
        // zeros and n = 30, last is 1, the tens.
        for(int i = 0, m = n; i < 8; i++, m /= 10)
            if(m % 10 != digits[i])
                last = i;
        for(int i = 0; i <= last; i++, n /= 10)
        {
            // The steps up from the shown digit to the wanted one; the +10 keeps the result
            // non-negative. From 0 to 8, up is 8.
            int up = (n % 10 - digits[i] + 10) % 10;
            // More than 5 steps up are taken downwards instead. From 0 to 8 that is two presses of
            // key 5 (0, 9, 8), not eight of key 4.
            for(int k = up > 5 ? 10 - up : up; k > 0; k--)
                press(up > 5 ? 5 : 4);
            // Key 2 moves on to the next higher digit, but not after the last digit that changes.
            if(i < last)
                press(2);
        }
        press(1);
    }

    /** A request's payload read as numbers of these sizes (4, 2 or 1 bytes), spaced. */
    static String in(GameServer.Request r, int... sizes)
    {
        server.In in = r.in();
        StringBuilder b = new StringBuilder();
        // Sizes other than 4 or 2 are read as one byte.
        for(int size : sizes)
            b.append(b.length() > 0 ? " " : "").append(size == 4 ? in.i32() : size == 2 ? in.u16() : in.u8());
        return b.toString();
    }

    @Test
    public void visitTravelAndLeave() throws Exception
    {
        // Requests are counted before the visit, so await only matches those sent after it.
        int mark = server.count(), money = hero().money;
        MenuScreen town = visit();
        GameServer.Request r = server.await(0xf222, mark, 5000);
        assertEquals("session, location, mode and flag asked", "100 500 1 1", in(r, 4, 4, 4, 2));
        assertEquals("Market town", get(town, "title"));
        assertEquals(money, get(town, "currentValue"));
        assertEquals(8, town.entries.size());

        // travel: the destinations are asked when the icon is shown, OK goes
        assertEquals(1, list(town, 8, "menuItems").size());
        press(1);
        MenuScreen harbour = next(MenuScreen.class, town);
        assertEquals("100 501", in(server.await(0xf341, mark, 5000), 4, 4));
        assertEquals("Harbour", get(harbour, "title"));
        // The fare to the harbour is 15.
        assertEquals("the fare is paid", money - 15, get(harbour, "currentValue"));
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
        // Marked after the visit, so the 0xf222 awaited is the exits menu's (mode 1006, flag 0),
        // not the town's.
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
        TextHistoryScreen message = at(TextHistoryScreen.class);
        assertEquals("You walk out through the gate.", text(message.lines));
        press(0);
        at(MapCanvas.class);
        assertEquals(0, hero().location);
    }

    /** Gives an amount to a menu item: FIRE opens the digit editor, OK on the item sends the amount. */
    static void give(MenuScreen menu, int type, int amount) throws Exception
    {
        icon(menu, type);
        // Key 6, FIRE, opens the digit editor on the item.
        press(6);
        amount(amount);
        // The editor's OK returns to the menu, and key 1 there sends the amount.
        at(MenuScreen.class);
        press(1);
    }

    @Test
    public void bankAmounts() throws Exception
    {
        int mark = server.count(), money = hero().money;
        MenuScreen bank = open(visit(), 2, MenuScreen.class);
        // deposit 30, withdraw 10: the reply gives the money and the balance
        give(bank, 26, 30);
        at(MenuScreen.class);
        // Deposit and withdrawal send the location before the session; donation and plan send the
        // session first.
        assertEquals("500 100 30", in(server.await(0xf2f8, mark, 5000), 4, 4, 4));
        assertEquals(money - 30, get(bank, "currentValue"));
        // pageCount holds the bank balance: 30 here, then 20 after the withdrawal.
        assertEquals(30, get(bank, "pageCount"));
        give(bank, 27, 10);
        at(MenuScreen.class);
        assertEquals("500 100 10", in(server.await(0xf2f9, mark, 5000), 4, 4, 4));
        assertEquals(money - 20, get(bank, "currentValue"));
        assertEquals(20, get(bank, "pageCount"));
        // donate 7 (0xf311) and set the plan to 12 (0xf4c1), which the cursor of item 40 then starts from
        give(bank, 5, 7);
        at(MenuScreen.class);
        assertEquals("100 500 7", in(server.await(0xf311, mark, 5000), 4, 4, 4));
        // 30 deposited, 10 withdrawn and 7 donated leave 27 less than at the start.
        assertEquals(money - 27, get(bank, "currentValue"));
        give(bank, 40, 12);
        at(MenuScreen.class);
        assertEquals("100 500 12", in(server.await(0xf4c1, mark, 5000), 4, 4, 4));
        assertEquals(12, get(bank, "savedValue"));

        // a deposit over the money is refused with a message, and the money stays
        give(bank, 26, 500);
        TextHistoryScreen message = at(TextHistoryScreen.class);
        assertTrue(text(message.lines), text(message.lines).startsWith("Not enough money"));
        press(0);
        at(MenuScreen.class);
        assertEquals(money - 27, get(bank, "currentValue"));
        // The refused deposit changes the money neither on the screen nor on the server.
        assertEquals(money - 27, hero().money);
    }
}
