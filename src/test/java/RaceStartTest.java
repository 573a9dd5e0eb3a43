import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Race start from the event list: 38 (music, race mode), 13 (menu data freed, hint), loading 39,
 * then the countdown 49: the camera sweeps in, the car stands while held keys rev its engine, and
 * the race (46) starts with the keys cleared; revs in the launch band at GO give the launch boost.
 */
public class RaceStartTest {
    @Test
    public void loadingThenCountdownThenRace() {
        GameDriver.toMainMenu(false);
        GameDriver.toTrackMap();
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForState(28);
        final StringBuilder screens = new StringBuilder();
        GameDriver.down(GameDriver.FIRE);
        // released without waiting, so the one-frame screens 38 and 13 are seen
        ((Game) GameMidlet.canvas).keyReleased(GameDriver.FIRE);
        GameDriver.until("the countdown", new GameDriver.Condition() {
            public boolean holds() {
                String screen = " " + Game.state;
                if (screens.length() == 0 || !screens.toString().endsWith(screen)) {
                    screens.append(screen);
                }
                return Game.state == 49;
            }
        });
        assertTrue(screens.toString(), screens.toString().endsWith(" 38 13 39 49"));
        assertEquals(0, Game.raceMode);
        assertTrue("the camera starts far behind", Game.cameraDistance > 800);
        int segment = Game.player.segment;

        GameDriver.down(GameDriver.FIRE);
        GameDriver.frames(2);
        assertTrue("the engine revs", Game.angle > 1024);
        GameDriver.up(GameDriver.FIRE);
        GameDriver.frames(2);
        assertEquals(0, Game.player.speed);
        assertEquals("the car stands", segment, Game.player.segment);
        GameDriver.until("the sweep ends", new GameDriver.Condition() {
            public boolean holds() {
                return Game.introTimer > 6000;
            }
        });
        assertEquals(280, Game.cameraDistance);

        // A short rev just before GO puts the launch revs in the band: a quarter of the boost meter.
        GameDriver.until("GO is four frames away", new GameDriver.Condition() {
            public boolean holds() {
                return Game.introTimer + 4 * Game.frameTime > 15600;
            }
        });
        ((Game) GameMidlet.canvas).keyPressed(GameDriver.FIRE);
        GameDriver.waitForState(46);
        assertTrue("launch revs " + Game.angle, Game.angle > 1280);
        assertEquals("the launch boost", Game.maxFuel / 4, Game.fuel);
        GameDriver.frames(2);
        assertEquals("a key held through the start gives no boost", 1, Game.player.throttleMode);
        GameDriver.up(GameDriver.FIRE);
        GameDriver.frames(10);
        assertTrue("the race runs", Game.player.lap == 1 && Game.player.speed > 0);
    }
}
