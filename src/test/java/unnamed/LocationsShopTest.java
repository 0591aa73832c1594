package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.LocationsTest.amount;
import static unnamed.LocationsTest.hero;
import static unnamed.LocationsTest.in;
import static unnamed.LocationsTest.open;
import static unnamed.LocationsTest.visit;

import org.junit.Test;

import server.GameServer;

/**
 * The shops of a location (jobs.md 13): the market, the exchange and the other kinds of FormItem, and the supplies
 * (ItemMenu 0x900f); the goods move between the stand-in's shops and the player, and the money changes.
 */
public class LocationsShopTest extends ClientTest
{
    /**
     * Throws ClassCastException if the entry is not an ItemEntry.
     */
    static ItemEntry entry(Screen screen, int i)
    {
        return (ItemEntry)screen.getEntry(i);
    }

    /** Gives OK on a shop and waits for the request it sends and for the shop to show again, reloaded. */
    static GameServer.Request act(int code, int length) throws Exception
    {
        int mark = server.count();
        press(1);
        GameServer.Request r = server.await(code, mark, 5000);
        // The payload length pins the number of 4-byte fields: 12 bytes is three, 16 four, 20
        // five.
        assertEquals("payload of " + Integer.toHexString(code), length, r.data.length);
        // Waits for the reloaded shop before the test reads its entries.
        at(FormItem.class);
        return r;
    }

    @Test
    public void buyAtTheMarketAndSellBack() throws Exception
    {
        int money = hero().money = 200;
        MenuScreen shops = open(visit(), 3, MenuScreen.class);
        int mark = server.count();
        FormItem market = open(shops, 19, FormItem.class);
        // The market sends the location before the session; the exchange below sends the session
        // first.
        assertEquals("location, session, category", "500 100 1", in(server.await(0xe2e0, mark, 5000), 4, 4, 2));
        assertEquals("Sword", entry(market, 0).title);
        assertEquals("in stock", 3, entry(market, 0).value2);
        assertEquals("price", 20, entry(market, 0).count);
        // '#' sets the amount, at first all in stock; here by touching the arrows under and over the digit: down twice,
        // up once. OK buys (sendQuadValue: location, session, good, amount)
        press(11);
        // The amount starts at 3, everything in stock.
        int[] digits = (int[])get(at(DigitEditor.class), "digits");
        assertEquals(3, digits[0]);
        MainCanvas c = MainCanvas.instance;
        // For example, with columnSpacing 10 the tap is at centerX + 4 × 12 − 5 = centerX + 43; up
        // and down lie 1.5 rows from centerY, 30 px with rowSpacing 20.
        int x = c.centerX + 4 * (c.columnSpacing + 2) - (c.columnSpacing >> 1);
        int up = c.centerY - c.rowSpacing * 3 / 2, down = c.centerY + c.rowSpacing * 3 / 2;
        // Each step is the tap's y and the digit expected after it: 3 → 2 → 1 → 2.
        for(int[] step : new int[][] {{down, 2}, {down, 1}, {up, 2}})
        {
            MapAreaTest.tap(x, step[0]);
            // Taps are handled on another thread, so the digit is polled for up to 5 s.
            until(() -> digits[0] == step[1]);
        }
        press(1);
        at(FormItem.class);
        // Good 11, amount 2: 2 × 20 = 40 paid.
        assertEquals("500 100 11 2", in(act(0xf2e1, 16), 4, 4, 4, 4));
        assertEquals("left in stock", 1, entry(market, 0).value2);
        // The label shows the money as text.
        assertEquals(String.valueOf(money - 40), get(market, "label"));
        assertEquals(money - 40, hero().money);

        // the two swords are in the pack the sell shop lists; selling one gives half its price
        press(0);
        FormItem sell = open(shops, 28, FormItem.class);
        assertEquals("Sword", entry(sell, 0).title);
        assertEquals(2, entry(sell, 0).value2);
        press(11);
        amount(1);
        at(FormItem.class);
        // Selling one sword returns half of 20, so 160 becomes 170, money − 30.
        assertEquals("500 100 11 1", in(act(0xf2f3, 16), 4, 4, 4, 4));
        assertEquals(1, entry(sell, 0).value2);
        assertEquals(money - 30, hero().money);
    }

