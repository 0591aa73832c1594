/*
 * Follows a character's life on the client against the test server, in name order. The first test
 * enters the game with the first character. The second deletes another character after a confirm.
 * The third creates one through the kind, class, name and stat screens. Each test starts where the
 * previous one left the client, so the order is required.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import server.In;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CharactersTest extends ClientTest
{
    @Test
    public void a_enterTheGameWithTheChosenCharacter() throws Exception
    {
        int mark = server.count();
        enterGame();
        // Entering sends 0xf261 with character 100, which becomes the session id.
        assertEquals(100, server.await(0xf261, mark, 5000).in().i32());
        assertEquals(100, NetworkClient.instance.sessionId);
        assertTrue(NetworkClient.instance.inGame);
        assertEquals(100, server.world.hero.id);
    }

    @Test
    public void b_deleteACharacterAfterConfirming() throws Exception
    {
        // back to the list through the game menu's start menu; the live session skips the login
        press(7);
        shown(GameMenu.class);
        // Game menu row 7 leads back to the start menu while the session stays live.
        choose(7);
        shown(ConnectMenu.class);
        choose(0);
        // Login requests are counted before the form is sent, so the assert below can show that
        // none went out.
        int logins = server.count(0xf100), mark = server.count();
        command(shown(CredentialsForm.class), true);
        ListScreen list = shown(ListScreen.class);
        assertEquals(logins, server.count(0xf100));
        press(3);
        press(3);
        // Row 1 of the list is chosen and OK asks to delete it; the dialog's request names Scout.
        choose(1);
        press(1);
        ConfirmDialog confirm = shown(ConfirmDialog.class);
        assertEquals(0x9070, confirm.dataId);
        In asked = server.await(0xf386, mark, 5000).in();
        assertEquals(0x9070, asked.i32());
        assertEquals("Scout", asked.str());
        press(1);
        // Deletion sends the character id 101.
        assertEquals(101, server.await(0xf262, mark, 5000).in().i32());
        list = shown(ListScreen.class);
        assertEquals(1, list.entries.size());
        assertEquals(1, server.world.heroes().size());
    }

    @Test
    public void c_createACharacterThatStartsInALocation() throws Exception
    {
        int mark = server.count();
        press(2);
        press(1);     // tab 1: new
        // The new tab sends 0xf263 and shows the kinds.
        server.await(0xf263, mark, 5000);
        PickListScreen kinds = shown(PickListScreen.class);
        assertEquals(0x9064, kinds.dataId);
        press(3);
        press(1);     // the second kind
        PickListScreen classes = shown(PickListScreen.class);
        assertEquals(0x9065, classes.dataId);
        // Picking the second kind sends 2.
        assertEquals(2, server.await(0xf471, mark, 5000).in().i32());
        press(1);
        CredentialsForm names = shown(CredentialsForm.class);
        // Choosing the class sends 21, the same value that opens the detail request below.
        assertEquals(21, server.await(0xf472, mark, 5000).in().i32());
        type(names, "Nova", "the brave");
        command(names, true);
        In sent = server.await(0xf473, mark, 5000).in();
        assertEquals("Nova", sent.str());
        InventoryScreen points = shown(InventoryScreen.class);
        assertEquals(0x9006, points.dataId);
        press(3);     // the second look
        press(5);
        press(6);     // one point of the pool to the first stat
        press(1);
        // The finished character goes out with 0x0019 in this order: 21, a skipped byte, the look
        // 0x8121, a skipped byte, both names, then 2, 1 and 6.
        In detail = server.await(0x0019, mark, 5000).in();
        assertEquals(21, detail.i32());
        detail.u8();
        assertEquals(0x8121, detail.u16());
        detail.u8();
        assertEquals("Nova", detail.str());
        assertEquals("the brave", detail.str());
        assertEquals(2, detail.u16());
        assertEquals(1, detail.u16());
        assertEquals(6, detail.i32());
        // The new character's id comes back as the session.
        int session = server.await(0xf261, mark, 5000).in().i32();
        assertEquals(server.world.hero.id, session);
        assertEquals("Nova", server.world.hero.name);
        assertEquals(session, NetworkClient.instance.sessionId);
        // Polls up to 5 s, 100 × 50 ms, for the game's first menu.
        for(int i = 0; i < 100 && !(MainCanvas.instance.getCurrentScreen() instanceof MenuScreen); i++)
            Thread.sleep(50);
        assertEquals(0x9019, MainCanvas.instance.getCurrentScreen().dataId);
        assertEquals(2, server.world.heroes().size());
        // the sheet's summary: both names, the look and the stats as spread
        shown(MenuScreen.class);
        press(7);
        shown(GameMenu.class);
        choose(0);
        ItemSpec summary = (ItemSpec)get(shown(ChartScreen.class), "summary");
        assertEquals("Nova", summary.name);
        assertEquals("the brave", summary.subtitle);
        // The summary repeats the look and the stat value 6 sent in the detail request.
        assertEquals(0x8121, summary.iconId.intValue());
        assertEquals(6, summary.findPrimary(1).value);
    }
}
