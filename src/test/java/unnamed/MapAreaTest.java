package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;
import java.util.concurrent.Callable;

import org.junit.Test;

import server.GameServer.Request;
import server.In;
import server.MapArea;

/**
 * The world map after entering the game (MapCanvas): walking, the locations on it, the live
 * updates of its entities, the world and region maps, inspect and help, and the game menu.
 * Each test starts on a fresh map at (10,10), the stand-in sending the player back to the map.
 */
public class MapAreaTest extends ClientTest
{
    /**
     * The session id the server hands out; every request checked here starts with it.
     */
    static final int SESSION = 100;

    static MapArea area()
    {
        return MapArea.of(server);
    }

    /** The map, freshly loaded with the player at (10,10) on it. */
    static MapCanvas onMap() throws Exception
    {
        // Only the first test enters the game. Later tests put the player back at (10,10) outside
        // any location and ask for a new map.
        if(NetworkClient.instance == null || !NetworkClient.instance.inGame)
            return enterGame();
        server.world.hero.x = 10;
        server.world.hero.y = 10;
        server.world.hero.location = 0;
        return toMap();
    }

    /** Has the stand-in send the player to the map (0xf22b) and waits for the new map. */
    static MapCanvas toMap() throws Exception
    {
        // Taken first, so the wait below ends only on a new map.
        final MapCanvas old = MainCanvas.instance.mapScreen;
        area().toMap();
        until(new Callable<Boolean>()
        {
            public Boolean call() throws Exception
            {
                Screen screen = current();
                if(!(screen instanceof MapCanvas) || screen == old)
                    return false;
                // isReady is read while holding the lock of MainCanvas.instance, so any block that
                // holds that lock has finished first.
                synchronized(MainCanvas.instance)
                {
                    return screen.isReady();
                }
            }
        });
        return (MapCanvas)current();
    }

    /**
     * Waits till a screen of this class is opened and returns it: shown, behind the splash, or
     * behind a message shown over it.
     */
    static Screen opened(Class<?> type) throws Exception
    {
        Screen s = null;
        // Waits up to 100 × 50 ms = 5 s.
        for(int i = 0; i < 100; i++)
        {
            s = MainCanvas.instance.getCurrentScreen();
            // A message shown over the screen is looked through to the screen beneath it.
            s = s instanceof TextHistoryScreen ? s.parent : s;
            if(type.isInstance(s))
                return s;
            Thread.sleep(50);
        }
        throw new AssertionError("not opened: " + type.getName() + ", but " + s);
    }

    static int intField(Object o, String name) throws Exception
    {
        return ((Integer)get(o, name)).intValue();
    }

    /** The entity the client keeps under this id, or null. */
    static SpriteObject seen(MapCanvas map, int id) throws Exception
    {
        Vector entities = (Vector)get(map, "entities");
        // Scanned while holding the map's lock, so code that locks the map cannot change the list
        // between size and elementAt.
        synchronized(map)
        {
            for(int i = 0; i < entities.size(); i++)
                if(((SpriteObject)entities.elementAt(i)).frameId == id)
                    return (SpriteObject)entities.elementAt(i);
        }
        return null;
    }

    static void press(int action, int times) throws Exception
    {
        for(int i = 0; i < times; i++)
            press(action);
    }

    /** Touches the screen there and waits till the touch is handled. */
    static void tap(int x, int y) throws Exception
    {
        MainCanvas.instance.pointerPressed(x, y);
        // Polls until the canvas records the touch (pointerState 1), then gives it 120 ms to act.
        until(() -> ((Byte)get(MainCanvas.instance, "pointerState")).byteValue() == 1);
        Thread.sleep(120);
    }

    static void heroAt(final int x, final int y) throws Exception
    {
        until(new Callable<Boolean>()
        {
            public Boolean call()
            {
                return server.world.hero.x == x && server.world.hero.y == y;
            }
        });
    }

