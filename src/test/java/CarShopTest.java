import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Car shop (screen 29): paint, a locked car, not enough money, buying through the dialog, selecting. */
public class CarShopTest {
    @Test
    public void browsesPaintsAndBuysAndSelectsACar() {
        GameDriver.toMainMenu(false);
        GameDriver.toGarage();
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForState(29);
        GameDriver.press(GameDriver.DOWN);
        assertEquals(1, Game.categoryNames[0][0]);
        // moving on restores the paint; car 1 is locked and the confirm key does nothing
        GameDriver.press(GameDriver.RIGHT);
        assertEquals(0, Game.categoryNames[0][0]);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(29, Game.state);
        assertEquals(0, Game.step);
        assertEquals(1, Game.clearBits);

        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.waitForState(16);
        GameDriver.cheat();
        GameDriver.toGarage();
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForState(29);
        GameDriver.press(GameDriver.RIGHT);
        Game.money = 1000;
        GameDriver.press(GameDriver.FIRE);
        assertEquals("not enough money", 6, Game.step);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(0, Game.step);
        Game.money = 30000;
        GameDriver.press(GameDriver.FIRE);
        assertEquals("the buy dialog", 66, Game.step);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(0, Game.step);
        assertEquals(3, Game.clearBits);
        assertEquals(5000, Game.money);

        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForState(24);
        assertEquals(1, Game.selection[0]);
        assertEquals(1, Game.categoryNames[1][0]);

        // from the selected car to car 0 and back, or leaving on car 0, keeps car 0's own paint
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForState(29);
        GameDriver.press(GameDriver.LEFT);
        GameDriver.press(GameDriver.RIGHT);
        assertEquals(0, Game.categoryNames[0][0]);
        GameDriver.press(GameDriver.LEFT);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.waitForState(24);
        assertEquals(0, Game.categoryNames[0][0]);
        assertEquals(1, Game.categoryNames[1][0]);
    }
}
