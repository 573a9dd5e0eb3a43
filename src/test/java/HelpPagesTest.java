import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Help pages: left and right through the pages, stopping at both ends; back to the main menu. */
public class HelpPagesTest {
    @Test
    public void pagesStopAtTheEndsAndBackLeaves() {
        GameDriver.toMainMenu(false);
        GameDriver.mainMenuRow(6);
        GameDriver.waitForState(20);
        int last = Game.infoPages.length - 1;
        GameDriver.press(GameDriver.LEFT);
        assertEquals(0, Game.cursor[1]);
        GameDriver.press(GameDriver.RIGHT, last + 1);
        assertEquals(last, Game.cursor[1]);
        GameDriver.press(GameDriver.LEFT);
        assertEquals(last - 1, Game.cursor[1]);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.waitForState(16);
        assertEquals(0, Game.menuLevel);
    }
}
