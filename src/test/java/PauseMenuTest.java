import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Pause menu in a quick race: the left soft key opens it and stops the race clock; sound and units
 * toggles are saved; help has two pages; resume; hiding the program opens it again on return.
 */
public class PauseMenuTest {
    static void clockStopped() {
        int clock = Game.getElapsedMillis();
        GameDriver.sleep(300);
        assertEquals(clock, Game.getElapsedMillis());
    }

    @Test
    public void pausesTogglesHelpsAndResumes() {
        GameDriver.toMainMenu(false);
        GameDriver.mainMenuRow(0);
        GameDriver.waitForState(46);
        GameDriver.press(GameDriver.SOFT_LEFT);
        GameDriver.waitForState(42);
        clockStopped();

        GameDriver.press(GameDriver.DOWN, 3);
        GameDriver.press(GameDriver.RIGHT);
        assertTrue(Game.useMetric);
        assertEquals(1, GameDriver.savedRecord()[10]);
        GameDriver.press(GameDriver.UP);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(1, Game.soundMode);
        // saved once the sound has been asked for
        GameDriver.until("sound on saved", new GameDriver.Condition() {
            public boolean holds() {
                return GameDriver.savedRecord()[11] == 1;
            }
        });

        // help (row 4): select turns to the second page, back to the first, back again closes it
        GameDriver.press(GameDriver.DOWN, 2);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForState(45);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(1, Game.cursor[1]);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertEquals(45, Game.state);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.waitForState(42);

        // resume (row 0): the clock runs on from where it stopped
        int clock = Game.getElapsedMillis();
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForState(46);
        GameDriver.frames(3);
        assertTrue(Game.getElapsedMillis() - clock < 1000);
        assertTrue(Game.getElapsedMillis() > clock);

        // hidden and shown again: the pause menu is back, and back resumes
        Game game = (Game) GameMidlet.canvas;
        game.hideNotify();
        GameDriver.sleep(300);
        game.showNotify();
        GameDriver.waitForState(42);
        assertEquals(46, Game.pausedScreen);
        clockStopped();
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.waitForState(46);
    }
}
