package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import server.Sheet;

/** The character sheet on a screen less than 160 pixels tall: stats as text, item descriptions on a screen of their own. */
public class SheetShortScreenTest extends ClientTest
{
    @Test
    public void shortScreenShowsStatsAsTextAndItemTextsApart() throws Exception
    {
        enterGameOnce();
        // 150 pixels is under 160, so the sheet uses its short layout.
        MainCanvas.instance.viewHeight = 150;
        int mark = server.count();
        ChartScreen sheet = SheetTest.sheet(0);
        assertEquals(100, server.await(0xf240, mark, 5000).in().i32());
        String names = Arrays.toString((String[])get(sheet, "names"));
        // Money appears in the names as text, with the hero's current amount.
        assertTrue(names, names.contains("Money") && names.contains(String.valueOf(server.world.hero.money)));
        // the equipment's description: the sword's slot (9, the fourth), then '*'
        press(1);
        shown(ItemEditor.class);
        press(5);
        press(5);
        press(5);
        mark = server.count();
        // '*' asks for the worn item's description with 0xf366 and shows it on a screen of its
        // own.
        press(10);
        ActionRequest text = shown(ActionRequest.class);
        assertEquals(0x9066, text.dataId);
        int id = server.await(0xf366, mark, 5000).in().i32();
        // The id sent is that of the item worn in slot 9.
        assertEquals(Sheet.army(server.world.hero).units.get(0).worn.get(9).id, id);
        assertEquals("A short sword. Strength +1.", ((String[])get(text, "lines"))[0]);
        press(0);
        shown(ItemEditor.class);
    }

    @Test
    public void theGameMenuScrollsOnlyPastItsLastVisibleRow() throws Exception
    {
        map();
        // At 128 pixels the menu shows fewer rows than it has.
        MainCanvas.instance.viewHeight = 128;
        press(7);
        GameMenu menu = shown(GameMenu.class);
        int rows = (Integer)get(menu, "visibleRows");
        assertTrue(rows < 10);
        // down past the last row shown scrolls by one; up a row and down again scrolls no further
        for(int i = 0; i < rows; i++)
            press(5);
        // Row `rows` is the first one not shown, so reaching it scrolls by exactly one.
        assertEquals(1, menu.scrollOffset);
        press(4);
        press(5);
        assertEquals(rows, menu.selectedRow);
        // Going up one row and back down returns to row `rows` without a second scroll.
        assertEquals(1, menu.scrollOffset);
        press(0);
    }
}
