package server;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the stand-in game server: chat, mail and contacts, trade with another player, the clan.
 * Besides the account's characters the world here has a few other players (Trader, Smith, Mira);
 * what they do on their own (invite to a trade, change their offer, invite to a clan, apply to
 * one) is done by the public methods at the end, as their own clients would make the server do.
 */
public final class Social
{
    /** A player as chat, mail, trade and clan know them. */
    static final class Player
    {
        final int id;
        final String name;
        final List<Item> goods = new ArrayList<Item>();
        final List<Integer> contacts = new ArrayList<Integer>();
        Clan clan;
        /** Does not trade now. */
        boolean busy;

        Player(int id, String name)
        {
            this.id = id;
            this.name = name;
        }
    }

    /** A thing a player can trade. */
    static final class Item
    {
        final int id, icon;
        final String name, text;

        Item(int id, String name, int icon, String text)
        {
            this.id = id;
            this.name = name;
            this.icon = icon;
            this.text = text;
        }
    }

    /** A message in one player's inbox or sent box. */
    static final class Mail
    {
        final int id, owner, other;
        final boolean sent;
        final String text;
        boolean unread;

        Mail(int id, int owner, int other, boolean sent, String text)
        {
            this.id = id;
            this.owner = owner;
            this.other = other;
            this.sent = sent;
            this.text = text;
            this.unread = !sent;
        }
    }

    /** A trade between the playing character and a partner: what each has put in. */
    static final class Trade
    {
        final Player partner;
        final List<Item> mine = new ArrayList<Item>(), theirs = new ArrayList<Item>();

        Trade(Player partner)
        {
            this.partner = partner;
        }
    }

    /** A clan: its leader, members and applicants, treasury, improvements and store. */
    static final class Clan
    {
        final int id;
        String name, motto, info;
        int icon, gold;
        Player leader;
        final List<Player> members = new ArrayList<Player>(), applicants = new ArrayList<Player>();
        /** Improvements the treasury can buy: id, name, icon, cost. */
        final List<int[]> improvements = new ArrayList<int[]>();
        final Map<Integer, String> improvementNames = new LinkedHashMap<Integer, String>();
        /** The clan store: id -> count (names in storeNames). */
        final Map<Integer, Integer> store = new LinkedHashMap<Integer, Integer>();
        final Map<Integer, String> storeNames = new LinkedHashMap<Integer, String>();

        Clan(int id, String name, int icon, Player leader)
        {
            this.id = id;
            this.name = name;
            this.icon = icon;
            this.leader = leader;
            this.motto = "";
            this.info = "Founded by " + leader.name + ".";
            members.add(leader);
            improvement(1, "Banner", 40);
            improvement(2, "Hall", 500);
            stock(11, "Potion", 5);
            stock(12, "Arrow", 20);
        }

        void improvement(int id, String name, int cost)
        {
            improvements.add(new int[] {id, 0x8420 + id, cost});
            improvementNames.put(id, name);
        }

        void stock(int id, String name, int count)
        {
            store.put(id, count);
            storeNames.put(id, name);
        }
    }

    /** What founding costs, from the character's money. */
    static final int FOUNDING_COST = 50;
    /** The emblems a clan can take. */
    static final int[] EMBLEMS = {0x8401, 0x8402, 0x8403};

    private static World world;
    private static GameServer server;
    private static final Map<Integer, Player> players = new LinkedHashMap<Integer, Player>();
    private static final List<Mail> mail = new ArrayList<Mail>();
    private static final List<Clan> clans = new ArrayList<Clan>();
    private static final List<Integer> chatting = new ArrayList<Integer>();
    private static Trade trade;
    private static int nextId = 5000;
    /** The location a clan is being founded at, and the name given there (0xf4a0, 0xf473). */
    private static int foundingAt = -1;
    private static String foundingName;

