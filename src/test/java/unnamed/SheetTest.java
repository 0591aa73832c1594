/*
 * Drives each character-sheet job from the map by key presses. It checks the packet the GameServer
 * got after a count mark, the screen shown and the server's Sheet objects. The client's requests
 * change those objects, and tests also edit them directly to set up a case. army, sheet and open
 * are shared with the other sheet tests. army enters the game once and returns the hero's army.
 * sheet goes back to the map and opens the ChartScreen at a tab, and open then presses OK and
 * waits for a screen type. Because one army is shared by all tests, a test first resets the fields
 * it relies on, such as a unit's column, row or role.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

import server.In;
import server.Out;
import server.Sheet;

/**
 * The character sheet's jobs against the stand-in, each from the map through the sheet's tabs (or the game menu):
 * the sheet and its entry texts, level up, equip, inventory, formation, tactics, rename, dismiss, unit action lists.
 */
public class SheetTest extends ClientTest
{
    /**
     * Enters the game on the first call and returns the hero's army from the server world, which
     * the tests read and edit.
     */
    static Sheet.Army army() throws Exception
    {
        enterGameOnce();
        return Sheet.army(server.world.hero);
    }

    /** Goes back to the map (entering the game the first time), opens the sheet with '*' and moves to a tab. */
    static ChartScreen sheet(int tab) throws Exception
    {
        map();
        press(10);
        ChartScreen sheet = shown(ChartScreen.class);
        // Key 3 steps one tab on; the assert makes sure the cursor reached the requested tab.
        for(int i = 0; i < tab; i++)
            press(3);
        assertEquals(tab, sheet.cursorIndex);
        return sheet;
    }

    /** Opens a tab's screen with OK. */
    static <T extends Screen> T open(int tab, Class<T> type) throws Exception
    {
        sheet(tab);
        press(1);
        return shown(type);
    }

    @Test
    public void sheetShowsTheUnitsAndTheEntryTexts() throws Exception
    {
        // The mark comes before the sheet opens, so the 0xf243 request made on opening is caught.
        int mark = server.count();
        ChartScreen sheet = sheet(0);
        assertEquals(100, server.await(0xf243, mark, 5000).in().i32());
        ItemSpec[] bars = (ItemSpec[])get(sheet, "bars");
        // One bar per unit at position 0, each carrying the unit's id and its HEALTH value.
        assertEquals(army().at(0).size(), bars.length);
        assertEquals(army().units.get(0).id, bars[0].value);
        assertEquals(army().units.get(0).stats.get(Sheet.HEALTH).value, bars[0].findPrimary(Sheet.HEALTH).value);
        assertEquals(server.world.hero.name, ((ItemSpec)get(sheet, "summary")).name);
        // tab 2: the honours, each with its text
        press(3);
        press(3);
        assertEquals("First blood", sheet.getEntry(0).title);
        // Down selects the second honour, whose text request carries 2.
        press(5);
        mark = server.count();
        press(1);
        ActionRequest text = shown(ActionRequest.class);
        assertEquals(0x9027, text.dataId);
        assertEquals(2, server.await(0xf3f1, mark, 5000).in().i32());
        assertEquals("Saw every region.", ((String[])get(text, "lines"))[0]);
        // tab 5: the quests
        press(0);
        sheet = shown(ChartScreen.class);
        // Three more steps from tab 2 reach tab 5, the quests, whose text request carries 1.
        press(3);
        press(3);
        press(3);
        mark = server.count();
        press(1);
        text = shown(ActionRequest.class);
        assertEquals(0x902a, text.dataId);
        assertEquals(1, server.await(0xf401, mark, 5000).in().i32());
        assertEquals("Bring five wolf pelts to the mill.", ((String[])get(text, "lines"))[0]);
        // the game menu's first entry opens the sheet too
        press(0);
        // Back twice leaves the text and then the sheet, returning to the map.
        press(0);
        shown(MapCanvas.class);
        press(7);
        shown(GameMenu.class);
        mark = server.count();
        // Game menu entry 0 opens the sheet and sends 0xf243 again.
        choose(0);
        shown(ChartScreen.class);
        server.await(0xf243, mark, 5000);
    }

