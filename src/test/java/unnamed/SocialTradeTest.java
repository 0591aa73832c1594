package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.Vector;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import server.In;
import server.Social;
import server.World;

/**
 * Trade with a player (job 25): the player list, both offers, agreeing, an invitation, leaving a trade; last, the trade of
 * a character created in this run.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SocialTradeTest extends ClientTest
{
    static Vector offer(PagedListScreen screen, String row) throws Exception
    {
        return (Vector)get(screen, row);
    }

    @Test
    public void tradeAnItemWithTheChosenPlayer() throws Exception
    {
        map();
        press(7);
        GameMenu menu = shown(GameMenu.class);
        choose(2);
        ListScreen players = shown(ListScreen.class);
        assertEquals(0x902e, players.dataId);
        assertEquals("Trader|Smith|Mira", titles(players.entries));
        // Smith does not trade: a message, and the list again
        int mark = server.count();
        // Key 5 moves to the second row, Smith.
        press(5);
        press(1);
        server.await(0xf361, mark, 5000);
        assertEquals("Smith does not want to trade", shown(TextHistoryScreen.class).lines[0]);
        press(0);
        assertSame(players, shown(ListScreen.class));
        // Mira, the third row
        mark = server.count();
        // The list kept its cursor on Smith after the refusal, so one more press reaches Mira.
        press(5);
        press(1);
        In in = server.await(0xf361, mark, 5000).in();
        assertEquals(100, in.i32());
        assertEquals(202, in.i32());
        ListScreen trade = shown(ListScreen.class);
        assertEquals(0x9045, trade.dataId);
        // put the first of one's goods in
        press(1);
        FormItem goods = shown(FormItem.class);
        assertEquals(0x9046, goods.dataId);
        assertEquals("Sword|Shield|Potion", titles(goods.entries));
        int sword = goods.getEntry(0).value;
        press(1);
        in = server.await(0xf367, mark, 5000).in();
        in.i32();
        assertEquals(sword, in.i32());
        shown(FormItem.class);
        assertEquals("Shield|Potion", titles(goods.entries));
        // and the shield
        int before = server.count();
        press(1);
        server.await(0xf367, before, 5000);
        shown(FormItem.class);
        assertEquals("Potion", titles(goods.entries));
        press(0);
        shown(ListScreen.class);
        // what one has put in: take the shield out again
        tab(trade, 1);
        press(1);
        FormItem mine = shown(FormItem.class);
        assertEquals(0x9047, mine.dataId);
        assertEquals("Sword|Shield", titles(mine.entries));
        int shield = mine.getEntry(1).value;
        // Key 3 moves to the second entry, the shield.
        press(3);
        press(1);
        in = server.await(0xf368, mark, 5000).in();
        in.i32();
        assertEquals(shield, in.i32());
        shown(FormItem.class);
        assertEquals("Sword", titles(mine.entries));
        press(0);
        shown(ListScreen.class);
        // both offers: Mira's is empty till she puts her herb in
        tab(trade, 2);
        press(1);
        PagedListScreen offers = shown(PagedListScreen.class);
        assertEquals("Sword", titles(offer(offers, "topItems")));
        assertEquals("", titles(offer(offers, "bottomItems")));
        // the description of the item at the cursor
        ItemEntry first = (ItemEntry)offer(offers, "topItems").elementAt(0);
        // The description arrives asynchronously. This polls up to 100 times at 50 ms, about 5
        // seconds, until the labels are set.
        for(int i = 0; i < 100 && first.labels == null; i++)
            Thread.sleep(50);
        assertEquals("A plain iron sword.", first.labels[0]);
        // Counts from here, so the await sees only the request the partner's new offer causes.
        int seen = server.count();
        Social.partnerOffersMore();
        assertEquals(202, server.await(0xf365, seen, 5000).in().i32());
        assertSame(offers, shown(PagedListScreen.class));
        assertEquals("Herb", titles(offer(offers, "bottomItems")));
        int herb = ((ItemBase)offer(offers, "bottomItems").elementAt(0)).value;
        // agree: the offers as seen go out, the trade is done, and the game menu shows again
        press(1);
        in = server.await(0xf362, mark, 5000).in();
        assertEquals(100, in.i32());
        assertEquals(1, in.u8());
        assertEquals(sword, in.i32());
        assertEquals(0, in.u8());
        assertEquals(herb, in.i32());
        assertEquals(1, in.u8());
        assertEquals("Traded with Mira", shown(TextHistoryScreen.class).lines[0]);
        press(0);
        assertSame(menu, shown(GameMenu.class));
        // the herb is one's own now, the sword is not
        press(6);
        shown(ListScreen.class);
        press(5);
        press(5);
        press(1);
        shown(ListScreen.class);
        press(1);
        goods = shown(FormItem.class);
        // The herb is added at the end, and the sword is gone.
        assertEquals("Shield|Potion|Herb", titles(goods.entries));
    }

    @Test
    public void anInvitationOpensTheTradeAndLeavingItClosesIt() throws Exception
    {
        MapCanvas map = map();
        int mark = server.count();
        Social.inviteToTrade("Trader");
        assertEquals("Trader wants to trade with you", shown(TextHistoryScreen.class).lines[0]);
        press(0);
        ListScreen trade = shown(ListScreen.class);
        assertEquals(0x9045, trade.dataId);
        // The map stays as the screen behind the trade. Leaving the trade returns to it and clears
        // it.
        assertSame(map, MainCanvas.instance.secondaryScreen);
        tab(trade, 2);
        press(1);
        PagedListScreen offers = shown(PagedListScreen.class);
        assertEquals("Gem", titles(offer(offers, "bottomItems")));
        press(0);
        shown(ListScreen.class);
        // leaving the trade closes it
        press(0);
        In in = server.await(0xf362, mark, 5000).in();
        assertEquals(100, in.i32());
        // Leaving sends the same request as agreeing, with 0 in place of the 1, and no items.
        assertEquals(0, in.u8());
        assertSame(map, shown(MapCanvas.class));
        assertNull(MainCanvas.instance.secondaryScreen);
    }

    /**
     * Name order runs this test last, after the two above.
     */
    @Test
    public void tradeWithACharacterCreatedInThisRun() throws Exception
    {
        // a new character of the account, in the town where creation puts it; back to the start menu to enter with it
        World.Hero nova = server.world.addHero("player", "Nova");
        nova.location = 500;
        nova.mode = 1;
        map();
        press(7);
        shown(GameMenu.class);
        // Row 7 of the game menu leads back to the connect menu, where the account logs in again.
        choose(7);
        shown(ConnectMenu.class);
        choose(0);
        command(shown(CredentialsForm.class), true);
        shown(ListScreen.class);
        // Two presses of 5 pick the third row of the character list.
        press(5);
        press(5);
        press(1);
        shown(MenuScreen.class);
        // in a location the game menu has no Battles: Trade is its second row
        press(7);
        shown(GameMenu.class);
        choose(1);
        ListScreen players = shown(ListScreen.class);
        assertEquals(0x902e, players.dataId);
        assertEquals("Trader|Smith|Mira", titles(players.entries));
        int mark = server.count();
        press(5);
        press(5);
        press(1);
        In in = server.await(0xf361, mark, 5000).in();
        // The trade request carries the new character's id, so the client trades as the character
        // it entered with.
        assertEquals(nova.id, in.i32());
        assertEquals(202, in.i32());
        assertEquals(0x9045, shown(ListScreen.class).dataId);
    }
}
