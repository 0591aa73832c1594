package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.LocationsTest.hero;
import static unnamed.LocationsTest.icon;
import static unnamed.LocationsTest.in;
import static unnamed.LocationsTest.list;
import static unnamed.LocationsTest.open;
import static unnamed.LocationsTest.visit;

import java.util.Vector;

import org.junit.Test;

/**
 * Offers, quests and the notice board of a location (MenuScreen items 12, 30, 22, 43-47, 32, 14 with ActionRequest
 * 0x901d, 0x9013, 0x9091-0x9095 and CredentialsForm 0x9093), and the town hall's items (42, 49-52: PickListScreen
 * 0x908d, 0x9099, 0x909a, TextInputForm 0x909b, RoomListScreen 0x909c).
 */
public class LocationsBoardTest extends ClientTest
{
    @Test
    public void offersQuestsAndChoices() throws Exception
    {
        // Money is fixed at 100, so the inn's 5 shows as 95 at the end.
        int money = hero().money = 100;
        MenuScreen town = visit();
        int mark = server.count();
        // The mark comes before the board opens, so the list requests it sends are counted.
        MenuScreen board = open(town, 10, MenuScreen.class);
        // an offer: its text, then OK takes it on; it shows among the player's own
        assertEquals("Escort a caravan|Guard the bridge", titles(list(board, 12, "listItems")));
        assertEquals("500 100", in(server.await(0xf390, mark, 5000), 4, 4));
        press(1);
        ActionRequest offer = at(ActionRequest.class);
        assertEquals(0x901d, offer.dataId);
        assertEquals("Escort a caravan: pays 50 when done.", text(offer.lines));
        press(1);
        assertEquals("500 100 611", in(server.await(0xf392, mark, 5000), 4, 4, 4));
        assertEquals("You took on: Escort a caravan", text(at(TextHistoryScreen.class).lines));
        press(0);
        at(MenuScreen.class);
        assertEquals("Escort a caravan", titles(list(board, 30, "ownEntries")));

        // a quest: OK on its text accepts it, and it leaves the list
        assertEquals(2, list(board, 22, "options").size());
        press(1);
        assertEquals("Clear the cellar, for a reward.", text(at(ActionRequest.class).lines));
        press(1);
        assertEquals("100 621", in(server.await(0xf3e2, mark, 5000), 4, 4));
        at(MenuScreen.class);
        assertEquals("Find the lost ring", titles(list(board, 22, "options")));

        // allegiance: the chosen one is marked
        Vector choices = list(board, 32, "choices");
        // The second choice is marked at first; two rows down and OK choose the third, sent as 3.
        assertEquals(1, ((ItemBase)choices.elementAt(1)).value);
        press(5);
        press(5);
        press(1);
        assertEquals("500 100 3", in(server.await(0xf229, mark, 5000), 4, 4, 2));
        at(MenuScreen.class);
        // Only the chosen entry keeps value 1.
        assertEquals("0 0 1", ((ItemBase)choices.elementAt(0)).value + " " + ((ItemBase)choices.elementAt(1)).value + " "
            + ((ItemBase)choices.elementAt(2)).value);

        // a rest at the inn: a message, and 5 less
        icon(board, 14);
        press(1);
        assertEquals("You rest at the inn.", text(at(TextHistoryScreen.class).lines));
        press(0);
        at(MenuScreen.class);
        // The field is compared as an Integer with the boxed int, so a field of another number
        // type would not be equal.
        assertEquals(money - 5, get(board, "currentValue"));
    }

