/*
 * Checks what the client does when no server answers. Each test binds port 0 and closes it, which
 * leaves a port with nothing listening. It then starts the client and polls until a MessageScreen
 * beginning "Cannot open connection" appears. The second test instead starts a GameServer, enters
 * the game and closes the server during play. It then checks that the message stays the only
 * screen and that no thread is still in NetworkClient.run.
 */
package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;

import org.junit.Test;

import server.GameServer;

public class NoServerTest
{
    @Test
    public void withoutTheServerTheConnectionMessageShows() throws Exception
    {
        ServerSocket free = new ServerSocket(0);
        int port = free.getLocalPort();
        free.close();
        ClientTest.startIdr(port);
        // Polls up to 100 times at 50 ms, about 5 seconds; if no message came, the cast below
        // fails with ClassCastException.
        for(int i = 0; i < 100 && !(ClientTest.current() instanceof MessageScreen); i++)
            Thread.sleep(50);
        MessageScreen message = (MessageScreen)ClientTest.current();
        assertTrue(ClientTest.text((String[])ClientTest.get(message, "lines")).startsWith("Cannot open connection"));
    }

    @Test
    public void theServerGoingAwayDuringPlayShowsTheMessageOnceAndEndsTheReader() throws Exception
    {
        ServerSocket free = new ServerSocket(0);
        int port = free.getLocalPort();
        free.close();
        ClientTest.server = new GameServer(port).start();
        ClientTest.startIdr(port);
        ClientTest.enterGame();
        ClientTest.server.close();
        for(int i = 0; i < 100 && !(ClientTest.current() instanceof MessageScreen); i++)
            Thread.sleep(50);
        MessageScreen message = (MessageScreen)ClientTest.current();
        assertTrue(ClientTest.text((String[])ClientTest.get(message, "lines")).startsWith("Cannot open connection"));
        // The 300 ms wait gives a second report of the lost connection time to replace the screen,
        // so assertSame would catch a duplicate message.
        Thread.sleep(300);
        assertSame(message, ClientTest.current());
        assertFalse(reading());
    }

    /** Whether a thread still runs NetworkClient's reader loop. */
    static boolean reading()
    {
        // Scans every live thread's stack; any frame in NetworkClient.run means the reader loop is
        // still going.
        for(StackTraceElement[] stack : Thread.getAllStackTraces().values())
            for(StackTraceElement frame : stack)
                if(frame.getClassName().equals(NetworkClient.class.getName()) && frame.getMethodName().equals("run"))
                    return true;
        return false;
    }
}
