import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/**
 * Starts the real MIDlet in MicroEmulator's headless mode, in this JVM and class loader, and drives
 * the game the way a player does: by key presses on its canvas, waiting for frames to run.
 */
final class GameDriver {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    private static boolean started;

    /** Starts the MIDlet once per JVM and waits until its canvas runs. */
    static void start() {
        if (started) {
            return;
        }
        started = true;
        Thread emulator = new Thread(new Runnable() {
            public void run() {
                org.microemu.app.Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "GameMidlet"});
            }
        });
        emulator.setDaemon(true);
        emulator.start();
        until("the game canvas runs", new Condition() {
            public boolean holds() {
                return GameMidlet.canvas != null && Game.running;
            }
        });
    }

    interface Condition {
        boolean holds();
    }

    /** Polls the condition until it holds, for at most 30 seconds. */
    static void until(String what, Condition condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting until " + what + " (state " + Game.state + ")");
            }
            sleep(5);
        }
    }

    static void waitForState(final int state) {
        until("state " + state, new Condition() {
            public boolean holds() {
                return Game.state == state;
            }
        });
    }

    /** Lets the game render n more frames (none come once it has ended). */
    static void frames(int n) {
        final int target = Game.frameCounter + n;
        until(n + " frames pass", new Condition() {
            public boolean holds() {
                return Game.frameCounter - target >= 0 || Game.state == 42 || Game.state == 45 || Game.state < 0;
            }
        });
        if (Game.state == 42 || Game.state == 45) {
            sleep(90 * n);
        }
    }

    static void down(int key) {
        ((Game) GameMidlet.canvas).keyPressed(key);
        frames(2);
    }

    static void up(int key) {
        ((Game) GameMidlet.canvas).keyReleased(key);
        frames(2);
    }

    /** A press and release, each seen by the game. */
    static void press(int key) {
        down(key);
        up(key);
    }

    static void press(int key, int times) {
        for (int i = 0; i < times; i++) {
            press(key);
        }
    }

    /** From the start: answers the sound question and leaves the title for the main menu. */
    static void toMainMenu(boolean sound) {
        start();
        waitForState(14);
        if (sound) {
            press(DOWN);
        }
        press(FIRE);
        waitForState(15);
        frames(3);
        press(FIRE);
        waitForState(16);
        assertEquals(sound ? 1 : 0, Game.soundMode);
    }

    /** Moves the main-menu cursor to a row (rows are numbered as drawn, from the top) and selects it. */
    static void mainMenuRow(int row) {
        waitForState(16);
        while (Game.cursor[0] != row) {
            press(DOWN);
        }
        press(FIRE);
    }

    /** From the main menu: UP, '1', RIGHT, DOWN switches the cheats on (the cursor ends on row 0). */
    static void cheats() {
        waitForState(16);
        press(UP);
        press('1');
        press(RIGHT);
        press(DOWN);
    }

    /** On the main menu: the cheat sequence, then '3': money, levels and all cars. */
    static void cheat() {
        cheats();
        press('3');
    }

    /** From the main menu: the career row, taking the offered name if none is stored, into the garage. */
    static void toGarage() {
        mainMenuRow(1);
        until("the name entry or the garage", () -> Game.state == 23 || Game.state == 24);
        if (Game.state == 23) {
            press(SOFT_LEFT);
        }
        waitForState(24);
    }

    /** From the main menu to the track map: the garage, then its row 2. */
    static void toTrackMap() {
        toGarage();
        press(DOWN, 2);
        press(FIRE);
        waitForState(27);
    }

    /** From the track map: picks a track and an event (types other than 5) and waits for the race. */
    static void startEvent(int track, int event) {
        waitForState(27);
        press(RIGHT, track);
        press(FIRE);
        waitForState(28);
        press(RIGHT, event);
        press(FIRE);
        waitForState(46);
    }

    /** The player crosses the line of the last lap, as driving on would do. */
    static void crossTheLine() {
        Game.player.lap = Game.lapCount + 1;
    }

    /** Waits until the player has driven to a segment of the first lap. */
    static void reachSegment(final int segment) {
        until("segment " + segment, () -> Game.player.lap == 1 && Game.player.segment >= segment);
    }

    /** A lost race: the retry offer (44), Yes (preselected), and the countdown to the race. */
    static void retry() {
        waitForState(44);
        press(FIRE);
        waitForState(46);
    }

    /** A won race: through the results (36), confirmed row by row, to the given screen. */
    static void resultsTo(final int screen) {
        waitForState(36);
        until("the results end on screen " + screen, () -> {
            if (Game.state == 36) {
                press(FIRE);
            }
            return Game.state == screen;
        });
    }

    /** Calls a private static method of Game, such as the program's own save and load, persistData. */
    static Object call(String name, Object... args) {
        for (java.lang.reflect.Method m : Game.class.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                try {
                    return m.invoke(null, args);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }
        throw new IllegalArgumentException(name);
    }

    /** The game's saved progress (its one record), or null while nothing has been saved. */
    static byte[] savedRecord() {
        try {
            javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore("ASP4", true);
            try {
                return store.getNumRecords() == 0 ? null : store.enumerateRecords(null, null, false).nextRecord();
            } finally {
                store.closeRecordStore();
            }
        } catch (javax.microedition.rms.RecordStoreException e) {
            throw new RuntimeException(e);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
