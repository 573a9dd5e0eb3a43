import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Driving (screen 46) on track 0: the road ahead is projected, the car speeds up by itself, steers,
 * drifts with '1' in a curve (which refills the boost meter), boosts at levels 2 and 3 from the
 * meter, brakes, and overtakes and is overtaken by the opponent, which moves its place.
 */
public class DrivingTest {
    @Test
    public void throttleSteerDriftBoostBrakeAndPlaces() {
        GameDriver.toMainMenu(false);
        GameDriver.mainMenuRow(0);
        GameDriver.waitForState(46);
        assertEquals("last of eight at the start", 7, Game.initialRank);
        GameDriver.frames(10);
        assertTrue("automatic throttle", Game.player.speed > 100000);
        assertTrue("the road ahead is projected", Game.clipRight[1] > 0);

        GameDriver.down(GameDriver.LEFT);
        GameDriver.frames(3);
        GameDriver.up(GameDriver.LEFT);
        assertTrue("steered left", Game.player.posX < 0);
        int x = Game.player.posX;
        GameDriver.down(GameDriver.RIGHT);
        GameDriver.frames(6);
        GameDriver.up(GameDriver.RIGHT);
        assertTrue("steered right", Game.player.posX > x);

        // the first curve runs from segment 20 to 34
        GameDriver.reachSegment(22);
        final int meter = Game.fuel;
        GameDriver.down('1');
        GameDriver.until("the drift", new GameDriver.Condition() {
            public boolean holds() {
                return Game.player.slideDir != 0;
            }
        });
        GameDriver.frames(10);
        GameDriver.up('1');
        assertTrue("a drift fills the meter", Game.fuel > meter);

        GameDriver.reachSegment(36);
        GameDriver.until("the opponent is overtaken", new GameDriver.Condition() {
            public boolean holds() {
                return Game.initialRank == 6;
            }
        });
        int units = Game.fuel;
        GameDriver.press(GameDriver.FIRE);
        assertEquals("boost level 2", 2, Game.player.throttleMode);
        assertEquals("one meter unit", units - 1024, Game.fuel);
        Game.fuel = Game.maxFuel;
        GameDriver.press(GameDriver.FIRE);
        assertEquals("boost level 3", 3, Game.player.throttleMode);
        assertEquals(Game.maxFuel - 1024, Game.fuel);

        GameDriver.down(GameDriver.DOWN);
        GameDriver.frames(2);
        assertEquals("braking", 0, Game.player.throttleMode);
        GameDriver.until("the opponent passes the braking car", new GameDriver.Condition() {
            public boolean holds() {
                return Game.initialRank == 7;
            }
        });
        GameDriver.up(GameDriver.DOWN);
    }
}
