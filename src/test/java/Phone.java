import java.lang.reflect.Field;
import java.lang.reflect.Method;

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
    private static void start() throws Exception {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
            "--propertiesjad", System.getProperty("jad"), "Main"});
        awaitNewGame(null);
    }

    /** Starts the MIDlet again in the same emulator, as the launcher does, keeping its record store. */
    static void restart() throws Exception {
        FightCanvas old = game;
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        awaitNewGame(old);
    }

    /** Brings the game to its language menu: a first start, or an exit and a new start. */
    static void languageMenu() throws Exception {
        if (game == null) {
            start();
        } else {
            exit();
            restart();
        }
    }

    /** Brings the running game to its main menu at item 0, starting it again if it has ended. */
    static void mainMenu() throws Exception {
        if (game == null) {
            start();
        } else if (!(Boolean) get("running")) {
            restart();
        }
        if (screen() == 15) {
            press(FIRE);
        } else {
            field("requestMainMenu").set(null, true);
            while (field("requestMainMenu").getBoolean(null)) {
                Thread.sleep(10);
            }
        }
        await(1, 10000);
    }

    /** Leaves the game as the user does: the exit question of the main menu, answered yes. */
    static void exit() throws Exception {
        mainMenu();
        press(SOFT_RIGHT);
        await(24, 2000);
        press(SOFT_RIGHT);
        long end = System.currentTimeMillis() + 5000;
        while (MIDletBridge.getCurrentMIDlet() instanceof Main) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the MIDlet did not end");
            }
            Thread.sleep(20);
        }
    }

    private static void awaitNewGame(FightCanvas old) throws Exception {
        Field f = Main.class.getDeclaredField("game");
        f.setAccessible(true);
        long end = System.currentTimeMillis() + 10000;
        while ((game = (FightCanvas) f.get(null)) == old || screen() != 15) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the game did not reach the language menu, screen " + screen());
            }
            Thread.sleep(20);
        }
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

    static Object call(String name, Object... args) throws Exception {
        for (Method m : FightCanvas.class.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(game, args);
            }
        }
        throw new NoSuchMethodException(name);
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

    /** True while the fight shows the key position of the coming attack and takes an answer. */
    static boolean answerWindow() throws Exception {
        return screen() == 7 && num("introTimer") == 0 && num("moveDistance") > 0
                && num("attackCooldown") == 0 && num("animFrames") == 0 && num("pendingHitType") == 0;
    }

    /** Waits for the next answer window of the fight. */
    static void awaitWindow() throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!answerWindow()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no answer window, screen " + screen());
            }
            Thread.sleep(5);
        }
    }

    /**
     * Plays the fights until the game reaches the screen: each answer window gets the key of the
     * position shown when win is true, and the wrong key 0 when it is false. To keep the run short,
     * the side that is to lose is first left with 1 health, as a long round would leave it.
     */
    static void playUntil(int screen, boolean win) throws Exception {
        long end = System.currentTimeMillis() + 120000;
        while (screen() != screen) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("expected screen " + screen + ", still on " + screen());
            }
            if (answerWindow()) {
                String loser = win ? "opponentHealth" : "playerHealth";
                set(loser, Math.min(1, num(loser)));
                game.keyPressed(win ? '0' + num("moveType") : '0');
            }
            Thread.sleep(5);
        }
    }
}
