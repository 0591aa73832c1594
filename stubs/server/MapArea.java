package server;

/**
 * Part of the stand-in game server: the world map: the player's record, the ground in chunks and
 * the entities on it.
 */
final class MapArea
{
    static final int PLAYER_SHAPE = 0xa200, GRASS = 0xa201;

    static void register(GameServer s)
    {
        final World w = s.world;
        s.size(PLAYER_SHAPE, 80, 80);
        s.size(0xa116, 64, 16);
        s.on(0xf21c, (server, r) -> {
            World.Hero h = w.hero;
            server.reply(r, 0, new Out().i32(h.id).i32(h.x).i32(h.y).u8(h.location != 0 ? 1 : 0).u16(h.mode).i32(h.location).u16(100).u16(PLAYER_SHAPE).str("Meadow"));
        });
        s.on(0xf211, (server, r) -> {
            In in = r.in();
            in.i32();
            in.i32();
            in.i32();
            int cols = in.u16(), rows = in.u16();
            Out o = new Out();
            for(int i = 0; i < cols * rows; i++)
                o.u16(GRASS).u16(0xffff).u16(300);
            server.reply(r, 0, o);
        });
        s.on(0xf212, (server, r) -> server.reply(r, 0, new Out()));
        s.on(0xf219, (server, r) -> {
            In in = r.in();
            in.i32();
            w.hero.x = in.i32();
            w.hero.y = in.i32();
        });
    }
}
