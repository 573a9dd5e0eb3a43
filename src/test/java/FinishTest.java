import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * Finish of a career race (track 0, event 0): a loss offers the retry (44), whose Yes restarts at
 * the countdown; a win pays, keeps the record and the medal, and goes through the results (36),
 * with the level up and the events it opens, to the track map with the progress saved; a loss
 * answered No goes back to the track map.
 */
public class FinishTest {
    @Test
    public void lossRetryWinResultsAndNo() throws Exception {
        GameDriver.toMainMenu(false);
        GameDriver.cheats();
        GameDriver.toTrackMap();
        GameDriver.startEvent(0, 0);

        GameDriver.crossTheLine();
        GameDriver.frames(2);
        assertFalse("last place loses", Game.raceWon);
        GameDriver.waitForState(44);
        GameDriver.frames(2);
        assertEquals("Yes is preselected", 1, Game.cursor[1]);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForState(49);
        assertEquals("the race starts again", 0, Game.player.lap);
        GameDriver.waitForState(46);

        // the cheat key '9' places the player in the top three
        GameDriver.press('9');
        GameDriver.waitForState(36);
        GameDriver.frames(2);
        int place = Game.initialRank;
        assertTrue(Game.raceWon && place <= 2);
        assertEquals(Game.results[14], Game.money);
        assertEquals("the record", Game.results[14], Game.bestScores[0]);
        assertEquals("the medal", place + 1, Game.enemyTypes[0]);
        byte[] saved = RecordStore.openRecordStore("ASP4", false).getRecord(1);
        assertEquals("the saved score", Game.bonus, (saved[38] & 255) << 24 | (saved[39] & 255) << 16
                | (saved[40] & 255) << 8 | saved[41] & 255);
        assertEquals("the saved level already has the level up", 2, saved[50]);
        GameDriver.until("the level up", new GameDriver.Condition() {
            public boolean holds() {
                return Game.playerLevel == 2 && Game.pendingExperience == 0;
            }
        });
        assertEquals("level 2 opens two events of track 1", 2, Game.results[16]);
        GameDriver.resultsTo(27);

        GameDriver.startEvent(0, 0);
        GameDriver.crossTheLine();
        GameDriver.waitForState(44);
        GameDriver.press(GameDriver.UP);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForState(27);
    }
}
