package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

import server.In;
import server.Social;

/** Mail and contacts (job 24): the mail screen's inbox, sent box and contacts. */
public class SocialMailTest extends ClientTest
{
    /**
     * Opens the mail screen from the map ('#'), entering the game the first time. Its tabs: 0 chat, 1 inbox, 2 sent,
     * 3 add, 4 delete, 5 write to, 6 clear.
     */
    static MailScreen mail() throws Exception
    {
        map();
        press(11);
        return shown(MailScreen.class);
    }

    @Test
    public void readAnswerAndDeleteALetter() throws Exception
    {
        map();
        Social.write("Trader", "Come and trade!");
        // The letter arrives asynchronously, so the wait lets it set the mail icon first.
        Thread.sleep(200);
        assertTrue(MainCanvas.instance.hasMailIcon);
        int mark = server.count();
        MailScreen mail = mail();
        server.await(0xf3a4, mark, 5000);
        // The screen opens on tab 1, the inbox.
        assertEquals(1, mail.cursorIndex);
        // Opening the mail clears the icon, even while a letter is still unread.
        assertFalse(MainCanvas.instance.hasMailIcon);
        assertTrue(titles(mail.primaryItems).endsWith("Trader: Come and trade!"));
        // Moves down to the last row, which holds the newest letter.
        while(mail.selectedRow < mail.primaryItems.size() - 1)
            press(5);
        NumberedItem letter = (NumberedItem)mail.primaryItems.lastElement();
        assertTrue(letter.checked); // unread
        // read it
        press(1);
        ActionRequest read = shown(ActionRequest.class);
        In in = server.await(0xf3b2, mark, 5000).in();
        assertEquals(100, in.i32());
        assertEquals(letter.value, in.i32());
        assertEquals("From Trader:", read.lines[0]);
        // Reading the letter clears its unread mark on the same item.
        assertFalse(letter.checked);
        // answer it
        press(6);
        TextInputForm answer = shown(TextInputForm.class);
        assertEquals(0x908e, answer.dataId);
        type(answer, "On my way");
        command(answer, true);
        in = server.await(0xf3c4, mark, 5000).in();
        assertEquals(100, in.i32());
        assertEquals(letter.value, in.i32());
        assertEquals("On my way", in.str());
        assertSame(read, shown(ActionRequest.class));
        // delete it: the lists come again, the letter gone, the answer sent
        press(1);
        server.await(0xf3b3, mark, 5000);
        assertSame(mail, shown(MailScreen.class));
        // indexOf returns -1 when the deleted letter is no longer listed.
        assertEquals(-1, titles(mail.primaryItems).indexOf("Trader: Come and trade!"));
        assertTrue(titles(mail.secondaryItems).endsWith("Trader: On my way"));
        // leaving says so
        mark = server.count();
        press(0);
        server.await(0xf3a5, mark, 5000);
        shown(MapCanvas.class);
    }

    @Test
    public void contactsALetterToOneselfAndClearingTheMail() throws Exception
    {
        MailScreen mail = mail();
        // The account starts with one contact.
        assertEquals("Trader", titles(contacts(mail)));
        // add oneself; a name nobody has is refused with a message and the form stays
        tab(mail, 3);
        press(1);
        TextInputForm add = shown(TextInputForm.class);
        assertEquals(0x904a, add.dataId);
        type(add, "Nobody");
        command(add, true);
        assertEquals("No player Nobody", shown(TextHistoryScreen.class).lines[0]);
        press(0);
        // A refused name brings back the same form instance, not a new one.
        assertSame(add, shown(TextInputForm.class));
        int mark = server.count();
        type(add, "Hero");
        command(add, true);
        assertEquals("Hero", readContact(server.await(0xf3c1, mark, 5000).in()));
        assertSame(mail, shown(MailScreen.class));
        assertEquals("Trader|Hero", titles(contacts(mail)));
        // write to oneself (the second contact): it is sent, and new mail is shown
        tab(mail, 5);
        // Key 5 moves to the second contact, the one just added.
        press(5);
        press(1);
        TextInputForm write = shown(TextInputForm.class);
        assertEquals(0x9032, write.dataId);
        type(write, "note to self");
        command(write, true);
        In in = server.await(0xf3c3, mark, 5000).in();
        assertEquals(100, in.i32());
        assertEquals("Hero", in.str());
        assertEquals("note to self", in.str());
        assertSame(mail, shown(MailScreen.class));
        assertTrue(titles(mail.secondaryItems).endsWith("Hero: note to self"));
        assertTrue(MainCanvas.instance.hasMailIcon);
        // delete the first contact
        tab(mail, 4);
        // The cursor was left on the second contact. Key 4 moves it back to the first, Trader,
        // which is deleted.
        press(4);
        press(1);
        in = server.await(0xf3c2, mark, 5000).in();
        in.i32();
        assertEquals(200, in.i32());
        shown(MailScreen.class);
        assertEquals("Hero", titles(contacts(mail)));
        // the letter arrived in the inbox: it shows when the mail is opened again, unread
        press(0);
        mail = mail();
        assertTrue(titles(mail.primaryItems).endsWith("Hero: note to self"));
        assertTrue(((NumberedItem)mail.primaryItems.lastElement()).checked);
        // The letter is unread, yet opening the mail still clears the icon.
        assertFalse(MainCanvas.instance.hasMailIcon);
        // clear: inbox and sent box are emptied
        tab(mail, 6);
        press(1);
        server.await(0xf3c5, mark, 5000);
        shown(MailScreen.class);
        assertEquals(0, mail.primaryItems.size());
        assertEquals(0, mail.secondaryItems.size());
        press(0);
        mail = mail();
        // Reopening shows both lists still empty, so clearing holds beyond the open screen.
        assertEquals("", titles(mail.primaryItems) + titles(mail.secondaryItems));
    }

    static Vector contacts(MailScreen mail) throws Exception
    {
        return (Vector)get(mail, "tertiaryItems");
    }

    static String readContact(In in)
    {
        in.i32();
        return in.str();
    }
}