    @Test
    public void walkAroundTheWallToTheChosenCellAndLoadTheChunksAhead() throws Exception
    {
        MapCanvas map = onMap();
        int mark = server.count();
        // no way onto the rock two cells east
        press(3, 2);
        press(6);
        // No walk may be asked for within 300 ms.
        Thread.sleep(300);
        assertTrue(sent(0xf219, mark).isEmpty());
        // round it to the cell behind
        press(3, 2);
        // Four cells east of the player is cell 14, shown at column 9.
        assertEquals(9, intField(map, "cursorX"));
        press(6);
        heroAt(14, 10);
        // the client found its way round the rock wall at x 12, step by step to the next cell
        int x = 10, y = 10;
        // Each step must go to an open cell at most one cell from the last, diagonals included,
        // starting from (10,10).
        for(Request r : sent(0xf219, mark))
        {
            In in = r.in();
            assertEquals(SESSION, in.i32());
            int nx = in.i32(), ny = in.i32();
            assertTrue(nx + "," + ny, MapArea.open(nx, ny) && Math.abs(nx - x) <= 1 && Math.abs(ny - y) <= 1);
            x = nx;
            y = ny;
        }
        assertEquals(14, x);
        // the chunks east of the old view were asked for the next map (marks 10 to 18)
        boolean east = false;
        for(Request r : sent(0xf211, mark))
        {
            In in = r.in();
            assertEquals(SESSION, in.i32());
            east |= in.i32() >= 17 && r.id >= 10 && r.id <= 18;
        }
        assertTrue(east);
        // on arrival the map is scrolled so that the player stands in the middle again
        until(() -> intField(map, "cursorX") == 5 && ((TileGrid)get(map, "map")).scrollX == 9);
        assertEquals(14, seen(map, SESSION).x);
    }

    @Test
    public void entitiesThatLeftTheViewShowAgainWhenThePlayerWalksBack() throws Exception
    {
        MapCanvas map = onMap();
        assertNotNull(seen(map, 601));
        // south till the wolf and the pond are out of the 13x13 view
        press(5, 6);
        press(6);
        heroAt(10, 16);
        // Waits for the view to centre again, because cursor moves count from the player's row.
        until(() -> intField(map, "cursorY") == 6);
        press(5, 6);
        press(6);
        heroAt(10, 22);
        until(() -> intField(map, "cursorY") == 6 && seen(map, 601) == null && seen(map, 700) == null);
        // and back: the steps' answers bring them again
        press(4, 6);
        press(6);
        heroAt(10, 16);
        until(() -> seen(map, 601) != null && seen(map, 700) != null);
        assertEquals(8, seen(map, 601).x);
    }

    @Test
    public void walkingIntoTheTownOpensItThenTheServerSendsThePlayerBack() throws Exception
    {
        onMap();
        int mark = server.count();
        // Three cells west, onto the town at (8,10).
        press(2, 3);
        press(6);
        heroAt(8, 10);
        Screen menu = opened(MenuScreen.class);
        assertEquals(500, intField(menu, "screenId"));
        assertEquals(1, intField(menu, "mode"));
        // Entering a location drops the map, and coming back builds a new one.
        assertNull(MainCanvas.instance.mapScreen);
        In in = server.await(0xf222, mark, 2000).in();
        assertEquals(SESSION, in.i32());
        assertEquals(500, in.i32());
        assertEquals(1, in.i32());
        // in through the gate (0xf221), then out of the town again, 0xf22b: a new map, with the player where the server has it
        until(() -> server.world.hero.location == 500);
        server.world.hero.location = 0;
        mark = server.count();
        MapCanvas map = toMap();
        assertEquals(SESSION, server.await(0xf21c, mark, 2000).in().i32());
        assertSame(map, MainCanvas.instance.mapScreen);
        // The player is back where he stood when entering, at x 8.
        assertEquals(8, seen(map, SESSION).x);
    }

    @Test
    public void aPlayerInsideALocationGetsItsMenuInsteadOfTheMap() throws Exception
    {
        onMap();
        server.world.hero.location = 500;
        server.world.hero.mode = 1;
        int mark = server.count();
        area().toMap();
        Screen menu = opened(MenuScreen.class);
        assertEquals(500, intField(menu, "screenId"));
        assertEquals(1, intField(menu, "mode"));
        // No chunks are asked for, because the menu is shown instead of the map.
        assertTrue(sent(0xf211, mark).isEmpty());
    }

