package server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the stand-in game server: locations: the location menu and its services (travel, bank,
 * shops, units, offers, quests, the notice board and the town hall). The state a service changes
 * (money, bank balance, goods, recruits, notices) is kept here, so it shows in the next reply; the
 * units it hires, trains, heals, promotes, re-specs and dismisses are those of the character's army
 * that {@link Sheet} keeps (and lists: 0xf003, 0xf2c6 and 0xf301, with each unit's 0xf2c5 and 0xf303).
 */
final class Locations
{
    /** The market town where characters start, and the harbour one can travel to. */
    static final int TOWN = 500, HARBOUR = 501;
    /** Menu modes of the nested menus, as the client's location items open them. */
    static final int BANK = 1001, SHOPS = 1009, BARRACKS = 1011, BOARD = 1022, HALL = 1008, EXITS = 1006;
    static final int ICON = 0x8300;

    /** A good: its name, icon and price in coins. */
    static final class Good
    {
        final int id, price, category;
        final String name;

        Good(int id, String name, int price, int category)
        {
            this.id = id;
            this.name = name;
            this.price = price;
            this.category = category;
        }
    }

    /** A unit to hire: its price and its stats. */
    static final class Recruit
    {
        final int id, price, strength, speed;
        final String name;

        Recruit(int id, String name, int price, int strength, int speed)
        {
            this.id = id;
            this.name = name;
            this.price = price;
            this.strength = strength;
            this.speed = speed;
        }
    }

    /** A notice on the board. */
    static final class Notice
    {
        final int id;
        final String author, title, text;
        final List<String> responders = new ArrayList<String>();

        Notice(int id, String author, String title, String text)
        {
            this.id = id;
            this.author = author;
            this.title = title;
            this.text = text;
        }
    }

    final World w;
    final Map<Integer, Good> goods = new LinkedHashMap<Integer, Good>();
    /** Stocks: the market's (also the bazaar's), the exchange's lots, the stable's, the player's pack. */
    final Map<Integer, Integer> market = new LinkedHashMap<Integer, Integer>(), lots = new LinkedHashMap<Integer, Integer>(),
        stable = new LinkedHashMap<Integer, Integer>(), pack = new LinkedHashMap<Integer, Integer>();
    /** Supplies carried (arrows, rations) and their capacity. */
    final Map<Integer, Integer> supplies = new LinkedHashMap<Integer, Integer>();
    final List<Recruit> recruits = new ArrayList<Recruit>();
    final List<Notice> notices = new ArrayList<Notice>();
    final Map<Integer, String> offers = new LinkedHashMap<Integer, String>(), quests = new LinkedHashMap<Integer, String>();
    final List<Integer> accepted = new ArrayList<Integer>(), guildSkills = new ArrayList<Integer>();
    int balance, donated, plan, tokens = 3, outfit = 41, banner = 0x8401, race = 1, allegiance = 2, nextId = 900;
    String motto = "For the river";

    Locations(World w)
    {
        this.w = w;
        for(Good g : new Good[] {new Good(11, "Sword", 20, 1), new Good(12, "Bow", 25, 1), new Good(13, "Shield", 15, 1),
            new Good(21, "Bread", 2, 2), new Good(22, "Apple", 1, 2), new Good(23, "Cheese", 4, 2),
            new Good(31, "Horse", 60, 1), new Good(32, "Pony", 35, 2), new Good(41, "Cloak", 10, 1), new Good(42, "Robe", 12, 1)})
            goods.put(g.id, g);
        market.put(11, 3);
        market.put(12, 2);
        market.put(21, 10);
        market.put(22, 20);
        lots.put(13, 4);
        lots.put(23, 6);
        stable.put(31, 1);
        stable.put(32, 2);
        pack.put(22, 5);
        supplies.put(51, 10);
        supplies.put(52, 2);
        recruits.add(new Recruit(701, "Swordsman", 30, 5, 3));
        recruits.add(new Recruit(702, "Knight", 500, 9, 4));
        notices.add(new Notice(601, "Miller", "Flour wanted", "Paying well for flour."));
        offers.put(611, "Escort a caravan");
        offers.put(612, "Guard the bridge");
        quests.put(621, "Clear the cellar");
        quests.put(622, "Find the lost ring");
    }

    static void register(GameServer s)
    {
        new Locations(s.world).serve(s);
    }

    World.Hero hero()
    {
        return w.hero;
    }

    static String[] menu(int loc, int mode, int flag)
    {
        switch(mode)
        {
        case BANK:
            return new String[] {"Deposit", "26", "Withdraw", "27", "Donate", "5", "Savings plan", "40"};
        case SHOPS:
            return new String[] {"Market", "19", "Exchange", "18", "Smithy", "20", "Sell", "28", "Stable", "29", "Tailor", "39",
                "Auction", "41", "Bazaar", "53", "Supplies", "1"};
        case BARRACKS:
            return new String[] {"Hire", "6", "Promote", "33", "Infirmary", "16", "Training", "7", "Guild", "9", "Re-spec", "48",
                "Dismiss", "36", "Formation", "35", "Tactics", "34"};
        case BOARD:
            return new String[] {"Offers", "12", "My offers", "30", "Quests", "22", "Notices", "43", "My notices", "44",
                "Post", "45", "Remove", "46", "Respond", "47", "Allegiance", "32", "Rest", "14"};
        case HALL:
            return new String[] {"Ranking", "42", "Banner", "49", "Race", "50", "Motto", "51", "Well", "52", "Found a clan", "38"};
        case EXITS:
            return new String[] {"Pier", "31", "Gate", "23"};
        }
        // a location's own menu: outside it only the gate (the client goes in at once), inside its services
        if(flag == 0)
            return new String[] {"Gate", "23"};
        if(loc == TOWN)
            return new String[] {"Leave", "15", "Travel", "8", "Bank", "2", "Shops", "3", "Barracks", "4", "Notice board", "10",
                "Town hall", "17", "Exits", "25"};
        return new String[] {"Leave", "15", "Travel", "8", "Exits", "25"};
    }

    static String name(int loc)
    {
        return loc == TOWN ? "Market town" : loc == HARBOUR ? "Harbour" : "Nowhere";
    }

    int fare(int loc)
    {
        return loc == TOWN ? 10 : 15;
    }

    /** Takes money if there is enough; answers the refusal otherwise. */
    boolean pay(GameServer server, GameServer.Request r, int cost) throws java.io.IOException
    {
        if(cost > hero().money)
        {
            server.reply(r, 2, new Out().str("Not enough money: " + cost + " needed, " + hero().money + " held"));
            return false;
        }
        hero().money -= cost;
        return true;
    }

    static int add(Map<Integer, Integer> stock, int good, int n)
    {
        int left = stock.getOrDefault(good, 0) + n;
        if(left > 0)
            stock.put(good, left);
        else
            stock.remove(good);
        return left;
    }

    /** XLIST records of a stock's goods of a category: title, id, icon, quantity [, price]. */
    Out stock(Map<Integer, Integer> stock, int category, boolean price)
    {
        Out o = new Out();
        for(Map.Entry<Integer, Integer> e : stock.entrySet())
        {
            Good g = goods.get(e.getKey());
            if(g.category != category)
                continue;
            o.str(g.name).i32(g.id).u16(ICON + g.id).i32(e.getValue());
            if(price)
                o.i32(g.price);
        }
        return o;
    }

    Recruit recruit(int id)
    {
        for(Recruit u : recruits)
            if(u.id == id)
                return u;
        return null;
    }

    /** A unit of the character's army (Sheet's). */
    Sheet.Unit unit(int id)
    {
        return Sheet.army(hero()).unit(id);
    }

    static boolean wounded(Sheet.Unit u)
    {
        return u.stats.get(Sheet.HEALTH).value < u.stats.get(Sheet.MAX_HEALTH).value;
    }

    Notice notice(int id)
    {
        for(Notice n : notices)
            if(n.id == id)
                return n;
        return null;
    }

    /** A recruit in ITEM(code, counted) form: id, icon, price and stats, no skills. */
    Out detail(Recruit u)
    {
        return new Out().i32(u.id).u16(ICON + u.id % 100).u16(3).u16(27).str("Price").i32(u.price)
            .u16(Sheet.STRENGTH).str("Strength").i32(u.strength).u16(Sheet.SPEED).str("Speed").i32(u.speed).u16(0);
    }

    /** A unit of the army in the same form: its level, strength, speed and health, the skills it learnt. */
    Out detail(Sheet.Unit u)
    {
        Map<Integer, Sheet.Value> stats = new LinkedHashMap<Integer, Sheet.Value>(), skills = new LinkedHashMap<Integer, Sheet.Value>();
        for(int n : new int[] {Sheet.LEVEL, Sheet.STRENGTH, Sheet.SPEED, Sheet.HEALTH})
            stats.put(n, u.stats.get(n));
        for(Map.Entry<Integer, Sheet.Value> e : u.skills.entrySet())
            if(e.getValue().checked)
                skills.put(e.getKey(), e.getValue());
        return Sheet.values(Sheet.values(new Out().i32(u.id).u16(u.icon), stats, true, false), skills, true, false);
    }

    void serve(GameServer s)
    {
        // the menu: icon row, title and text, money
        s.on(0xf222, (server, r) -> {
            In in = r.in();
            in.i32();
            int loc = in.i32(), mode = in.i32(), flag = in.u16();
            // a character inside the location (sent to its menu anew) sees it as from inside
            flag = hero().location == loc ? 1 : flag;
            String[] items = menu(loc, mode, flag);
            Out o = new Out().i32(loc).u8(flag);
            for(int i = 0; i < items.length; i += 2)
                o.str(items[i]).i32(Integer.parseInt(items[i + 1])).u16(ICON + Integer.parseInt(items[i + 1]));
            server.reply(r, 0, o);
        });
        s.on(0xf223, (server, r) -> {
            In in = r.in();
            in.i32();
            int loc = in.i32(), mode = in.u16();
            String[] sections = {"Bank", "Shops", "Barracks", "Notice board", "Town hall", "Exits"};
            int section = java.util.Arrays.asList(BANK, SHOPS, BARRACKS, BOARD, HALL, EXITS).indexOf(mode);
            Out o = new Out().str(name(loc) + (section >= 0 ? " - " + sections[section] : "")).u16(40).i32(balance).i32(plan)
                .str("Welcome to " + name(loc) + ".");
            if(mode == SHOPS)
                o.str("Weapons").i32(1).str("Provisions").i32(2);
            server.reply(r, 0, o);
        });
        s.on(0xf310, (server, r) -> server.reply(r, 0, new Out().i32(hero().money)));
        // going in (outside) or out through the gate (inside), and the other ways out
        s.on(0xf221, (server, r) -> {
            In in = r.in();
            in.i32();
            int loc = in.i32();
            if(hero().location != loc)
            {
                hero().location = loc;
                server.reply(r, 0, new Out());
                return;
            }
            hero().location = 0;
            server.reply(r, 2, new Out().str("You walk out through the gate."));
        });
        GameServer.Handler leave = (server, r) -> {
            hero().location = 0;
            server.reply(r, 0, new Out());
        };
        s.on(0xf224, leave);
        s.on(0xf227, leave);
        // travel: the destinations with their fares, then the journey
        s.on(0xf340, (server, r) -> {
            In in = r.in();
            in.i32();
            int here = in.i32();
            Out o = new Out();
            for(int loc : new int[] {TOWN, HARBOUR})
                if(loc != here)
                    o.str(name(loc)).i32(loc).i32(fare(loc));
            server.reply(r, 0, o);
        });
        s.on(0xf341, (server, r) -> {
            In in = r.in();
            in.i32();
            int loc = in.i32();
            if(!pay(server, r, fare(loc)))
                return;
            hero().location = loc;
            hero().mode = 1;
            server.reply(r, 0, new Out().i32(loc).u16(1));
        });
        serveBank(s);
        serveShops(s);
        serveUnits(s);
        serveBoard(s);
        serveHall(s);
    }

    void serveBank(GameServer s)
    {
        s.on(0xf2f8, (server, r) -> {
            In in = r.in();
            in.i32();
            int session = in.i32(), amount = in.i32();
            if(!pay(server, r, amount))
                return;
            balance += amount;
            server.reply(r, 0, new Out().i32(session).i32(hero().money).i32(balance));
        });
        s.on(0xf2f9, (server, r) -> {
            In in = r.in();
            in.i32();
            int session = in.i32(), amount = in.i32();
            if(amount > balance)
            {
                server.reply(r, 2, new Out().str("Your balance is only " + balance));
                return;
            }
            balance -= amount;
            hero().money += amount;
            server.reply(r, 0, new Out().i32(session).i32(hero().money).i32(balance));
        });
        s.on(0xf311, (server, r) -> {
            In in = r.in();
            int session = in.i32();
            in.i32();
            int amount = in.i32();
            if(!pay(server, r, amount))
                return;
            donated += amount;
            server.reply(r, 0, new Out().i32(session).i32(hero().money));
        });
        s.on(0xf4c1, (server, r) -> {
            In in = r.in();
            in.i32();
            in.i32();
            plan = in.i32();
            server.reply(r, 0, new Out());
        });
    }

    void serveShops(GameServer s)
    {
        // the market (and the bazaar, paid in tokens): XLIST title, id, icon, quantity, price; its hint (0xf2ed, the
        // money) and text (0xf2ef) are the equipment screen's, served by Sheet
        s.on(0xe2e0, (server, r) -> {
            In in = r.in();
            in.i32();
            in.i32();
            server.reply(r, 0, stock(market, in.u16(), true));
        });
        s.on(0xf590, (server, r) -> server.reply(r, 0, new Out().i32(tokens)));
        s.on(0xf2e1, (server, r) -> {
            In in = r.in();
            in.i32();
            in.i32();
            int id = in.i32(), n = in.i32();
            if(n <= 0 || n > market.getOrDefault(id, 0))
            {
                server.reply(r, 2, new Out().str("Only " + market.getOrDefault(id, 0) + " in stock"));
                return;
            }
            if(!pay(server, r, n * goods.get(id).price))
                return;
            add(market, id, -n);
            add(pack, id, n);
            server.reply(r, 0, new Out());
        });
        s.on(0xf591, (server, r) -> {
            In in = r.in();
            in.i32();
            in.i32();
            int id = in.i32(), n = in.i32();
            if(n <= 0 || n > market.getOrDefault(id, 0) || n > tokens)
            {
                server.reply(r, 2, new Out().str("A token buys one good; you hold " + tokens));
                return;
            }
            tokens -= n;
            add(market, id, -n);
            add(pack, id, n);
            server.reply(r, 0, new Out());
        });
        // the exchange's lots: a bid at a price (0x900d) or a purchase at the asked price (0x9087)
        s.on(0xf2e2, (server, r) -> {
            In in = r.in();
            in.i32();
            in.i32();
            server.reply(r, 0, stock(lots, in.u16(), true));
        });
        GameServer.Handler bid = (server, r) -> {
            In in = r.in();
            in.i32();
            in.i32();
            int id = in.i32(), price = in.i32(), n = in.i32();
            Good g = goods.get(id);
            if(g == null || price < g.price || n <= 0 || n > lots.getOrDefault(id, 0))
            {
                server.reply(r, 2, new Out().str("Bid refused: the lot asks " + (g == null ? 0 : g.price) + " a piece, "
                    + lots.getOrDefault(id, 0) + " pieces"));
                return;
            }
            if(!pay(server, r, n * price))
                return;
            add(lots, id, -n);
            add(pack, id, n);
            server.reply(r, 0, new Out());
        };
        s.on(0xf2e3, bid);
        s.on(0xe2e1, bid);
        // the smithy forges one good (its price and 5 for the work)
        s.on(0xf2e4, (server, r) -> {
            In in = r.in();
            in.i32();
            in.i32();
            int category = in.u16();
            Out o = new Out();
            for(Good g : goods.values())
                if(g.category == category && g.id < 20)
                    o.str(g.name).i32(g.id).u16(ICON + g.id);
            server.reply(r, 0, o);
        });
        s.on(0xf2e5, (server, r) -> {
            In in = r.in();
            in.i32();
            in.i32();
            int id = in.i32();
            if(!pay(server, r, goods.get(id).price + 5))
                return;
            add(pack, id, 1);
            server.reply(r, 0, new Out());
        });
        // selling the pack's goods to the market, at half price
        s.on(0xf2f2, (server, r) -> {
            In in = r.in();
            in.i32();
            in.i32();
            server.reply(r, 0, stock(pack, in.u16(), false));
        });
        s.on(0xf2f3, (server, r) -> {
            In in = r.in();
            in.i32();
            in.i32();
            int id = in.i32(), n = in.i32();
            if(n <= 0 || n > pack.getOrDefault(id, 0))
            {
                server.reply(r, 2, new Out().str("You have only " + pack.getOrDefault(id, 0)));
                return;
            }
            add(pack, id, -n);
            add(market, id, n);
            hero().money += n * goods.get(id).price / 2;
            server.reply(r, 0, new Out());
        });
        // the stable
        s.on(0xf2f4, (server, r) -> {
            In in = r.in();
            in.i32();
            in.i32();
            server.reply(r, 0, stock(stable, in.u16(), false));
        });
        s.on(0xf2f5, (server, r) -> {
            In in = r.in();
            in.i32();
            in.i32();
            int id = in.i32(), n = in.i32();
            if(n <= 0 || n > stable.getOrDefault(id, 0))
            {
                server.reply(r, 2, new Out().str("Only " + stable.getOrDefault(id, 0) + " in the stable"));
                return;
            }
            if(!pay(server, r, n * goods.get(id).price))
                return;
            add(stable, id, -n);
            add(pack, id, n);
            server.reply(r, 0, new Out());
        });
        // the tailor: outfits, the one worn at level 1
        s.on(0xf4b0, (server, r) -> {
            Out o = new Out();
            for(int id : new int[] {41, 42})
                o.str(goods.get(id).name).i32(id).u16(ICON + id).u8(id == outfit ? 1 : 0);
            server.reply(r, 0, o);
        });
        s.on(0xf4b1, (server, r) -> server.reply(r, 0, new Out().str("Wearing the " + goods.get(outfit).name)));
        s.on(0xf4b3, (server, r) -> {
            In in = r.in();
            in.i32();
            in.i32();
            int id = in.i32();
            if(id == outfit)
            {
                server.reply(r, 2, new Out().str("You wear it already"));
                return;
            }
            if(!pay(server, r, goods.get(id).price))
                return;
            outfit = id;
            server.reply(r, 0, new Out());
        });
        for(int code : new int[] {0xf2ea, 0xf2eb, 0xf2ec, 0xf2f6, 0xf2f7, 0xf4b2, 0xf592})
            s.on(code, (server, r) -> {
                Good g = goods.get(r.in().i32());
                server.reply(r, 0, new Out().i32(g.id).str(g.name + ": " + g.price + " coins a piece"));
            });
        // supplies carried: 26 carried, 5 capacity, 27 price
        s.on(0xf293, (server, r) -> server.reply(r, 0, new Out().i32(hero().id).str("Arrows").i32(51).u16(ICON + 51)
            .str("Rations").i32(52).u16(ICON + 52)));
        s.on(0xf290, (server, r) -> {
            int id = r.in().i32();
            server.reply(r, 0, new Out().i32(id).u16(26).str("Carried").i32(supplies.get(id)).u16(5).str("Capacity").i32(20)
                .u16(27).str("Price").i32(id == 51 ? 1 : 3));
        });
        s.on(0xf291, (server, r) -> {
            In in = r.in();
            in.i32();
            int id = in.i32(), n = in.i32(), more = n - supplies.get(id);
            if(n > 20 || more < 0)
            {
                server.reply(r, 2, new Out().str("You can carry 0 to 20"));
                return;
            }
            if(!pay(server, r, more * (id == 51 ? 1 : 3)))
                return;
            supplies.put(id, n);
            server.reply(r, 0, new Out().i32(id).i32(n));
        });
    }

    void serveUnits(GameServer s)
    {
        // hire: the recruits of the location; a hired one joins the character's army
        s.on(0xf230, (server, r) -> {
            Out o = new Out();
            for(Recruit u : recruits)
                o.i32(u.id);
            server.reply(r, 0, o);
        });
        s.on(0xf231, (server, r) -> {
            int id = r.in().i32();
            Recruit u = recruit(id);
            if(u != null)
                server.reply(r, 0, detail(u));
            else if(unit(id) != null)
                server.reply(r, 0, detail(unit(id)));
            else
                server.reply(r, 2, new Out().str("No such unit"));
        });
        s.on(0xf232, (server, r) -> {
            In in = r.in();
            in.i32();
            int session = in.i32();
            Recruit u = recruit(in.i32());
            if(u == null)
            {
                server.reply(r, 2, new Out().str("Hired already"));
                return;
            }
            if(!pay(server, r, u.price))
                return;
            recruits.remove(u);
            Sheet.hire(Sheet.army(hero()), u.name, ICON + u.id % 100, u.strength, u.speed);
            server.reply(r, 0, new Out().i32(session).i32(u.id));
        });
        // promote: units at the location of level 2 and up become veterans, for 40
        s.on(0xf233, (server, r) -> {
            In in = r.in();
            in.i32();
            Out o = new Out();
            for(Sheet.Unit u : Sheet.at(hero(), in.i32()))
                if(u.stats.get(Sheet.LEVEL).value >= 2 && !u.veteran)
                    o.i32(u.id);
            server.reply(r, 0, o);
        });
        s.on(0xf234, (server, r) -> {
            In in = r.in();
            in.i32();
            int session = in.i32();
            Sheet.Unit u = unit(in.i32());
            if(u == null || u.veteran || u.stats.get(Sheet.LEVEL).value < 2)
            {
                server.reply(r, 2, new Out().str("Only a unit of level 2 and up can be promoted, once"));
                return;
            }
            if(!pay(server, r, 40))
                return;
            u.veteran = true;
            u.stats.get(Sheet.STRENGTH).value++;
            server.reply(r, 0, new Out().i32(session).i32(u.id));
        });
        // the infirmary heals a wounded unit at the location for 10
        s.on(0xf330, (server, r) -> {
            In in = r.in();
            in.i32();
            Out o = new Out();
            for(Sheet.Unit u : Sheet.at(hero(), in.i32()))
                if(wounded(u))
                    o.i32(u.id);
            server.reply(r, 0, o);
        });
        s.on(0xf331, (server, r) -> {
            Sheet.Unit u = unit(r.in().i32());
            if(u == null)
                server.reply(r, 2, new Out().str("No such unit"));
            else
                server.reply(r, 0, detail(u));
        });
        s.on(0xf332, (server, r) -> {
            In in = r.in();
            in.i32();
            int session = in.i32();
            Sheet.Unit u = unit(in.i32());
            if(u == null || !wounded(u))
            {
                server.reply(r, 2, new Out().str("The unit isn't wounded"));
                return;
            }
            if(!pay(server, r, 10))
                return;
            u.stats.get(Sheet.HEALTH).value = u.stats.get(Sheet.MAX_HEALTH).value;
            server.reply(r, 0, new Out().i32(session).i32(u.id));
        });
        // training: the units with the character (0xf003, Sheet's), the lessons each can still take (15 each), a
        // lesson's text
        s.on(0xf3d0, (server, r) -> {
            In in = r.in();
            in.i32();
            int id = in.i32();
            Sheet.Unit u = unit(id);
            Out o = new Out().i32(id);
            for(int lesson = 1; lesson <= 2; lesson++)
                if(u != null && !u.lessons.contains(lesson))
                    o.str((lesson == 1 ? "Strength" : "Speed") + " lesson, 15").i32(lesson);
            server.reply(r, 0, o);
        });
        s.on(0xf3d1, (server, r) -> {
            In in = r.in();
            in.i32();
            Sheet.Unit u = unit(in.i32());
            int lesson = in.i32();
            if(u == null || lesson < 1 || lesson > 2)
            {
                server.reply(r, 2, new Out().str("No such lesson"));
                return;
            }
            if(u.lessons.contains(lesson))
            {
                server.reply(r, 2, new Out().str("Taken already"));
                return;
            }
            if(!pay(server, r, 15))
                return;
            u.lessons.add(lesson);
            u.stats.get(lesson == 1 ? Sheet.STRENGTH : Sheet.SPEED).value++;
            server.reply(r, 0, new Out().i32(u.id));
        });
        s.on(0xf3d2, (server, r) -> {
            In in = r.in();
            in.i32();
            int lesson = in.i32();
            server.reply(r, 0, new Out().i32(lesson).str("A lesson raises " + (lesson == 1 ? "strength" : "speed") + " by one."));
        });
        // the guild's skills: learnt (level 1) or to learn (level 0) for 25
        s.on(0xf323, (server, r) -> server.reply(r, 0, new Out().u16(10).u16(11)));
        s.on(0xf320, (server, r) -> {
            In in = r.in();
            in.i32();
            int id = in.u16();
            boolean learnt = guildSkills.contains(id);
            server.reply(r, 0, new Out().u16(id).u8(learnt ? 0 : 1).u8(learnt ? 1 : 0).u16(ICON + id)
                .str("Skill").str(id == 10 ? "Healing" : "Tracking").str("Cost").str("25"));
        });
        s.on(0xf321, (server, r) -> {
            In in = r.in();
            in.i32();
            in.i32();
            int id = in.u16();
            if(!pay(server, r, 25))
                return;
            guildSkills.add(id);
            server.reply(r, 0, new Out());
        });
        s.on(0xf322, (server, r) -> {
            In in = r.in();
            in.i32();
            in.i32();
            guildSkills.remove((Integer)in.u16());
            server.reply(r, 0, new Out());
        });
        // re-spec: the units with the character (0xf2c6) and each one's stats and skills (0xf2c5), as the level up
        // shows them (Sheet's); the costs: a stat point back 5, a learnt skill forgotten 8; the change
        s.on(0xf2c8, (server, r) -> server.reply(r, 0, new Out().i32(5).i32(8).str("A point back costs 5, a skill 8.")));
        s.on(0xf2c7, (server, r) -> {
            In in = r.in();
            Sheet.Unit u = unit(in.i32());
            int points = in.i32(), back = 0;
            if(u == null)
            {
                server.reply(r, 2, new Out().str("No such unit"));
                return;
            }
            Map<Integer, Sheet.Value> raised = new LinkedHashMap<Integer, Sheet.Value>();
            for(int n : Sheet.RAISED)
                raised.put(n, u.stats.get(n));
            Map<Integer, Integer> stats = new LinkedHashMap<Integer, Integer>();
            for(int i = in.u16(); i > 0; i--)
            {
                int number = in.u16(), value = in.i32();
                Sheet.Value old = raised.get(number);
                if(old == null || value < 0 || value > old.value)
                {
                    server.reply(r, 2, new Out().str("A re-spec only takes points back"));
                    return;
                }
                stats.put(number, value);
                back += old.value - value;
            }
            List<Sheet.Value> forgotten = new ArrayList<Sheet.Value>();
            for(int i = in.u16(); i > 0; i--)
            {
                Sheet.Value skill = u.skills.get(in.u16());
                in.i32();
                if(in.u8() != 1)
                    continue;
                if(skill == null || !skill.checked)
                {
                    server.reply(r, 2, new Out().str("Only a learnt skill can be forgotten"));
                    return;
                }
                forgotten.add(skill);
            }
            if(points != u.statPoints + back)
            {
                server.reply(r, 2, new Out().str("The points don't add up"));
                return;
            }
            if(!pay(server, r, back * 5 + forgotten.size() * 8))
                return;
            for(Map.Entry<Integer, Integer> e : stats.entrySet())
                u.stats.get(e.getKey()).value = e.getValue();
            u.statPoints = points;
            for(Sheet.Value skill : forgotten)
                skill.checked = false;
            u.skillPoints += forgotten.size();
            server.reply(r, 0, new Out());
        });
        // dismiss: the units at the location (0xf301), each one's stats (0xf303), then the dismissal after the
        // confirmation (0xf302): Sheet's, as for the sheet's own dismissal; so are the formation (0xf304, saved with
        // 0xf305) and the tactics (0xf2b0, 0xf2b1, 0xf2b2) of the units at the location
    }

    void serveBoard(GameServer s)
    {
        // offers of work: accepted ones move to the player's own list
        s.on(0xf390, (server, r) -> {
            Out o = new Out();
            for(Map.Entry<Integer, String> e : offers.entrySet())
                if(!accepted.contains(e.getKey()))
                    o.str(e.getValue()).i32(e.getKey());
            server.reply(r, 0, o);
        });
        s.on(0xf394, (server, r) -> {
            Out o = new Out();
            for(int id : accepted)
                o.str(offers.get(id)).i32(id);
            server.reply(r, 0, o);
        });
        s.on(0xf391, (server, r) -> {
            int id = r.in().i32();
            server.reply(r, 0, new Out().i32(id).str(offers.get(id) + ": pays 50 when done."));
        });
        s.on(0xf392, (server, r) -> {
            In in = r.in();
            in.i32();
            in.i32();
            int id = in.i32();
            accepted.add(id);
            server.reply(r, 0, new Out().str("You took on: " + offers.get(id)));
        });
        // quests: an accepted one leaves the list
        s.on(0xf3e0, (server, r) -> {
            Out o = new Out();
            for(Map.Entry<Integer, String> e : quests.entrySet())
                o.str(e.getValue()).i32(e.getKey());
            server.reply(r, 0, o);
        });
        s.on(0xf3e1, (server, r) -> {
            int id = r.in().i32();
            server.reply(r, 0, new Out().i32(id).str(quests.get(id) + ", for a reward."));
        });
        s.on(0xf3e2, (server, r) -> {
            In in = r.in();
            in.i32();
            quests.remove(in.i32());
            server.reply(r, 0, new Out());
        });
        // the notice board: all notices, the player's own, post, remove (own only), respond (others' only)
        GameServer.Handler all = (server, r) -> {
            Out o = new Out();
            for(Notice n : notices)
                o.str(n.author + ": " + n.title).i32(n.id);
            server.reply(r, 0, o);
        };
        s.on(0xf530, all);
        s.on(0xf532, all);
        s.on(0xf531, (server, r) -> {
            Out o = new Out();
            for(Notice n : notices)
                if(n.author.equals(hero().name))
                    o.str(n.title).i32(n.id);
            server.reply(r, 0, o);
        });
        s.on(0xf533, (server, r) -> {
            Notice n = notice(r.in().i32());
            server.reply(r, 0, new Out().str(n.title + ": " + n.text + (n.responders.isEmpty() ? "" : " Answered by " + String.join(", ", n.responders))));
        });
        s.on(0xf534, (server, r) -> {
            In in = r.in();
            in.i32();
            notices.add(new Notice(nextId++, hero().name, in.str(), in.str()));
            server.reply(r, 0, new Out());
        });
        s.on(0xf535, (server, r) -> {
            In in = r.in();
            in.i32();
            Notice n = notice(in.i32());
            if(!n.author.equals(hero().name))
            {
                server.reply(r, 2, new Out().str("Only its author can take a notice down"));
                return;
            }
            notices.remove(n);
            server.reply(r, 0, new Out());
        });
        s.on(0xf536, (server, r) -> {
            In in = r.in();
            in.i32();
            Notice n = notice(in.i32());
            if(n.author.equals(hero().name))
            {
                server.reply(r, 2, new Out().str("That is your own notice"));
                return;
            }
            n.responders.add(hero().name);
            server.reply(r, 0, new Out());
        });
        // allegiance: one of the factions, the chosen one at value 1
        s.on(0xf228, (server, r) -> {
            Out o = new Out();
            String[] names = {"Crown", "Guilds", "Church"};
            for(int i = 0; i < names.length; i++)
                o.str(names[i]).i32(allegiance == i + 1 ? 1 : 0).u16(i + 1);
            server.reply(r, 0, o);
        });
        s.on(0xf229, (server, r) -> {
            In in = r.in();
            in.i32();
            in.i32();
            allegiance = in.u16();
            server.reply(r, 0, new Out());
        });
        // a rest at the inn costs 5
        s.on(0xf440, (server, r) -> {
            if(pay(server, r, 5))
                server.reply(r, 2, new Out().str("You rest at the inn."));
        });
    }

    void serveHall(GameServer s)
    {
        // the ranking: XLIST title, icon
        s.on(0xf518, (server, r) -> {
            Out o = new Out();
            int place = 1;
            for(World.Hero h : w.heroes())
                o.str(place++ + ". " + h.name + " " + h.money).u16(ICON + 99);
            server.reply(r, 0, o);
        });
        // the banner: the choices (by icon), the one chosen, the choice
        s.on(0xf550, (server, r) -> server.reply(r, 0, new Out().str("Lion").u16(0x8401).str("Eagle").u16(0x8402)));
        s.on(0xf551, (server, r) -> server.reply(r, 0, new Out().i32(banner).str("The banner over your door")));
        s.on(0xf552, (server, r) -> {
            In in = r.in();
            in.i32();
            banner = in.u16();
            server.reply(r, 0, new Out());
        });
        // the race (the kinds of 0xf470), 50 to change
        s.on(0xf560, (server, r) -> server.reply(r, 0, new Out().i32(race).str("A change of race costs 50")));
        s.on(0xf561, (server, r) -> {
            In in = r.in();
            in.i32();
            int kind = in.i32();
            if(kind != race && !pay(server, r, 50))
                return;
            race = kind;
            server.reply(r, 0, new Out());
        });
        // the motto
        s.on(0xf570, (server, r) -> server.reply(r, 0, new Out().str(motto).str("Your motto")));
        s.on(0xf571, (server, r) -> {
            In in = r.in();
            in.i32();
            motto = in.str();
            server.reply(r, 0, new Out());
        });
        // the wishing well takes a coin
        s.on(0xf580, (server, r) -> server.reply(r, 0, new Out().str("Throw a coin into the well?")));
        s.on(0xf581, (server, r) -> {
            if(pay(server, r, 1))
                server.reply(r, 0, new Out());
        });
    }
}