    static void register(GameServer s)
    {
        world = s.world;
        server = s;
        Player trader = other(200, "Trader"), smith = other(201, "Smith"), mira = other(202, "Mira");
        trader.goods.add(new Item(nextId++, "Gem", 0x8310, "A green gem, cut in the east."));
        trader.goods.add(new Item(nextId++, "Ring", 0x8311, "A silver ring."));
        smith.goods.add(new Item(nextId++, "Hammer", 0x8312, "A smith's hammer."));
        smith.busy = true;
        mira.goods.add(new Item(nextId++, "Herb", 0x8313, "A bitter herb."));
        mira.goods.add(new Item(nextId++, "Bow", 0x8314, "A short bow."));
        for(List<World.Hero> heroes : world.heroes.values())
            for(World.Hero h : heroes)
                hero(h);
        Clan guard = new Clan(1, "Old Guard", 0x8403, smith);
        guard.members.add(mira);
        guard.gold = 300;
        smith.clan = mira.clan = guard;
        clans.add(guard);
        chat(s);
        mail(s);
        trade(s);
        clan(s);
    }

    private static Player other(int id, String name)
    {
        Player p = new Player(id, name);
        players.put(id, p);
        return p;
    }

    /** A character of the account as a player here: some goods, a contact and a welcome letter. */
    private static Player hero(World.Hero h)
    {
        Player p = players.get(h.id);
        if(p != null)
            return p;
        p = new Player(h.id, h.name);
        players.put(h.id, p);
        p.goods.add(new Item(nextId++, "Sword", 0x8300, "A plain iron sword."));
        p.goods.add(new Item(nextId++, "Shield", 0x8301, "A round wooden shield."));
        p.goods.add(new Item(nextId++, "Potion", 0x8302, "Heals a little."));
        p.contacts.add(200);
        mail.add(new Mail(nextId++, h.id, 200, false, "Welcome!"));
        return p;
    }

    /** The playing character. */
    private static Player me()
    {
        return hero(world.hero);
    }

    private static Player named(String name)
    {
        for(List<World.Hero> heroes : world.heroes.values())
            for(World.Hero h : heroes)
                hero(h);
        for(Player p : players.values())
            if(p.name.equalsIgnoreCase(name))
                return p;
        return null;
    }

    private static Out line(int senderId, String sender, String text)
    {
        return new Out().i32(senderId).str(sender).str(text);
    }

    // ---- chat: 0xf3a4 enter, 0xf3a5 leave, 0xf3ab a line, answered by a chat code

    private static void chat(GameServer s)
    {
        s.on(0xf3a4, (server, r) -> {
            if(!chatting.contains(me().id))
                chatting.add(me().id);
            server.reply(r, 0, new Out());
        });
        s.on(0xf3a5, (server, r) -> chatting.remove(Integer.valueOf(me().id)));
        s.on(0xf3ab, (server, r) -> {
            In in = r.in();
            in.i32();
            String text = in.str();
            Player me = me();
            // an empty line says nothing
            if(text.length() == 0)
                return;
            if(text.charAt(0) == '"')
            {
                // "name text: to one player (0xf3aa)
                int space = text.indexOf(' ');
                Player to = named(text.substring(1, space < 0 ? text.length() : space));
                if(to == null)
                    server.push(0xf3a8, 0, line(0, "server", "No player " + text.substring(1, space < 0 ? text.length() : space)));
                else
                    server.push(0xf3aa, 0, line(me.id, me.name + ">" + to.name, space < 0 ? "" : text.substring(space + 1)));
            }
            else if(text.charAt(0) == '#')
            {
                // #text: to the clan (0xf3ac)
                if(me.clan == null)
                    server.push(0xf3a8, 0, line(0, "server", "You are in no clan"));
                else
                    server.push(0xf3ac, 0, line(me.id, me.name + "@" + me.clan.name, text.substring(1).trim()));
            }
            else
                server.push(0xf3a9, 0, line(me.id, me.name, text));
        });
    }

    // ---- mail and contacts

    private static List<Mail> box(int owner, boolean sent)
    {
        List<Mail> box = new ArrayList<Mail>();
        for(Mail m : mail)
            if(m.owner == owner && m.sent == sent)
                box.add(m);
        return box;
    }

    private static Mail letter(int id)
    {
        for(Mail m : mail)
            if(m.id == id && m.owner == me().id)
                return m;
        return null;
    }

