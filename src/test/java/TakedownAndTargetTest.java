import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Event goals of type 1 (takedowns: at least 6) and type 4 (wreck the target, the leading
 * opponent), each lost and then won by what happens in the race.
 */
public class TakedownAndTargetTest {
    @Test
    public void takedownsAndTarget() {
        GameDriver.toMainMenu(false);
        // level 2, as one won race gives, opens the target event of track 1
        Game.playerLevel = 2;
        GameDriver.toTrackMap();
        GameDriver.startEvent(0, 2);
        assertEquals(1, Game.raceMode);
        GameDriver.crossTheLine();
        GameDriver.frames(2);
        assertFalse("no takedowns lose", Game.raceWon);

        GameDriver.retry();
        // five hits from earlier takedowns; ramming the opponent wrecks it for the sixth
        Game.hits = 5;
        opponentAheadToWreck();
        GameDriver.until("the takedown", new GameDriver.Condition() {
            public boolean holds() {
                return Game.hits >= 6;
            }
        });
        assertTrue(Game.rival.crashed);
        GameDriver.crossTheLine();
        GameDriver.frames(2);
        assertTrue("six takedowns win", Game.raceWon);
        GameDriver.resultsTo(27);

        GameDriver.startEvent(1, 1);
        assertEquals(4, Game.raceMode);
        GameDriver.crossTheLine();
        GameDriver.frames(2);
        assertFalse("the target got away", Game.raceWon);

        GameDriver.retry();
        // the target is the leader (roster slot 0), reached by passing the others
        Game.rival.slot = 0;
        opponentAheadToWreck();
        GameDriver.until("the race ends when the target is wrecked", new GameDriver.Condition() {
            public boolean holds() {
                return Game.autoDrive;
            }
        });
        assertEquals(0, RaceCar.roster[0][0]);
        GameDriver.frames(2);
        assertTrue("the wrecked target wins", Game.raceWon);
    }

    /** Puts the opponent, down to its last hit points, stopped just ahead in the player's line. */
    private static void opponentAheadToWreck() {
        RaceCar opponent = Game.rival;
        RaceCar.roster[opponent.slot][0] = 3;
        opponent.placeAt(Game.player, 600);
        opponent.posX = Game.player.posX;
        opponent.speed = 0;
    }
}
