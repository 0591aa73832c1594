/*
 * Drives the request board against the GameServer. Each test reaches the board through board(),
 * presses keys and checks both the screens shown and the packets the server got after a count
 * mark. Marks are taken before each action, so earlier traffic never matches an await. The game is
 * entered once for the class, so both tests share one session. board() therefore handles starting
 * either from the map or from a board left by the other test.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import javax.microedition.lcdui.TextField;

import ru.beldabex.IDR;
import server.In;

/**
 * The request board (game menu entry 10) through the program's screens: post a request, cancel
 * it, accept another's; and the note of a request, which must be in the font's characters.
 */
public class PaymentsBoardTest extends ClientTest
{
    @BeforeClass
    public static void inGame() throws Exception
    {
        enterGame();
    }

    /** Opens the board from the map, or again from the board through the game menu. */
    static RoomListScreen board() throws Exception
    {
        // Back from a shown board lands in the game menu, where key 6 reopens it; from the map,
        // key 7 opens the game menu and entry 10 picks the board.
        if(current() instanceof RoomListScreen)
        {
            press(0);
            shown(GameMenu.class);
            press(6);
        }
        else
        {
            press(7);
            shown(GameMenu.class);
            choose(10);
        }
        RoomListScreen board = shown(RoomListScreen.class);
        // The data id tells this board apart from other RoomListScreens.
        assertEquals(0x9088, board.dataId);
        return board;
    }

    @Test
    public void postCancelAndAcceptRequests() throws Exception
    {
        RoomListScreen board = board();
        // -1 means no own request is posted; the post flow below needs to start from that.
        assertEquals(-1, get(board, "pendingId"));
        int mark = server.count();
        press(1);
        // Opening the post flow first sends 0xf514 with the leading 100.
        assertEquals(100, server.await(0xf514, mark, 5000).in().i32());
        PickListScreen kinds = shown(PickListScreen.class);
        assertEquals(0x908b, kinds.dataId);
        press(3);
        press(1);
        TextFieldForm form = shown(TextFieldForm.class);
        // The second field comes prefilled with 10 before typing overwrites it.
        assertEquals("10", ((TextField)form.form.get(1)).getString());
        // The eight values fill the form in field order; the post packet carries them back as
        // strings after 100 and the value 2.
        type(form, "5", "15", "30", "2", "3", "0", "10", "bring bows");
        command(form, true);
        In post = server.await(0xf517, mark, 5000).in();
        assertEquals(100, post.i32());
        assertEquals(2, post.i32());
        assertEquals("5", post.str());
        // Skips the six middle strings so only the first field and the note are checked.
        for(int i = 1; i < 7; i++)
            post.str();
        assertEquals("bring bows", post.str());
        board = shown(RoomListScreen.class);
        // pendingId now holds the id the server gave the request, which the cancel packet must
        // carry back.
        int pending = (Integer)get(board, "pendingId");
        assertTrue(pending > 0);
        assertTrue(text((String[])get(board, "roomNames")).startsWith("Escort, Level from 5,"));

        // With a request pending, OK on the board leads to a confirm dialog that cancels it
        // instead of posting.
        press(1);
        ConfirmDialog confirm = shown(ConfirmDialog.class);
        assertEquals(0x908a, confirm.dataId);
        press(1);
        In cancel = server.await(0xf511, mark, 5000).in();
        assertEquals(100, cancel.i32());
        assertEquals(pending, cancel.i32());
        board = shown(RoomListScreen.class);
        assertEquals(-1, get(board, "pendingId"));

        // The listing of others' requests holds one entry whose title begins "Ranger: Escort".
        press(3);
        press(1);
        PickListScreen others = shown(PickListScreen.class);
        assertEquals(0x9089, others.dataId);
        assertEquals(1, others.entries.size());
        assertTrue(others.getEntry(0).title.startsWith("Ranger: Escort"));
        press(1);
        In accept = server.await(0xf513, mark, 5000).in();
        assertEquals(100, accept.i32());
        // Accepting sends the entry's value as the id and returns to the same board object.
        assertEquals(others.getEntry(0).value, accept.i32());
        assertSame(board, shown(RoomListScreen.class));
    }

    @Test
    public void aNoteOutsideTheFontIsMarkedAndNotPosted() throws Exception
    {
        board();
        press(1);
        shown(PickListScreen.class);
        press(1);
        TextFieldForm form = shown(TextFieldForm.class);
        // The é is not among the font's characters, so submitting must not post.
        type(form, "1", "10", "0", "1", "1", "0", "0", "caf\u00e9");
        int mark = server.count();
        command(form, true);
        none(0xf517, mark);
        // The eighth field shows the character replaced by '?', and the form itself stays on the
        // display.
        assertEquals("caf?", ((TextField)form.form.get(7)).getString());
        assertSame(form.form, IDR.display.getCurrent());
        // Cancel and back unwind the form and pick list to the board, so board() in the other test
        // can start from it.
        command(form, false);
        shown(PickListScreen.class);
        press(0);
        shown(RoomListScreen.class);
    }
}
