/*
 * Drives the game by key presses from the main menu into the upgrade shop and checks its static
 * fields after each step. Each press relies on the screen the previous step left open, so the
 * order matters.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Upgrade shop (screens 30, 31): the list, a preview that back discards, not enough money, buying, fitting. */
public class UpgradeShopTest {
    @Test
    public void previewsBuysAndFitsAnUpgrade() {
        GameDriver.toMainMenu(false);
        GameDriver.cheat();
        GameDriver.toGarage();
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForState(30);
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForState(31);
        // car 0 takes the first two upgrades of category 1
        assertEquals(2, Game.itemCount);
        GameDriver.press(GameDriver.DOWN);
        assertEquals("preview", 1, Game.currentState[1]);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.waitForState(30);
        assertEquals(0, Game.currentState[1]);

        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForState(31);
        GameDriver.press(GameDriver.DOWN);
        // With money set this low, FIRE on the second upgrade brings up the refusal dialog.
        Game.money = 1000;
        GameDriver.press(GameDriver.FIRE);
        assertEquals("not enough money", 6, Game.step);
        GameDriver.press(GameDriver.FIRE);
        // The FIRE before this closed the refusal; with 20000 the same item reaches the buy
        // dialog.
        Game.money = 20000;
        GameDriver.press(GameDriver.FIRE);
        assertEquals("the buy dialog", 66, Game.step);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForState(30);
        // 20000 minus 15000 means the upgrade cost 5000.
        assertEquals(15000, Game.money);
        assertEquals(3, Game.backupStates[0][1]);
        assertEquals(1, Game.categoryNames[0][1]);
        // the purchase was saved
        Game.money = 0;
        Game.backupStates[0][1] = 1;
        GameDriver.call("persistData", false);
        assertEquals(15000, Game.money);
        assertEquals(3, Game.backupStates[0][1]);

        // an owned upgrade is fitted without the dialog
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForState(31);
        GameDriver.press(GameDriver.UP);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForState(30);
        assertEquals(0, Game.categoryNames[0][1]);
        assertEquals(15000, Game.money);
    }
}