    @Test
    public void noticeBoard() throws Exception
    {
        MenuScreen board = open(visit(), 10, MenuScreen.class);
        // One mark for the whole test; each await finds the first request with its code after it.
        int mark = server.count();
        // post a notice through the two-field form
        icon(board, 45);
        press(1);
        CredentialsForm post = shown(CredentialsForm.class);
        assertEquals(0x9093, post.dataId);
        type(post, "Sale", "Fine goods");
        command(post, true);
        server.In in = server.await(0xf534, mark, 5000).in();
        // Fields in order: session, title, text.
        assertEquals("100 Sale Fine goods", in.i32() + " " + in.str() + " " + in.str());
        board = at(MenuScreen.class);

        // the new notice is on the board; someone else's can't be taken down, one's own can
        assertEquals("Miller: Flour wanted|Hero: Sale", titles(list(board, 46, "rows")));
        // The first row is the miller's notice, which the player may not take down.
        press(1);
        assertEquals(0x9094, at(ActionRequest.class).dataId);
        press(1);
        assertEquals("100 601", in(server.await(0xf535, mark, 5000), 4, 4));
        assertEquals("Only its author can take a notice down", text(at(TextHistoryScreen.class).lines));
        press(0);
        at(MenuScreen.class);
        list(board, 46, "rows");
        // The second row is the player's own notice; OK on its text removes it.
        press(5);
        press(1);
        assertEquals("Sale: Fine goods", text(at(ActionRequest.class).lines));
        press(1);
        at(MenuScreen.class);
        assertEquals("Miller: Flour wanted", titles(list(board, 46, "rows")));

        // respond to the miller's notice; its text then names the player
        icon(board, 47);
        press(1);
        assertEquals(0x9095, at(ActionRequest.class).dataId);
        press(1);
        assertEquals("100 601", in(server.await(0xf536, mark, 5000), 4, 4));
        at(MenuScreen.class);
        list(board, 43, "slots");
        press(1);
        ActionRequest notice = at(ActionRequest.class);
        assertEquals(0x9091, notice.dataId);
        // Lines are joined with spaces because the client wraps text; the last line is the failure
        // message.
        assertTrue(notice.lines[notice.lines.length - 1], String.join(" ", notice.lines).endsWith("Answered by Hero"));
    }

    @Test
    public void townHall() throws Exception
    {
        int money = hero().money = 100;
        MenuScreen hall = open(visit(), 17, MenuScreen.class);
        // the ranking lists the account's characters
        PickListScreen ranking = open(hall, 42, PickListScreen.class);
        assertEquals("1. Hero 100", ranking.getEntry(0).title);
        press(0);
        // the banner: the chosen one is selected, OK chooses another
        int mark = server.count();
        PickListScreen banners = open(at(MenuScreen.class), 49, PickListScreen.class);
        // The chosen banner is at the start, and right once picks the next.
        assertEquals(0, banners.cursorIndex);
        press(3);
        press(1);
        // The two-byte value follows the session.
        assertEquals("100 " + 0x8402, in(server.await(0xf552, mark, 5000), 4, 2));
        at(MenuScreen.class);
        // the race: the kinds of character creation, the current one selected; a change costs 50
        PickListScreen races = open(hall, 50, PickListScreen.class);
        assertEquals("Human", races.getEntry(races.cursorIndex).title);
        press(3);
        press(1);
        assertEquals("100 2", in(server.await(0xf561, mark, 5000), 4, 4));
        at(MenuScreen.class);
        // The race change cost 50.
        assertEquals(money - 50, hero().money);
        // the motto, edited in a form
        icon(hall, 51);
        press(1);
        TextInputForm motto = shown(TextInputForm.class);
        // The form opens with the current motto.
        assertEquals("For the river", motto.input.getString());
        motto.input.setString("Onward");
        command(motto, true);
        server.In in = server.await(0xf571, mark, 5000).in();
        assertEquals("100 Onward", in.i32() + " " + in.str());
        at(MenuScreen.class);
        // the well takes a coin
        RoomListScreen well = open(hall, 52, RoomListScreen.class);
        assertEquals("Throw a coin into the well?", ((String[])get(well, "roomNames"))[0]);
        press(1);
        assertEquals("100", in(server.await(0xf581, mark, 5000), 4));
        at(MenuScreen.class);
        // 50 for the race plus 1 coin for the well.
        assertEquals(money - 51, hero().money);
    }
}