    /** Puts a letter in the sender's sent box and the receiver's inbox; the playing character hears of new mail. */
    static void post(Player from, Player to, String text) throws IOException
    {
        mail.add(new Mail(nextId++, from.id, to.id, true, text));
        mail.add(new Mail(nextId++, to.id, from.id, false, text));
        if(world.hero != null && to.id == world.hero.id)
            server.push(0xf3bf, 0, new Out());
    }

    private static void mail(GameServer s)
    {
        // inbox {title, id, sender, 0 = unread}, sent box {title, id, receiver}
        s.on(0xf3b0, (server, r) -> {
            Out o = new Out();
            for(Mail m : box(me().id, false))
                o.str(players.get(m.other).name + ": " + m.text).i32(m.id).str(players.get(m.other).name).u8(m.unread ? 0 : 1);
            server.reply(r, 0, o);
        });
        s.on(0xf3b1, (server, r) -> {
            Out o = new Out();
            for(Mail m : box(me().id, true))
                o.str(players.get(m.other).name + ": " + m.text).i32(m.id).str(players.get(m.other).name);
            server.reply(r, 0, o);
        });
        s.on(0xf3c0, (server, r) -> {
            Out o = new Out();
            for(int id : me().contacts)
                o.str(players.get(id).name).i32(id);
            server.reply(r, 0, o);
        });
        // read a letter: it is no longer unread
        s.on(0xf3b2, (server, r) -> {
            In in = r.in();
            in.i32();
            Mail m = letter(in.i32());
            if(m == null)
            {
                server.reply(r, 2, new Out().str("No such letter"));
                return;
            }
            m.unread = false;
            server.reply(r, 0, new Out().i32(m.id).str((m.sent ? "To " : "From ") + players.get(m.other).name + ":\n" + m.text));
        });
        s.on(0xf3b3, (server, r) -> {
            In in = r.in();
            in.i32();
            Mail m = letter(in.i32());
            mail.remove(m);
            server.reply(r, 0, new Out().i32(m == null ? -1 : m.id));
        });
        // answer a letter: to the one it came from (or went to)
        s.on(0xf3c4, (server, r) -> {
            In in = r.in();
            in.i32();
            Mail m = letter(in.i32());
            String text = in.str();
            if(m == null)
            {
                server.reply(r, 2, new Out().str("No such letter"));
                return;
            }
            post(me(), players.get(m.other), text);
            server.reply(r, 0, new Out());
        });
        // write to a player by name
        s.on(0xf3c3, (server, r) -> {
            In in = r.in();
            in.i32();
            String name = in.str(), text = in.str();
            Player to = named(name);
            if(to == null)
            {
                server.reply(r, 2, new Out().str("No player " + name));
                return;
            }
            post(me(), to, text);
            server.reply(r, 0, new Out());
        });
        s.on(0xf3c1, (server, r) -> {
            In in = r.in();
            in.i32();
            String name = in.str();
            Player p = named(name);
            if(p == null)
            {
                server.reply(r, 2, new Out().str("No player " + name));
                return;
            }
            if(!me().contacts.contains(p.id))
                me().contacts.add(p.id);
            server.reply(r, 0, new Out());
        });
        s.on(0xf3c2, (server, r) -> {
            In in = r.in();
            in.i32();
            int id = in.i32();
            me().contacts.remove(Integer.valueOf(id));
            server.reply(r, 0, new Out().i32(id));
        });
        // clear: every letter of the inbox and the sent box goes
        s.on(0xf3c5, (server, r) -> {
            mail.removeAll(box(me().id, false));
            mail.removeAll(box(me().id, true));
            server.reply(r, 0, new Out());
        });
    }

    // ---- trade with a player

    private static Item good(List<Item> list, int id)
    {
        for(Item i : list)
            if(i.id == id)
                return i;
        return null;
    }

    /** A list of goods as the trade screens read it: {title, id, icon}. */
    private static Out goods(Out o, List<Item> items)
    {
        for(Item i : items)
            o.str(i.name).i32(i.id).u16(i.icon);
        return o;
    }

