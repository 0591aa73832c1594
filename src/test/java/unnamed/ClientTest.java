package unnamed;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.microemu.app.Headless;

import ru.beldabex.IDR;
import server.GameServer;
import server.GameServer.Request;

/**
 * Starts the stand-in server on a free port, with a test setup.ini pointing there, and the program itself, IDR in
 * headless MicroEmulator, once per test class (each class runs in a JVM of its own); and the helpers the tests share:
 * waiting for screens, keys, log-in and entering the game, reading private fields, texts and the requests sent.
 */
public abstract class ClientTest
{
    static GameServer server;

    @BeforeClass
    public static void startClient() throws Exception
    {
        // Port 0 lets the system pick a free port; the socket is closed so that GameServer can
        // bind the same number.
        ServerSocket free = new ServerSocket(0);
        int port = free.getLocalPort();
        free.close();
        server = new GameServer(port).start();
        startIdr(port);
        shown(ConnectMenu.class);
    }

    /**
     * Starts IDR headless as the README starts it, with the stand-in SMS service, and with a test setup.ini (first on the
     * class path, gone when the tests end) naming this port.
     */
    static void startIdr(int port) throws Exception
    {
        // The parent of the unnamed package directory is the root of the test class path.
        File setup = new File(new File(ClientTest.class.getResource("/unnamed").toURI()).getParentFile(), "setup.ini");
        FileOutputStream out = new FileOutputStream(setup);
        out.write(("localhost socket://localhost:" + port + " ").getBytes("UTF-8"));
        out.close();
        // The file is removed when the JVM exits.
        setup.deleteOnExit();
        Thread host = new Thread(new Runnable()
        {
            public void run()
            {
                Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "--impl", "sms.SmsCenter", "ru.beldabex.IDR"});
            }
        });
        // As a daemon, the emulator's thread doesn't keep the JVM alive once the tests end.
        host.setDaemon(true);
        host.start();
    }

    /** The screen that takes the keys now (not the splash shown while one loads). */
    static Screen current() throws Exception
    {
        if(MainCanvas.instance == null)
            return null;
        // The private field can hold the splash while another screen loads; getCurrentScreen then
        // names the loading screen, as map relies on.
        Field field = MainCanvas.class.getDeclaredField("currentScreen");
        field.setAccessible(true);
        return (Screen)field.get(MainCanvas.instance);
    }

    /** Waits until a screen of this class is shown, loaded and ready, and returns it. */
    @SuppressWarnings("unchecked")
    static <T extends Screen> T shown(Class<T> type) throws Exception
    {
        // Polls for at most 200 × 50 ms = 10 s.
        for(int i = 0; i < 200; i++)
        {
            Screen screen = current();
            if(screen == null)
            {
                Thread.sleep(50);
                continue;
            }
            // isReady builds a screen's state on its first ready pass: ask it under the canvas lock, as
            // the main loop does, and a form screen only once its form is on the display
            synchronized(MainCanvas.instance)
            {
                if(type.isInstance(screen) && screen.isReady())
                    return (T)screen;
                // While the splash covers a form screen, that form screen counts as shown once its
                // form is the display's current one and it is ready.
                if(screen == MainCanvas.instance.splashScreen && type.isInstance(screen.parent) && screen.parent instanceof BaseFormScreen
                    && IDR.display.getCurrent() == ((BaseFormScreen)screen.parent).form && screen.parent.isReady())
                    return (T)screen.parent;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("not shown: " + type.getName() + ", but " + current() + " / " + MainCanvas.instance.getCurrentScreen());
    }

    /**
     * Waits till a screen of this class takes the keys and returns it. Unlike shown, it leaves isReady to the splash:
     * some screens change themselves in it (an PickListScreen seeks its selection again on each call).
     */
    static <T extends Screen> T at(Class<T> type) throws Exception
    {
        return next(type, null);
    }

    /** Waits, as at does, till a screen of this class other than the old one takes the keys, and returns it. */
    @SuppressWarnings("unchecked")
    static <T extends Screen> T next(Class<T> type, Screen old) throws Exception
    {
        // Polls for at most 10 s; a null screen never matches.
        for(int i = 0; i < 200; i++)
        {
            Screen screen = current();
            // Old is compared by identity, so a reloaded screen of the same class that is a new
            // object counts as the next one.
            if(screen != old && type.isInstance(screen))
                return (T)screen;
            Thread.sleep(50);
        }
        Screen screen = current();
        throw new AssertionError("not shown: " + type.getName() + ", but " + screen + " / " + MainCanvas.instance.getCurrentScreen()
            + (screen instanceof TextListScreen ? ": " + text(((TextListScreen)screen).lines) : ""));
    }

    /** Waits till the condition holds (5 s at most). */
    static void until(Callable<Boolean> condition) throws Exception
    {
        // At most 100 × 50 ms = 5 s.
        for(int i = 0; i < 100; i++)
        {
            if(condition.call())
                return;
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    /**
     * Presses the key of an action (an index of MainCanvas.keyCodes) and waits till the main loop has handled it: the
     * loop marks the key handled and hands it to the screen while it holds the canvas's lock.
     */
    static void press(int action) throws Exception
    {
        MainCanvas.instance.keyPressed(MainCanvas.instance.keyCodes[action]);
        // Polls for at most 400 × 5 ms = 2 s until keyState is 1; if it never gets there, it goes
        // on without failing.
        for(int i = 0; i < 400 && ((Byte)get(MainCanvas.instance, "keyState")).byteValue() != 1; i++)
            Thread.sleep(5);
        // Taking and dropping the lock waits until the main loop has released it, so the screen
        // has finished with the key before the test reads it.
        synchronized(MainCanvas.instance)
        {
        }
    }

    /** Moves a list selection down n rows and presses FIRE. */
    static void choose(int row) throws Exception
    {
        // Action 5 moves down a row and action 6 is FIRE.
        for(int i = 0; i < row; i++)
            press(5);
        press(6);
    }

    /** Moves a screen with tabs to a tab. */
    static void tab(Screen screen, int tab) throws Exception
    {
        // Action 3 moves right and 2 moves left; each press must change cursorIndex, or the loop
        // keeps pressing.
        while(screen.cursorIndex < tab)
            press(3);
        while(screen.cursorIndex > tab)
            press(2);
    }

    /** Logs in as the stand-in's player and waits for the character list. */
    static ListScreen logIn() throws Exception
    {
        shown(ConnectMenu.class);
        choose(0);
        CredentialsForm form = shown(CredentialsForm.class);
        type(form, "player", "secret");
        command(form, true);
        return shown(ListScreen.class);
    }

    /** Logs in and enters the game with the first character; returns the map. */
    static MapCanvas enterGame() throws Exception
    {
        return enterGame(MapCanvas.class);
    }

    /**
     * Logs in and enters the game with the first character; returns the first screen in the game: the map, or the
     * menu of the location the character is in.
     */
    static <T extends Screen> T enterGame(Class<T> first) throws Exception
    {
        logIn();
        // Action 1 is OK on the character list, whose first entry is selected.
        press(1);
        return shown(first);
    }

    /** Enters the game as enterGame does, unless the client is in the game already (a test class shares one client). */
    static void enterGameOnce() throws Exception
    {
        // NetworkClient.instance is null until the client has connected.
        if(NetworkClient.instance == null || !NetworkClient.instance.inGame)
            enterGame();
    }

    /** Goes to the map: enters the game the first time, later backs out of the screens shown over the map. */
    static MapCanvas map() throws Exception
    {
        enterGameOnce();
        // Backs out of at most six screens.
        for(int i = 0; i < 6 && !(current() instanceof MapCanvas); i++)
        {
            // a screen that loads behind the splash takes no keys yet
            for(int j = 0; j < 100 && current() == MainCanvas.instance.splashScreen
                && !(MainCanvas.instance.getCurrentScreen() instanceof BaseFormScreen); j++)
                Thread.sleep(50);
            // While the splash still covers a screen, the screen loading behind it is the one
            // acted on.
            Screen screen = current() == MainCanvas.instance.splashScreen ? MainCanvas.instance.getCurrentScreen() : current();
            if(screen instanceof MapCanvas)
                break;
            // Form screens are left with their Cancel command and the other screens with the back
            // key, action 0.
            if(screen instanceof BaseFormScreen)
                command((BaseFormScreen)screen, false);
            else
                press(0);
        }
        return shown(MapCanvas.class);
    }

    /** Types into the text fields of a form screen, in their order. */
    static void type(BaseFormScreen screen, String... texts)
    {
        Form form = screen.form;
        // Fills the text fields in form order and skips other items; extra texts are ignored, and
        // with fewer texts the later fields keep their values.
        for(int i = 0, t = 0; i < form.size() && t < texts.length; i++)
            if(form.get(i) instanceof TextField)
                ((TextField)form.get(i)).setString(texts[t++]);
    }

    /**
     * Gives a form's command as the user would: OK or Cancel, on the display's event thread as the platform gives it, so
     * that it doesn't change the form's commands while that thread still shows the form.
     */
    static void command(final BaseFormScreen screen, boolean ok) throws Exception
    {
        final Command command = ok ? screen.okCommand : screen.cancelCommand;
        final CountDownLatch given = new CountDownLatch(1);
        IDR.display.callSerially(() -> {
            screen.commandAction(command, screen.form);
            given.countDown();
        });
        // Returns after 5 s even if the command has not run yet.
        given.await(5, TimeUnit.SECONDS);
        Thread.sleep(150);
    }

    /** Reads a field of an object, a private one or one of a superclass too. */
    static Object get(Object object, String name) throws Exception
    {
        // Walks from the runtime class upward, so a field in a subclass hides a superclass field
        // of the same name.
        for(Class<?> type = object.getClass(); type != null; type = type.getSuperclass())
            try
            {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(object);
            }
            catch(NoSuchFieldException e)
            {
                // look in the superclass
            }
        throw new NoSuchFieldException(name);
    }

    /** A text as the client wrapped it into lines, joined again. */
    static String text(String[] lines)
    {
        return String.join(" ", lines);
    }

    /** The titles of a list's entries, joined with '|'. */
    static String titles(Vector list)
    {
        StringBuilder b = new StringBuilder();
        // A null list gives an empty string.
        for(int i = 0; list != null && i < list.size(); i++)
            b.append(i > 0 ? "|" : "").append(((ItemBase)list.elementAt(i)).title);
        return b.toString();
    }

    /** The requests with this code the client sent after the mark, in order. */
    static List<Request> sent(int code, int mark)
    {
        List<Request> list = new ArrayList<Request>();
        // The end is fixed when the method is called; requests that arrive later are not read.
        for(int i = mark, end = server.count(); i < end; i++)
            try
            {
                // With timeout 0, await returns the first request with this code at or after i;
                // the same request found again from a later i is added once, and the first miss
                // ends the scan.
                Request r = server.await(code, i, 0);
                if(!list.contains(r))
                    list.add(r);
            }
            catch(AssertionError | InterruptedException none)
            {
                break;
            }
        return list;
    }

    /** Asserts the client sends no request with this code after the mark (waiting half a second for one). */
    static void none(int code, int mark) throws Exception
    {
        try
        {
            // The AssertionError that await throws when nothing arrives within 500 ms is the
            // passing case.
            server.await(code, mark, 500);
        }
        catch(AssertionError e)
        {
            return;
        }
        throw new AssertionError("sent " + Integer.toHexString(code));
    }
}
