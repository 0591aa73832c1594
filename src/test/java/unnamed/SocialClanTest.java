/*
 * Drives the client through a whole clan cycle against the test server: Social calls push an
 * invitation or an application to the client, key presses move between screens, and server.await
 * checks each request the client sends after a mark taken from server.count(). The single test
 * runs its steps in a fixed order, each one relying on what the one before left behind: joining
 * and leaving Old Guard, founding Wolves, then the leader's tabs in turn. The two helpers read the
 * clan screen's "clan" field and walk the game menu to its clan entry.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

import server.In;
import server.Social;

/**
 * The clan (job 26): joining one on an invitation and leaving it, founding one at a location, and
 * what its leader does: message, applicants, members, emblem, motto, donation, store, improvements,
 * disbanding.
 */
public class SocialClanTest extends ClientTest
{
    /**
     * Reads the screen's "clan" field through get; the test takes the clan's name, icon id, motto
     * (subtitle) and treasury value from the ItemSpec it holds.
     */
    static ItemSpec clan(ClanScreen screen) throws Exception
    {
        return (ItemSpec)get(screen, "clan");
    }

    /** The clan screen, from the game menu opened at the location (its clan entry is the ninth). */
    static ClanScreen openClan(GameMenu menu) throws Exception
    {
        // Key 5 moves the selection down until row 8 is selected, and key 6 opens it; the loop
        // only ends if the menu has a ninth row.
        while(menu.selectedRow != 8)
            press(5);
        press(6);
        return shown(ClanScreen.class);
    }

