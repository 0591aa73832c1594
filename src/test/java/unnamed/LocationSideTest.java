package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.LocationsTest.hero;
import static unnamed.LocationsTest.in;
import static unnamed.LocationsTest.open;
import static unnamed.LocationsTest.visit;

import java.util.List;

import org.junit.Test;

import server.GameServer;
import server.In;
import server.Sheet;

/**
 * The jobs reached from a location's menu that belong to other areas: the formation and tactics of the units at the
 * location (jobs.md 19), the last tab of the unit action lists in the location's game menu (20), help inside the
 * location (10), and arriving at the town from the map and going in through its gate (8, 12).
 */
public class LocationSideTest extends ClientTest
{
    static Sheet.Army army()
    {
        return Sheet.army(hero());
    }

    @Test
    public void formationAndTacticsOfTheUnitsAtTheLocation() throws Exception
    {
        MenuScreen barracks = open(visit(), 4, MenuScreen.class);
        Sheet.Unit unit = army().units.get(0);
        // Putting the first unit at column 0, row 0 gives the drag below a known start.
        unit.column = 0;
        unit.row = 0;
        int mark = server.count();
        ItemGridScreen grid = open(barracks, 35, ItemGridScreen.class);
        assertEquals(0x9042, grid.dataId);
        assertEquals("500", in(server.await(0xf301, mark, 5000), 4));
        assertEquals(Sheet.at(hero(), 500).size(), grid.entries.size());
        press(6); // pick up the unit at 0,0, drop it at 2,1
        // From 0,0, right (3) twice and down (5) once reach column 2, row 1.
        press(3);
        press(3);
        press(5);
        press(6);
        mark = server.count();
        press(1);
        In sent = server.await(0xf305, mark, 5000).in();
        at(ItemGridScreen.class);
        // Skips the ints before the unit's id; the two ints after it are its new column and row.
        while(sent.i32() != unit.id)
            sent.i32();
        assertEquals("2 1", sent.i32() + " " + sent.i32());
        assertEquals("2 1", unit.column + " " + unit.row);

        // the tactics: the second role for the unit
        press(0);
        ItemMenu tactics = open(at(MenuScreen.class), 34, ItemMenu.class);
        assertEquals(0x9076, tactics.dataId);
        // Role 0 first, so that role 1 can only come from the press below.
        unit.role = 0;
        // One row down selects the second role, index 1.
        press(5);
        mark = server.count();
        press(1);
        assertEquals(unit.id + " 1", in(server.await(0xf2b2, mark, 5000), 4, 4));
        at(ItemMenu.class);
        assertEquals(1, unit.role);
        assertEquals(1, ((ItemSpec)tactics.getEntry(0)).findPrimary(Sheet.ROLE).value);
    }

    /** OK on the last tab of the unit action lists, and the request it sends. */
    static GameServer.Request station() throws Exception
    {
        ListScreen list = shown(ListScreen.class);
        assertEquals(0x900a, list.dataId);
        // Tab 3 is the last tab.
        tab(list, 3);
        int mark = server.count();
        press(1);
        return server.await(0xf2d4, mark, 5000);
    }

    /** The message shown now; its back key leads on. */
    static String message() throws Exception
    {
        TextHistoryScreen message = at(TextHistoryScreen.class);
        String text = text(message.lines);
        press(0);
        return text;
    }

    @Test
    public void unitsStayAtTheLocationFromTheGameMenu() throws Exception
    {
        MenuScreen town = visit();
        Sheet.Unit swordsman = army().units.get(0), archer = army().units.get(1);
        // Money is set to 100, so the 20 paid for the extra place leaves 80.
        int money = hero().money = 100;
        // the game menu of a location ('9') lists the unit actions third; their last tab asks to leave a unit here
        press(7);
        shown(GameMenu.class);
        choose(2);
        // Fields of 4, 4, 4 and 2 bytes: session 100, the unit, location 500, then 1.
        assertEquals("100 " + swordsman.id + " 500 1", in(station(), 4, 4, 4, 2));
        assertEquals("Swordsman stays here", message());
        ListScreen list = shown(ListScreen.class);
        assertEquals("Archer", titles(list.entries));

        // the one place is taken: a question (0x904b); its first tab swaps the units
        assertEquals("100 " + archer.id + " 500 1", in(station(), 4, 4, 4, 2));
        assertEquals("Every place here is taken", message());
        ListScreen question = shown(ListScreen.class);
        assertEquals(0x904b, question.dataId);
        int mark = server.count();
        press(1);
        // The one-byte 0 is the first tab's answer; the second tab sends 1 below.
        assertEquals("100 " + archer.id + " 0", in(server.await(0xf410, mark, 5000), 4, 4, 1));
        assertEquals("Archer stays here, Swordsman comes with you", message());
        assertEquals("Swordsman", titles(shown(ListScreen.class).entries));
        assertEquals(500, archer.post);
        assertEquals(0, swordsman.post);

        // its second tab buys one more place; with no unit left the client goes back to the location
        station();
        message();
        question = shown(ListScreen.class);
        tab(question, 1);
        mark = server.count();
        press(1);
        assertEquals("100 " + swordsman.id + " 1", in(server.await(0xf410, mark, 5000), 4, 4, 1));
        assertEquals("Swordsman stays here; no unit is left with you", message());
        // Passing the old town skips it, so only the reloaded location menu, a new object,
        // matches.
        MenuScreen back = next(MenuScreen.class, town);
        shown(MenuScreen.class);
        assertEquals("Market town", get(back, "title"));
        assertEquals(500, swordsman.post);
        // The extra place cost 20.
        assertEquals(money - 20, hero().money);
    }

    @Test
    public void helpInsideTheLocation() throws Exception
    {
        MenuScreen town = visit();
        int mark = server.count();
        press(8);
        ActionRequest help = shown(ActionRequest.class);
        assertEquals(0x9004, help.dataId);
        assertEquals("500 1", in(server.await(0xf381, mark, 5000), 4, 2));
        assertEquals("Help for Oakford, a market town (1)", text(help.lines));
        press(0);
        // Back returns to the same MenuScreen object.
        assertEquals(town, at(MenuScreen.class));
    }

    @Test
    public void arrivingAtTheTownGoesInThroughTheGate() throws Exception
    {
        MapAreaTest.onMap();
        int mark = server.count();
        // the town lies west of the start: walk onto it
        for(int i = 0; i < 3; i++)
            press(2);
        press(6);
        MenuScreen town = shown(MenuScreen.class);
        // from outside the town offers only its gate: the client goes in (0xf221) and asks for the menu inside
        List<GameServer.Request> menus = sent(0xf222, mark);
        // Two menu requests: one from outside (last field 0) before going in, and one from inside
        // (1) after 0xf221.
        assertEquals(2, menus.size());
        assertEquals("100 500 1 0", in(menus.get(0), 4, 4, 4, 2));
        assertEquals("100 500", in(server.await(0xf221, mark, 5000), 4, 4));
        assertEquals("100 500 1 1", in(menus.get(1), 4, 4, 4, 2));
        assertEquals(500, hero().location);
        assertEquals("Market town", get(town, "title"));
        // The town's menu inside has 8 entries.
        assertEquals(8, town.entries.size());
    }
}