    @Test
    public void levelUpSpendsPointsOnStatsAndSkills() throws Exception
    {
        Sheet.Unit unit = army().units.get(0);
        int strength = unit.stats.get(Sheet.STRENGTH).value;
        InventoryScreen screen = open(1, InventoryScreen.class);
        assertEquals(0x9025, screen.dataId);
        press(5); // from the unit list to the first tab (11), then the stats (12)
        press(3);
        press(6); // raise Strength
        press(3); // the skills (13): learn Charge
        press(5);
        press(6);
        int mark = server.count();
        press(1);
        In sent = server.await(0xf2c1, mark, 5000).in();
        shown(InventoryScreen.class);
        assertEquals(unit.id, sent.i32());
        // The second int is 1 here; afterwards one stat point is left and no skill points, after
        // one raise and one skill.
        assertEquals(1, sent.i32());
        assertEquals(strength + 1, unit.stats.get(Sheet.STRENGTH).value);
        assertEquals(1, unit.statPoints);
        assertTrue(unit.skills.get(2).checked);
        assertEquals(0, unit.skillPoints);
        // the hints of the checked skills reload
        server.await(0xf2c3, mark, 5000);
        shown(InventoryScreen.class);
        ItemSpec item = (ItemSpec)screen.getEntry(0);
        assertEquals("Parry learnt", item.findOption(1).hint);
        assertEquals("Charge learnt", item.findOption(2).hint);
        // '*' tells what the skill does
        mark = server.count();
        press(10);
        ActionRequest text = shown(ActionRequest.class);
        assertEquals(0x906a, text.dataId);
        assertEquals(2, server.await(0xf3d4, mark, 5000).in().i32());
        assertEquals("Charge: strikes first.", ((String[])get(text, "lines"))[0]);
    }

    @Test
    public void equipMovesAnItemBetweenTheBackpackAndASlot() throws Exception
    {
        Sheet.Unit unit = army().units.get(0);
        int backpack = army().backpack.size();
        ItemEditor editor = open(0, ItemEditor.class);
        // the first backpack item (a helmet) into the first slot (11)
        press(3);
        int mark = server.count();
        press(1);
        In sent = server.await(0xf282, mark, 5000).in();
        editor = shown(ItemEditor.class);
        // The equip packet carries 100, the unit id, the item id and slot 11, in that order.
        assertEquals(100, sent.i32());
        assertEquals(unit.id, sent.i32());
        Sheet.Item helmet = unit.worn.get(11);
        assertNotNull(helmet);
        assertEquals(helmet.id, sent.i32());
        assertEquals(11, sent.i32());
        // The helmet leaves the backpack, so the own entries shrink by one, and the first of
        // entryLists holds two entries.
        assertNull(army().item(helmet.id));
        assertEquals(backpack - 1, ((Vector<?>)get(editor, "ownEntries")).size());
        assertEquals(2, ((Vector<?>)((Vector<?>)get(editor, "entryLists")).elementAt(0)).size());
        // the sword from its slot (9, the fourth) back into the backpack (the cursor is back on the empty cell),
        // with its description
        assertEquals(0, editor.cursorIndex);
        // Three downs from cell 0 reach the fourth slot, 9.
        press(5);
        press(5);
        press(5);
        mark = server.count();
        press(10);
        shown(ItemEditor.class);
        // '*' asks for the description by the entry's value and puts it into the entry's first
        // label.
        ItemEntry sword = (ItemEntry)get(editor, "selectedEntry");
        assertEquals(sword.value, server.await(0xf366, mark, 5000).in().i32());
        assertEquals("A short sword. Strength +1.", sword.labels[0]);
        mark = server.count();
        // OK on a worn item sends 0xf283; slot 9 empties and the backpack returns to its starting
        // size.
        press(1);
        server.await(0xf283, mark, 5000);
        editor = shown(ItemEditor.class);
        assertNull(unit.worn.get(9));
        assertEquals("Sword", army().item(sword.value).name);
        assertEquals(backpack, ((Vector<?>)get(editor, "ownEntries")).size());
    }

