/*
 * Tests edge cases of the character sheet against the server's Sheet data: a summary without
 * money, level-up points that run out, a formation drop on a taken cell and an amount the server
 * refuses. Each test enters the game once, then drives keys through SheetTest.sheet and
 * SheetTest.open. It reads back the sent packets and the Sheet objects in the server world, which
 * the tests edit directly to set up each case.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

import server.GameServer;
import server.In;
import server.Out;
import server.Sheet;

/** The rules the sheet's jobs rest on: points that run out, cells that are taken, requests the stand-in refuses. */
public class SheetRulesTest extends ClientTest
{
    @Test
    public void aSummaryWithoutMoneyShowsTheRest() throws Exception
    {
        enterGameOnce();
        // no units, and a summary whose one value is the next level: no money (0x21) in it
        GameServer.Handler summary = server.handler(0xf243);
        // The reply holds no units and a single entry, 0x15 with 10, so the sheet has to open with
        // no money entry.
        server.on(0xf243, (s, r) -> s.reply(r, 0, new Out().i32(0).i32(-1).u16(0xffff).str("Hero").str("")
            .u16(1).u16(0x15).str("Next level").i32(10).u16(0)));
        ChartScreen sheet = SheetTest.sheet(0);
        server.on(0xf243, summary);
        // Waiting lets any later screen change happen before assertSame checks that the sheet
        // stayed.
        Thread.sleep(200);
        assertSame(sheet, current());
        press(0);
    }

    @Test
    public void levelUpSpendsNoMorePointsThanGiven() throws Exception
    {
        enterGameOnce();
        Sheet.Unit unit = SheetTest.army().units.get(0);
        int strength = unit.stats.get(Sheet.STRENGTH).value;
        SheetTest.open(1, InventoryScreen.class);
        press(5);
        press(3);
        press(6); // three presses, two points
        press(6);
        press(6);
        press(3);
        press(6); // unlearn Parry, which frees its point for Charge
        press(5);
        press(6);
        int mark = server.count();
        press(1);
        In sent = server.await(0xf2c1, mark, 5000).in();
        shown(InventoryScreen.class);
        assertEquals(unit.id, sent.i32());
        // Three raises on Strength send strength+2, because only two stat points were given.
        assertEquals(0, sent.i32());
        assertEquals(3, sent.u16());
        assertEquals(Sheet.STRENGTH, sent.u16());
        assertEquals(strength + 2, sent.i32());
        assertEquals(strength + 2, unit.stats.get(Sheet.STRENGTH).value);
        // Parry is unchecked after unlearning, Charge is learnt with the freed point, and one
        // skill point is left.
        assertEquals(false, unit.skills.get(1).checked);
        assertEquals(true, unit.skills.get(2).checked);
        assertEquals(1, unit.skillPoints);
    }

    @Test
    public void formationKeepsAUnitHeldOverATakenCell() throws Exception
    {
        enterGameOnce();
        Sheet.Unit first = SheetTest.army().units.get(0), second = SheetTest.army().units.get(1);
        // Side by side at 0,0 and 1,0, so the second unit's cell is taken when the first is
        // dropped there.
        first.column = 0;
        first.row = 0;
        second.column = 1;
        second.row = 0;
        SheetTest.open(3, ItemGridScreen.class);
        press(6); // pick up the first, try the second's cell, then the cell below it
        press(3);
        press(6);
        press(5);
        press(6);
        int mark = server.count();
        press(1);
        server.await(0xf2a1, mark, 5000);
        shown(ItemGridScreen.class);
        // The first unit ends one row down at 1,1, and the second stays at 1,0.
        assertEquals(1, first.column);
        assertEquals(1, first.row);
        assertEquals(1, second.column);
        assertEquals(0, second.row);
    }

    @Test
    public void aRefusedAmountShowsTheMessageAndChangesNothing() throws Exception
    {
        enterGameOnce();
        Sheet.Item item = SheetTest.army().backpack.get(0);
        int count = item.count;
        FormItem screen = SheetTest.open(7, FormItem.class);
        press(11); // one more than there is
        shown(DigitEditor.class);
        press(4);
        press(1);
        shown(FormItem.class);
        int mark = server.count();
        press(1);
        // The sent amount is count+1, which the server refuses; the message shows and the item's
        // count stays unchanged.
        assertEquals(count + 1, sentAmount(mark));
        TextHistoryScreen message = shown(TextHistoryScreen.class);
        assertEquals("You don't have that many", ((String[])get(message, "lines"))[0]);
        assertEquals(count, item.count);
        press(0);
        // Back from the message returns to the same inventory screen object.
        assertSame(screen, shown(FormItem.class));
    }

    /**
     * Skips the first two ints of 0xf431 and returns the third, the amount.
     */
    private static int sentAmount(int mark) throws Exception
    {
        In in = server.await(0xf431, mark, 5000).in();
        in.i32();
        in.i32();
        return in.i32();
    }
}
