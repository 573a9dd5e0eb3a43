/*
 * Enters the cheat key sequence on the main menu. It checks that '3' maxes score and money, moves
 * to the last level and player level, and unlocks the cars. It then starts a race where '7' turns
 * on the debug overlay and '9' lets the car drive itself until it wins.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Cheats: up, '1', right, down on the main menu; then '3' raises progress; in a race '7' and '9'. */
public class CheatTest {
    @Test
    public void sequenceTogglesCheats() {
        GameDriver.toMainMenu(false);
        GameDriver.press(GameDriver.UP);
        GameDriver.press('1');
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.press(GameDriver.DOWN);
        assertTrue(Game.cheatsEnabled);
        GameDriver.press('3');
        assertEquals(4999999, Game.bonus);
        assertEquals(4999999, Game.money);
        assertEquals(Game.levelCounts.length - 1, Game.currentLevel);
        assertEquals(Game.levelExperience.length, Game.playerLevel);
        // Fifteen sets the four low bits of the car mask, one bit per car.
        assertEquals(15, Game.activeMask);

        GameDriver.mainMenuRow(0);
        GameDriver.waitForState(46);
        GameDriver.press('7');
        assertTrue(Game.debugOverlay);
        GameDriver.press('9');
        GameDriver.until("the race is won", new GameDriver.Condition() {
            public boolean holds() {
                return Game.autoDrive && Game.raceWon;
            }
        });
    }
}
