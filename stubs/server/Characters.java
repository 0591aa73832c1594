package server;

/**
 * Part of the stand-in game server: the account's characters: list, enter, delete, and the
 * creation steps (kind, class, names, points, confirmation).
 */
final class Characters
{
    /** Where a new character starts: a location of Locations, with its menu mode. */
    static int startLocation = 500, startMode = 1;
    private static String name1 = "", name2 = "";
    /** The stats and options of the points screen (0x000f), by number. */
    private static final String[] STATS = {"", "Strength", "Speed", "Sword"};

    static void register(GameServer s)
    {
        final World w = s.world;
        s.on(0xf260, (server, r) -> {
            Out o = new Out();
            for(World.Hero h : w.heroes())
                o.str(h.name).i32(h.id);
            server.reply(r, 0, o);
        });
        s.on(0xf261, (server, r) -> {
            World.Hero hero = w.find(r.in().i32());
            if(hero == null)
            {
                server.reply(r, 2, new Out().str("No such character"));
                return;
            }
            w.hero = hero;
            server.reply(r, 0, new Out().i32(hero.id));
        });
        s.on(0xf262, (server, r) -> {
            World.Hero hero = w.find(r.in().i32());
            w.heroes().remove(hero);
            server.reply(r, 0, new Out().i32(hero.id));
        });
        s.on(0xf263, (server, r) -> server.reply(r, 0, new Out()));
        s.on(0xf386, (server, r) -> {
            In in = r.in();
            in.i32();
            String label = in.str();
            server.reply(r, 0, new Out().str(label.length() > 0 ? "Delete " + label + "?" : "Are you sure?"));
        });
        // creation: the kinds (XLIST id, title, icon, level), then the classes of a kind
        s.on(0xf470, (server, r) -> server.reply(r, 0, new Out()
            .i32(1).str("Human").u16(0x8101).u8(1)
            .i32(2).str("Elf").u16(0x8102).u8(1)));
        s.on(0xf471, (server, r) -> {
            int kind = r.in().i32();
            server.reply(r, 0, new Out()
                .i32(kind * 10 + 1).str("Warrior").u16(0x8111)
                .i32(kind * 10 + 2).str("Archer").u16(0x8112));
        });
        // the template of the chosen class: id, icon, two names, primary stats, options
        s.on(0xf472, (server, r) -> {
            int id = r.in().i32();
            server.reply(r, 0, new Out().i32(id).u16(0x8120).str("New hero").str("of the south")
                .u16(2).u16(1).str("Strength").i32(0).u16(2).str("Speed").i32(0)
                .u16(1).u16(3).str("Sword").i32(0));
        });
        s.on(0xf473, (server, r) -> {
            In in = r.in();
            name1 = in.str();
            name2 = in.str();
            server.reply(r, 0, new Out());
        });
        // the looks to choose from (XLIST icon, level) and the points to spread
        s.on(0xf250, (server, r) -> server.reply(r, 0, new Out().u16(0x8120).u8(1).u16(0x8121).u8(2)));
        s.on(0x000f, (server, r) -> server.reply(r, 0, new Out()
            .u16(4).u16(2).u16(1).str("Strength").u8(5).u16(9).u16(2).str("Speed").u8(5).u16(9)
            .u16(2).u16(1).u16(3).str("Sword").u8(1).u16(3)));
        // the confirmation: class, flag, look, flag, the two names, then the stats and the options as spread (number, value)
        s.on(0x0019, (server, r) -> {
            In in = r.in();
            in.i32();
            in.u8();
            int look = in.u16();
            in.u8();
            in.str();
            in.str();
            World.Hero hero = w.addHero(w.user, name1.length() > 0 ? name1 : "New hero");
            hero.title = name2.length() > 0 ? name2 : hero.title;
            hero.look = look;
            for(int list = 0; list < 2; list++)
                for(int n = in.u16(); n > 0; n--)
                {
                    int number = in.u16();
                    hero.stats.put(number, new Sheet.Value(STATS[number], in.i32()));
                }
            w.hero = hero;
            server.reply(r, 0, new Out().i32(hero.id).i32(0).i32(0).u16(startMode).i32(startLocation));
        });
    }
}
