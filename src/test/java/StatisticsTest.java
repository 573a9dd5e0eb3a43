import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Statistics (screen 26): medals and the completion percent, from nothing to everything done. */
public class StatisticsTest {
    @Test
    public void completionRunsFromZeroToOneHundred() {
        GameDriver.toMainMenu(false);
        GameDriver.mainMenuRow(5);
        GameDriver.waitForState(26);
        assertEquals(0, GameDriver.call("computeScore"));
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.waitForState(16);

        // all cars, upgrades and the top level by the cheat, and a medal in every event
        GameDriver.cheat();
        for (int event = 0; event < Game.enemyTypes.length; event++) {
            Game.enemyTypes[event] = (byte) (1 + event % 3);
        }
        GameDriver.mainMenuRow(5);
        GameDriver.waitForState(26);
        int[] medals = new int[3];
        GameDriver.call("countSlotTypes", (Object) medals);
        assertArrayEquals(new int[] {6, 6, 6}, medals);
        assertEquals(100, GameDriver.call("computeScore"));
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.waitForState(16);
    }
}
