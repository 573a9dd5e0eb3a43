/*
 * Opens the credits from main-menu row 7 and waits for string 162, which must be followed by the
 * version 0.0.0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Credits: the text scrolls, its second line carries the MIDlet version; back ends them. */
public class CreditsTest {
    @Test
    public void scrollsWithTheVersionAndEndsOnBack() {
        GameDriver.toMainMenu(false);
        GameDriver.mainMenuRow(7);
        GameDriver.waitForState(21);
        GameDriver.until("the version line", new GameDriver.Condition() {
            public boolean holds() {
                return Game.creditsIndex == 162;
            }
        });
        assertEquals(MathUtil.getString(162) + "0.0.0", Game.creditsText);
        // The scroll offset grows over three frames without any input, and the right soft key
        // returns to the top level of the main menu.
        int scroll = Game.creditsScroll;
        GameDriver.frames(3);
        assertTrue(Game.creditsScroll > scroll);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.waitForState(16);
        assertEquals(0, Game.menuLevel);
    }
}