    @Test
    public void inventoryUsesAnAmountOfAnItem() throws Exception
    {
        Sheet.Item potion = null;
        for(Sheet.Item i : army().backpack)
            if(i.name.equals("Potion"))
                potion = i;
        // the potion the last entry, two apples before it
        army().backpack.remove(potion);
        army().backpack.add(new Sheet.Item(9001, "Apple", 0x8404, 2, "A red apple."));
        army().backpack.add(potion);
        FormItem screen = open(7, FormItem.class);
        assertEquals(0x904e, screen.dataId);
        // Key 3 moves until the cursor sits on the potion.
        while(screen.getEntry(screen.cursorIndex).value != potion.id)
            press(3);
        // '#' edits the amount: one less than all three
        press(11);
        shown(DigitEditor.class);
        // Down lowers the amount from all three to 2.
        press(5);
        press(1);
        screen = shown(FormItem.class);
        int mark = server.count();
        press(1);
        In sent = server.await(0xf431, mark, 5000).in();
        screen = shown(FormItem.class);
        sent.i32();
        assertEquals(potion.id, sent.i32());
        // Two of the three potions are used, which leaves 1 both on the server and in the entry's
        // value2.
        assertEquals(2, sent.i32());
        assertEquals(1, potion.count);
        assertEquals(1, ((ItemEntry)screen.getEntry(screen.cursorIndex)).value2);
        // the last potion used up: the cursor falls back on the apples, whose amount shows and is used
        press(1);
        // until polls its condition. The entry list must match the backpack size and the cursor
        // must be on the apples before the next OK is pressed.
        final FormItem inventory = screen;
        until(() -> {
            ItemBase entry = inventory.getEntry(inventory.cursorIndex);
            return inventory.entries != null && inventory.entries.size() == army().backpack.size() && entry != null && entry.value == 9001;
        });
        // The upper bound 2 is the apple count, the most that can be used.
        until(() -> ((IntValue)get(inventory, "upperBound")).value == 2);
        shown(FormItem.class);
        mark = server.count();
        press(1);
        sent = server.await(0xf431, mark, 5000).in();
        sent.i32();
        assertEquals(9001, sent.i32());
        assertEquals(2, sent.i32());
        // Using both apples removes item 9001 from the army.
        until(() -> army().item(9001) == null);
    }

    @Test
    public void formationMovesAUnitOnTheGrid() throws Exception
    {
        Sheet.Unit unit = army().units.get(0);
        // Reset to 0,0 because the shared unit may have been moved by another test.
        unit.column = 0;
        unit.row = 0;
        ItemGridScreen grid = open(3, ItemGridScreen.class);
        press(6); // pick up the unit at 0,0, drop it at 2,1
        press(3);
        press(3);
        press(5);
        press(6);
        int mark = server.count();
        press(1);
        In sent = server.await(0xf2a1, mark, 5000).in();
        shown(ItemGridScreen.class);
        assertEquals(unit.id, sent.i32());
        // Two key-3 presses and one down put the unit at column 2, row 1, which are sent in that
        // order.
        assertEquals(2, sent.i32());
        assertEquals(1, sent.i32());
        assertEquals(2, unit.column);
        assertEquals(1, unit.row);
    }

    @Test
    public void tacticsSetAUnitsRole() throws Exception
    {
        Sheet.Unit unit = army().units.get(0);
        // Reset to 0, so one down selects the second role and sends 1.
        unit.role = 0;
        ItemMenu menu = open(4, ItemMenu.class);
        assertEquals(0x9029, menu.dataId);
        press(5); // the second role
        int mark = server.count();
        press(1);
        In sent = server.await(0xf2b2, mark, 5000).in();
        menu = shown(ItemMenu.class);
        assertEquals(unit.id, sent.i32());
        assertEquals(1, sent.i32());
        assertEquals(1, unit.role);
        // The tactics entry shows the new ROLE value as well.
        assertEquals(1, ((ItemSpec)menu.getEntry(0)).findPrimary(Sheet.ROLE).value);
    }

