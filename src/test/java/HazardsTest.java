import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Track hazards and pickups on track 0 (a quick race): a breakable piece slows the car, a pickup
 * adds 10000 points, a solid piece crashes it, and after the crash the car is put back on the
 * road through the fade (screen 50).
 */
public class HazardsTest {
    @Test
    public void breakablePiecePickupAndCrash() {
        GameDriver.toMainMenu(false);
        GameDriver.mainMenuRow(0);
        GameDriver.waitForState(46);
        GameDriver.reachSegment(36);
        // steered onto the breakable piece of cell 40 (x 230)
        Game.player.posX = 230;
        GameDriver.until("the breakable piece is hit", new GameDriver.Condition() {
            public boolean holds() {
                return RaceCar.impactTimer > 0;
            }
        });

        GameDriver.reachSegment(66);
        // back to the middle for the pickup that cell 50 put 20 cells ahead
        Game.player.posX = 0;
        final int points = Game.reward;
        GameDriver.reachSegment(72);
        assertTrue("the pickup pays 10000", Game.reward >= points + 10000);

        // off the road to the right, into a tree
        GameDriver.down(GameDriver.RIGHT);
        GameDriver.until("the crash", new GameDriver.Condition() {
            public boolean holds() {
                return Game.player.crashed;
            }
        });
        GameDriver.up(GameDriver.RIGHT);
        int lap = Game.player.lap;
        GameDriver.waitForState(50);
        int segment = Game.player.segment;
        GameDriver.waitForState(46);
        assertFalse(Game.player.crashed);
        assertEquals(0, Game.player.posX);
        assertEquals(lap, Game.player.lap);
        assertEquals(segment, Game.player.segment);
        GameDriver.frames(10);
        assertTrue("the race goes on", Game.player.speed > 0);
    }
}
