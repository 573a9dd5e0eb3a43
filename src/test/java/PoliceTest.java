import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Police pursuit: heat past 95 brings the police car, which catches a stopped player: busted, the
 * points are halved, screen 47 (camera kept), the fade 50, and the race goes on without it.
 */
public class PoliceTest {
    @Test
    public void heatBringsThePoliceWhoBustAStoppedPlayer() {
        GameDriver.toMainMenu(false);
        GameDriver.mainMenuRow(0);
        GameDriver.waitForState(46);
        GameDriver.frames(5);
        assertFalse(Game.bossData.active);
        // heat and points as contacts and stunts would raise them
        Game.reward = 1000;
        Game.accumulator = 100;
        GameDriver.frames(2);
        assertTrue("the police car joins", Game.bossData.active);
        assertEquals("in the free lane's centre, left of the player", RaceCar.laneCenters[0], Game.bossData.posX, 10);
        GameDriver.until("the police car chases from behind", new GameDriver.Condition() {
            public boolean holds() {
                return Game.bossData.followState == 2;
            }
        });

        GameDriver.down(GameDriver.DOWN);
        GameDriver.until("the bust", new GameDriver.Condition() {
            public boolean holds() {
                return Game.state == 47;
            }
        });
        assertEquals(0, Game.player.speed);
        int kept = Game.reward;
        assertTrue("half the points are lost", kept >= 500 && Math.abs(kept - Game.bulletY) <= 1);
        GameDriver.frames(3);
        assertEquals("the camera keeps its lens", 128, Game.focalLength);
        GameDriver.up(GameDriver.DOWN);

        GameDriver.waitForState(50);
        GameDriver.waitForState(46);
        assertFalse("the police car leaves", Game.bossData.active);
        int segment = Game.player.segment;
        GameDriver.frames(20);
        assertTrue("the race goes on", Game.player.speed > 0 && Game.player.segment != segment);
    }
}
