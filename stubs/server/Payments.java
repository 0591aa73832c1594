package server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the stand-in game server: SMS payment (always unpaid), the request board, error reports.
 * An SMS payment only hands the client a number and a text to send; the stand-in keeps the order
 * and never credits the account (the SMS itself goes to the stand-in SMS centre, sms.SmsCenter).
 */
final class Payments
{
    /** The operators, and their prices (the tens give the operator): id, title, short number, recommended. */
    static final Object[][] OPERATORS = {{1, "North Mobile"}, {2, "South Tel"}};
    static final Object[][] PRICES = {{11, "100 gold for 1 EUR", "7131", true}, {12, "250 gold for 2 EUR", "7132", false},
        {21, "100 gold for 1 EUR", "4441", false}, {22, "250 gold for 2 EUR", "4442", true}};
    /** The kinds of request the board takes. */
    static final Object[][] KINDS = {{1, "Duel"}, {2, "Escort"}, {3, "Trade"}};
    /** The eight fields of a request: seven numbers and a note. */
    static final String[] FIELDS = {"Level from", "Level to", "Gold", "Units", "Hours", "Place", "Pay", "Note"};

    /** One request on the board: its owner (a character id), kind and eight field values. */
    static final class Lot
    {
        final int id, owner, kind;
        final String ownerName;
        final String[] values;
        int acceptedBy;

        Lot(int id, int owner, String ownerName, int kind, String[] values)
        {
            this.id = id;
            this.owner = owner;
            this.ownerName = ownerName;
            this.kind = kind;
            this.values = values;
        }
    }

    /** Each character's chosen operator. */
    static final Map<Integer, Integer> operator = new HashMap<Integer, Integer>();
    /** The SMS payments handed out (character, price id), never paid. */
    static final List<int[]> orders = new ArrayList<int[]>();
    static final List<Lot> board = new ArrayList<Lot>();
    /** The error reports (0xf011): screen id, then platform, user, tag, location, message. */
    static final List<Object[]> reports = new ArrayList<Object[]>();
    private static int nextLot = 1;

    static
    {
        board.add(new Lot(nextLot++, 900, "Ranger", 2, new String[] {"1", "10", "50", "3", "4", "0", "20", "to the pass"}));
    }

