import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Event goal of type 5 (duel, after the wager): lost while the rival is ahead, won once it is
 * overtaken; the win pays the stake and unlocks the next car on the results screen.
 */
public class DuelTest {
    @Test
    public void duelLostThenWonForTheStakeAndACar() {
        GameDriver.toMainMenu(false);
        GameDriver.toTrackMap();
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForState(28);
        GameDriver.press(GameDriver.RIGHT, 4);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForState(35);
        GameDriver.press(GameDriver.DOWN, 2);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForState(46);
        assertEquals(5, Game.raceMode);
        assertEquals(1, Game.initialRank);
        GameDriver.crossTheLine();
        GameDriver.frames(2);
        assertFalse("the rival ahead wins", Game.raceWon);

        GameDriver.retry();
        GameDriver.frames(5);
        // the rival overtaken: just behind the player
        Game.rival.placeAt(Game.player, -3000);
        GameDriver.until("the player leads", new GameDriver.Condition() {
            public boolean holds() {
                return Game.rival.active && Game.initialRank == 0;
            }
        });
        GameDriver.crossTheLine();
        GameDriver.frames(2);
        assertTrue("first over the line wins", Game.raceWon);
        GameDriver.waitForState(36);
        GameDriver.frames(2);
        assertEquals("the stake", 50000, Game.results[13]);
        assertEquals("one car unlocked", 1, Game.results[17]);
        assertEquals("car 1 joins car 0", 3, Game.activeMask);
    }
}
