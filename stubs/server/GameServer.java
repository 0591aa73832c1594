package server;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * STAND-IN for the game's server, which can't be had. A plain loopback server that speaks the
 * client's packet framing, answers every screen's resource requests (labels, drawn PNG images,
 * sounds, title text) and routes the other requests by code to the handlers that the job files
 * of this folder register. It answers payments unpaid and never credits an account.
 */
public class GameServer implements Runnable
{
    /** The character set of the font images; ConnectMenu's last label hands it to the client. */
    public static final String CHARSET;
    static
    {
        StringBuilder b = new StringBuilder();
        for(char c = 32; c < 127; c++)
            b.append(c);
        CHARSET = b.toString();
    }
    /** Glyph cell of the font images: the client's default column and row spacing less one row. */
    public static final int GLYPH_W = 5, GLYPH_H = 6;

    /** One request as the client sent it. */
    public static final class Request
    {
        public final int id, code;
        public final byte[] data;

        Request(int id, int code, byte[] data)
        {
            this.id = id;
            this.code = code;
            this.data = data;
        }

        public In in()
        {
            return new In(data);
        }
    }

    /** Answers one request code. */
    public interface Handler
    {
        void handle(GameServer server, Request request) throws IOException;
    }

    private final ServerSocket socket;
    private final Map<Integer, Handler> handlers = new HashMap<Integer, Handler>();
    private final Map<Integer, String[]> labels = new HashMap<Integer, String[]>();
    private final Map<Integer, int[]> sizes = new HashMap<Integer, int[]>();
    private final List<Request> received = new ArrayList<Request>();
    private DataOutputStream out;
    private Socket client;
    public final World world = new World();

    public GameServer(int port) throws IOException
    {
        socket = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
        // the game menu lists its labels but the last two (the soft keys)
        labels.put(0x9048, new String[] {"Sheet", "Battles", "Trade", "Unit actions", "Mail", "World map",
            "Region map", "Start menu", "Payment", "Clan", "Requests", "OK", "Back"});
        labels.put(0x9003, new String[] {"Start", "Log in", "Register", "Change password", "Settings", "Leave", "Back", "OK", CHARSET});
        for(int id = 16; id < 28; id++)
            size(id, id < 18 ? 10 : id < 21 ? 25 : id < 25 ? 7 : 5, id < 18 ? 10 : id < 21 ? 25 : id < 25 ? 7 : 5);
        World.register(this);
    }

    public static void main(String[] args) throws IOException
    {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 7070;
        GameServer server = new GameServer(port);
        System.out.println("stand-in game server on localhost:" + port);
        server.run();
    }

    public GameServer start()
    {
        Thread thread = new Thread(this, "stand-in server");
        thread.setDaemon(true);
        thread.start();
        return this;
    }

    public void on(int code, Handler handler)
    {
        handlers.put(code, handler);
    }

    /** The handler registered for a code so far, or null (to hand on the requests one doesn't serve). */
    public Handler handler(int code)
    {
        return handlers.get(code);
    }

    /** Sets the labels a screen gets instead of the generated ones. */
    public void labels(int screenId, String... texts)
    {
        labels.put(screenId, texts);
    }

    /** Sets the size of an image requested with 0xf001 (16x16 otherwise). */
    public void size(int imageId, int width, int height)
    {
        sizes.put(imageId, new int[] {width, height});
    }

    public void run()
    {
        while(!socket.isClosed())
        {
            try
            {
                serve(socket.accept());
            }
            catch(IOException e)
            {
                // the client went away: wait for the next one
            }
        }
    }

    private void serve(Socket client) throws IOException
    {
        // each reply goes out in several writes: send them at once, not after the client's delayed ACK
        client.setTcpNoDelay(true);
        DataInputStream in = new DataInputStream(client.getInputStream());
        synchronized(this)
        {
            this.client = client;
            out = new DataOutputStream(client.getOutputStream());
        }
        try
        {
            while(true)
            {
                in.readInt(); // 00 00 01 02
                int id = in.readUnsignedByte();
                int code = in.readUnsignedShort();
                byte[] data = new byte[in.readInt()];
                in.readFully(data);
                in.readByte(); // sequence and parity
                Request request = new Request(id, code, data);
                try
                {
                    answer(request);
                }
                finally
                {
                    // recorded once answered, so that whoever waits for it sees what it changed
                    synchronized(received)
                    {
                        received.add(request);
                        received.notifyAll();
                    }
                }
            }
        }
        finally
        {
            client.close();
        }
    }

