package server;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Part of the stand-in game server: the world map: the player's record, the ground in chunks
 * (grass, a rock wall, water round the edge), the entities on it (locations, characters, a
 * monster, a pond), the world and region maps, the texts of inspect and help, and the live
 * updates the world pushes when an entity moves, changes or leaves.
 */
public final class MapArea
{
    static final int PLAYER_SHAPE = 0xa200, GRASS = 0xa201, WATER = 0xa202, ROCK = 0xa203;
    static final int TOWN = 0xa210, MINE = 0xa211, TRADER = 0xa212, WOLF = 0xa213, POND = 0xa214;
    static final int WORLD_MAP = 0xa220, REGION_MAP = 0xa230;
    /** The size of the world in cells, of a region (a region map's area), and the step time on grass. */
    static final int SIZE = 40, REGION = 20, STEP_MS = 120;
    /** The charted regions (row-major index): only these have a region map. */
    static final int CHARTED = 1;

    /** One thing on the map, as the client's 30-byte record carries it. */
    static final class Entity
    {
        final int id, kind, width, height, flags;
        int x, y, shape, extra = 0xffff, speed = 100, badge, dots;
        boolean mirrored;
        final String text;

        Entity(int id, int kind, int x, int y, int width, int height, int shape, int flags, String text)
        {
            this.id = id;
            this.kind = kind;
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.shape = shape;
            this.flags = flags;
            this.text = text;
        }

        boolean within(int left, int top, int cols, int rows)
        {
            return x < left + cols && x + width > left && y < top + rows && y + height > top;
        }

        Out write(Out o)
        {
            return o.i32(id).i32(x).i32(y).u16(width).u16(height).u16(0).u16(shape).u8(kind).u16(flags)
                .u8(badge).u8(dots).u8(mirrored ? 1 : 0).u16(extra).u16(speed);
        }
    }

    private static final Map<GameServer, MapArea> AREAS = new WeakHashMap<GameServer, MapArea>();
    private final GameServer server;
    private final World world;
    private final List<Entity> entities = new ArrayList<Entity>();

    private MapArea(GameServer server)
    {
        this.server = server;
        this.world = server.world;
        // a town (location 500, menu mode 1) two steps west of the start (10,10), a mine far away
        add(new Entity(500, 4, 6, 9, 2, 2, TOWN, 1, "Oakford, a market town"));
        add(new Entity(501, 4, 30, 30, 1, 1, MINE, 2, "An old silver mine"));
        Entity trader = add(new Entity(600, 1, 11, 14, 1, 1, TRADER, 0, "Ulf the trader"));
        trader.badge = 3;
        trader.dots = 2;
        Entity wolf = add(new Entity(601, 2, 8, 13, 1, 1, WOLF, 0, "A grey wolf"));
        wolf.badge = 5;
        wolf.dots = 1;
        wolf.speed = 150;
        add(new Entity(700, 5, 13, 14, 2, 1, POND, 0, "A pond"));
    }

    /** The map of a stand-in server. */
    public static MapArea of(GameServer server)
    {
        synchronized(AREAS)
        {
            return AREAS.get(server);
        }
    }

    static void register(GameServer s)
    {
        final MapArea area = new MapArea(s);
        synchronized(AREAS)
        {
            AREAS.put(s, area);
        }
        final World w = s.world;
        s.size(PLAYER_SHAPE, 80, 80);
        s.size(TRADER, 80, 80);
        s.size(WOLF, 80, 80);
        s.size(TOWN, 32, 32);
        s.size(POND, 32, 16);
        s.size(WORLD_MAP, 80, 80);
        s.size(REGION_MAP, 80, 80);
        s.size(0xa116, 64, 16);
        // the player's record; a session without a character in play is a fatal error (kind 1)
        s.on(0xf21c, (server, r) -> {
            World.Hero h = w.hero;
            int session = r.in().i32();
            if(h == null || h.id != session)
            {
                server.reply(r, 1, new Out().str("No character in play"));
                return;
            }
            server.reply(r, 0, new Out().i32(h.id).i32(h.x).i32(h.y).u8(h.location != 0 ? 1 : 0).u16(h.mode).i32(h.location).u16(100).u16(PLAYER_SHAPE).str("Meadow"));
        });
        // a chunk: S, x, y, cols, rows; the cells row by row: ground image, image on it, step time (0: blocked)
        s.on(0xf211, (server, r) -> {
            In in = r.in();
            in.i32();
            int x = in.i32(), y = in.i32(), cols = in.u16(), rows = in.u16();
            Out o = new Out();
            for(int j = 0; j < rows; j++)
                for(int i = 0; i < cols; i++)
                    area.cell(o, x + i, y + j);
            server.reply(r, 0, o);
        });
        // the entities of a chunk or of the area round the player: S, x, y, cols, rows, tail
        s.on(0xf212, (server, r) -> {
            In in = r.in();
            in.i32();
            int x = in.i32(), y = in.i32(), cols = in.u16(), rows = in.u16();
            server.reply(r, 0, area.within(x, y, cols, rows));
        });
        // the player took a step: id, x, y; the entities of the 13x13 area round the new place, as 0xf212 gives them
        s.on(0xf219, (server, r) -> {
            In in = r.in();
            if(w.hero == null || in.i32() != w.hero.id)
                return;
            w.hero.x = in.i32();
            w.hero.y = in.i32();
            server.reply(r, 0, area.within(w.hero.x - 6, w.hero.y - 6, 13, 13));
        });
        // inspect: a location (id, flags) or another entity (id, kind)
        s.on(0xf22a, (server, r) -> {
            Entity e = area.find(r.in().i32());
            server.reply(r, e == null ? 2 : 0, new Out().str(e == null ? "Nothing there" : e.text));
        });
        s.on(0x3c, (server, r) -> {
            int id = r.in().i32();
            Entity e = area.find(id);
            if(id == w.hero.id)
                server.reply(r, 0, new Out().i32(id).u16(0).str(w.hero.name + ", that is you"));
            else if(e == null)
                server.reply(r, 2, new Out().str("Nothing there"));
            else
                server.reply(r, 0, new Out().i32(e.id).u16(e.badge).str(e.text + (e.badge > 0 ? ", level " + e.badge : "")));
        });
        // the world map and the region map: area size, the player's place in it, the image
        s.on(0xf450, (server, r) -> server.reply(r, 0, new Out().i32(SIZE).i32(SIZE).i32(w.hero.x).i32(w.hero.y).u16(WORLD_MAP)));
        s.on(0xf460, (server, r) -> {
            int region = w.hero.y / REGION * (SIZE / REGION) + w.hero.x / REGION;
            boolean charted = w.hero.x >= 0 && w.hero.y >= 0 && w.hero.x < SIZE && w.hero.y < SIZE && region < CHARTED;
            server.reply(r, 0, new Out().i32(REGION).i32(REGION).i32(w.hero.x % REGION).i32(w.hero.y % REGION).u16(charted ? REGION_MAP + region : 0xffff));
        });
        // help: on the map, in a location (id, mode), on another screen (its id)
        s.on(0xf380, (server, r) -> server.reply(r, 0, new Out().str("Move the cursor with the arrows, 5 walks there. 1: world map, 3: look, 9: menu.")));
        s.on(0xf381, (server, r) -> {
            In in = r.in();
            int location = in.i32(), mode = in.u16();
            Entity e = area.find(location);
            server.reply(r, 0, new Out().str("Help for " + (e == null ? "location " + location : e.text) + " (" + mode + ")"));
        });
        s.on(0xf385, (server, r) -> server.reply(r, 0, new Out().str("Help for screen " + Integer.toHexString(r.in().u16()))));
    }