    private static void trade(GameServer s)
    {
        // the players one can trade with: the others online
        s.on(0xf360, (server, r) -> {
            Out o = new Out();
            int myId = me().id;
            for(Player p : players.values())
                if(p.id != myId && !isHero(p))
                    o.str(p.name).i32(p.id);
            server.reply(r, 0, o);
        });
        s.on(0xf361, (server, r) -> {
            In in = r.in();
            in.i32();
            Player p = players.get(in.i32());
            if(p == null || p.busy)
            {
                server.reply(r, 2, new Out().str((p == null ? "Nobody" : p.name) + " does not want to trade"));
                return;
            }
            trade = new Trade(p);
            server.reply(r, 0, new Out());
        });
        // what one can still put in, and what one has put in
        s.on(0xf36a, (server, r) -> {
            List<Item> left = new ArrayList<Item>(me().goods);
            if(trade != null)
                left.removeAll(trade.mine);
            server.reply(r, 0, goods(new Out(), left));
        });
        s.on(0xf365, (server, r) -> {
            int owner = r.in().i32();
            List<Item> offer = trade == null ? new ArrayList<Item>() : owner == me().id ? trade.mine : owner == trade.partner.id ? trade.theirs : new ArrayList<Item>();
            server.reply(r, 0, goods(new Out().i32(owner), offer));
        });
        s.on(0xf367, (server, r) -> {
            In in = r.in();
            in.i32();
            Item i = good(me().goods, in.i32());
            if(trade == null || i == null || trade.mine.contains(i))
            {
                server.reply(r, 2, new Out().str("Not yours to trade"));
                return;
            }
            trade.mine.add(i);
            server.reply(r, 0, new Out());
        });
        s.on(0xf368, (server, r) -> {
            In in = r.in();
            in.i32();
            int id = in.i32();
            if(trade != null)
                trade.mine.remove(good(trade.mine, id));
            server.reply(r, 0, new Out());
        });
        // close (u8 0) or agree to the offers as the client saw them (u8 1, then {id, 0 mine / 1 theirs})
        s.on(0xf362, (server, r) -> {
            In in = r.in();
            in.i32();
            boolean agree = in.u8() == 1;
            Trade t = trade;
            trade = null;
            if(!agree || t == null)
                return;
            List<Integer> mine = new ArrayList<Integer>(), theirs = new ArrayList<Integer>();
            while(in.more())
            {
                int id = in.i32();
                (in.u8() == 0 ? mine : theirs).add(id);
            }
            if(!mine.equals(ids(t.mine)) || !theirs.equals(ids(t.theirs)))
            {
                server.push(0xf364, 0, new Out().str("The offers changed: no trade"));
                return;
            }
            me().goods.removeAll(t.mine);
            t.partner.goods.removeAll(t.theirs);
            me().goods.addAll(t.theirs);
            t.partner.goods.addAll(t.mine);
            server.push(0xf364, 0, new Out().str("Traded with " + t.partner.name));
        });
        // descriptions of goods; others' items go to the handler before this one
        final GameServer.Handler items = s.handler(0xf366);
        s.on(0xf366, (server, r) -> {
            int id = r.in().i32();
            for(Player p : players.values())
                if(good(p.goods, id) != null)
                {
                    server.reply(r, 0, new Out().i32(id).str(good(p.goods, id).text));
                    return;
                }
            if(items != null)
                items.handle(server, r);
            else
                server.reply(r, 0, new Out().i32(id).str("Nothing known of it"));
        });
        // the title of the offer screen, and the text of the two lists, unless served already
        final GameServer.Handler title = s.handler(0xf2ed), text = s.handler(0xf2ef);
        s.on(0xf2ed, (server, r) -> {
            if(trade != null || title == null)
                server.reply(r, 0, new Out().str(trade == null ? "" : trade.partner.name));
            else
                title.handle(server, r);
        });
        if(text == null)
            s.on(0xf2ef, (server, r) -> server.reply(r, 0, new Out().str("Choose an item")));
    }

