package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CharactersTest extends ClientTest
{
    @Test
    public void enterTheGameWithTheChosenCharacter() throws Exception
    {
        int mark = server.count();
        MapCanvas map = enterGame();
        assertEquals(100, server.await(0xf261, mark, 5000).in().i32());
        assertEquals(100, NetworkClient.instance.sessionId);
        assertTrue(NetworkClient.instance.inGame);
        assertEquals(100, server.world.hero.id);
    }
}