    private void answer(Request r) throws IOException
    {
        Handler handler = handlers.get(r.code);
        if(handler != null)
        {
            handler.handle(this, r);
            return;
        }
        In in = r.in();
        switch(r.code)
        {
        case 0xf000:
        {
            int screen = in.u16();
            Out o = new Out().u16(screen);
            String[] texts = labels.get(screen);
            for(int i = 0; i < (texts == null ? 20 : texts.length); i++)
                o.str(texts == null ? Integer.toHexString(screen) + "." + i : texts[i]);
            reply(r, 0, o);
            break;
        }
        case 0xf001:
        {
            int id = in.u16();
            int[] size = sizes.get(id);
            reply(r, 0, new Out().u16(id).bytes(image(id, size == null ? 16 : size[0], size == null ? 16 : size[1])));
            break;
        }
        case 0xf009:
        {
            int w = in.i32(), h = in.i32(), id = in.u16();
            // image 3 is the box behind the title text, shown over a new screen; image 2 a rule
            // drawn above a list's header
            w = id == 3 ? 136 : w > 0 ? w : 176;
            h = id == 3 ? 24 : id == 2 ? 3 : h > 0 ? h : 208;
            reply(r, 0, new Out().u16(id).bytes(image(id, w, h)));
            break;
        }
        case 0xf00a:
            reply(r, 0, new Out().u16(in.u16()).bytes(midi()));
            break;
        case 0xf014:
            reply(r, 0, new Out().str("stand-in server"));
            break;
        default:
            // a request this stand-in doesn't know: say so, and the client's waiting screen goes on
            reply(r, 2, new Out().str("not served: " + Integer.toHexString(r.code)));
        }
    }

    public void reply(Request r, int kind, Out payload) throws IOException
    {
        send(r.id, r.code, kind, payload.toByteArray());
    }

    /** Sends a packet of the server's own, with an id no request is waiting on. */
    public void push(int code, int kind, Out payload) throws IOException
    {
        send(0, code, kind, payload.toByteArray());
    }

    private synchronized void send(int id, int code, int kind, byte[] payload) throws IOException
    {
        if(out == null)
            throw new IOException("no client");
        out.writeByte(id);
        out.writeShort(code);
        out.writeByte(kind);
        out.writeInt(payload.length);
        out.write(payload);
        out.flush();
    }

    /** Waits for the next request with this code after index from, and returns it. */
    public Request await(int code, int from, long millis) throws InterruptedException
    {
        long end = System.currentTimeMillis() + millis;
        synchronized(received)
        {
            while(true)
            {
                for(int i = from; i < received.size(); i++)
                    if(received.get(i).code == code)
                        return received.get(i);
                long left = end - System.currentTimeMillis();
                if(left <= 0)
                    throw new AssertionError("no request " + Integer.toHexString(code));
                received.wait(left);
            }
        }
    }

    /** How many requests have arrived, a mark for await. */
    public int count()
    {
        synchronized(received)
        {
            return received.size();
        }
    }

    /** How many requests with this code have arrived. */
    public int count(int code)
    {
        synchronized(received)
        {
            int n = 0;
            for(Request r : received)
                if(r.code == code)
                    n++;
            return n;
        }
    }

    /** Stops the server: no new client, and the connection of the one there is closed. */
    public void close() throws IOException
    {
        socket.close();
        synchronized(this)
        {
            if(client != null)
                client.close();
        }
    }

    /** Font strips (ConnectMenu's ids 28 to 34, the chat's 14 and 15) hold the glyphs of CHARSET; other images are framed boxes. */
    static byte[] image(int id, int w, int h) throws IOException
    {
        boolean font = id >= 28 && id <= 34 || id == 14 || id == 15;
        if(font)
        {
            w = CHARSET.length() * GLYPH_W;
            h = GLYPH_H;
        }
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        Color color = Color.getHSBColor((id * 37 % 100) / 100f, 0.5f, font ? 1f : 0.6f);
        g.setColor(color);
        if(font)
        {
            g.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 7));
            for(int i = 0; i < CHARSET.length(); i++)
            {
                g.setClip(i * GLYPH_W, 0, GLYPH_W, GLYPH_H);
                g.drawString(String.valueOf(CHARSET.charAt(i)), i * GLYPH_W, GLYPH_H - 1);
            }
        }
        else
        {
            g.fillRect(0, 0, w, h);
            g.setColor(color.darker());
            g.drawRect(0, 0, w - 1, h - 1);
        }
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    /** A picture of a short text, such as a captcha code. */
    static byte[] text(String text) throws IOException
    {
        BufferedImage image = new BufferedImage(60, 20, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 14));
        g.drawString(text, 6, 15);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    /** A one-note MIDI file. */
    static byte[] midi()
    {
        return new byte[] {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
            'M', 'T', 'r', 'k', 0, 0, 0, 12, 0, (byte)0x90, 60, 64, 96, (byte)0x80, 60, 0, 0, (byte)0xff, 0x2f, 0};
    }
}