    private static boolean isHero(Player p)
    {
        for(List<World.Hero> heroes : world.heroes.values())
            for(World.Hero h : heroes)
                if(h.id == p.id)
                    return true;
        return false;
    }

    private static List<Integer> ids(List<Item> items)
    {
        List<Integer> ids = new ArrayList<Integer>();
        for(Item i : items)
            ids.add(i.id);
        return ids;
    }

    // ---- clan

    private static Clan clanNamed(String name)
    {
        for(Clan c : clans)
            if(c.name.equalsIgnoreCase(name))
                return c;
        return null;
    }

    /** The playing character's clan if they lead it; else answers with a message and gives null. */
    private static Clan led(GameServer server, GameServer.Request r) throws IOException
    {
        Clan c = me().clan;
        if(c == null || c.leader != me())
        {
            server.reply(r, 2, new Out().str("Only the clan's leader may"));
            return null;
        }
        return c;
    }

    private static void clan(GameServer s)
    {
        // game menu: leader (1) or member (0); in no clan, a message
        s.on(0xf4d0, (server, r) -> {
            Clan c = me().clan;
            if(c == null)
                server.reply(r, 2, new Out().str("You are in no clan"));
            else
                server.reply(r, 0, new Out().u8(c.leader == me() ? 1 : 0));
        });
        // the clan: id, emblem, name, motto, figures (5 members, 61 gold, 62 applicants, 59 improvements, 25 a donation), text
        s.on(0xf4d1, (server, r) -> {
            Clan c = me().clan;
            if(c == null)
            {
                server.reply(r, 2, new Out().str("You are in no clan"));
                return;
            }
            server.reply(r, 0, new Out().i32(c.id).u16(c.icon).str(c.name).str(c.motto)
                .u16(5).u16(5).str("Members").i32(c.members.size()).u16(61).str("Gold").i32(c.gold)
                .u16(62).str("Applicants").i32(c.applicants.size()).u16(59).str("Improvements").i32(c.improvements.size())
                .u16(25).str("Donation").i32(10)
                .u16(0).str(c.info + " Leader: " + c.leader.name + "."));
        });
        s.on(0xf4d3, (server, r) -> {
            Out o = new Out();
            if(me().clan != null)
                for(Player p : me().clan.applicants)
                    o.i32(p.id).str(p.name);
            server.reply(r, 0, o);
        });
        // members {name, id, 0 = the leader}
        s.on(0xf4d4, (server, r) -> {
            Out o = new Out();
            if(me().clan != null)
                for(Player p : me().clan.members)
                    o.str(p.name).i32(p.id).u8(p == me().clan.leader ? 0 : 1);
            server.reply(r, 0, o);
        });
        // a message to the clan: a letter to every member
        s.on(0xf4d5, (server, r) -> {
            In in = r.in();
            in.i32();
            String text = in.str();
            Clan c = me().clan;
            if(c == null)
            {
                server.reply(r, 2, new Out().str("You are in no clan"));
                return;
            }
            for(Player p : new ArrayList<Player>(c.members))
                post(me(), p, "[" + c.name + "] " + text);
            server.reply(r, 0, new Out());
        });
        s.on(0xf4d6, (server, r) -> {
            In in = r.in();
            in.i32();
            Player p = players.get(in.i32());
            Clan c = led(server, r);
            if(c == null)
                return;
            if(p == null || !c.applicants.remove(p))
            {
                server.reply(r, 2, new Out().str("No such applicant"));
                return;
            }
            c.members.add(p);
            p.clan = c;
            server.reply(r, 0, new Out());
        });
        // the answer to an invitation (0xf4d7): 1 joins
        s.on(0xf4d8, (server, r) -> {
            In in = r.in();
            in.i32();
            Clan c = clanById(in.i32());
            boolean yes = in.u8() == 1;
            if(yes && c != null && me().clan == null)
            {
                c.members.add(me());
                me().clan = c;
            }
            server.reply(r, 0, new Out());
        });
        s.on(0xf4d9, (server, r) -> {
            Clan c = me().clan;
            if(c == null || c.leader == me())
            {
                server.reply(r, 2, new Out().str(c == null ? "You are in no clan" : "The leader can only disband the clan"));
                return;
            }
            c.members.remove(me());
            me().clan = null;
            server.reply(r, 0, new Out());
        });
        s.on(0xf4da, (server, r) -> {
            In in = r.in();
            in.i32();
            Player p = players.get(in.i32());
            Clan c = led(server, r);
            if(c == null)
                return;
            if(p == me() || p == null || !c.members.contains(p))
            {
                server.reply(r, 2, new Out().str(p == me() ? "You cannot expel yourself" : "No such member"));
                return;
            }
            c.members.remove(p);
            p.clan = null;
            server.reply(r, 0, new Out());
        });
        s.on(0xf4db, (server, r) -> {
            In in = r.in();
            in.i32();
            int icon = in.u16();
            Clan c = led(server, r);
            if(c == null)
                return;
            c.icon = icon;
            server.reply(r, 0, new Out());
        });
        s.on(0xf4dc, (server, r) -> {
            In in = r.in();
            in.i32();
            String motto = in.str();
            Clan c = led(server, r);
            if(c == null)
                return;
            c.motto = motto;
            server.reply(r, 0, new Out());
        });
        // a donation moves the character's money to the treasury
        s.on(0xf4dd, (server, r) -> {
            In in = r.in();
            in.i32();
            int amount = in.i32();
            Clan c = me().clan;
            if(c == null || amount <= 0 || amount > world.hero.money)
            {
                server.reply(r, 2, new Out().str(c == null ? "You are in no clan" : amount <= 0 ? "Donate something" : "You have only " + world.hero.money));
                return;
            }
            world.hero.money -= amount;
            c.gold += amount;
            server.reply(r, 0, new Out());
        });
        s.on(0xf4de, (server, r) -> {
            Clan c = led(server, r);
            if(c == null)
                return;
            for(Player p : c.members)
                p.clan = null;
            clans.remove(c);
            server.reply(r, 0, new Out());
        });
        // improvements the treasury buys {id, name, icon}, and buying one
        s.on(0xf4e0, (server, r) -> {
            Out o = new Out();
            Clan c = me().clan;
            if(c != null)
                for(int[] i : c.improvements)
                    o.i32(i[0]).str(c.improvementNames.get(i[0]) + " (" + i[2] + ")").u16(i[1]);
            server.reply(r, 0, o);
        });
        s.on(0xf4e1, (server, r) -> {
            In in = r.in();
            in.i32();
            int id = in.i32();
            Clan c = led(server, r);
            if(c == null)
                return;
            for(int[] i : c.improvements)
                if(i[0] == id)
                {
                    if(i[2] > c.gold)
                    {
                        server.reply(r, 2, new Out().str("The treasury has only " + c.gold));
                        return;
                    }
                    c.gold -= i[2];
                    c.improvements.remove(i);
                    c.info += " Built: " + c.improvementNames.get(id) + ".";
                    server.reply(r, 0, new Out());
                    return;
                }
            server.reply(r, 2, new Out().str("No such improvement"));
        });
        // the clan store {id, name, icon, count}, and taking an amount out of it
        s.on(0xf4f0, (server, r) -> {
            Out o = new Out();
            Clan c = me().clan;
            if(c != null)
                for(Map.Entry<Integer, Integer> e : c.store.entrySet())
                    o.i32(e.getKey()).str(c.storeNames.get(e.getKey())).u16(0x8430 + e.getKey()).i32(e.getValue());
            server.reply(r, 0, o);
        });
        s.on(0xf4f1, (server, r) -> {
            In in = r.in();
            in.i32();
            int id = in.i32(), amount = in.i32();
            Clan c = me().clan;
            Integer count = c == null ? null : c.store.get(id);
            if(count == null || amount <= 0 || amount > count)
            {
                server.reply(r, 2, new Out().str(count == null ? "No such thing in the store" : "The store has " + count));
                return;
            }
            c.store.put(id, count - amount);
            server.reply(r, 0, new Out());
        });
        // the confirmations: leave 0x9081, expel 0x9082, disband 0x9083; others to the handler before
        final GameServer.Handler confirm = s.handler(0xf386);
        s.on(0xf386, (server, r) -> {
            In in = r.in();
            int dialog = in.i32();
            String what = in.str();
            if(dialog == 0x9081 || dialog == 0x9082 || dialog == 0x9083)
                server.reply(r, 0, new Out().str((dialog == 0x9081 ? "Leave " : dialog == 0x9082 ? "Expel " : "Disband ") + what + "?"));
            else if(confirm != null)
                confirm.handle(server, r);
            else
                server.reply(r, 0, new Out().str(what + "?"));
        });
        // founding at a location: a suggested name and emblem, the name, the emblems, the clan
        s.on(0xf4a0, (server, r) -> {
            In in = r.in();
            in.i32();
            int location = in.i32();
            if(me().clan != null)
            {
                server.reply(r, 2, new Out().str("You are in a clan already"));
                return;
            }
            foundingAt = location;
            foundingName = null;
            server.reply(r, 0, new Out().str(me().name + "'s clan").u16(EMBLEMS[0]));
        });
        final GameServer.Handler names = s.handler(0xf473);
        s.on(0xf473, (server, r) -> {
            if(foundingAt == -1)
            {
                // a character's names (Characters)
                if(names != null)
                    names.handle(server, r);
                return;
            }
            String name = r.in().str();
            if(clanNamed(name) != null)
            {
                server.reply(r, 2, new Out().str("There is a clan " + name + " already"));
                return;
            }
            foundingName = name;
            server.reply(r, 0, new Out());
        });
        s.on(0xf4a1, (server, r) -> {
            Out o = new Out();
            for(int e : EMBLEMS)
                o.u16(e);
            server.reply(r, 0, o);
        });
        s.on(0xf4a2, (server, r) -> {
            In in = r.in();
            in.i32();
            int location = in.i32();
            String name = in.str();
            int icon = in.u16();
            if(location != foundingAt || !name.equals(foundingName) || me().clan != null)
            {
                server.reply(r, 2, new Out().str("Found a clan at a clan hall"));
                return;
            }
            if(world.hero.money < FOUNDING_COST)
            {
                server.reply(r, 2, new Out().str("Founding costs " + FOUNDING_COST));
                return;
            }
            world.hero.money -= FOUNDING_COST;
            Clan c = new Clan(nextId++, name, icon, me());
            me().clan = c;
            clans.add(c);
            foundingAt = -1;
            server.reply(r, 0, new Out());
        });
    }

