import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** A damaged save record, there before the splash loads it: the game starts from the defaults. */
public class DamagedSaveTest {
    @Test
    public void startsFromTheDefaultsAndSavesOverTheDamagedRecord() throws Exception {
        GameDriver.start();
        RecordStore store = RecordStore.openRecordStore("ASP4", true);
        byte[] bad = new byte[317];
        for (int i = 0; i < bad.length; i++) {
            bad[i] = (byte) (i * 37 + 1);
        }
        store.addRecord(bad, 0, bad.length);
        store.closeRecordStore();
        assertTrue("written before the splash loads", Game.state < 2 || Game.state == 2 && Game.step == 0);

        GameDriver.toMainMenu(false);
        assertFalse(Game.stage2);
        assertNull(Game.playerName);
        assertEquals(0, Game.money);
        assertEquals(1, Game.activeMask);
        assertEquals(1, Game.clearBits);
        assertEquals(1, Game.backupStates[0][1]);
        // with no name stored the career asks for one, and taking it saves a good record
        GameDriver.mainMenuRow(1);
        GameDriver.waitForState(23);
        GameDriver.press(GameDriver.SOFT_LEFT);
        GameDriver.waitForState(24);
        Game.playerName = null;
        GameDriver.call("persistData", false);
        assertEquals("PLAYER", Game.playerName);
    }
}
