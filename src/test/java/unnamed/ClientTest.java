package unnamed;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.microemu.app.Headless;

import ru.beldabex.IDR;
import server.GameServer;

/**
 * Starts the stand-in server on a free port, with a test setup.ini pointing there, and the program itself, IDR in
 * headless MicroEmulator, once per test class (each class runs in a JVM of its own).
 */
public abstract class ClientTest
{
    static GameServer server;

    @BeforeClass
    public static void startClient() throws Exception
    {
        ServerSocket free = new ServerSocket(0);
        int port = free.getLocalPort();
        free.close();
        server = new GameServer(port).start();
        // the test setup.ini, first on the class path, points the client at this stand-in
        File setup = new File(new File(ClientTest.class.getResource("/unnamed").toURI()).getParentFile(), "setup.ini");
        FileOutputStream out = new FileOutputStream(setup);
        out.write(("localhost socket://localhost:" + port + " ").getBytes("UTF-8"));
        out.close();
        Thread host = new Thread(new Runnable()
        {
            public void run()
            {
                Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "ru.beldabex.IDR"});
            }
        });
        host.setDaemon(true);
        host.start();
        shown(ConnectMenu.class);
    }

    /** The screen that takes the keys now (not the splash shown while one loads). */
    static Screen current() throws Exception
    {
        if(MainCanvas.instance == null)
            return null;
        Field field = MainCanvas.class.getDeclaredField("currentScreen");
        field.setAccessible(true);
        return (Screen)field.get(MainCanvas.instance);
    }

    /** Waits until a screen of this class is shown, loaded and ready, and returns it. */
    @SuppressWarnings("unchecked")
    static <T extends Screen> T shown(Class<T> type) throws Exception
    {
        for(int i = 0; i < 200; i++)
        {
            Screen screen = current();
            if(screen == null)
            {
                Thread.sleep(50);
                continue;
            }
            // under the canvas's lock: its thread builds a form's fields in isReady too
            synchronized(MainCanvas.instance)
            {
                if(type.isInstance(screen) && screen.isReady())
                    return (T)screen;
                if(screen == MainCanvas.instance.gameScreen && type.isInstance(screen.parent) && screen.parent.isReady()
                    && screen.parent instanceof BaseFormScreen && IDR.display.getCurrent() == ((BaseFormScreen)screen.parent).form)
                    return (T)screen.parent;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("not shown: " + type.getName() + ", but " + current() + " / " + MainCanvas.instance.getCurrentScreen());
    }

    /** Presses the key of an action (an index of MainCanvas.keyCodes) and waits till it is handled. */
    static void press(int action) throws Exception
    {
        Field state = MainCanvas.class.getDeclaredField("keyState");
        state.setAccessible(true);
        MainCanvas.instance.keyPressed(MainCanvas.instance.keyCodes[action]);
        for(int i = 0; i < 100 && ((Byte)state.get(MainCanvas.instance)).byteValue() != 1; i++)
            Thread.sleep(20);
        Thread.sleep(120);
    }

    /** Moves a list selection down n rows and presses FIRE. */
    static void choose(int row) throws Exception
    {
        for(int i = 0; i < row; i++)
            press(5);
        press(6);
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
        logIn();
        press(1);
        return shown(MapCanvas.class);
    }

    /** Types into the text fields of a form screen, in their order. */
    static void type(BaseFormScreen screen, String... texts)
    {
        Form form = screen.form;
        for(int i = 0, t = 0; i < form.size() && t < texts.length; i++)
            if(form.get(i) instanceof TextField)
                ((TextField)form.get(i)).setString(texts[t++]);
    }

    /** Gives a form's command as the user would: OK or Cancel. */
    static void command(BaseFormScreen screen, boolean ok) throws Exception
    {
        Command command = ok ? screen.okCommand : screen.cancelCommand;
        screen.commandAction(command, screen.form);
        Thread.sleep(150);
    }
}
