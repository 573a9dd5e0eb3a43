import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Garage (screen 24): its rows open the car shop, the upgrades and the track map; entering it saves. */
public class GarageTest {
    @Test
    public void rowsOpenTheShopsAndTheMapAndReturningSaves() {
        GameDriver.toMainMenu(false);
        GameDriver.toGarage();
        int[] screens = {29, 30, 27};
        for (int row = 0; row < screens.length; row++) {
            while (Game.cursor[Game.menuLevel] != row) {
                GameDriver.press(GameDriver.DOWN);
            }
            GameDriver.press(GameDriver.FIRE);
            GameDriver.waitForState(screens[row]);
            Game.money = 1234 + row;
            GameDriver.press(GameDriver.SOFT_RIGHT);
            GameDriver.waitForState(24);
            // coming back into the garage saved the money
            GameDriver.frames(2);
            Game.money = 0;
            GameDriver.call("persistData", false);
            assertEquals(1234 + row, Game.money);
        }
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.waitForState(16);
        assertEquals(1, Game.cursor[0]);
    }
}