    static void register(GameServer s)
    {
        // the screens' texts: title, then the soft keys (and a tab's right key)
        s.labels(0x9096, "Payment", "Back", "Operator", "Prices", "Account");
        s.labels(0x906c, "Operator", "Choose", "Back");
        s.labels(0x906e, "Prices", "Pay", "Back");
        s.labels(0x9068, "SMS payment", "Send", "Back");
        s.labels(0x9097, "Account", "", "Back");
        s.labels(0x9088, "Requests", "Back", "Post", "Cancel it", "Accept");
        s.labels(0x908b, "Kind of request", "Choose", "Back");
        s.labels(0x908a, "Cancel request", "Yes", "No");
        s.labels(0x9089, "Open requests", "Accept", "Back");
        s.labels(0x908c, new String[] {"Post a request", "Post", "Cancel", FIELDS[0], FIELDS[1], FIELDS[2], FIELDS[3],
            FIELDS[4], FIELDS[5], FIELDS[6], FIELDS[7]});
        // SMS payment: info, operators, prices, the number and text of the SMS
        s.on(0xf484, (server, r) -> server.reply(r, 0, new Out().str("Pay by SMS: choose your operator, then a price.")));
        s.on(0xf480, (server, r) -> {
            Out o = new Out();
            for(Object[] op : OPERATORS)
                o.i32((Integer)op[0]).str((String)op[1]).u16(0x8480 + (Integer)op[0]);
            server.reply(r, 0, o);
        });
        s.on(0xf485, (server, r) -> server.reply(r, 0, new Out().i32(operatorOf(server.world.hero))));
        s.on(0xf486, (server, r) -> {
            int id = r.in().i32();
            if(find(OPERATORS, id) == null)
            {
                server.reply(r, 2, new Out().str("No such operator"));
                return;
            }
            operator.put(server.world.hero.id, id);
            server.reply(r, 0, new Out());
        });
        s.on(0xf481, (server, r) -> {
            Out o = new Out();
            int op = operatorOf(server.world.hero);
            for(Object[] p : PRICES)
                if((Integer)p[0] / 10 == op)
                    o.i32((Integer)p[0]).str((String)p[1]).u16(0x8490);
            server.reply(r, 0, o);
        });
        s.on(0xf487, (server, r) -> {
            int op = operatorOf(server.world.hero);
            for(Object[] p : PRICES)
                if((Integer)p[0] / 10 == op && (Boolean)p[3])
                    server.reply(r, 0, new Out().i32((Integer)p[0]));
        });
        s.on(0xf488, (server, r) -> {
            int id = r.in().i32();
            Object[] price = find(PRICES, id);
            World.Hero hero = server.world.hero;
            if(price == null || id / 10 != operatorOf(hero))
            {
                server.reply(r, 2, new Out().str("No such price"));
                return;
            }
            orders.add(new int[] {hero.id, id});
            String number = (String)price[2], text = "IDR " + hero.id + " " + id;
            server.reply(r, 0, new Out().str("sms://" + number).str(text)
                .str("Send an SMS to " + number + " for " + price[1] + "?")
                .str("Send \"" + text + "\" to " + number + " from your phone for " + price[1] + "."));
        });
        s.on(0xf540, (server, r) -> {
            int hero = r.in().i32(), count = 0;
            for(int[] order : orders)
                if(order[0] == hero)
                    count++;
            server.reply(r, 0, new Out().str("SMS payments asked for: " + count + ", paid: 0."));
        });

        // the request board: your pending request, the others' to accept, post and cancel
        s.on(0xf515, (server, r) -> server.reply(r, 0, new Out().str("Your request:")));
        s.on(0xf510, (server, r) -> {
            Lot lot = own(r.in().i32());
            server.reply(r, 0, lot == null ? new Out().i32(-1).str("none") : new Out().i32(lot.id).str(describe(lot)));
        });
        s.on(0xf514, (server, r) -> {
            if(own(r.in().i32()) != null)
            {
                server.reply(r, 2, new Out().str("You have a request already"));
                return;
            }
            server.reply(r, 0, new Out().str("1").str("10").str("0").str("1").str("1").str("0").str("0").str(""));
        });
        s.on(0xf516, (server, r) -> {
            Out o = new Out();
            for(Object[] k : KINDS)
                o.i32((Integer)k[0]).str((String)k[1]).u16(0x8510 + (Integer)k[0]);
            server.reply(r, 0, o);
        });
        s.on(0xf517, (server, r) -> {
            In in = r.in();
            int hero = in.i32(), kind = in.i32();
            String[] values = new String[8];
            for(int i = 0; i < 8; i++)
                values[i] = in.str();
            if(own(hero) != null || find(KINDS, kind) == null || !numbers(values))
            {
                server.reply(r, 2, new Out().str("Request not posted"));
                return;
            }
            World.Hero h = server.world.find(hero);
            board.add(new Lot(nextLot++, hero, h == null ? "?" : h.name, kind, values));
            server.reply(r, 0, new Out());
        });
        s.on(0xf511, (server, r) -> {
            In in = r.in();
            Lot lot = own(in.i32());
            if(lot == null || lot.id != in.i32())
            {
                server.reply(r, 2, new Out().str("No such request"));
                return;
            }
            board.remove(lot);
            server.reply(r, 0, new Out());
        });
        s.on(0xf512, (server, r) -> {
            int hero = r.in().i32();
            Out o = new Out();
            for(Lot lot : board)
                if(lot.owner != hero && lot.acceptedBy == 0)
                    o.i32(lot.id).str(lot.ownerName + ": " + describe(lot)).u16(0x8510 + lot.kind);
            server.reply(r, 0, o);
        });
        s.on(0xf513, (server, r) -> {
            In in = r.in();
            int hero = in.i32(), id = in.i32();
            for(Lot lot : board)
                if(lot.id == id && lot.owner != hero && lot.acceptedBy == 0)
                {
                    lot.acceptedBy = hero;
                    server.reply(r, 0, new Out());
                    return;
                }
            server.reply(r, 2, new Out().str("The request is taken"));
        });

        // error reports: kept, never answered
        s.on(0xf011, (server, r) -> {
            In in = r.in();
            in.i32();
            reports.add(new Object[] {in.i32(), in.str(), in.str(), in.str(), in.str(), in.str()});
        });
    }

    private static int operatorOf(World.Hero hero)
    {
        Integer op = operator.get(hero.id);
        return op == null ? 1 : op;
    }

    private static Object[] find(Object[][] table, int id)
    {
        for(Object[] row : table)
            if((Integer)row[0] == id)
                return row;
        return null;
    }

    /** The open request of a character, or null. */
    private static Lot own(int hero)
    {
        for(Lot lot : board)
            if(lot.owner == hero && lot.acceptedBy == 0)
                return lot;
        return null;
    }

    private static boolean numbers(String[] values)
    {
        for(int i = 0; i < 7; i++)
            if(!values[i].matches("[0-9]+"))
                return false;
        return true;
    }

    private static String describe(Lot lot)
    {
        StringBuilder b = new StringBuilder((String)find(KINDS, lot.kind)[1]);
        for(int i = 0; i < 7; i++)
            b.append(", ").append(FIELDS[i]).append(' ').append(lot.values[i]);
        return b.append(", ").append(lot.values[7]).toString();
    }
}
