import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Event goals of type 3 (time trial: one lap within 28/32/38 s) and type 2 (points: drift time
 * over 5/10/15 s), each lost and then won by what happens in the race.
 */
public class TimeAndPointsTest {
    @Test
    public void timeTrialAndDriftPoints() {
        GameDriver.toMainMenu(false);
        GameDriver.toTrackMap();
        GameDriver.startEvent(0, 1);
        assertEquals(3, Game.raceMode);
        // 40 s on the stopwatch
        Game.startMillis -= 40000;
        GameDriver.frames(2);
        GameDriver.crossTheLine();
        GameDriver.frames(2);
        assertFalse("too slow loses", Game.raceWon);

        GameDriver.retry();
        GameDriver.crossTheLine();
        GameDriver.frames(2);
        assertTrue("inside 28 s wins", Game.raceWon);
        assertEquals(0, Game.initialRank);
        GameDriver.waitForState(36);
        assertEquals("the best time is kept", Game.results[20], Game.bestScores[1]);
        GameDriver.resultsTo(27);

        GameDriver.startEvent(0, 3);
        assertEquals(2, Game.raceMode);
        GameDriver.crossTheLine();
        GameDriver.frames(2);
        assertFalse("no drift loses", Game.raceWon);

        GameDriver.retry();
        // 4.5 s of drifting from earlier curves, then a drift in the first curve
        Game.bestTime2 = 4500;
        GameDriver.reachSegment(22);
        GameDriver.down('1');
        GameDriver.until("over 5 s of drift", new GameDriver.Condition() {
            public boolean holds() {
                return Game.player.slideDir != 0 && Game.initialRank == 2;
            }
        });
        GameDriver.crossTheLine();
        GameDriver.up('1');
        GameDriver.frames(2);
        assertTrue("over 5 s wins", Game.raceWon);
    }
}
