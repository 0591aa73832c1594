package unnamed;

import static org.junit.Assert.assertTrue;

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
        assertTrue(ClientTest.text((String[])ClientTest.get(message, "lines")).startsWith("Cannot open connection"));
    }
}
