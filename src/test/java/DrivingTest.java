import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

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
        assertTrue("the press takes the one meter unit", boostWithOneUnit() < 1024);
        assertEquals("boost level 2", 2, Game.player.throttleMode);
        assertTrue(boostWithOneUnit() < 1024);
        assertEquals("boost level 3", 3, Game.player.throttleMode);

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

    /**
     * Between two frames (the emulator's event thread runs frames and serial calls one at a time),
     * puts one unit in the boost meter and presses the boost key; returns what the meter holds
     * right after the frame that sees the press, where points cannot make up a whole unit.
     */
    private static int boostWithOneUnit() {
        final Display display = (Display) GameMidlet.iconData;
        final int[] pressFrame = {-1};
        final int[] meter = {-1};
        display.callSerially(() -> {
            Game.fuel = 1024;
            ((Game) GameMidlet.canvas).keyPressed(GameDriver.FIRE);
            pressFrame[0] = Game.frameCounter;
        });
        GameDriver.until("the frame that sees the press", () -> pressFrame[0] >= 0 && Game.frameCounter != pressFrame[0]);
        display.callSerially(() -> meter[0] = Game.fuel);
        GameDriver.until("the meter is read", () -> meter[0] >= 0);
        GameDriver.up(GameDriver.FIRE);
        return meter[0];
    }
}
