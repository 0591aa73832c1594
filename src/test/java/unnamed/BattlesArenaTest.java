/*
 * Fights in the arena location. inArena reaches its menu once, by turning on a setting and
 * entering the game, and afterwards reuses the menu kept in the static field. Each test ends by
 * storing the menu its result leads back to. That way the next call finds the current menu
 * whichever test runs first.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import server.Battles;
import server.In;

/**
 * Location battles (job 21): the stand-in's arena, a location whose menu offers its battle list (PickListScreen
 * 0x901c) and quick battles; the player has turned setting 2 on, so each result shows at once.
 */
public class BattlesArenaTest extends BattlesClientTest
{
    /**
     * Shared between tests; null only before the first test has entered the game.
     */
    static MenuScreen arena;

    /** In the arena's menu: the first test sets setting 2 in the start menu and enters the game there. */
    static MenuScreen inArena() throws Exception
    {
        if(arena == null)
        {
            // Row 3 of the start menu opens the settings.
            at(ConnectMenu.class);
            choose(3);
            at(SettingsPanel.class);
            press(3);
            press(5);
            press(6);
            press(1);
            at(ConnectMenu.class);
            assertTrue(NetworkClient.instance.settings[2]);
            // Three up presses from row 3 wrap down to row 0, the login row: 3, 2, 1, 0.
            for(int i = 0; i < 3; i++)
                press(4);
            // The hero is placed in the arena on the server before entering, so the game opens on
            // that location's menu.
            server.world.heroes.get("player").get(0).location = Battles.ARENA;
            server.world.heroes.get("player").get(0).mode = Battles.ARENA_MODE;
            arena = enterGame(MenuScreen.class);
        }
        else
        {
            arena = at(MenuScreen.class);
            // Steps the cursor back to the first entry so that press(1) picks the same entry in
            // every test.
            while(arena.cursorIndex > 0)
                press(2);
        }
        assertEquals(Battles.ARENA, (int)get(arena, "screenId"));
        return arena;
    }

    @Test
    public void fightABattleOfTheArenaList() throws Exception
    {
        inArena();
        int mark = server.count();
        press(1);
        PickListScreen list = at(PickListScreen.class);
        assertEquals(0x901c, list.dataId);
        // The list request carries the arena id and then 100, the session id that CharactersTest
        // sees after entering the game.
        In asked = server.await(0xf370, mark, 5000).in();
        assertEquals(Battles.ARENA, asked.i32());
        assertEquals(100, asked.i32());
        assertEquals(2, list.entries.size());
        assertEquals(501, list.getEntry(0).value);
        ItemEntry wolves = (ItemEntry)list.getEntry(0);
        assertEquals("Wolf pack", wolves.title);
        assertEquals("2 Wolf pack", wolves.attributes[0].label);
        // The server is then asked about the first entry by its value, 501.
        assertEquals(501, server.await(0xf371, mark, 5000).in().i32());
        assertEquals("Level: 4", ((ItemEntry)list.getEntry(1)).attributes[1].format(false));

        mark = server.count();
        press(1);
        // Fighting sends the arena id, the session and the chosen entry's value, in that order.
        In fight = server.await(0xf373, mark, 5000).in();
        assertEquals(Battles.ARENA, fight.i32());
        assertEquals(100, fight.i32());
        assertEquals(501, fight.i32());
        GridScreen grid = turn();
        assertSame(arena, grid.parent);
        aim(grid, 1, 2);
        press(6);
        grid = turn();
        aim(grid, 2, 3);
        press(6);
        // setting 2: the result opens at once, and leads to the arena's menu anew
        ActionRequest result = at(ActionRequest.class);
        assertEquals("Victory over Wolf pack! Replay to watch it again", text(result));
        MenuScreen back = (MenuScreen)result.parent;
        assertEquals(Battles.ARENA, (int)get(back, "screenId"));
        assertEquals(Battles.ARENA_MODE, (int)get(back, "mode"));
        press(0);
        assertSame(back, at(MenuScreen.class));
        // Kept for the next test's inArena.
        arena = back;
    }

    @Test
    public void huntFromTheArenaMenu() throws Exception
    {
        inArena();
        // A press of 3 before OK moves off the first entry, the battle list.
        press(3);
        int mark = server.count();
        press(1);
        In hunt = server.await(0xf350, mark, 5000).in();
        // Here the session comes before the arena id, the reverse of the list request.
        assertEquals(100, hunt.i32());
        assertEquals(Battles.ARENA, hunt.i32());
        GridScreen grid = turn();
        assertSame(arena, grid.parent);
        ActionRequest result = auto();
        assertEquals("Victory over Boars! Replay to watch it again", text(result));
        MenuScreen back = (MenuScreen)result.parent;
        // The result leads to a new arena menu, not to the one the hunt started from.
        assertTrue(back != arena);
        assertEquals(Battles.ARENA, (int)get(back, "screenId"));
        press(0);
        assertSame(back, at(MenuScreen.class));
        arena = back;
    }
}
