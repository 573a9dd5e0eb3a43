import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Pause menu: restart and quit to the menu, each through the yes/no dialog with "no" first. */
public class PauseConfirmTest {
    @Test
    public void restartsAndQuitsToTheMenu() {
        GameDriver.toMainMenu(false);
        GameDriver.mainMenuRow(0);
        GameDriver.waitForState(46);
        GameDriver.press(GameDriver.SOFT_LEFT);
        GameDriver.waitForState(42);

        // restart (row 1): "no" back to the pause menu, then "yes" to the countdown
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForState(43);
        assertEquals(0, Game.cursor[1]);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForState(42);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForState(43);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForState(49);

        // quit to the menu (row 5): loading, then the main menu
        GameDriver.press(GameDriver.SOFT_LEFT);
        GameDriver.waitForState(42);
        GameDriver.press(GameDriver.UP, 2);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForState(43);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForState(12);
        GameDriver.waitForState(16);
        assertEquals(0, Game.menuLevel);
    }
}
