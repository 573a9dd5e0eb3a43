/*
 * Starts a quick race with sound requested on, opens the pause menu and confirms its exit row,
 * then checks that the record is written only when the game exits.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Pause menu, exit the game (row 6) through yes/no: progress saved, the run loop ends. */
public class PauseExitTest {
    @Test
    public void exitsAndSaves() {
        GameDriver.toMainMenu(true);
        GameDriver.mainMenuRow(0);
        GameDriver.waitForState(46);
        // Starting the race by itself saves nothing.
        assertNull(GameDriver.savedRecord());
        GameDriver.press(GameDriver.SOFT_LEFT);
        GameDriver.waitForState(42);
        // One UP from resume (row 0) wraps to the last row, exit.
        GameDriver.press(GameDriver.UP);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForState(43);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.until("the game ends", new GameDriver.Condition() {
            public boolean holds() {
                return Game.state < 0;
            }
        });
        // The saved byte 11 is 1, which matches the sound-on start.
        assertEquals(1, GameDriver.savedRecord()[11]);
    }
}
