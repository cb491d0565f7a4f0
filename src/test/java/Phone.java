import java.lang.reflect.Field;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet in MicroEmulator's headless mode, inside the test JVM, and plays it through the
 * key codes that the phone sends. The game's fields are read, and set where a long play would
 * leave them, by reflection.
 */
class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    static FightCanvas game;

    /** Starts the MIDlet once for the whole run and waits for its language menu. */
    static synchronized FightCanvas start() throws Exception {
        if (game == null) {
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                "--propertiesjad", System.getProperty("jad"), "Main"});
            awaitNewGame(null);
        }
        return game;
    }

    /** Starts the MIDlet again in the same emulator, as the launcher does, keeping its record store. */
    static FightCanvas restart() throws Exception {
        FightCanvas old = game;
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        return awaitNewGame(old);
    }

    private static FightCanvas awaitNewGame(FightCanvas old) throws Exception {
        Field f = Main.class.getDeclaredField("game");
        f.setAccessible(true);
        long end = System.currentTimeMillis() + 10000;
        while ((game = (FightCanvas) f.get(null)) == old || screen() != 15) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the game did not reach the language menu, screen " + screen());
            }
            Thread.sleep(20);
        }
        return game;
    }

    static Field field(String name) throws Exception {
        Field f = FightCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static Object get(String name) throws Exception {
        return field(name).get(game);
    }

    static int num(String name) throws Exception {
        return field(name).getInt(game);
    }

    static void set(String name, Object value) throws Exception {
        field(name).set(game, value);
    }

    static int screen() throws Exception {
        return field("screenState").getInt(null);
    }

    /** Presses the keys one at a time, a frame apart, as the phone's event thread delivers them. */
    static void press(int... keys) throws Exception {
        for (int k : keys) {
            game.keyPressed(k);
            Thread.sleep(100);
        }
    }

    /**
     * Waits for the game thread to reach the screen and to stay there for a few frames, past the
     * loading that some screens run after they are first set.
     */
    static void await(int screen, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        long since = 0;
        while (since == 0 || System.currentTimeMillis() - since < 300) {
            if (screen() != screen) {
                since = 0;
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("expected screen " + screen + ", still on " + screen());
                }
            } else if (since == 0) {
                since = System.currentTimeMillis();
            }
            Thread.sleep(10);
        }
    }
}