    private Entity add(Entity e)
    {
        entities.add(e);
        return e;
    }

    synchronized Entity find(int id)
    {
        for(Entity e : entities)
            if(e.id == id)
                return e;
        return null;
    }

    /** Whether a cell can be walked on: the world's inside but for the rock wall east of the start. */
    public static boolean open(int x, int y)
    {
        return x >= 0 && y >= 0 && x < SIZE && y < SIZE && !(x == 12 && y >= 8 && y <= 12);
    }

    private void cell(Out o, int x, int y)
    {
        if(x < 0 || y < 0 || x >= SIZE || y >= SIZE)
            o.u16(WATER).u16(0xffff).u16(0);
        else
            o.u16(GRASS).u16(open(x, y) ? 0xffff : ROCK).u16(open(x, y) ? STEP_MS : 0);
    }

    private synchronized Out within(int x, int y, int cols, int rows)
    {
        Out o = new Out();
        for(Entity e : entities)
            if(e.within(x, y, cols, rows))
                e.write(o);
        return o;
    }

    // live updates: the world changes an entity and tells the client

    /** Moves an entity (or puts a new one) and pushes 0xf214. */
    public void move(int id, int x, int y) throws IOException
    {
        Out o;
        synchronized(this)
        {
            Entity e = find(id);
            e.x = x;
            e.y = y;
            o = e.write(new Out());
        }
        server.push(0xf214, 0, o);
    }

    /** Puts a new entity on the map and pushes it to the client as an area update (0xf219). */
    public void spawn(int id, int kind, int x, int y, int shape, String text) throws IOException
    {
        Entity e = new Entity(id, kind, x, y, 1, 1, shape, 0, text);
        synchronized(this)
        {
            add(e);
        }
        server.push(0xf219, 0, e.write(new Out()));
    }

    /** Puts a new entity on the map and pushes it as a single update (0xf214). */
    public void appear(int id, int kind, int x, int y, int shape, String text) throws IOException
    {
        Entity e = new Entity(id, kind, x, y, 1, 1, shape, 0, text);
        synchronized(this)
        {
            add(e);
        }
        server.push(0xf214, 0, e.write(new Out()));
    }

    /** Takes an entity off the map and pushes 0xf215. */
    public void remove(int id) throws IOException
    {
        synchronized(this)
        {
            entities.remove(find(id));
        }
        server.push(0xf215, 0, new Out().i32(id));
    }

    /** Gives an entity an image drawn over it (0xffff: none) and pushes 0xf21a. */
    public void dress(int id, int image) throws IOException
    {
        synchronized(this)
        {
            find(id).extra = image;
        }
        server.push(0xf21a, 0, new Out().i32(id).u16(image));
    }

    /** Changes an entity's speed (percent) and facing and pushes 0xf21b. */
    public void pace(int id, int speed, boolean mirrored) throws IOException
    {
        synchronized(this)
        {
            Entity e = find(id);
            e.speed = speed;
            e.mirrored = mirrored;
        }
        server.push(0xf21b, 0, new Out().i32(id).u16(speed).u8(mirrored ? 1 : 0));
    }

    /** Sends the player back to the map (0xf22b), as the server does when it ends a scene. */
    public void toMap() throws IOException
    {
        server.push(0xf22b, 0, new Out());
    }
}
