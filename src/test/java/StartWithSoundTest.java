import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The start with sound on: the same path, and the menu music is asked for. */
public class StartWithSoundTest {
    @Test
    public void reachesTheMainMenuWithSoundOn() {
        GameDriver.toMainMenu(true);
        assertEquals(16, Game.state);
    }
}
