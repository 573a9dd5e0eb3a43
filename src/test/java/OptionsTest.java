/*
 * Checks the options screen against the saved record. A cheat first gives unsaved money. Each
 * toggle then writes the whole record, money included. The reset row asks yes/no: "no" leaves the
 * money alone, and "yes" zeroes the progress and saves the defaults.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Options: sound and units toggles saved at once; reset progress through yes/no, "no" first. */
public class OptionsTest {
    /**
     * Rebuilds the big-endian int in bytes 42 to 45; & 255 stops negative bytes from
     * sign-extending. For example, bytes 0, 76, 75, 63 give 0x004C4B3F = 4999999.
     */
    static int money(byte[] record) {
        return (record[42] & 255) << 24 | (record[43] & 255) << 16 | (record[44] & 255) << 8 | record[45] & 255;
    }

    @Test
    public void togglesAreSavedAndResetClearsProgress() {
        GameDriver.toMainMenu(false);
        // progress that is not saved yet: the cheat sequence, then '3'
        GameDriver.press(GameDriver.UP);
        GameDriver.press('1');
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press('3');
        // The cheat money is held in memory only until something saves.
        assertNull(GameDriver.savedRecord());
        GameDriver.mainMenuRow(4);
        GameDriver.waitForState(19);

        GameDriver.press(GameDriver.FIRE);
        assertEquals(1, Game.soundMode);
        // The sound toggle saves the full record, so the cheat money reaches storage here too.
        assertEquals(1, GameDriver.savedRecord()[11]);
        assertEquals(4999999, money(GameDriver.savedRecord()));
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        assertTrue(Game.useMetric);
        assertEquals(1, GameDriver.savedRecord()[10]);

        // reset progress: "no" keeps it
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForState(17);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForState(19);
        // Declining the reset changes neither the money nor the selected row.
        assertEquals(4999999, Game.money);
        // "yes" clears it and saves the defaults, then back to the options
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForState(17);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForState(19);
        // The record is read once, so the asserts below all check the same saved copy.
        byte[] record = GameDriver.savedRecord();
        assertEquals(0, Game.money);
        assertEquals(0, money(record));
        assertFalse(Game.useMetric);
        assertEquals(0, record[10]);
        assertEquals(1, record[50]);
        assertEquals(1, record[51]);

        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.waitForState(16);
    }
}
