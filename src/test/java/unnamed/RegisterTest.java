/*
 * Registers a new account through connect menu entry 1. The profile form is typed and submitted,
 * and the test checks the field order of the 0xf200 packet. It also checks the account stored in
 * the server world, the user name NetworkClient keeps and the move on to the creation pick list.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import server.In;

public class RegisterTest extends ClientTest
{
    @Test
    public void registerAddsTheAccountAndGoesOnToCreation() throws Exception
    {
        shown(ConnectMenu.class);
        int mark = server.count();
        choose(1);
        ProfileForm form = shown(ProfileForm.class);
        server.await(0xf201, mark, 5000);
        // name, e-mail, password, phone, then the code from the picture
        type(form, "newbie", "n@example.org", "pw", "555", "4711");
        command(form, true);
        // The packet puts the picture code before the phone, unlike the form's field order.
        In in = server.await(0xf200, mark, 5000).in();
        assertEquals("newbie", in.str());
        assertEquals("n@example.org", in.str());
        assertEquals("pw", in.str());
        assertEquals("4711", in.str());
        assertEquals("555", in.str());
        PickListScreen creation = shown(PickListScreen.class);
        assertEquals(0x9064, creation.dataId);
        assertEquals("pw", server.world.accounts.get("newbie"));
        assertEquals("newbie", NetworkClient.instance.userName);
    }
}
