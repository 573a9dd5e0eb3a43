/*
 * Drives career name entry. Backing out leaves no name stored. The keypad then edits the default
 * name, and the left soft key confirms it and saves. A reload from storage brings back the name
 * and the stage flag, so the career row then skips name entry.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Career name entry (screen 23): multi-tap, '#', soft keys, the save, and the skip once stored. */
public class NameEntryTest {
    @Test
    public void typesConfirmsAndSavesTheNameThenGoesStraightToTheGarage() {
        GameDriver.toMainMenu(false);
        GameDriver.mainMenuRow(1);
        GameDriver.waitForState(23);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.waitForState(16);
        assertNull(Game.playerName);

        GameDriver.mainMenuRow(1);
        GameDriver.waitForState(23);
        assertEquals("PLAYER", Game.playerName);
        // Each '#' deletes one letter, so six presses empty the six-letter default, and the
        // confirm below is refused.
        GameDriver.press('#', 6);
        GameDriver.press(GameDriver.SOFT_LEFT);
        assertEquals("an empty name is not taken", 23, Game.state);
        GameDriver.press('2', 2);
        // After 30 idle frames the multi-tap ends, so the next '2' starts a new letter: two taps
        // gave B, one more gives A.
        GameDriver.frames(30);
        GameDriver.press('2');
        assertEquals("BA", Game.playerName);
        GameDriver.press('#');
        // '#' removes the A, then three taps on 5 cycle to L.
        GameDriver.press('5', 3);
        assertEquals("BL", Game.playerName);
        GameDriver.press(GameDriver.SOFT_LEFT);
        GameDriver.waitForState(24);

        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.waitForState(16);
        // Both values are cleared so that only the load can restore them.
        Game.playerName = null;
        Game.stage2 = false;
        GameDriver.call("persistData", false);
        assertEquals("BL", Game.playerName);
        assertTrue(Game.stage2);
        GameDriver.mainMenuRow(1);
        GameDriver.waitForState(24);
        // Name entry still passes through screen 23 once on the way to the garage.
        assertEquals(23, Game.previousScreen);
        assertEquals("BL", Game.playerName);
    }
}