    @Test
    public void renameAUnit() throws Exception
    {
        Sheet.Unit unit = army().units.get(0);
        ItemMenu menu = open(8, ItemMenu.class);
        assertEquals(0x9053, menu.dataId);
        press(1);
        TextInputForm form = shown(TextInputForm.class);
        type(form, "Hawk");
        int mark = server.count();
        command(form, true);
        In sent = server.await(0xf2c4, mark, 5000).in();
        menu = shown(ItemMenu.class);
        sent.i32();
        assertEquals(unit.id, sent.i32());
        assertEquals("Hawk", sent.str());
        // The new name reaches both the server's unit and the menu entry's title.
        assertEquals("Hawk", unit.name);
        assertEquals("Hawk", menu.getEntry(0).title);
    }

    @Test
    public void dismissAUnitAfterConfirming() throws Exception
    {
        int units = army().units.size();
        Sheet.Unit unit = army().units.get(units - 1);
        ItemMenu menu = open(6, ItemMenu.class);
        assertEquals(0x904d, menu.dataId);
        // Key 3 pressed units-1 times moves from the first entry to the last unit.
        for(int i = 1; i < units; i++)
            press(3);
        press(1);
        ConfirmDialog confirm = shown(ConfirmDialog.class);
        assertEquals(0x9073, confirm.dataId);
        int mark = server.count();
        press(1);
        assertEquals(unit.id, server.await(0xf302, mark, 5000).in().i32());
        menu = shown(ItemMenu.class);
        // Both the army and the menu lose exactly one unit.
        assertEquals(units - 1, army().units.size());
        assertEquals(units - 1, menu.entries.size());
    }

    @Test
    public void unitActionListsTrainAndWatchAContest() throws Exception
    {
        Sheet.Unit unit = army().units.get(0);
        sheet(0);
        press(0);
        shown(MapCanvas.class);
        press(7);
        shown(GameMenu.class);
        int mark = server.count();
        // Game menu entry 3 opens the unit list, whose first entry is the first unit.
        choose(3);
        ListScreen list = shown(ListScreen.class);
        assertEquals(0x900a, list.dataId);
        assertEquals(unit.id, list.getEntry(0).value);
        // tab 1: train the unit, as often as offered, paid from the character's money
        press(3);
        press(1);
        FormItem training = shown(FormItem.class);
        assertEquals(0x902c, training.dataId);
        int money = server.world.hero.money, strength = unit.stats.get(Sheet.STRENGTH).value;
        mark = server.count();
        press(1);
        In sent = server.await(0xf2d6, mark, 5000).in();
        shown(FormItem.class);
        sent.i32();
        assertEquals(unit.id, sent.i32());
        // Training sends 311 and 3 after the unit id; it costs 15 money and adds 3 to Strength.
        assertEquals(311, sent.i32());
        assertEquals(3, sent.i32());
        assertEquals(money - 15, server.world.hero.money);
        assertEquals(strength + 3, unit.stats.get(Sheet.STRENGTH).value);
        // tab 0: a contest, watched live till the stand-in closes it
        press(0);
        shown(ListScreen.class);
        press(2);
        press(1);
        shown(FormItem.class);
        mark = server.count();
        press(1);
        EntryScreen contest = shown(EntryScreen.class);
        In start = server.await(0xf2d5, mark, 5000).in();
        start.i32();
        assertEquals(unit.id, start.i32());
        assertEquals(301, start.u16());
        // A Sheet.scores push of 7 updates the open contest screen; the 300 ms wait lets the
        // reader deliver it.
        server.push(0xf00f, 0, Sheet.scores(100, 7));
        Thread.sleep(300);
        assertEquals(7, get(contest, "score"));
        // An empty 0xf2df push ends the contest and returns to the contests list.
        server.push(0xf2df, 0, new Out());
        FormItem contests = shown(FormItem.class);
        // its description ('*'), then the contest again, left with the back key
        mark = server.count();
        press(10);
        // '*' asks for the contest's description with its id 301.
        assertEquals(301, server.await(0xf2d9, mark, 5000).in().i32());
        shown(FormItem.class);
        assertTrue(((ItemEntry)contests.getEntry(0)).labels[0].startsWith("Duel at the fair:"));
        press(1);
        shown(EntryScreen.class);
        mark = server.count();
        press(0);
        // Back from a running contest sends 0xf2d8 with 100 and the unit id.
        In left = server.await(0xf2d8, mark, 5000).in();
        assertEquals(100, left.i32());
        assertEquals(unit.id, left.i32());
        shown(FormItem.class);
    }
}