    @Test
    public void liveUpdatesMoveChangeAddAndRemoveEntities() throws Exception
    {
        final MapCanvas map = onMap();
        MapArea area = area();
        area.move(600, 12, 14);
        until(() -> seen(map, 600).x == 12);
        area.pace(600, 50, true);
        until(() -> seen(map, 600).stepPercent == 50 && seen(map, 600).mirrored);
        int mark = server.count();
        area.dress(600, 0xa215);
        until(() -> seen(map, 600).extraId != null && seen(map, 600).extraId.intValue() == 0xa215);
        // A new image on an entity makes the client ask for that image by its two-byte id.
        assertEquals(0xa215, server.await(0xf001, mark, 2000).in().u16());
        area.spawn(602, 1, 9, 7, 0xa212, "A pilgrim");
        until(() -> seen(map, 602) != null);
        area.remove(600);
        until(() -> seen(map, 600) == null);
        assertNotNull(seen(map, 602));
    }

    @Test
    public void entitiesOfOneShapeKeepTheImagesOverThem() throws Exception
    {
        onMap();
        MapArea area = area();
        area.spawn(603, 1, 8, 7, 0xa212, "A pilgrim");
        area.spawn(604, 1, 11, 7, 0xa212, "Another pilgrim");
        area.dress(603, 0xa215);
        area.dress(604, 0xa216);
        // a new map: it loads both with their images, then keeps those its entities use
        MapCanvas map = toMap();
        assertNotNull(seen(map, 603));
        assertNotNull(map.getImage(0xa215));
        assertNotNull(map.getImage(0xa216));
        // Removed so that later tests' maps do not show these two.
        area.remove(603);
        area.remove(604);
    }

    @Test
    public void aMonsterAppearingOnThePathStopsTheWalk() throws Exception
    {
        final MapCanvas map = onMap();
        int mark = server.count();
        // Five cells north, across (10,7) where the bear then appears.
        press(4, 5);
        press(6);
        server.await(0xf219, mark, 2000);
        area().appear(603, 2, 10, 7, 0xa213, "A bear");
        until(() -> intField(map, "cursorY") == 6 && seen(map, SESSION).y == server.world.hero.y);
        // The player took at least one step and stopped before the bear's row.
        assertTrue(server.world.hero.y > 7);
        assertTrue(server.world.hero.y < 10);
        until(() -> intField(map, "cursorY") == 6 && seen(map, SESSION).y == server.world.hero.y);
        // The stopped player is centred on row 6 of the view.
        assertEquals(server.world.hero.y - 6, ((TileGrid)get(map, "map")).scrollY);
        // Removed so the bear does not block walks in later tests.
        area().remove(603);
    }

    @Test
    public void worldAndRegionMapsShowWhereThePlayerIs() throws Exception
    {
        MapCanvas map = onMap();
        int mark = server.count();
        press(0);
        AnimatedCursor world = shown(AnimatedCursor.class);
        assertEquals(0x9060, world.dataId);
        assertEquals(SESSION, server.await(0xf450, mark, 2000).in().i32());
        // (10,10) of 40x40 on an 80x80 image: the marker at 21,21, the image's top left corner shown
        assertEquals(21, intField(world, "posX"));
        assertEquals(21, intField(world, "posY"));
        assertEquals(0, ((Byte)get(world, "corner")).intValue());
        press(0);
        assertSame(map, shown(MapCanvas.class));
        // the game menu's entries 5 and 6: the world map and the region map
        press(7);
        GameMenu menu = shown(GameMenu.class);
        mark = server.count();
        // Entry 6 is the region map.
        choose(6);
        AnimatedCursor region = shown(AnimatedCursor.class);
        assertEquals(0x9061, region.dataId);
        assertEquals(SESSION, server.await(0xf460, mark, 2000).in().i32());
        assertEquals(42, intField(region, "posX"));
        press(0);
        assertSame(menu, shown(GameMenu.class));
        // no region map of uncharted land (0xffff): back at once
        server.world.hero.x = 25;
        mark = server.count();
        // Key 6 opens the selected entry again, the region map, now with the player at x 25.
        press(6);
        server.await(0xf460, mark, 2000);
        assertSame(menu, shown(GameMenu.class));
    }

