package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.LocationsTest.hero;
import static unnamed.LocationsTest.in;
import static unnamed.LocationsTest.open;
import static unnamed.LocationsTest.visit;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

import server.GameServer;
import server.Out;
import server.Sheet;

/**
 * The units of a location (jobs.md 14): hire (ItemMenu 0x9011), dismiss through the confirmation 0x9073
 * (ItemMenu 0x9077), training (PickListScreen 0x9014), the guild (0x9016), promotion (0x9075), the infirmary
 * (0x901e) and the re-spec (InventoryScreen 0x9098).
 */
public class LocationsUnitsTest extends ClientTest
{
    /** The character's army (Sheet's), as these tests take it: a wounded spearman of level 1, an unhurt archer of level 2. */
    static Sheet.Unit spearman, archer;

    /**
     * Runs once before all tests of this class. The tests change this army further, and it is not
     * reset between them.
     */
    @BeforeClass
    public static void army()
    {
        spearman = Sheet.army(hero()).units.get(0);
        archer = Sheet.army(hero()).units.get(1);
        // The dismissal list shows the units by these names.
        spearman.name = "Spearman";
        // Level 1 keeps the spearman off the promotion list, which then holds the archer alone.
        spearman.stats.get(Sheet.LEVEL).value = 1;
        // Full health keeps the archer out of the infirmary, which then lists only the spearman.
        archer.stats.get(Sheet.HEALTH).value = archer.stats.get(Sheet.MAX_HEALTH).value;
        archer.stats.get(Sheet.STRENGTH).value = 3;
        // With the strength point given back in the re-spec, this makes the 2 points sent there.
        archer.statPoints = 1;
    }

    @Test
    public void hireAndDismiss() throws Exception
    {
        // 100 buys the swordsman at 30 and leaves 70, which is less than the knight costs.
        int money = hero().money = 100;
        MenuScreen barracks = open(visit(), 4, MenuScreen.class);
        int mark = server.count();
        // the recruits' ids come with two bytes after the last: the whole ids are read
        GameServer.Handler recruits = server.handler(0xf230);
        // Replaced only while the hire menu opens: the reply holds ids 701 and 702, followed by a
        // two-byte 0.
        server.on(0xf230, (s, r) -> s.reply(r, 0, new Out().i32(701).i32(702).u16(0)));
        ItemMenu hire = open(barracks, 6, ItemMenu.class);
        // The usual handler is restored and answers every later 0xf230.
        server.on(0xf230, recruits);
        assertEquals("500", in(server.await(0xf230, mark, 5000), 4));
        assertEquals(2, hire.entries.size());
        assertEquals(701, hire.getEntry(0).value);
        // Primary 27 of an offer holds its price, 30, the amount the label drops by after hiring.
        assertEquals(30, ((ItemSpec)hire.getEntry(0)).findPrimary(27).value);
        assertEquals(String.valueOf(money), get(hire, "label"));
        // OK hires the swordsman: he leaves the offers, the money drops
        mark = server.count();
        press(1);
        assertEquals("500 100 701", in(server.await(0xf232, mark, 5000), 4, 4, 4));
        at(ItemMenu.class);
        assertEquals(1, hire.entries.size());
        assertEquals(String.valueOf(money - 30), get(hire, "label"));
        // the knight costs more than is left: refused with a message, he stays
        press(1);
        TextHistoryScreen message = at(TextHistoryScreen.class);
        assertTrue(text(message.lines), text(message.lines).startsWith("Not enough money"));
        press(0);
        at(ItemMenu.class);
        assertEquals(702, hire.getEntry(0).value);

        // the swordsman is in the army the dismissal lists; dismissing him asks first, then he goes
        press(0);
        ItemMenu dismiss = open(barracks, 36, ItemMenu.class);
        assertEquals("Spearman|Archer|Swordsman", titles(dismiss.entries));
        // Two steps down reach the third entry, the swordsman.
        press(3);
        press(3);
        // His id is read from the entry, because the server gave it to him when he was hired.
        int swordsman = dismiss.getEntry(2).value;
        press(1);
        ConfirmDialog confirm = at(ConfirmDialog.class);
        assertEquals(0x9073, confirm.dataId);
        assertEquals("Delete Swordsman?", text(confirm.lines));
        mark = server.count();
        press(1);
        // The dismissal sends only the unit's id.
        assertEquals(swordsman, server.await(0xf302, mark, 5000).in().i32());
        at(ItemMenu.class);
        assertEquals("Spearman|Archer", titles(dismiss.entries));
    }

