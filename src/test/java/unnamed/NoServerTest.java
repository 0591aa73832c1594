package unnamed;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.net.ServerSocket;

import org.junit.Test;

public class NoServerTest
{
    @Test
    public void withoutTheServerTheConnectionMessageShows() throws Exception
    {
        ServerSocket free = new ServerSocket(0);
        int port = free.getLocalPort();
        free.close();
        ClientTest.startIdr(port);
        for(int i = 0; i < 100 && !(ClientTest.current() instanceof MessageScreen); i++)
            Thread.sleep(50);
        MessageScreen message = (MessageScreen)ClientTest.current();
        Field lines = MessageScreen.class.getDeclaredField("lines");
        lines.setAccessible(true);
        assertTrue(String.join(" ", (String[])lines.get(message)).startsWith("Cannot open connection"));
    }
}
