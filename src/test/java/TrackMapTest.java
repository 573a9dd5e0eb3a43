import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Track map (27), event list (28) and wager (35): locked tracks and events cannot be chosen, and
 * an event of type 5 asks for the wager before the race starts.
 */
public class TrackMapTest {
    @Test
    public void locksHoldAndTheDuelAsksForTheWager() {
        GameDriver.toMainMenu(false);
        // level 2, as one won race gives: track 1 opens, track 2 (level 3) stays locked
        Game.playerLevel = 2;
        GameDriver.toTrackMap();
        GameDriver.press(GameDriver.RIGHT, 2);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.frames(3);
        assertEquals("a locked track is not opened", 27, Game.state);

        GameDriver.press(GameDriver.LEFT);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForState(28);
        assertEquals(1, Game.selection[1]);
        // event 2 of track 1 needs level 3
        GameDriver.press(GameDriver.RIGHT, 2);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.frames(3);
        assertEquals("a locked event is not started", 28, Game.state);

        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.waitForState(27);
        GameDriver.press(GameDriver.LEFT);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForState(28);
        // the last event of track 0 is the duel (type 5)
        GameDriver.press(GameDriver.RIGHT, 4);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForState(35);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForState(46);
        assertEquals(0, Game.selection[1]);
        assertEquals(4, Game.selection[2]);
        assertEquals("the second stake", 1, Game.selection[3]);
        assertEquals(5, Game.raceMode);
    }
}
