package server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the stand-in game server: the small in-memory world that the job handlers share (the
 * accounts, their characters, the one that is playing), and the place where each job file of this
 * folder registers its handlers.
 */
public final class World
{
    /** A character of an account. */
    public static final class Hero
    {
        public final int id;
        public String name;
        public int x = 10, y = 10, money = 100;
        /** The location the character is in (0: on the map), and its menu mode. */
        public int location, mode;
        /** The second name, the look and the stats the sheet's summary shows (those chosen at creation). */
        public String title;
        public int look = MapArea.PLAYER_SHAPE;
        public final Map<Integer, Sheet.Value> stats = new LinkedHashMap<Integer, Sheet.Value>();

        Hero(int id, String name)
        {
            this.id = id;
            this.name = name;
            this.title = name + " of the meadow";
        }
    }

    public final Map<String, String> accounts = new LinkedHashMap<String, String>();
    public final Map<String, List<Hero>> heroes = new LinkedHashMap<String, List<Hero>>();
    /** The account that logged in, and the character that entered the game. */
    public String user;
    public Hero hero;
    /** The last settings the client sent (0xf490). */
    public byte[] settings;
    private int nextId = 100;

    World()
    {
        accounts.put("player", "secret");
        heroes.put("player", new ArrayList<Hero>());
        addHero("player", "Hero");
        addHero("player", "Scout");
    }

    public Hero addHero(String account, String name)
    {
        Hero hero = new Hero(nextId++, name);
        heroes.get(account).add(hero);
        return hero;
    }

    public List<Hero> heroes()
    {
        return heroes.get(user);
    }

    public Hero find(int id)
    {
        for(Hero h : heroes())
            if(h.id == id)
                return h;
        return null;
    }

    static void register(GameServer server)
    {
        Account.register(server);
        Characters.register(server);
        MapArea.register(server);
        Locations.register(server);
        Sheet.register(server);
        Battles.register(server);
        Social.register(server);
        Payments.register(server);
    }
}
