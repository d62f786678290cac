/*
 * Pressing up on the title menu wraps to its last row, and select there ends the game. The game
 * thread must stop, the record store "paladin" must hold the save bytes, and the emulator must
 * drop the MIDlet.
 */
package game.enemy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

    @Test
    public void exitRowWritesTheSaveAndEndsTheMidlet() throws Exception {
        Arena arena = Play.start();
        Play.frames(70);
        assertTrue(MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet);
        // A changed save byte shows that the stored record was written at exit.
        Arena.saveData[6] = 99;
        Play.press(-1, -5);
        assertFalse(arena.threadAlive);
        RecordStore store = RecordStore.openRecordStore("paladin", false);
        assertArrayEquals(Arena.saveData, store.getRecord(store.enumerateRecords(null, null, false).nextRecordId()));
        store.closeRecordStore();
        // The wait gives the MIDlet time to end before the last check.
        Thread.sleep(500);
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet);
    }
}
