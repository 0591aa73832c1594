package server;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Part of the stand-in game server: the character sheet: stats, level up, equipment, inventory, formation, tactics,
 * rename, dismiss, unit actions. Keeps each character's army (its units, their stats, skills, places and roles), its
 * backpack and the items its units wear; other job files may use them through {@link #army(World.Hero)} (the
 * locations hire into it with {@link #hire}, and train, heal, promote, re-spec and dismiss its units).
 */
public final class Sheet
{
    /** Numbers of a unit's values: health and its maximum, level, then the three stats that points raise. */
    public static final int HEALTH = 26, MAX_HEALTH = 5, LEVEL = 0x11, STRENGTH = 1, SPEED = 2, DEFENCE = 3;
    /** The stats that points raise (and a re-spec lowers). */
    public static final int[] RAISED = {STRENGTH, SPEED, DEFENCE};
    /** Numbers of a unit's place on the formation grid (column 0-5, row 0-1) and of its role. */
    public static final int COLUMN = 38, ROW = 39, ROLE = 37;
    /** The equipment slots, as the client names them. */
    public static final int[] SLOTS = {11, 14, 13, 9, 10};

    /** A numbered value of a unit: a stat, or a skill when it may be checked. */
    public static final class Value
    {
        public final String title;
        public int value;
        public boolean checked;

        Value(String title, int value)
        {
            this.title = title;
            this.value = value;
        }
    }

    /** An item in the backpack (count > 0) or worn by a unit. */
    public static final class Item
    {
        public final int id, icon;
        public final String name, text;
        public int count;

        public Item(int id, String name, int icon, int count, String text)
        {
            this.id = id;
            this.name = name;
            this.icon = icon;
            this.count = count;
            this.text = text;
        }
    }

    public static final class Unit
    {
        public final int id, icon;
        public String name;
        /** Stats (points raise them), skills (checked ones are learnt), points left for each. */
        public final Map<Integer, Value> stats = new LinkedHashMap<Integer, Value>(), skills = new LinkedHashMap<Integer, Value>();
        public int statPoints, skillPoints;
        public int column, row, role;
        /** The location the unit is stationed at (0: with the character). */
        public int post;
        /** Promoted at a location's barracks; the lessons it took at a location's training. */
        public boolean veteran;
        public final List<Integer> lessons = new ArrayList<Integer>();
        /** Worn items by slot. */
        public final Map<Integer, Item> worn = new TreeMap<Integer, Item>();

        Unit(int id, String name, int icon)
        {
            this.id = id;
            this.name = name;
            this.icon = icon;
        }
    }

    /** A character's army and belongings. */
    public static final class Army
    {
        public final List<Unit> units = new ArrayList<Unit>();
        public final List<Item> backpack = new ArrayList<Item>();

        public Unit unit(int id)
        {
            for(Unit u : units)
                if(u.id == id)
                    return u;
            return null;
        }

        public Item item(int id)
        {
            for(Item i : backpack)
                if(i.id == id)
                    return i;
            return null;
        }

        /** The units with the character (post 0) or stationed at a location. */
        public List<Unit> at(int post)
        {
            List<Unit> list = new ArrayList<Unit>();
            for(Unit u : units)
                if(u.post == post)
                    list.add(u);
            return list;
        }
    }

    /** What the skills (numbered from 1) do. */
    static final String[] SKILLS = {"Parry: blocks the first blow.", "Charge: strikes first."};
    /** The roles a unit may take in battle. */
    static final String[] ROLES = {"Attack", "Defend", "Hold"};
    /** The lists of the sheet's tabs 2 and 5: honours and quests, with their texts. */
    static final String[][] HONOURS = {{"First blood", "Won a first battle."}, {"Explorer", "Saw every region."}},
        QUESTS = {{"Wolf hunt", "Bring five wolf pelts to the mill."}};
    static final int TRAINING_PRICE = 5, REST_PRICE = 2, PLACE_PRICE = 20, EVENT_SPRITE = 0xa320;
    /** The unit action lists: contests (with a live event), trainings and rests; id, title, icon, amount, text. */
    static final Object[][] CONTESTS = {{301, "Duel at the fair", 0x8301, 0, "a contest with a live score"}},
        TRAININGS = {{311, "Sword drill", 0x8311, 3, "Strength +1 for " + TRAINING_PRICE + " each"}},
        RESTS = {{321, "Field camp", 0x8321, 2, "Health +5 for " + REST_PRICE + " each"}};

    private static final Map<Integer, Army> armies = new HashMap<Integer, Army>();
    private static int nextId = 1000;

    /** The army of a character, made with two units and a few items the first time. */
    public static synchronized Army army(World.Hero hero)
    {
        Army a = armies.get(hero.id);
        if(a == null)
        {
            a = new Army();
            a.units.add(unit("Swordsman", 0x8201, 0));
            a.units.add(unit("Archer", 0x8202, 1));
            a.backpack.add(new Item(nextId++, "Helmet", 0x8401, 1, "An iron helmet. Defence +2."));
            a.backpack.add(new Item(nextId++, "Potion", 0x8402, 3, "Heals a unit."));
            Unit first = a.units.get(0);
            first.worn.put(9, new Item(nextId++, "Sword", 0x8403, 0, "A short sword. Strength +1."));
            armies.put(hero.id, a);
        }
        return a;
    }

    /** A unit hired into the army, with the character: level 1, unhurt, no skill or points yet, on a free cell. */
    public static synchronized Unit hire(Army a, String name, int icon, int strength, int speed)
    {
        boolean[] taken = new boolean[12];
        for(Unit o : a.at(0))
            taken[o.row * 6 + o.column] = true;
        int cell = 0;
        while(cell < 11 && taken[cell])
            cell++;
        Unit u = unit(name, icon, cell % 6);
        u.row = cell / 6;
        u.stats.get(STRENGTH).value = strength;
        u.stats.get(SPEED).value = speed;
        u.stats.get(HEALTH).value = u.stats.get(MAX_HEALTH).value;
        u.stats.get(LEVEL).value = 1;
        u.skills.get(1).checked = false;
        u.statPoints = u.skillPoints = 0;
        a.units.add(u);
        return u;
    }

    /** The units at a location: those stationed there, and those with the character while he is there. */
    public static List<Unit> at(World.Hero hero, int location)
    {
        List<Unit> list = new ArrayList<Unit>();
        for(Unit u : army(hero).units)
            if(u.post == location || u.post == 0 && location != 0 && hero.location == location)
                list.add(u);
        return list;
    }

    private static Unit unit(String name, int icon, int column)
    {
        Unit u = new Unit(nextId++, name, icon);
        u.stats.put(STRENGTH, new Value("Strength", 5));
        u.stats.put(SPEED, new Value("Speed", 4));
        u.stats.put(DEFENCE, new Value("Defence", 3));
        u.stats.put(HEALTH, new Value("Health", 12));
        u.stats.put(MAX_HEALTH, new Value("Max health", 20));
        u.stats.put(LEVEL, new Value("Level", 2));
        u.skills.put(1, new Value("Parry", 1));
        u.skills.put(2, new Value("Charge", 1));
        u.skills.get(1).checked = true;
        u.statPoints = 2;
        u.skillPoints = 1;
        u.column = column;
        return u;
    }

    private static Out units(Out o, List<Unit> units)
    {
        for(Unit u : units)
            o.str(u.name).i32(u.id).u16(u.icon);
        return o;
    }

    /** A record of numbered values as readEntries reads it: counted (u16 n first) or to the end. */
    static Out values(Out o, Map<Integer, Value> values, boolean counted, boolean checked)
    {
        if(counted)
            o.u16(values.size());
        for(Map.Entry<Integer, Value> e : values.entrySet())
        {
            o.u16(e.getKey()).str(e.getValue().title).i32(e.getValue().value);
            if(checked)
                o.u8(e.getValue().checked ? 1 : 0);
        }
        return o;
    }

    /** A unit's place and role, as the formation and tactics screens read them. */
    private static Out places(Unit u)
    {
        Map<Integer, Value> v = new LinkedHashMap<Integer, Value>();
        v.put(COLUMN, new Value("Column", u.column));
        v.put(ROW, new Value("Row", u.row));
        v.put(ROLE, new Value("Role", u.role));
        return values(new Out().i32(u.id), v, false, false);
    }

    private static Out list(Out o, String[][] list, int base)
    {
        for(int i = 0; i < list.length; i++)
            o.str(list[i][0]).i32(base + i);
        return o;
    }

    private static String text(String[][] list, int base, int id)
    {
        return id >= base && id - base < list.length ? list[id - base][1] : "";
    }

    private static Object[] action(Object[][] list, int id)
    {
        for(Object[] a : list)
            if((Integer)a[0] == id)
                return a;
        return null;
    }

    private static Out actions(Object[][] list, boolean amount)
    {
        Out o = new Out();
        for(Object[] a : list)
        {
            o.str((String)a[1]).i32((Integer)a[0]).u16((Integer)a[2]);
            if(amount)
                o.i32((Integer)a[3]);
        }
        return o;
    }

    /** Reads each request's leading session or id and answers with the army of the playing character. */
    static void register(GameServer s)
    {
        final World w = s.world;
        s.size(EVENT_SPRITE, 64, 16);
        // the sheet: stats text (short screens) or unit bars and a summary (tall screens), honours, quests
        s.on(0xf240, (server, r) -> {
            Army a = army(w.hero);
            Out o = new Out().i32(w.hero.id);
            o.u16(0).str(w.hero.name).str("");
            o.u16(1).str("Money").str(String.valueOf(w.hero.money));
            for(Unit u : a.at(0))
                o.u16(2).str(u.name).str(u.stats.get(HEALTH).value + "/" + u.stats.get(MAX_HEALTH).value);
            server.reply(r, 0, o);
        });
        s.on(0xf243, (server, r) -> {
            List<Unit> units = army(w.hero).at(0);
            Out o = new Out().i32(units.size());
            for(Unit u : units)
                values(values(o.i32(u.id).u16(u.icon), u.stats, true, false), u.skills, true, false);
            Map<Integer, Value> hero = new LinkedHashMap<Integer, Value>();
            hero.put(0x21, new Value("Money", w.hero.money));
            hero.put(LEVEL, new Value("Level", 3));
            hero.put(0x15, new Value("Next level", 10));
            hero.put(MAX_HEALTH, new Value("Units", units.size()));
            hero.put(0x3d, new Value("Wins", 0));
            hero.put(0x3e, new Value("Losses", 0));
            hero.put(0x3b, new Value("Fame", 1));
            hero.putAll(w.hero.stats);
            // the summary: no extra icon (-1), the character's look, names and values
            values(values(o.i32(-1).u16(w.hero.look).str(w.hero.name).str(w.hero.title), hero, true, false),
                new LinkedHashMap<Integer, Value>(), true, false);
            server.reply(r, 0, o);
        });
        s.on(0xf3f0, (server, r) -> server.reply(r, 0, list(new Out(), HONOURS, 1)));
        s.on(0xf400, (server, r) -> server.reply(r, 0, list(new Out(), QUESTS, 1)));
        s.on(0xf3f1, (server, r) -> {
            int id = r.in().i32();
            server.reply(r, 0, new Out().i32(id).str(text(HONOURS, 1, id)));
        });
        s.on(0xf401, (server, r) -> {
            int id = r.in().i32();
            server.reply(r, 0, new Out().i32(id).str(text(QUESTS, 1, id)));
        });
        // the units with the character (the sheet's tabs, a location's training and re-spec), or at a location (its
        // dismissal, roles and formation)
        s.on(0xf003, (server, r) -> server.reply(r, 0, units(new Out().i32(r.in().i32()), army(w.hero).at(0))));
        s.on(0xf2c6, (server, r) -> server.reply(r, 0, units(new Out(), army(w.hero).at(0))));
        s.on(0xf301, (server, r) -> server.reply(r, 0, units(new Out(), at(w.hero, r.in().i32()))));
        // level up (and a location's re-spec, which shows no skill checked): a unit's stats, points and skills; a
        // checked skill's hint; the points spent
        s.on(0xf2c5, (server, r) -> {
            Unit u = army(w.hero).unit(r.in().i32());
            if(u == null)
            {
                server.reply(r, 2, new Out().str("No such unit"));
                return;
            }
            Map<Integer, Value> raisable = new LinkedHashMap<Integer, Value>();
            for(int n : RAISED)
                raisable.put(n, u.stats.get(n));
            Out o = new Out().i32(u.id).str(u.name + ", level " + u.stats.get(LEVEL).value)
                .str(u.veteran ? u.name + ", veteran" : u.name).u16(u.statPoints);
            // the skill points count the skills learnt too
            int slots = u.skillPoints;
            for(Value v : u.skills.values())
                slots += v.checked ? 1 : 0;
            values(o, raisable, true, false).u16(slots);
            values(o, u.skills, true, true);
            Map<Integer, Value> rest = new LinkedHashMap<Integer, Value>();
            rest.put(HEALTH, u.stats.get(HEALTH));
            rest.put(MAX_HEALTH, u.stats.get(MAX_HEALTH));
            server.reply(r, 0, values(o, rest, false, false));
        });
        s.on(0xf2c3, (server, r) -> {
            In in = r.in();
            int session = in.i32(), unit = in.i32(), skill = in.u16();
            Unit u = army(w.hero).unit(unit);
            Value v = u == null ? null : u.skills.get(skill);
            server.reply(r, 0, new Out().i32(session).i32(unit).u16(skill).str(v == null ? "" : v.title + " learnt"));
        });
        s.on(0xf3d4, (server, r) -> {
            int skill = r.in().i32();
            server.reply(r, 0, new Out().i32(skill).str(skill > 0 && skill <= SKILLS.length ? SKILLS[skill - 1] : ""));
        });
        s.on(0xf2c1, (server, r) -> {
            In in = r.in();
            Unit u = army(w.hero).unit(in.i32());
            int left = in.i32();
            if(u == null)
            {
                server.reply(r, 2, new Out().str("No such unit"));
                return;
            }
            Map<Integer, Integer> stats = new HashMap<Integer, Integer>();
            int spent = 0;
            for(int i = in.u16(); i > 0; i--)
            {
                int n = in.u16(), v = in.i32();
                Value old = u.stats.get(n);
                if(old == null || v < old.value)
                {
                    server.reply(r, 2, new Out().str("Stats can't go down"));
                    return;
                }
                spent += v - old.value;
                stats.put(n, v);
            }
            Map<Integer, Boolean> skills = new HashMap<Integer, Boolean>();
            int learnt = 0, slots = u.skillPoints;
            for(Value v : u.skills.values())
                slots += v.checked ? 1 : 0;
            for(int i = in.u16(); i > 0; i--)
            {
                int n = in.u16();
                in.i32();
                boolean checked = in.u8() == 1;
                Value old = u.skills.get(n);
                if(old == null)
                {
                    server.reply(r, 2, new Out().str("No such skill"));
                    return;
                }
                learnt += checked ? 1 : 0;
                skills.put(n, checked);
            }
            if(spent > u.statPoints || learnt > slots || left != u.statPoints - spent)
            {
                server.reply(r, 2, new Out().str("Not enough points"));
                return;
            }
            for(Map.Entry<Integer, Integer> e : stats.entrySet())
                u.stats.get(e.getKey()).value = e.getValue();
            for(Map.Entry<Integer, Boolean> e : skills.entrySet())
                u.skills.get(e.getKey()).checked = e.getValue();
            u.statPoints -= spent;
            u.skillPoints = slots - learnt;
            server.reply(r, 0, new Out());
        });
        // equipment: the backpack, a unit's worn items, the weight title and help text, wear and take off
        s.on(0xf284, (server, r) -> {
            Out o = new Out();
            for(Item i : army(w.hero).backpack)
                o.str(i.name).i32(i.id).u16(i.icon).i32(i.count);
            server.reply(r, 0, o);
        });
        s.on(0xf281, (server, r) -> {
            In in = r.in();
            in.i32();
            int unit = in.i32();
            Unit u = army(w.hero).unit(unit);
            Out o = new Out().i32(unit);
            if(u != null)
                for(Map.Entry<Integer, Item> e : u.worn.entrySet())
                    o.i32(e.getValue().id).str(e.getValue().name).u16(e.getValue().icon).u8(e.getKey());
            server.reply(r, 0, o);
        });
        // (the same title and text for a location's shops)
        s.on(0xf2ed, (server, r) -> server.reply(r, 0, new Out().str("Money " + w.hero.money)));
        s.on(0xf2ef, (server, r) -> server.reply(r, 0, new Out().str("Choose an item, then a slot or (with #) an amount.")));
        s.on(0xf282, (server, r) -> {
            In in = r.in();
            in.i32();
            Army a = army(w.hero);
            Unit u = a.unit(in.i32());
            Item item = a.item(in.i32());
            int slot = in.i32();
            if(u == null || item == null)
            {
                server.reply(r, 2, new Out().str("Nothing to wear"));
                return;
            }
            Item old = u.worn.remove(slot);
            if(old != null)
                give(a, old);
            if(--item.count == 0)
                a.backpack.remove(item);
            u.worn.put(slot, new Item(item.count == 0 ? item.id : nextId++, item.name, item.icon, 0, item.text));
            server.reply(r, 0, new Out().i32(u.id));
        });
        s.on(0xf283, (server, r) -> {
            In in = r.in();
            in.i32();
            Army a = army(w.hero);
            Unit u = a.unit(in.i32());
            int id = in.i32();
            Integer slot = null;
            if(u != null)
                for(Map.Entry<Integer, Item> e : u.worn.entrySet())
                    if(e.getValue().id == id)
                        slot = e.getKey();
            if(slot == null)
            {
                server.reply(r, 2, new Out().str("Not worn"));
                return;
            }
            give(a, u.worn.remove(slot));
            server.reply(r, 0, new Out().i32(u.id));
        });
        s.on(0xf366, (server, r) -> {
            int id = r.in().i32();
            Item item = find(army(w.hero), id);
            server.reply(r, 0, new Out().i32(id).str(item == null ? "" : item.text));
        });
        // the inventory: use (a potion heals the first unit) or throw away an amount
        s.on(0xf431, (server, r) -> {
            In in = r.in();
            in.i32();
            Army a = army(w.hero);
            Item item = a.item(in.i32());
            int amount = in.i32();
            if(item == null || amount <= 0 || amount > item.count)
            {
                server.reply(r, 2, new Out().str("You don't have that many"));
                return;
            }
            item.count -= amount;
            if(item.count == 0)
                a.backpack.remove(item);
            if(item.name.equals("Potion") && !a.units.isEmpty())
            {
                Unit u = a.units.get(0);
                Value h = u.stats.get(HEALTH);
                h.value = Math.min(u.stats.get(MAX_HEALTH).value, h.value + 5 * amount);
            }
            server.reply(r, 0, new Out());
        });
        // formation and tactics: places and roles, saved from the grid; roles set one by one
        s.on(0xf2a0, (server, r) -> place(server, r, w));
        s.on(0xf304, (server, r) -> place(server, r, w));
        s.on(0xf2b0, (server, r) -> place(server, r, w));
        s.on(0xf2b1, (server, r) -> {
            Out o = new Out();
            for(int i = 0; i < ROLES.length; i++)
                o.str(ROLES[i]).i32(i);
            server.reply(r, 0, o);
        });
        s.on(0xf2a1, (server, r) -> arrange(server, r, w));
        s.on(0xf305, (server, r) -> arrange(server, r, w));
        s.on(0xf2b2, (server, r) -> {
            In in = r.in();
            Unit u = army(w.hero).unit(in.i32());
            int role = in.i32();
            if(u == null || role < 0 || role >= ROLES.length)
            {
                server.reply(r, 2, new Out().str("No such role"));
                return;
            }
            u.role = role;
            server.reply(r, 0, new Out().i32(u.id).i32(role));
        });
        // rename and dismiss: a unit's values, its new name, its leaving
        s.on(0xf303, (server, r) -> {
            Unit u = army(w.hero).unit(r.in().i32());
            if(u == null)
            {
                server.reply(r, 2, new Out().str("No such unit"));
                return;
            }
            server.reply(r, 0, values(new Out().i32(u.id), u.stats, false, false));
        });
        s.on(0xf2c4, (server, r) -> {
            In in = r.in();
            in.i32();
            Unit u = army(w.hero).unit(in.i32());
            String name = in.str();
            if(u == null || name.trim().length() == 0)
            {
                server.reply(r, 2, new Out().str("Name not taken"));
                return;
            }
            u.name = name;
            server.reply(r, 0, new Out());
        });
        s.on(0xf302, (server, r) -> {
            Army a = army(w.hero);
            Unit u = a.unit(r.in().i32());
            if(u == null)
            {
                server.reply(r, 2, new Out().str("No such unit"));
                return;
            }
            for(Item i : u.worn.values())
                give(a, i);
            a.units.remove(u);
            server.reply(r, 0, new Out());
        });
        // unit action lists: contests, trainings, rests, their texts and options
        s.on(0xf2d1, (server, r) -> server.reply(r, 0, actions(CONTESTS, false)));
        s.on(0xf2d2, (server, r) -> server.reply(r, 0, actions(TRAININGS, true)));
        s.on(0xf2d3, (server, r) -> server.reply(r, 0, actions(RESTS, true)));
        s.on(0xf2dd, (server, r) -> server.reply(r, 0, new Out().str("Money " + w.hero.money)));
        for(int code : new int[] {0xf2d9, 0xf2da, 0xf2db})
            s.on(code, (server, r) -> {
                int id = r.in().i32();
                Object[] a = action(CONTESTS, id);
                a = a != null ? a : action(TRAININGS, id);
                a = a != null ? a : action(RESTS, id);
                server.reply(r, 0, new Out().i32(id).str(a == null ? "" : a[1] + ": " + a[4]));
            });
        s.on(0xf2d6, (server, r) -> train(server, r, w, TRAININGS, TRAINING_PRICE));
        s.on(0xf2d7, (server, r) -> train(server, r, w, RESTS, REST_PRICE));
        // the last tab, in a location's game menu: the unit stays at the location, in one of its places (one at first);
        // with every place taken the client asks (0x904b) what to do; with no unit left the client goes back to the
        // location's menu (location and mode as the list sent them)
        s.on(0xf2d4, (server, r) -> {
            In in = r.in();
            in.i32();
            Unit u = army(w.hero).unit(in.i32());
            int location = in.i32(), mode = in.u16();
            if(u == null || u.post != 0 || location <= 0)
            {
                server.reply(r, 5, new Out().str("The unit can't stay here"));
                return;
            }
            if(army(w.hero).at(location).size() >= places.getOrDefault(location, 1))
            {
                asked.put(u.id, new int[] {location, mode});
                server.reply(r, 3, new Out().str("Every place here is taken"));
                return;
            }
            station(server, r, w, u, location, mode, 4);
        });
        // the answer to that question, by tab: 0 swap with a unit staying there, 1 pay for one more place, 2 keep the unit
        s.on(0xf410, (server, r) -> {
            In in = r.in();
            in.i32();
            Unit u = army(w.hero).unit(in.i32());
            int tab = in.u8();
            int[] at = u == null ? null : asked.get(u.id);
            if(at == null)
            {
                server.reply(r, 2, new Out().str("Nothing was asked"));
                return;
            }
            if(tab == 1 && w.hero.money < PLACE_PRICE)
            {
                server.reply(r, 2, new Out().str("A place costs " + PLACE_PRICE));
                return;
            }
            asked.remove(u.id);
            List<Unit> staying = army(w.hero).at(at[0]);
            if(tab == 0 && !staying.isEmpty())
            {
                staying.get(0).post = 0;
                u.post = at[0];
                server.reply(r, 0, new Out().str(u.name + " stays here, " + staying.get(0).name + " comes with you"));
            }
            else if(tab == 1)
            {
                w.hero.money -= PLACE_PRICE;
                places.put(at[0], places.getOrDefault(at[0], 1) + 1);
                station(server, r, w, u, at[0], at[1], 3);
            }
            else
                server.reply(r, 3, new Out().i32(at[0]).u16(at[1]).str(u.name + " stays with you"));
        });
        // the live contest: scores, the sprite, the start, leaving
        s.on(0xf00e, (server, r) -> server.reply(r, 0, scores(r.in().i32(), contestScore)));
        s.on(0xf2d0, (server, r) -> server.reply(r, 0, new Out().u16(EVENT_SPRITE).u8(0).u8(1).u8(2).u8(3)));
        s.on(0xf2d5, (server, r) -> {
            In in = r.in();
            in.i32();
            contestUnit = in.i32();
            contestEntry = in.u16();
            server.reply(r, 0, new Out());
        });
        s.on(0xf2d8, (server, r) -> contestUnit = 0);
    }

    /** The unit and contest of the live event the client watches (0: none), and its score. */
    static int contestUnit, contestEntry, contestScore;

    /** Places for units at each location (one where none was bought), and the questions asked by unit: location, mode. */
    static final Map<Integer, Integer> places = new HashMap<Integer, Integer>();
    static final Map<Integer, int[]> asked = new HashMap<Integer, int[]>();

    /**
     * A unit stays at a location: the message (kind 0), or with no unit left with the character the location and mode
     * to go back to and the message (the kind given).
     */
    private static void station(GameServer server, GameServer.Request r, World w, Unit u, int location, int mode, int kind)
        throws IOException
    {
        u.post = location;
        if(army(w.hero).at(0).isEmpty())
            server.reply(r, kind, new Out().i32(location).u16(mode).str(u.name + " stays here; no unit is left with you"));
        else
            server.reply(r, 0, new Out().str(u.name + " stays here"));
    }

    /** The score records of a live contest: per contest, its id and score. */
    public static Out scores(int session, int score)
    {
        Out o = new Out().i32(session);
        for(Object[] a : CONTESTS)
            o.u16((Integer)a[0]).i32(score);
        return o;
    }

    private static void give(Army a, Item worn)
    {
        for(Item i : a.backpack)
            if(i.name.equals(worn.name))
            {
                i.count++;
                return;
            }
        a.backpack.add(new Item(worn.id, worn.name, worn.icon, 1, worn.text));
    }

    private static Item find(Army a, int id)
    {
        Item item = a.item(id);
        for(Unit u : a.units)
            for(Item i : u.worn.values())
                if(item == null && i.id == id)
                    item = i;
        return item;
    }

    private static void place(GameServer server, GameServer.Request r, World w) throws IOException
    {
        Unit u = army(w.hero).unit(r.in().i32());
        if(u == null)
            server.reply(r, 2, new Out().str("No such unit"));
        else
            server.reply(r, 0, places(u));
    }

    /** Places the units as sent (id, column, row each), if no two share a cell of the 6x2 grid. */
    private static void arrange(GameServer server, GameServer.Request r, World w) throws IOException
    {
        Army a = army(w.hero);
        In in = r.in();
        Map<Unit, int[]> places = new LinkedHashMap<Unit, int[]>();
        boolean[] taken = new boolean[12];
        while(in.more())
        {
            Unit u = a.unit(in.i32());
            int column = in.i32(), row = in.i32();
            if(u == null || column < 0 || column > 5 || row < 0 || row > 1 || taken[row * 6 + column])
            {
                server.reply(r, 2, new Out().str("Formation not saved"));
                return;
            }
            taken[row * 6 + column] = true;
            places.put(u, new int[] {column, row});
        }
        for(Map.Entry<Unit, int[]> e : places.entrySet())
        {
            e.getKey().column = e.getValue()[0];
            e.getKey().row = e.getValue()[1];
        }
        server.reply(r, 0, new Out());
    }

    /** Trains (Strength +1) or rests (Health +5) a unit an amount of times, paid from the character's money. */
    private static void train(GameServer server, GameServer.Request r, World w, Object[][] list, int price) throws IOException
    {
        In in = r.in();
        in.i32();
        Unit u = army(w.hero).unit(in.i32());
        Object[] a = action(list, in.i32());
        int amount = in.i32();
        if(u == null || a == null || amount <= 0)
        {
            server.reply(r, 2, new Out().str("Nothing to do"));
            return;
        }
        if(amount * price > w.hero.money)
        {
            server.reply(r, 2, new Out().str("Not enough money"));
            return;
        }
        w.hero.money -= amount * price;
        if(list == TRAININGS)
            u.stats.get(STRENGTH).value += amount;
        else
        {
            Value h = u.stats.get(HEALTH);
            h.value = Math.min(u.stats.get(MAX_HEALTH).value, h.value + 5 * amount);
        }
        server.reply(r, 0, new Out());
    }
}
