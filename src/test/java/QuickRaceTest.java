import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Quick race (main menu row 0, screen 37): an unlocked track, event 0; a win pays, goes through
 * the results (36) with its level up and the upgrades the new score opens, and returns to the
 * main menu.
 */
public class QuickRaceTest {
    @Test
    public void raceOnTheOpenTrackThenResultsThenMainMenu() {
        GameDriver.toMainMenu(false);
        GameDriver.cheats();
        assertTrue(Game.cheatsEnabled);
        GameDriver.mainMenuRow(0);
        GameDriver.waitForState(46);
        assertTrue(Game.quickRace);
        // at the start only track 0 is unlocked
        assertEquals(0, Game.selection[1]);
        assertEquals(0, Game.selection[2]);
        assertEquals(0, Game.raceMode);

        // the cheat key '9' ends the race with a placed win
        GameDriver.press('9');
        assertTrue(Game.autoDrive);
        GameDriver.waitForState(36);
        GameDriver.frames(2);
        assertTrue(Game.money >= 20000);
        assertTrue("the new score level unlocks upgrades", Game.results[18] > 0);
        assertEquals(Game.money, Game.bonus);
        assertEquals(Game.results[14], Game.money);
        GameDriver.until("the experience is handed out", new GameDriver.Condition() {
            public boolean holds() {
                return Game.pendingExperience == 0 && Game.playerLevel == 2;
            }
        });
        GameDriver.resultsTo(16);
        assertEquals(Game.money, Game.bestScores[0]);
    }
}
