/*
 * Drives the start menu's account paths against the test server. The first test changes the
 * password. The second logs in with wrong input, is asked for the picture code and reaches the
 * character list. logInAs types into the shown form, sends it and checks the fields of the login
 * request the server gets.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import server.GameServer.Request;
import server.In;

/**
 * Name order matters: the second test relies on the password set by the first, so "secret" fails
 * and "better" works.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AccountTest extends ClientTest
{
    /** Sends the login form and waits for the server's answer (a message, or the list). */
    static void logInAs(String user, String password, String... captcha) throws Exception
    {
        CredentialsForm form = shown(CredentialsForm.class);
        // Counted before the form is sent and passed to await, so a login sent by an earlier step
        // is not taken for this one.
        int mark = server.count();
        type(form, user, password);
        if(captcha.length > 0)
            type(form, user, password, captcha[0]);
        command(form, true);
        Request login = server.await(0xf100, mark, 5000);
        In in = new In(login.data);
        assertEquals(user, in.str());
        assertEquals(password, in.str());
        // The third string of the request is read past without a check.
        in.str();
        // The fourth string is the code, or empty when none was given.
        assertEquals(captcha.length > 0 ? captcha[0] : "", in.str());
    }

    /** The text of the message screen that is shown. */
    static String message() throws Exception
    {
        return text(shown(TextHistoryScreen.class).lines);
    }

    @Test
    public void a_changePassword() throws Exception
    {
        shown(ConnectMenu.class);
        // Row 2 of the start menu opens the password form.
        choose(2);
        TextInputScreen form = shown(TextInputScreen.class);
        int mark = server.count();
        type(form, "player", "secret", "better", "better");
        command(form, true);
        Request change = server.await(0xf102, mark, 5000);
        assertEquals("player", change.in().str());
        shown(ConnectMenu.class);
        // The server's account store now holds the new password.
        assertEquals("better", server.world.accounts.get("player"));
    }

    @Test
    public void b_logInRefusesWrongInputThenAsksForTheCode() throws Exception
    {
        // Action 4 moves the start menu's selection up with wrap; row 0, the login form, is then
        // chosen.
        press(4);
        press(4);
        choose(0);
        logInAs("", "");
        assertEquals("Wrong name or password", message());
        press(0);
        logInAs("player", "secret");
        assertEquals("Wrong name or password", message());
        press(0);
        int mark = server.count();
        logInAs("player", "better");
        // after two failures the server asks for the code in its picture: image and field appear
        assertEquals("Enter the code from the picture", message());
        server.await(0xf103, mark, 5000);
        press(0);
        CredentialsForm form = shown(CredentialsForm.class);
        // The form has grown to four entries once the code is asked for.
        assertEquals(4, form.form.size());
        logInAs("player", "better", "4711");
        ListScreen list = shown(ListScreen.class);
        assertEquals(0x901b, list.dataId);
        assertEquals("Hero", list.getEntry(0).title);
        // A successful login leaves the name on the network client.
        assertEquals("player", NetworkClient.instance.userName);
        assertNotNull(server.world.settings);
        assertTrue(server.world.settings.length == 14);
    }
}
