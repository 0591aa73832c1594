package server;

import java.util.ArrayList;

/**
 * Part of the stand-in game server: log in (with its captcha after repeated failures), register,
 * change password, settings.
 */
final class Account
{
    /** The code drawn in the captcha images. */
    static final String CAPTCHA = "4711";
    private static int failures;
    static final String[] KEYS = {"Back", "OK", "Left", "Right", "Up", "Down", "Fire", "Menu", "Help", "Chat",
        "Sheet", "Mail"};

    static void register(GameServer s)
    {
        final World w = s.world;
        s.on(0xf100, (server, r) -> {
            In in = r.in();
            String user = in.str(), password = in.str();
            in.str();
            String captcha = in.str();
            if(failures >= 2 && !CAPTCHA.equals(captcha))
            {
                server.reply(r, 4, new Out().str("Enter the code from the picture"));
                return;
            }
            if(user.length() == 0 || !password.equals(w.accounts.get(user)))
            {
                failures++;
                server.reply(r, 2, new Out().str("Wrong name or password"));
                return;
            }
            failures = 0;
            w.user = user;
            server.reply(r, 0, new Out().i32(0).i32(0).i32(3));
        });
        s.on(0xf103, (server, r) -> server.reply(r, 0, new Out().bytes(GameServer.text(CAPTCHA))));
        s.on(0xf201, (server, r) -> server.reply(r, 0, new Out().bytes(GameServer.text(CAPTCHA))));
        s.on(0xf200, (server, r) -> {
            In in = r.in();
            String name = in.str(), mail = in.str(), password = in.str(), code = in.str();
            if(name.length() == 0 || w.accounts.containsKey(name) || !CAPTCHA.equals(code))
            {
                server.reply(r, 2, new Out().str("Name taken or wrong code"));
                return;
            }
            w.accounts.put(name, password);
            w.heroes.put(name, new ArrayList<World.Hero>());
            w.user = name;
            server.reply(r, 0, new Out());
        });
        s.on(0xf102, (server, r) -> {
            In in = r.in();
            String user = in.str(), old = in.str(), new1 = in.str(), new2 = in.str();
            if(!old.equals(w.accounts.get(user)) || new1.length() == 0 || !new1.equals(new2))
            {
                server.reply(r, 2, new Out().str("Password not changed"));
                return;
            }
            w.accounts.put(user, new1);
            server.reply(r, 0, new Out());
        });
        s.on(0xf490, (server, r) -> w.settings = r.data);
        // settings: title, the rows of the four tabs, the soft keys, the names of the keys
        s.labels(0x9002, "Settings", "Sound", "Vibration", "Lights", "Auto battle", "Battle log", "Hints", "Names",
            "Animation", "Title text", "Pop-ups", "Cache", "Save password", "Details", "OK", "Back",
            String.join("\n", KEYS));
        s.on(0xf520, (server, r) -> server.reply(r, 0, new Out().str("Press the new key for " + KEYS[r.in().i32()])));
    }
}
