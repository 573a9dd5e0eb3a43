/*
 * Takes the main menu's exit row twice: the first time "no" returns to the menu without writing a
 * record, and the second time "yes" saves and the test waits for the run loop to stop.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Exit from the main menu through yes/no ("no" first): progress saved, the run loop ends. */
public class MenuExitTest {
    @Test
    public void noStaysYesSavesAndEnds() {
        GameDriver.toMainMenu(true);
        GameDriver.mainMenuRow(8);
        GameDriver.waitForState(17);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForState(16);
        // Declining the exit writes nothing, so storage is still empty.
        assertNull(GameDriver.savedRecord());

        GameDriver.mainMenuRow(8);
        GameDriver.waitForState(17);
        // The dialog opens on "no", so one DOWN moves the choice to "yes".
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.until("the game ends", new GameDriver.Condition() {
            public boolean holds() {
                // A negative state is how the test sees that the run loop has ended.
                return Game.state < 0;
            }
        });
        assertEquals(1, GameDriver.savedRecord()[11]);
    }
}
