/*
 * Walks the payments screen from game menu entry 8: the account text, the operator choice, the
 * price choice and the final SMS question. Each step checks the packet the server got after one
 * mark and the screen that follows. At the end the test checks the one message SmsCenter recorded.
 * The hero's money stays 100, since sending the SMS credits nothing.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

import sms.SmsCenter;

/**
 * SMS payment (game menu entry 8) through the program's screens: the payments text, choosing an
 * operator and a price, and the SMS the program sends to the stand-in SMS centre, which MicroEmulator
 * installs on the README's option --impl. Nothing is paid.
 */
public class PaymentsTest extends ClientTest
{
    @Test
    public void payBySmsSendsTheServersTextToItsNumberAndCreditsNothing() throws Exception
    {
        enterGame();
        press(7);
        shown(GameMenu.class);
        choose(8);
        RoomListScreen payments = shown(RoomListScreen.class);
        assertEquals(0x9096, payments.dataId);
        int mark = server.count();

        press(3);
        press(3);
        press(1);
        ActionRequest account = shown(ActionRequest.class);
        assertEquals(0x9097, account.dataId);
        assertEquals(100, server.await(0xf540, mark, 5000).in().i32());
        // The server's answer to 0xf540 fills the account text with both counts at zero.
        assertEquals("SMS payments asked for: 0, paid: 0.", text(account.lines));
        press(0);
        shown(RoomListScreen.class);

        press(2);
        press(2);
        press(1);
        PickListScreen operators = shown(PickListScreen.class);
        assertEquals(0x906c, operators.dataId);
        // The cursor starts on operator 1; key 3 then OK chooses the next one, whose value 2 is
        // sent with 0xf486.
        assertEquals(1, operators.getEntry(operators.cursorIndex).value);
        press(3);
        press(1);
        assertEquals(2, server.await(0xf486, mark, 5000).in().i32());
        shown(PickListScreen.class);
        press(0);
        shown(RoomListScreen.class);

        press(3);
        press(1);
        PickListScreen prices = shown(PickListScreen.class);
        assertEquals(0x906e, prices.dataId);
        // The first price has value 21, but the cursor starts on 22, which OK sends with 0xf488.
        assertEquals(21, prices.getEntry(0).value);
        assertEquals(22, prices.getEntry(prices.cursorIndex).value);
        press(1);
        assertEquals(22, server.await(0xf488, mark, 5000).in().i32());
        ActionRequest sms = shown(ActionRequest.class);
        assertEquals(0x9068, sms.dataId);
        assertEquals("Send an SMS to 4442 for 250 gold for 2 EUR?", text(sms.lines));
        // Confirming sends the SMS and leaves the game for the connect menu.
        press(1);
        shown(ConnectMenu.class);

        List<SmsCenter.Sms> sent = SmsCenter.sent();
        assertEquals(1, sent.size());
        assertEquals("sms://4442", sent.get(0).address);
        // The address is the number 4442 from the question, and the text joins the leading 100
        // with the price 22.
        assertEquals("IDR 100 22", sent.get(0).text);
        assertEquals(100, server.world.hero.money);
    }
}