    @Test
    public void bidAtTheExchange() throws Exception
    {
        int money = hero().money = 200;
        MenuScreen shops = open(visit(), 3, MenuScreen.class);
        int mark = server.count();
        FormItem exchange = open(shops, 18, FormItem.class);
        assertEquals("session, location, category", "100 500 1", in(server.await(0xf2e2, mark, 5000), 4, 4, 2));
        assertEquals("Shield", entry(exchange, 0).title);
        // FIRE sets the price, '#' the amount; OK sends both (sendQuintValue)
        press(6);
        amount(10);
        at(FormItem.class);
        press(11);
        amount(1);
        at(FormItem.class);
        mark = server.count();
        press(1);
        GameServer.Request r = server.await(0xf2e3, mark, 5000);
        assertEquals(20, r.data.length);
        // Price 10, amount 1.
        assertEquals("500 100 13 10 1", in(r, 4, 4, 4, 4, 4));
        // under the asked price the bid is refused, and nothing changes
        TextHistoryScreen message = at(TextHistoryScreen.class);
        assertTrue(text(message.lines), text(message.lines).startsWith("Bid refused"));
        press(0);
        at(FormItem.class);
        assertEquals(money, hero().money);
        press(6);
        amount(16);
        at(FormItem.class);
        // At 16 the bid is taken: 16 paid and the stock falls to 3.
        assertEquals("500 100 13 16 1", in(act(0xf2e3, 20), 4, 4, 4, 4, 4));
        assertEquals(3, entry(exchange, 0).value2);
        assertEquals(money - 16, hero().money);
    }

    @Test
    public void otherShops() throws Exception
    {
        int money = hero().money = 200;
        MenuScreen shops = open(visit(), 3, MenuScreen.class);
        // the smithy forges one sword: price and work
        FormItem shop = open(shops, 20, FormItem.class);
        assertEquals("500 100 11", in(act(0xf2e5, 12), 4, 4, 4));
        // The expected money is updated in place and later checks build on it: 200 − 25 = 175,
        // then 160, 100 and 88.
        assertEquals(money -= 25, hero().money);
        // '*' asks for the description of a good
        int mark = server.count();
        // Action 10 is the '*' key.
        press(10);
        assertEquals(11, server.await(0xf2ec, mark, 5000).in().i32());
        shop = at(FormItem.class);
        assertEquals("Sword: 20 coins a piece", text(entry(shop, 0).labels));
        // the auction sells at the asked price (sendQuintValue too)
        press(0);
        shop = open(shops, 41, FormItem.class);
        press(11);
        amount(1);
        at(FormItem.class);
        assertEquals("500 100 13 15 1", in(act(0xe2e1, 20), 4, 4, 4, 4, 4));
        assertEquals(money -= 15, hero().money);
        // the stable sells a horse
        press(0);
        shop = open(shops, 29, FormItem.class);
        assertEquals("Horse", entry(shop, 0).title);
        press(11);
        amount(1);
        at(FormItem.class);
        assertEquals("500 100 31 1", in(act(0xf2f5, 16), 4, 4, 4, 4));
        assertEquals(money -= 60, hero().money);
        // The only horse was bought, so the list is empty.
        assertEquals(0, shop.entries.size());
        // the tailor: the robe is bought and worn
        press(0);
        shop = open(shops, 39, FormItem.class);
        // Right once moves to the robe, the second entry.
        assertEquals("the cloak is worn", 1, entry(shop, 0).level);
        press(3);
        assertEquals("500 100 42", in(act(0xf4b3, 12), 4, 4, 4));
        assertEquals(money -= 12, hero().money);
        assertEquals(1, entry(shop, 1).level);
        assertEquals("Wearing the Robe", get(shop, "hint"));
        // the bazaar takes tokens, not money
        press(0);
        shop = open(shops, 53, FormItem.class);
        // The label counts tokens, 3 before and 2 after; money stays the same.
        assertEquals("3", get(shop, "label"));
        press(11);
        amount(1);
        at(FormItem.class);
        assertEquals("500 100 11 1", in(act(0xf591, 16), 4, 4, 4, 4));
        assertEquals("2", get(shop, "label"));
        assertEquals(money, hero().money);
        // supplies: FIRE sets how many more to carry, OK sends the new count
        press(0);
        ItemMenu supplies = open(shops, 1, ItemMenu.class);
        press(6);
        amount(5);
        at(ItemMenu.class);
        mark = server.count();
        press(1);
        // The new count is 15 after 5 more; the 5 added cost 5 in all.
        assertEquals("100 51 15", in(server.await(0xf291, mark, 5000), 4, 4, 4));
        at(ItemMenu.class);
        assertEquals(15, ((ItemSpec)supplies.getEntry(0)).findPrimary(26).value);
        assertEquals(money - 5, hero().money);
    }
}
