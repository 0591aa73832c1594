package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import server.GameServer.Request;

public class AccountTest extends ClientTest
{
    @Test
    public void logInOpensTheCharacterList() throws Exception
    {
        shown(ConnectMenu.class);
        choose(0);
        CredentialsForm form = shown(CredentialsForm.class);
        int mark = server.count();
        type(form, "player", "secret");
        command(form, true);
        Request login = server.await(0xf100, mark, 5000);
        assertEquals("player", login.in().str());
        server.await(0xf490, mark, 5000);
        ListScreen list = shown(ListScreen.class);
        assertEquals(0x901b, list.dataId);
        assertEquals("Hero", list.getEntry(0).title);
        assertEquals("player", NetworkClient.instance.userName);
    }
}
