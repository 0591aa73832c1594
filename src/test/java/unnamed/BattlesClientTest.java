package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;

import server.GameServer;
import server.In;

/**
 * What the battle tests share: reading the battle screen's state, the keys of a turn.
 */
public abstract class BattlesClientTest extends ClientTest
{
    /**
     * Set once for the class; a test that changes the speed with keys has to press them back to
     * 200.
     */
    @BeforeClass
    public static void fastPlayback()
    {
        // the playback speed the player set before (1600 ms a frame at first; the replay's keys change it)
        BattleScreen.frameDelay = 200;
    }

    /** Waits for the battle screen with a turn waiting for the player's choice, and returns it. */
    static GridScreen turn() throws Exception
    {
        // Polls up to 200 × 50 ms, about 10 s.
        for(int i = 0; i < 200; i++)
        {
            GridScreen grid = MainCanvas.instance.battle;
            // A turn is ready only when the grid is the current screen, a turn is pending, nothing
            // plays and a cell is selected.
            if(grid != null && current() == grid && (Integer)get(grid, "pendingTurnId") != -1 && !grid.playing && get(grid, "selected") != null)
                return grid;
            Thread.sleep(50);
        }
        throw new AssertionError("no turn, but " + current());
    }

    /** Moves the battle's cursor to a cell with the arrow keys. */
    static void aim(GridScreen grid, int row, int col) throws Exception
    {
        ItemEntry at = (ItemEntry)get(grid, "selected");
        // count is the column and value2 the row; at most 6 presses per axis, and the asserts
        // below fail if the cell is not reached.
        for(int i = 0; at.count != col && i < 6; i++)
        {
            press(at.count < col ? 3 : 2);
            at = (ItemEntry)get(grid, "selected");
        }
        for(int i = 0; at.value2 != row && i < 6; i++)
        {
            press(at.value2 < row ? 5 : 4);
            at = (ItemEntry)get(grid, "selected");
        }
        assertEquals(col, at.count);
        assertEquals(row, at.value2);
    }

    static UnitSprite unit(BattleScreen grid, int id)
    {
        for(int i = 0; i < grid.entries.size(); i++)
            if(((UnitSprite)grid.entries.elementAt(i)).frameId == id)
                return (UnitSprite)grid.entries.elementAt(i);
        return null;
    }

    /** Reads a turn choice (0xe276): slot, turn, action, row, col. */
    static int[] choice(GameServer.Request r)
    {
        In in = r.in();
        // Row and column are read as unsigned 16 bits and cast to short, so 0xffff reads as -1.
        return new int[] {in.i32(), in.i32(), in.i32(), (short)in.u16(), (short)in.u16()};
    }

    /** Waits till the battle has played every frame it got. */
    static void played(BattleScreen grid) throws Exception
    {
        // Waits up to about 10 s, then 300 ms more for the last frame to settle.
        for(int i = 0; i < 200 && (grid.playing || grid.pendingFrames.size() > 0); i++)
            Thread.sleep(50);
        Thread.sleep(300);
    }

    /** Switches the turn to auto ('*'): the stand-in plays the rest, and the result opens at once. */
    static ActionRequest auto() throws Exception
    {
        int mark = server.count();
        press(10);
        In on = server.await(0xe277, mark, 5000).in();
        assertEquals(100, on.i32());
        assertEquals(1, on.u8());
        // The choice sent on auto has action 4.
        assertEquals(4, choice(server.await(0xe276, mark, 5000))[2]);
        ActionRequest result = at(ActionRequest.class);
        assertEquals(0x9072, result.dataId);
        return result;
    }

    /** A text screen's lines, wrapped to the screen, joined again. */
    static String text(TextListScreen screen)
    {
        // Joins the lines and collapses runs of spaces, e.g. "Victory over" and "  Grim!" give
        // "Victory over Grim!".
        return String.join(" ", screen.lines).replaceAll(" +", " ").trim();
    }
}
