package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SettingsTest extends ClientTest
{
    /** The record of this kind (and, for settings, this index) in the client's store, or null. */
    static byte[] record(int kind, int index) throws Exception
    {
        // Opens or creates the store and scans ids from 1 up. Byte 0 is the kind; kind 3 records
        // also carry a short index at offset 1, so settings are matched on both.
        RecordStore store = RecordStore.openRecordStore("IDRSP", true);
        for(int id = 1; id <= store.getNumRecords(); id++)
        {
            byte[] r = store.getRecord(id);
            if(r != null && r[0] == kind && (kind != 3 || NetworkClient.readShort(r, 1) == index))
                return r;
        }
        return null;
    }

    @Test
    public void a_tabsToggleTheFlagsAndSaveKeepsThem() throws Exception
    {
        shown(ConnectMenu.class);
        choose(3);
        shown(SettingsPanel.class);
        assertFalse(NetworkClient.instance.settings[2]);
        press(3);
        choose(1);    // tab 1, row 1: setting 2 on
        press(3);
        press(3);
        choose(1);    // tab 3, row 1: setting 10 (pop-ups) off
        // Toggling alone changes nothing: settings[2] stays false until OK sends 0xf490.
        assertFalse(NetworkClient.instance.settings[2]);
        int mark = server.count();
        press(1);
        byte[] sent = server.await(0xf490, mark, 5000).data;
        // Byte n of the sent data holds setting n, so setting 2 is on and setting 10 is off.
        assertEquals(1, sent[2]);
        assertEquals(0, sent[10]);
        assertTrue(NetworkClient.instance.settings[2]);
        assertFalse(NetworkClient.instance.settings[10]);
        // a restart reads the flags back from the record store
        assertEquals(1, record(3, 2)[3]);
        assertEquals(0, record(3, 10)[3]);
        shown(ConnectMenu.class);
    }

    @Test
    public void b_aRemappedKeyIsStoredAndWorks() throws Exception
    {
        ConnectMenu menu = shown(ConnectMenu.class);
        // Key 6 on the connect menu opens the settings panel as well.
        press(6);
        shown(SettingsPanel.class);
        for(int i = 0; i < 4; i++)
            press(3);
        press(6);     // tab 4, row 0: the Back key
        ActionRequest capture = shown(ActionRequest.class);
        assertEquals(0x9090, capture.dataId);
        // -6 pressed while the capture screen waits becomes key slot 0; record 9 stores it as an
        // int after the kind byte.
        MainCanvas.instance.keyPressed(-6);
        Thread.sleep(300);
        shown(SettingsPanel.class);
        assertEquals(-6, MainCanvas.instance.keyCodes[0]);
        assertEquals(-6, NetworkClient.readInt(record(9, 0), 1));
        // Pressing -6 again now acts as Back and returns to the same connect menu object.
        MainCanvas.instance.keyPressed(-6);
        Thread.sleep(300);
        assertEquals(menu, shown(ConnectMenu.class));
    }
}
