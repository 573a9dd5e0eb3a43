import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Saved progress: after key-driven changes, the program's own load (as at the splash, over the
 * defaults a start sets) brings back name, money, cars, upgrades and settings, and the next menu
 * load keeps the unlocks.
 */
public class SavedProgressTest {
    @Test
    public void progressComesBackAfterADefaultStartAndAMenuLoad() {
        GameDriver.toMainMenu(true);
        // units switched in the options
        GameDriver.mainMenuRow(4);
        GameDriver.waitForState(19);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.waitForState(16);
        GameDriver.cheat();
        GameDriver.toGarage();
        // buy car 1 and select it
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForState(29);
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.press(GameDriver.FIRE, 3);
        GameDriver.waitForState(24);
        // buy its second engine upgrade
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForState(30);
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForState(31);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE, 2);
        GameDriver.waitForState(30);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.waitForState(16);
        int money = 4999999 - 25000 - 5000;
        assertEquals(money, Game.money);
        assertTrue(Game.useMetric);

        GameDriver.call("resetState");
        Game.soundMode = 0;
        assertNull(Game.playerName);
        GameDriver.call("persistData", false);
        assertEquals("PLAYER", Game.playerName);
        assertEquals(money, Game.money);
        assertEquals(3, Game.clearBits);
        assertEquals(15, Game.activeMask);
        assertEquals(1, Game.selection[0]);
        assertEquals(1, Game.categoryNames[1][1]);
        assertEquals(3, Game.backupStates[1][1]);
        assertTrue(Game.useMetric);
        assertEquals(1, Game.soundMode);

        // a menu load (through the promotion row) recomputes the unlock level from the score
        Game.currentLevel = 0;
        GameDriver.mainMenuRow(2);
        GameDriver.waitForState(6);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForState(12);
        GameDriver.waitForState(16);
        assertEquals(Game.levelCounts.length - 1, Game.currentLevel);
        assertEquals(15, Game.activeMask);
    }
}