    private static Clan clanById(int id)
    {
        for(Clan c : clans)
            if(c.id == id)
                return c;
        return null;
    }

    // ---- what the other players do

    /** Another player invites the playing character to trade (0xf363), with an item already offered. */
    public static void inviteToTrade(String name) throws IOException
    {
        Player p = named(name);
        trade = new Trade(p);
        trade.theirs.add(p.goods.get(0));
        server.push(0xf363, 0, new Out().str(p.name + " wants to trade with you").str(p.name).i32(p.id));
    }

    /** The trade partner puts one more of their goods in; the client's view of their side is refreshed (0xf369). */
    public static void partnerOffersMore() throws IOException
    {
        for(Item i : trade.partner.goods)
            if(!trade.theirs.contains(i))
            {
                trade.theirs.add(i);
                break;
            }
        server.push(0xf369, 0, new Out());
    }

    /** A clan's leader invites the playing character (0xf4d7). */
    public static void inviteToClan(String clan) throws IOException
    {
        Clan c = clanNamed(clan);
        server.push(0xf4d7, 0, new Out().i32(c.id).str(c.leader.name + " invites you to the clan " + c.name));
    }

    /** Another player applies to join the playing character's clan. */
    public static void applyToClan(String name)
    {
        Player p = named(name);
        me().clan.applicants.add(p);
    }

    /** Another player writes to the playing character (the client is told of new mail, 0xf3bf). */
    public static void write(String from, String text) throws IOException
    {
        post(named(from), me(), text);
    }
}
