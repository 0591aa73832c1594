package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

import ru.beldabex.IDR;
import server.In;
import server.Out;

/**
 * Error report and exit: a malformed server packet makes a client error, which the program
 * reports to the server (0xf011) and shows once; OK on the message leaves the program.
 */
public class PaymentsErrorTest extends ClientTest
{
    @Test
    public void aClientErrorIsReportedAndShownOnceAndOkLeaves() throws Exception
    {
        enterGame();
        int mark = server.count();
        // a yes/no question pushed without its value and text
        server.push(0xf501, 0, new Out());
        // The report holds 100, 0x9008, a skipped string, the user name, a line starting "Paket",
        // the packet's line and the exception.
        In report = server.await(0xf011, mark, 5000).in();
        assertEquals(100, report.i32());
        assertEquals(0x9008, report.i32());
        report.str();
        assertEquals("player", report.str());
        assertTrue(report.str().startsWith("Paket"));
        // The opcode is printed in decimal: 0xf501 + " 0:" is "62721 0:".
        assertTrue(report.str().startsWith(0xf501 + " 0:"));
        assertTrue(report.str().startsWith("java.lang.ArrayIndexOutOfBoundsException"));
        MessageScreen message = null;
        // The sleep sits in the loop's update, so it runs only when no message screen was found
        // yet.
        for(int i = 0; i < 100 && message == null; i++, Thread.sleep(50))
            if(current() instanceof MessageScreen)
                message = (MessageScreen)current();
        assertEquals("Client error:", ((String[])get(message, "lines"))[0]);

        // A second malformed packet must neither send another report nor replace the message
        // screen.
        int again = server.count();
        server.push(0xf501, 0, new Out());
        // a well-formed packet after it: once the mail icon is on, the malformed one was read
        server.push(0xf3bf, 0, new Out());
        for(int i = 0; i < 100 && !MainCanvas.instance.hasMailIcon; i++)
            Thread.sleep(50);
        assertTrue(MainCanvas.instance.hasMailIcon);
        none(0xf011, again);
        assertSame(message, current());

        // OK on the message stops the canvas and the network reader and leaves the MIDlet.
        press(1);
        assertFalse(MainCanvas.instance.running);
        assertFalse(NetworkClient.instance.running);
        assertNotSame(IDR.instance, MIDletBridge.getCurrentMIDlet());
    }
}
