package server;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the stand-in game server: battles: the lobby, invitations, the fight itself, the result and the replay.
 * A battle is small and bounded: the player's two units against two of the foe's on a field of 6 x 6 cells. On
 * each turn the player picks a cell for one unit (a foe to hit, or a free cell next to it to step to), then the
 * foes act (a foe hits a unit within two cells, or steps towards it); the frames of what happened are pushed,
 * turn after turn, until one side has no units left. Every battle fought is kept for its replay, except a practice
 * battle (started in the lobby against the stand-in's dummies), whose result is local.
 * The lobby lists the battles open to join, the practice battles to start and the battles fought. Invitations and
 * questions are pushed by invite and ask (the tests call them). The arena is a location of this file: its menu
 * (0xf222, 0xf223; other locations stay with the handlers registered before) offers its battle list and two quick
 * battles. The give-up confirmation's text (0xf386 for 0x908f) is answered here, other confirmations as before.
 */
public final class Battles
{
    /** Images: the field, the cell cursors and the blow (4 frames side by side), the units (5 x 5 frames). */
    static final int FIELD = 0xa400, CURSOR = 0xa401, ATTACK = 0xa402, MOVE = 0xa403, BLOW = 0xa404, SLASH = 0xa405,
        KNIGHT = 0xa410, ARCHER = 0xa411, FOE = 0xa412, ICON = 0xa418, FANFARE = 0xa419;
    /** The arena: a location of this file, whose menu offers the location battles. */
    public static final int ARENA = 900, ARENA_MODE = 3;
    /** How a battle's end is told: from the lobby or an invitation, from the arena's menu, from its battle list. */
    static final int LOBBY = 0, LOCATION = 1, LIST = 2;
    static final int NONE = 0xffff;

    /** The countdown of a turn, in milliseconds. */
    public static int turnMillis = 15000;
    /** The battles of the last stand-in started, for the tests. */
    public static Battles instance;

    static final class Unit
    {
        final int id, shape, maxHp, damage;
        final String name;
        final boolean mine;
        int hp, row, col;

        Unit(int id, String name, boolean mine, int shape, int hp, int damage, int row, int col)
        {
            this.id = id;
            this.name = name;
            this.mine = mine;
            this.shape = shape;
            this.hp = maxHp = hp;
            this.damage = damage;
            this.row = row;
            this.col = col;
        }

        boolean alive()
        {
            return hp > 0;
        }

        int distance(Unit u)
        {
            return Math.abs(row - u.row) + Math.abs(col - u.col);
        }
    }

    /** One step of the playback: its text, whether a blow is shown, and the units it changes (id, hp, row, col). */
    static final class Frame
    {
        final String text;
        final boolean blow;
        final List<int[]> cells = new ArrayList<int[]>();

        Frame(String text, boolean blow, Unit... units)
        {
            this.text = text;
            this.blow = blow;
            for(Unit u : units)
                cells.add(new int[] {u.id, u.hp, u.row, u.col});
        }

        void write(Out o)
        {
            o.str(text).u16(blow ? BLOW : NONE).u8(0).u16(blow ? SLASH : NONE).i32(cells.size());
            for(int[] c : cells)
                o.i32(c[0]).i32(c[1]).u16(c[2]).u16(c[3]).u8(c[1] <= 0 ? 4 : 0);
        }
    }

    static final class Battle
    {
        final int slot, ends;
        final String foe, title;
        final boolean kept;
        final List<Unit> units = new ArrayList<Unit>();
        /** The units as they stood at the start, and every frame played since: the replay. */
        final Out start = new Out();
        final List<Frame> played = new ArrayList<Frame>();
        /** The unit whose turn waits for the player's choice, or -1. */
        int turn = -1, next;
        boolean auto, surrendered;
        String result;

        Battle(int slot, String foe, String title, int ends, boolean kept)
        {
            this.slot = slot;
            this.foe = foe;
            this.title = title;
            this.ends = ends;
            this.kept = kept;
            units.add(new Unit(1, "Knight", true, KNIGHT, 30, 10, 4, 2));
            units.add(new Unit(2, "Archer", true, ARCHER, 20, 10, 4, 3));
            units.add(new Unit(11, "Grunt", false, FOE, 10, 5, 1, 2));
            units.add(new Unit(12, "Brute", false, FOE, 10, 5, 1, 3));
            start.u16(FIELD).u16(CURSOR).str(title).i32(units.size());
            for(Unit u : units)
                start.i32(u.id).u16(u.shape).str(u.name + (u.mine ? "" : " of " + foe) + ", hits " + u.damage)
                    .u8(0).i32(u.hp).i32(u.maxHp).u16(u.row).u16(u.col);
        }

        Unit unit(int id)
        {
            for(Unit u : units)
                if(u.id == id)
                    return u;
            return null;
        }

        Unit at(int row, int col)
        {
            for(Unit u : units)
                if(u.alive() && u.row == row && u.col == col)
                    return u;
            return null;
        }

        List<Unit> side(boolean mine)
        {
            List<Unit> list = new ArrayList<Unit>();
            for(Unit u : units)
                if(u.mine == mine && u.alive())
                    list.add(u);
            return list;
        }

        boolean over()
        {
            return surrendered || side(true).isEmpty() || side(false).isEmpty();
        }

        /** The player's units take their turns in order. */
        Unit nextActor()
        {
            List<Unit> mine = side(true);
            return mine.get(next++ % mine.size());
        }

        /** The free cells next to a unit, inside the field. */
        List<int[]> steps(Unit u)
        {
            List<int[]> list = new ArrayList<int[]>();
            int[][] around = {{-1, 0}, {1, 0}, {0, -1}, {0, 1}};
            for(int[] d : around)
            {
                int row = u.row + d[0], col = u.col + d[1];
                if(row >= 0 && row < 6 && col >= 0 && col < 6 && at(row, col) == null)
                    list.add(new int[] {row, col});
            }
            return list;
        }
    }

    /** An opponent of the world: level, battles fought with the player, and won. */
    static final class Opponent
    {
        final int level;
        int battles, wins;

        Opponent(int level)
        {
            this.level = level;
        }
    }

    private final GameServer server;
    /** The lobby: battles open to join, practice battles to start, battles fought (by replay slot). */
    final Map<Integer, String> open = new LinkedHashMap<Integer, String>(), practice = new LinkedHashMap<Integer, String>(),
        records = new LinkedHashMap<Integer, String>();
    final Map<String, Opponent> opponents = new LinkedHashMap<String, Opponent>();
    final List<String> favourites = new ArrayList<String>();
    /** The arena's battles (its battle list), with what they offer. */
    final Map<Integer, String> beasts = new LinkedHashMap<Integer, String>();
    /** The battle being fought, and every battle kept for its replay. */
    Battle battle;
    final Map<Integer, Battle> fought = new LinkedHashMap<Integer, Battle>();
    /** The invitation waiting for the player's answer (0xf278): the opponent, or a team (0xf352). */
    String invitation;
    /** The yes/no questions asked (0xf501, 0xf27e, 0xf27f), by value: the code and the one who asks. */
    final Map<Integer, Object[]> questions = new LinkedHashMap<Integer, Object[]>();
    /** The answers given, by question value. */
    public final Map<Integer, Boolean> answers = new LinkedHashMap<Integer, Boolean>();
    private int nextSlot = 7001, nextValue = 1;

    private Battles(GameServer server)
    {
        this.server = server;
        opponents.put("Grim", new Opponent(5));
        opponents.put("Vex", new Opponent(3));
        opponents.put("Bandits", new Opponent(2));
        opponents.put("Rook", new Opponent(4));
        open.put(301, "Grim");
        open.put(302, "Bandits");
        practice.put(401, "Practice duel");
        favourites.add("Grim");
        favourites.add("Vex");
        beasts.put(501, "Wolf pack");
        beasts.put(502, "Cave trolls");
        // a battle fought before, kept for its replay
        Battle old = new Battle(nextSlot++, "Vex", "Duel with Vex", LOBBY, true);
        old.auto = true;
        try
        {
            proceed(old, new ArrayList<Frame>(), false);
        }
        catch(IOException e)
        {
            throw new IllegalStateException(e);
        }
    }

    static void register(GameServer s)
    {
        final Battles b = instance = new Battles(s);
        final World w = s.world;
        for(int id : new int[] {FIELD, ATTACK, MOVE, CURSOR, BLOW, SLASH})
            s.size(id, id == FIELD ? 96 : 64, id == FIELD ? 96 : 16);
        for(int id : new int[] {KNIGHT, ARCHER, FOE})
            s.size(id, 80, 80);
        s.size(0xa12a, 120, 100); // the bar behind the field
        s.size(0xa174, 120, 100); // the overlay whose height places the cursor's grid: the field's size
        s.size(0xa130, 40, 8); // the speed slider, 5 frames
        s.labels(0x901f, "Battles", "Join", "Start", "Refresh", "Sheet", "Back", "Favourites", "OK");
        s.labels(0x9074, "Battle", "Auto", "Result");
        s.labels(0x9072, "Battle over", "Replay", "Back", "Replay to watch it again", "OK");
        s.labels(0x9071, "Replay", "Back", "Slower / faster");
        s.labels(0x9057, "See");
        s.labels(0x908f, "Give up?", "Yes", "No");
        for(int id : new int[] {0x9086, 0x9051, 0x9050})
            s.labels(id, "Question", "Yes", "No");
        s.labels(0x901c, "Arena battles", "Fight", "Back");

        // the lobby: its three lists, join, start a practice battle, refresh
        s.on(0xf270, (server, r) -> server.reply(r, 0, list(b.open, " challenges you")));
        s.on(0xf271, (server, r) -> server.reply(r, 0, list(b.practice, "")));
        s.on(0xf272, (server, r) -> server.reply(r, 0, list(b.records, "")));
        s.on(0xf273, (server, r) -> {
            In in = r.in();
            in.i32();
            String foe = b.open.remove(in.i32());
            if(foe == null)
            {
                server.reply(r, 2, new Out().str("That battle is gone"));
                return;
            }
            server.reply(r, 0, new Out());
            b.start(foe, "Battle with " + foe, LOBBY, true);
        });
        s.on(0xf274, (server, r) -> {
            In in = r.in();
            in.i32();
            String title = b.practice.get(in.i32());
            if(title == null)
            {
                server.reply(r, 2, new Out().str("No such battle"));
                return;
            }
            server.reply(r, 0, new Out());
            b.start("Dummies", title, LOBBY, false);
        });
        s.on(0xf275, (server, r) -> server.reply(r, 0, new Out()));

        // invitations: the opponent's record, the answer, the favourites
        final GameServer.Handler stats = s.handler(0xf240);
        s.on(0xf240, (server, r) -> {
            int value = r.in().i32();
            Object[] q = b.questions.get(value);
            String name = q == null ? null : (String)q[1];
            Opponent o = b.opponents.get(name);
            if(o == null)
            {
                // not an invitation: the sheet's own stats
                delegate(stats, server, r);
                return;
            }
            server.reply(r, 0, new Out().i32(value).u16(1).str("Level").str("" + o.level)
                .u16(2).str("Battles").str("" + o.battles).u16(3).str("Won").str("" + o.wins));
        });
        s.on(0xf278, (server, r) -> {
            In in = r.in();
            in.i32();
            String foe = b.invitation;
            b.invitation = null;
            if(foe != null && in.u8() == 1)
                b.start(foe, "Battle with " + foe, LOBBY, true);
        });
        s.on(0xf500, (server, r) -> {
            server.reply(r, 0, new Out().str(b.favourites.size() + " favourites"));
            for(String name : b.favourites)
                server.push(0xf503, 0, new Out().str(name + " is online").u8(1).str(name));
        });
        // the yes/no questions
        s.on(0xf502, (server, r) -> {
            Object[] q = b.answer(r);
            boolean yes = q != null && (Boolean)q[2];
            server.reply(r, 0, new Out().u8(yes ? 1 : 0));
            if(yes)
                b.start((String)q[1], "Duel with " + q[1], LOBBY, true);
        });
        s.on(0xf27b, (server, r) -> {
            Object[] q = b.answer(r);
            server.reply(r, 0, new Out());
            if(q != null && (Boolean)q[2])
            {
                // the team is ready: the player confirms in the list
                b.invitation = (String)q[1];
                server.push(0xf352, 0, new Out().str("The team of " + q[1] + " is ready").i32(-1).u8(0)
                    .str((String)q[1]).i32(1).str("Vex").i32(2));
            }
        });
        s.on(0xf27c, (server, r) -> {
            Object[] q = b.answer(r);
            boolean yes = q != null && (Boolean)q[2];
            server.reply(r, 2, new Out().str(q == null ? "No such question" : yes ? q[1] + " will watch your battles" : "You turned " + q[1] + " away"));
        });

        // the fight: the player's choice, the auto switch, the replay
        s.on(0xe276, (server, r) -> {
            In in = r.in();
            int slot = in.i32(), turn = in.i32(), action = in.i32(), row = (short)in.u16(), col = (short)in.u16();
            Battle t = b.battle;
            if(t == null || t.slot != slot || t.turn == -1 || t.turn != turn)
                return;
            t.turn = -1;
            List<Frame> frames = new ArrayList<Frame>();
            Unit actor = t.unit(turn);
            if(action == 0)
                b.act(t, actor, row, col, frames);
            else if(action == 4)
                b.auto(t, actor, frames);
            else if(action == 2)
            {
                t.surrendered = true;
                frames.add(new Frame("You give up", false));
            }
            else
                frames.add(new Frame(actor.name + (action == 3 ? " missed the turn" : " waits"), false));
            b.foes(t, frames);
            b.proceed(t, frames, false);
        });
        s.on(0xe277, (server, r) -> {
            In in = r.in();
            in.i32();
            if(b.battle != null)
                b.battle.auto = in.u8() == 1;
        });
        s.on(0xe273, (server, r) -> {
            Battle t = b.fought.get(r.in().i32());
            if(t == null)
            {
                server.reply(r, 2, new Out().str("No replay of that battle"));
                return;
            }
            Out o = new Out().bytes(t.start.toByteArray()).i32(t.played.size());
            for(Frame f : t.played)
                f.write(o);
            server.reply(r, 0, o);
        });
        // the surrender is confirmed with the battle's own text; other confirmations stay with their job
        final GameServer.Handler confirm = s.handler(0xf386);
        s.on(0xf386, (server, r) -> {
            if(r.in().i32() == 0x908f)
                server.reply(r, 0, new Out().str("Give up the battle? It counts as lost."));
            else if(confirm != null)
                confirm.handle(server, r);
            else
                server.reply(r, 2, new Out().str("not served: f386"));
        });

        // the arena: its menu (other locations stay with their job), its battle list, its two quick battles
        final GameServer.Handler menu = s.handler(0xf222), title = s.handler(0xf223), count = s.handler(0xf310);
        s.on(0xf222, (server, r) -> {
            In in = r.in();
            in.i32();
            int location = in.i32();
            in.i32();
            int flag = in.u16();
            if(location == ARENA)
                server.reply(r, 0, new Out().i32(ARENA).u8(flag).str("Arena battles").i32(13).u16(ICON)
                    .str("Hunt").i32(24).u16(ICON).str("Arena fight").i32(37).u16(ICON));
            else
                delegate(menu, server, r);
        });
        s.on(0xf223, (server, r) -> {
            In in = r.in();
            in.i32();
            if(in.i32() == ARENA)
                server.reply(r, 0, new Out().str("Arena").u16(FANFARE).i32(0).i32(0).str("Sand, blood and glory"));
            else
                delegate(title, server, r);
        });
        s.on(0xf310, (server, r) -> {
            if(count != null)
                count.handle(server, r);
            else
                server.reply(r, 0, new Out().i32(w.hero.money));
        });
        s.on(0xf370, (server, r) -> {
            Out o = new Out();
            for(Map.Entry<Integer, String> e : b.beasts.entrySet())
                o.str(e.getValue()).i32(e.getKey()).u16(ICON);
            server.reply(r, 0, o);
        });
        s.on(0xf371, (server, r) -> {
            int id = r.in().i32();
            String beast = b.beasts.get(id);
            if(beast == null)
            {
                server.reply(r, 2, new Out().str("No such battle"));
                return;
            }
            server.reply(r, 0, new Out().i32(id).str("Foes").str("2 " + beast).str("Level").str(id == 501 ? "2" : "4"));
        });
        s.on(0xf373, (server, r) -> {
            In in = r.in();
            in.i32();
            in.i32();
            String beast = b.beasts.get(in.i32());
            if(beast == null)
            {
                server.reply(r, 2, new Out().str("No such battle"));
                return;
            }
            server.reply(r, 0, new Out().i32(b.nextSlot));
            b.start(beast, "Arena: " + beast, LIST, true);
        });
        for(int code : new int[] {0xf350, 0xf355})
            s.on(code, (server, r) -> {
                server.reply(r, 0, new Out().i32(b.nextSlot));
                b.start(code == 0xf350 ? "Boars" : "Champion", code == 0xf350 ? "Hunt" : "Arena fight", LOCATION, true);
            });
    }

    private static void delegate(GameServer.Handler handler, GameServer server, GameServer.Request r) throws IOException
    {
        if(handler != null)
            handler.handle(server, r);
        else
            server.reply(r, 2, new Out().str("not served: " + Integer.toHexString(r.code)));
    }

    private static Out list(Map<Integer, String> entries, String suffix)
    {
        Out o = new Out();
        for(Map.Entry<Integer, String> e : entries.entrySet())
            o.str(e.getValue() + suffix).i32(e.getKey());
        return o;
    }

    /** Pushes an invitation to a battle (0xf276): the player answers in the list it opens (0xf278). */
    public void invite(String name) throws IOException
    {
        invitation = name;
        questions.put(nextValue, new Object[] {0xf276, name});
        server.push(0xf276, 0, new Out().str(name + " challenges you").str(name).i32(nextValue++).u8(1).u8(1).u8(1));
    }

    /** Pushes a yes/no question (0xf501 a duel, 0xf27e a team battle, 0xf27f a watcher) and returns its value. */
    public int ask(int code, String name) throws IOException
    {
        String text = code == 0xf501 ? name + " challenges you to a duel. Fight?" : code == 0xf27e
            ? name + " asks you into a team battle. Join?" : name + " asks to watch your battles. Let them?";
        questions.put(nextValue, new Object[] {code, name});
        server.push(code, 0, new Out().i32(nextValue).str(text));
        return nextValue++;
    }

    /** Records the answer <session, value, yes> to a question; returns the question's code, asker and answer, or null. */
    private Object[] answer(GameServer.Request r)
    {
        In in = r.in();
        in.i32();
        int value = in.i32();
        Object[] q = questions.remove(value);
        if(q == null)
            return null;
        boolean yes = in.u8() == 1;
        answers.put(value, yes);
        return new Object[] {q[0], q[1], yes};
    }

    private void start(String foe, String title, int ends, boolean kept) throws IOException
    {
        battle = new Battle(nextSlot++, foe, title, ends, kept);
        proceed(battle, new ArrayList<Frame>(), true);
    }

    /** The player's unit acts on the cell chosen: hits the foe there, or steps to it. */
    private void act(Battle b, Unit actor, int row, int col, List<Frame> frames)
    {
        Unit target = b.at(row, col);
        boolean step = false;
        for(int[] c : b.steps(actor))
            step |= c[0] == row && c[1] == col;
        if(target != null && !target.mine)
            hit(actor, target, frames);
        else if(step)
        {
            actor.row = row;
            actor.col = col;
            frames.add(new Frame(actor.name + " moves", false, actor));
        }
        else
            frames.add(new Frame(actor.name + " waits", false));
    }

    /** The stand-in plays the player's turn: the unit hits the first foe. */
    private void auto(Battle b, Unit actor, List<Frame> frames)
    {
        hit(actor, b.side(false).get(0), frames);
    }

    private static void hit(Unit actor, Unit target, List<Frame> frames)
    {
        target.hp = Math.max(0, target.hp - actor.damage);
        frames.add(new Frame(actor.name + " hits " + target.name + (target.alive() ? "" : ", who falls"), true, actor, target));
    }

    /** Each foe hits the nearest unit of the player within two cells, or steps towards it. */
    private void foes(Battle b, List<Frame> frames)
    {
        if(b.over())
            return;
        for(Unit foe : b.side(false))
        {
            Unit near = null;
            for(Unit u : b.side(true))
                if(near == null || foe.distance(u) < foe.distance(near))
                    near = u;
            if(near == null)
                return;
            if(foe.distance(near) <= 2)
                hit(foe, near, frames);
            else if(b.at(foe.row + Integer.signum(near.row - foe.row), foe.col) == null)
            {
                foe.row += Integer.signum(near.row - foe.row);
                frames.add(new Frame(foe.name + " advances", false, foe));
            }
        }
    }

    /**
     * Plays on after the frames so far: the player's next turn waits for a choice (played by the stand-in while
     * auto is on), or the battle ends. Pushes what happened: the playback, then the turn or the result.
     */
    private void proceed(Battle b, List<Frame> frames, boolean header) throws IOException
    {
        while(!b.over() && b.auto)
        {
            auto(b, b.nextActor(), frames);
            foes(b, frames);
        }
        b.played.addAll(frames);
        if(!b.over())
        {
            Unit actor = b.nextActor();
            b.turn = actor.id;
            // the last frame before a turn stands for the turn: the client keeps it to show after the choice
            frames.add(new Frame("Turn of the " + actor.name, false));
            playback(b, frames, header);
            Out o = new Out().i32(turnMillis).i32(b.slot).i32(actor.id);
            for(Unit foe : b.side(false))
                o.str("Hit " + foe.name).u16(ATTACK).u8(1).i32(foe.row).i32(foe.col);
            for(int[] c : b.steps(actor))
                o.str("Move").u16(MOVE).u8(1).i32(c[0]).i32(c[1]);
            server.push(0xe275, 0, o);
            return;
        }
        boolean won = b.side(false).isEmpty();
        b.result = b.surrendered ? "You gave up the battle with " + b.foe : won ? "Victory over " + b.foe + "!" : b.foe + " won the battle";
        Opponent o = opponents.get(b.foe);
        if(o != null)
        {
            o.battles++;
            o.wins += won ? 0 : 1;
        }
        if(b.kept)
        {
            fought.put(b.slot, b);
            records.put(b.slot, b.title + (won ? ": victory" : ": defeat"));
        }
        if(b != battle)
            return; // the battle fought before: kept, never shown
        battle = null;
        playback(b, frames, header);
        if(b.ends == LIST)
            server.push(0xf353, 0, new Out().str(b.result).u16(ARENA_MODE).i32(ARENA).i32(b.slot));
        else if(b.ends == LOCATION)
            server.push(0xf277, 0, new Out().str(b.result).u8(0).i32(won ? 20 : 0).i32(won ? 5 : 1).u16(ARENA_MODE).i32(ARENA).i32(b.slot));
        else
            // a practice battle is not kept: its result is local, with no replay
            server.push(0xf277, 0, new Out().str(b.result).u8(b.kept ? 1 : 2).i32(b.slot));
    }

    private void playback(Battle b, List<Frame> frames, boolean header) throws IOException
    {
        Out o = new Out().u8(header ? 1 : 0);
        if(header)
            o.bytes(b.start.toByteArray());
        o.i32(frames.size());
        for(Frame f : frames)
            f.write(o);
        server.push(0xe274, 0, o);
    }
}