    @Test
    public void trainAndLearn() throws Exception
    {
        int money = hero().money = 100;
        MenuScreen barracks = open(visit(), 4, MenuScreen.class);
        int mark = server.count();
        PickListScreen training = open(barracks, 7, PickListScreen.class);
        // Training opens on the army's first unit, the spearman.
        assertEquals("500 " + spearman.id, in(server.await(0xf3d0, mark, 5000), 4, 4));
        assertEquals(String.valueOf(money), get(training, "countText"));
        Vector lessons = (Vector)((Vector)get(training, "subLists")).elementAt(0);
        assertEquals(2, lessons.size());
        // '*' shows what a lesson does
        press(10);
        ActionRequest text = at(ActionRequest.class);
        assertEquals("A lesson raises strength by one.", text(text.lines));
        press(0);
        at(PickListScreen.class);
        // OK takes the first lesson of the spearman: it leaves his list, the money drops
        mark = server.count();
        press(1);
        assertEquals("500 " + spearman.id + " 1", in(server.await(0xf3d1, mark, 5000), 4, 4, 4));
        at(PickListScreen.class);
        lessons = (Vector)((Vector)get(training, "subLists")).elementAt(0);
        assertEquals(1, lessons.size());
        // A lesson costs 15.
        assertEquals(String.valueOf(money - 15), get(training, "countText"));

        // the guild teaches a skill (level 0), which then shows as learnt (level 1)
        press(0);
        mark = server.count();
        // Back from training shows the barracks menu again.
        PickListScreen guild = open(at(MenuScreen.class), 9, PickListScreen.class);
        assertEquals("100 500", in(server.await(0xf323, mark, 5000), 4, 4));
        assertEquals(2, guild.entries.size());
        assertEquals(0, ((ItemEntry)guild.getEntry(0)).level);
        mark = server.count();
        press(1);
        // The skill id, 10, is sent as two bytes.
        assertEquals("100 500 10", in(server.await(0xf321, mark, 5000), 4, 4, 2));
        at(PickListScreen.class);
        assertEquals(1, ((ItemEntry)guild.getEntry(0)).level);
        // 15 went to the lesson and 25 to the skill.
        assertEquals(money - 40, hero().money);
    }

    @Test
    public void promoteHealAndRespec() throws Exception
    {
        // Promotion (40), healing (10) and the re-spec (13) are taken from this in turn.
        int money = hero().money = 200;
        MenuScreen barracks = open(visit(), 4, MenuScreen.class);
        // promotion: the archer (level 2) only; once promoted he leaves the list
        int mark = server.count();
        ItemMenu promote = open(barracks, 33, ItemMenu.class);
        assertEquals(1, promote.entries.size());
        press(1);
        assertEquals("500 100 " + archer.id, in(server.await(0xf234, mark, 5000), 4, 4, 4));
        at(ItemMenu.class);
        assertEquals(0, promote.entries.size());
        // 200 - 40 = 160, and after healing 150 is left.
        assertEquals(money -= 40, hero().money);
        // the infirmary heals the wounded spearman
        press(0);
        mark = server.count();
        ItemMenu infirmary = open(barracks, 16, ItemMenu.class);
        assertEquals(spearman.id, infirmary.getEntry(0).value);
        press(1);
        assertEquals("500 100 " + spearman.id, in(server.await(0xf332, mark, 5000), 4, 4, 4));
        at(ItemMenu.class);
        assertEquals(0, infirmary.entries.size());
        assertEquals(money -= 10, hero().money);

        // re-spec: a point of the archer's strength back (5) and his skill forgotten (8)
        press(0);
        InventoryScreen respec = open(barracks, 48, InventoryScreen.class);
        // Moves down to entry 1, the archer.
        press(3);
        ItemSpec entry = (ItemSpec)respec.getEntry(1);
        assertEquals(archer.id, entry.value);
        assertEquals(4, entry.findPrimary(1).value);
        press(5);
        press(6);
        press(3);
        press(6);
        // 5 for the strength point plus 8 for the forgotten skill.
        assertEquals(13, get(respec, "totalValue"));
        mark = server.count();
        press(1);
        server.In in = server.await(0xf2c7, mark, 5000).in();
        assertEquals("unit, points", archer.id + " 2", in.i32() + " " + in.i32());
        assertEquals("stats", "3 1 3 2 4 3 3", in.u16() + " " + in.u16() + " " + in.i32() + " " + in.u16() + " " + in.i32() + " "
            + in.u16() + " " + in.i32());
        assertEquals("skills", "2 1 1 1", in.u16() + " " + in.u16() + " " + in.i32() + " " + in.u8());
        at(InventoryScreen.class);
        entry = (ItemSpec)respec.getEntry(1);
        assertEquals(3, entry.findPrimary(1).value);
        assertFalse(archer.skills.get(1).checked);
        // 150 - 13 = 137.
        assertEquals(money - 13, hero().money);
    }
}
