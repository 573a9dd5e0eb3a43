import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

/** The start with sound off: boot, splash, sound question, loading, title, main menu. */
public class StartTest {
    @Test
    public void reachesTheMainMenuWithSoundOff() {
        GameDriver.toMainMenu(false);
        // both extra rows of the promotion stand-in are offered
        assertEquals(9, Game.mainMenuItems.length);
        assertNotNull(Game.fonts[0]);
        assertNotNull(Game.sprites[1]);
    }
}