    @Test
    public void joinLeaveFoundAndLeadAClan() throws Exception
    {
        // the character is in the town (location 500), whose town hall has the clan founding entry (type 38)
        server.world.heroes.get("player").get(0).location = 500;
        // Place and mode are set on the server's hero before logIn, so the session starts in the
        // town and press(1) opens its menu screen.
        server.world.heroes.get("player").get(0).mode = 1;
        logIn();
        press(1);
        MenuScreen town = shown(MenuScreen.class);

        // an invitation: yes
        int mark = server.count();
        // The mark is taken before the invitation, so the await below only matches the answer sent
        // after it; press(1) answers yes.
        Social.inviteToClan("Old Guard");
        ActionRequest invitation = shown(ActionRequest.class);
        assertEquals(0x907e, invitation.dataId);
        press(1);
        In in = server.await(0xf4d8, mark, 5000).in();
        assertEquals(100, in.i32());
        assertEquals(1, in.i32());
        assertEquals(1, in.u8());
        assertSame(town, shown(MenuScreen.class));
        // a member's view: the clan, leave, members
        press(7);
        GameMenu menu = shown(GameMenu.class);
        ClanScreen clan = openClan(menu);
        // A member sees dataId 0x907c, while the leader's view of the same screen later shows
        // 0x907b.
        assertEquals(0x907c, clan.dataId);
        server.await(0xf4d0, mark, 5000);
        assertEquals("Old Guard", clan(clan).name);
        tab(clan, 2);
        assertEquals("Smith|Mira|Hero", titles((Vector)get(clan, "members")));
        tab(clan, 1);
        press(1);
        assertEquals("Leave Old Guard?", shown(ConfirmDialog.class).lines[0]);
        press(1);
        server.await(0xf4d9, mark, 5000);
        assertSame(menu, shown(GameMenu.class));
        // in no clan now
        press(6);
        assertEquals("You are in no clan", shown(TextHistoryScreen.class).lines[0]);
        press(0);
        shown(GameMenu.class);
        press(0);
        assertSame(town, shown(MenuScreen.class));

        // founding, in the town hall: a taken name is refused, then the name, the emblem, and it costs 50
        MenuScreen hall = LocationsTest.open(town, 17, MenuScreen.class);
        LocationsTest.icon(hall, 38);
        press(1);
        in = server.await(0xf4a0, mark, 5000).in();
        assertEquals(100, in.i32());
        assertEquals(500, in.i32());
        TextInputForm name = shown(TextInputForm.class);
        assertEquals(0x9078, name.dataId);
        assertEquals("Hero's clan", name.input.getString());
        type(name, "Old Guard");
        command(name, true);
        // A taken name is refused with a message and no founding request; press(0) returns to the
        // same form, so the second name can be typed into it.
        assertEquals("There is a clan Old Guard already", shown(TextHistoryScreen.class).lines[0]);
        press(0);
        shown(TextInputForm.class);
        type(name, "Wolves");
        command(name, true);
        PickListScreen emblems = shown(PickListScreen.class);
        assertEquals(0x9079, emblems.dataId);
        assertEquals(3, emblems.entries.size());
        // One press of key 3 before choosing gives emblem 0x8402 here, and the two presses later
        // give 0x8403.
        press(3);
        press(1);
        in = server.await(0xf4a2, mark, 5000).in();
        assertEquals(100, in.i32());
        assertEquals(500, in.i32());
        assertEquals("Wolves", in.str());
        assertEquals(0x8402, in.u16());
        assertSame(hall, shown(MenuScreen.class));
        assertEquals(50, get(hall, "currentValue"));

        // the leader's view
        Social.applyToClan("Trader");
        press(7);
        menu = shown(GameMenu.class);
        clan = openClan(menu);
        assertEquals(0x907b, clan.dataId);
        assertEquals("Wolves", clan(clan).name);
        assertEquals(0x8402, clan(clan).iconId.intValue());
        // a message to the clan: a letter to every member, here the leader alone
        press(1);
        TextInputForm message = shown(TextInputForm.class);
        assertEquals(0x907d, message.dataId);
        type(message, "Meet at noon");
        command(message, true);
        in = server.await(0xf4d5, mark, 5000).in();
        in.i32();
        assertEquals("Meet at noon", in.str());
        assertSame(clan, shown(ClanScreen.class));
        assertTrue(MainCanvas.instance.hasMailIcon);
        // accept the applicant; the members show him the next time
        tab(clan, 1);
        assertEquals("Trader", titles(clan.entries));
        press(1);
        in = server.await(0xf4d6, mark, 5000).in();
        in.i32();
        assertEquals(200, in.i32());
        shown(ClanScreen.class);
        // The screen is left and opened again so that its lists are built anew: no applicants, and
        // Trader among the members.
        press(0);
        shown(GameMenu.class);
        clan = openClan(menu);
        assertEquals("", titles(clan.entries));
        // expel him; oneself cannot be
        tab(clan, 2);
        assertEquals("Hero|Trader", titles((Vector)get(clan, "members")));
        press(1);
        assertEquals("Expel Hero?", shown(ConfirmDialog.class).lines[0]);
        press(1);
        assertEquals("You cannot expel yourself", shown(TextHistoryScreen.class).lines[0]);
        press(0);
        shown(ClanScreen.class);
        // The later awaits count from this new mark.
        mark = server.count();
        // The first expel targets the leader's own row and is refused without a request; key 5
        // then moves the selection to Trader.
        press(5);
        press(1);
        assertEquals("Expel Trader?", shown(ConfirmDialog.class).lines[0]);
        press(1);
        in = server.await(0xf4da, mark, 5000).in();
        in.i32();
        assertEquals(200, in.i32());
        shown(ClanScreen.class);
        assertEquals("Hero", titles((Vector)get(clan, "members")));
        // another emblem
        tab(clan, 3);
        press(1);
        emblems = shown(PickListScreen.class);
        assertEquals(0x907f, emblems.dataId);
        press(3);
        press(3);
        press(1);
        in = server.await(0xf4db, mark, 5000).in();
        in.i32();
        assertEquals(0x8403, in.u16());
        assertSame(clan, shown(ClanScreen.class));
        assertEquals(0x8403, clan(clan).iconId.intValue());
        // the motto
        tab(clan, 4);
        press(1);
        TextInputForm motto = shown(TextInputForm.class);
        assertEquals(0x9080, motto.dataId);
        type(motto, "Howl");
        command(motto, true);
        in = server.await(0xf4dc, mark, 5000).in();
        in.i32();
        assertEquals("Howl", in.str());
        shown(ClanScreen.class);
        assertEquals("Howl", clan(clan).subtitle);
        // a donation moves money to the treasury: 45 (the suggested 10 with its digits raised)
        tab(clan, 5);
        press(6);
        shown(DigitEditor.class);
        for(int i = 0; i < 5; i++)
            press(4);
        press(2);
        for(int i = 0; i < 3; i++)
            press(4);
        press(1);
        shown(ClanScreen.class);
        press(1);
        in = server.await(0xf4dd, mark, 5000).in();
        in.i32();
        assertEquals(45, in.i32());
        shown(ClanScreen.class);
        // The hero keeps 5, and the treasury, read as primary value 61 of the clan, holds 45.
        assertEquals(5, server.world.hero.money);
        assertEquals(45, clan(clan).findPrimary(61).value);
        // take 4 of the 5 potions from the store
        tab(clan, 6);
        press(1);
        PickListScreen store = shown(PickListScreen.class);
        assertEquals(0x9085, store.dataId);
        // The store proposes the whole count of 5; after the editor the request sends item 11 with
        // a count of 4, and 5 − 4 = 1 stays in the store.
        assertEquals(5, ((IntValue)get(store, "editValue")).value);
        press(6);
        shown(DigitEditor.class);
        press(5);
        press(1);
        shown(PickListScreen.class);
        press(1);
        in = server.await(0xf4f1, mark, 5000).in();
        in.i32();
        assertEquals(11, in.i32());
        assertEquals(4, in.i32());
        shown(PickListScreen.class);
        assertEquals(1, ((ItemEntry)store.entries.elementAt(0)).count);
        press(0);
        shown(ClanScreen.class);
        // improvements: the banner is bought, the hall is more than the treasury has
        tab(clan, 7);
        press(1);
        PickListScreen improvements = shown(PickListScreen.class);
        assertEquals(0x9084, improvements.dataId);
        // Each title carries its price: buying the Banner for 40 leaves 45 − 40 = 5 in the
        // treasury, so the Hall at 500 is refused with that amount.
        assertEquals("Banner (40)|Hall (500)", titles(improvements.entries));
        press(1);
        in = server.await(0xf4e1, mark, 5000).in();
        in.i32();
        assertEquals(1, in.i32());
        shown(PickListScreen.class);
        assertEquals("Hall (500)", titles(improvements.entries));
        press(1);
        assertEquals("The treasury has only 5", shown(TextHistoryScreen.class).lines[0]);
        press(0);
        shown(PickListScreen.class);
        press(0);
        shown(ClanScreen.class);
        // disband it
        tab(clan, 8);
        press(1);
        assertEquals("Disband Wolves?", shown(ConfirmDialog.class).lines[0]);
        press(1);
        // Disbanding goes back to the game menu, and its clan entry reports no clan again, as it
        // did after leaving Old Guard.
        server.await(0xf4de, mark, 5000);
        assertSame(menu, shown(GameMenu.class));
        press(6);
        assertEquals("You are in no clan", shown(TextHistoryScreen.class).lines[0]);
    }
}
