import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Both promotion rows: the stand-in's prompt opens, ends on select or back, the menu is reloaded. */
public class PromotionRowsTest {
    @Test
    public void promptsEndAndTheMenuIsReloaded() {
        GameDriver.toMainMenu(false);
        GameDriver.mainMenuRow(2);
        GameDriver.waitForState(6);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForState(12);
        GameDriver.waitForState(16);
        assertEquals(0, Game.cursor[0]);

        GameDriver.mainMenuRow(3);
        GameDriver.waitForState(8);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.waitForState(12);
        GameDriver.waitForState(16);
        assertEquals(0, Game.menuLevel);
    }
}