    @Test
    public void inspectWhatIsUnderTheCursorAndReadTheHelp() throws Exception
    {
        MapCanvas map = onMap();
        // nothing under the cursor: nothing to inspect
        int mark = server.count();
        // Moves the cursor one cell north, where nothing stands.
        press(4);
        press(1);
        assertSame(map, current());
        // a location: 0xf22a <id, flags>
        press(2, 3);
        press(1);
        ActionRequest look = shown(ActionRequest.class);
        assertEquals(0x9056, look.dataId);
        In in = server.await(0xf22a, mark, 2000).in();
        assertEquals(500, in.i32());
        assertEquals(1, in.u16());
        assertEquals("Oakford, a market town", look.lines[0]);
        press(0);
        assertSame(map, shown(MapCanvas.class));
        // a monster: 0x3c <id, kind>
        mark = server.count();
        press(3);
        press(5, 4);
        press(1);
        look = shown(ActionRequest.class);
        in = server.await(0x3c, mark, 2000).in();
        assertEquals(601, in.i32());
        assertEquals(2, in.u8());
        assertEquals("A grey wolf, level 5", String.join(" ", look.lines));
        press(0);
        // help on the map: 0xf380
        shown(MapCanvas.class);
        mark = server.count();
        press(8);
        ActionRequest help = shown(ActionRequest.class);
        assertEquals(0x9004, help.dataId);
        server.await(0xf380, mark, 2000);
        assertTrue(help.lines[0].startsWith("Move the cursor"));
        press(0);
        // help on another screen, the game menu: 0xf385 <its id>
        shown(MapCanvas.class);
        press(7);
        shown(GameMenu.class);
        mark = server.count();
        press(8);
        help = shown(ActionRequest.class);
        assertEquals(0x9048, server.await(0xf385, mark, 2000).in().u16());
        assertEquals("Help for screen 9048", help.lines[0]);
    }

    @Test
    public void eachGameMenuEntryOpensItsScreen() throws Exception
    {
        // null marks the clan entry, which asks the server first instead of opening a screen.
        Class<?>[] types = {ChartScreen.class, ListScreen.class, ListScreen.class, ListScreen.class, MailScreen.class,
            AnimatedCursor.class, AnimatedCursor.class, ConnectMenu.class, RoomListScreen.class, null, RoomListScreen.class};
        int[] ids = {0x9009, 0x901f, 0x902e, 0x900a, 0x900b, 0x9060, 0x9061, 0x9003, 0x9096, 0, 0x9088};
        for(int i = 0; i < types.length; i++)
        {
            // A fresh map each round, because each opened screen is left open.
            MapCanvas map = onMap();
            press(7);
            GameMenu menu = shown(GameMenu.class);
            assertSame(map, menu.parent);
            int mark = server.count();
            // a tap on the entry's row picks and opens it
            tap(MainCanvas.instance.centerX, MainCanvas.instance.subHeaderY + i * (MainCanvas.instance.rowSpacing + intField(menu, "rowGap")) + 1);
            if(types[i] == null)
            {
                // the clan entry asks first whether the player leads a clan (0xf4d0 <S>)
                assertEquals(SESSION, server.await(0xf4d0, mark, 2000).in().i32());
                continue;
            }
            Screen screen = opened(types[i]);
            assertEquals(i + ": ", ids[i], screen.dataId);
            assertSame(menu, screen.parent);
        }
        // the keys: down to an entry, round the end from the top up to the last, back to the map;
        // the other soft key opens the entry too
        MapCanvas map = onMap();
        press(7);
        GameMenu menu = shown(GameMenu.class);
        // Two rows down from row 0.
        press(5, 2);
        assertEquals(2, menu.selectedRow);
        // Three rows up from row 2 pass row 0 and wrap round to row 10, the last of the 11.
        press(4, 3);
        assertEquals(10, menu.selectedRow);
        press(0);
        assertSame(map, shown(MapCanvas.class));
        press(7);
        shown(GameMenu.class);
        // Key 1 opens the selected row, row 0, which is the chart screen.
        press(1);
        opened(ChartScreen.class);
    }
}
