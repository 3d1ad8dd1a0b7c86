import static org.junit.jupiter.api.Assertions.fail;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

/**
 * Runs the MIDlet in MicroEmulator headless inside the test JVM, presses keys as the emulator
 * does and reads the game's static state. Each test class gets a fresh JVM.
 */
final class Game {
    static final int MENU = -6, BACK = -7, FIRE = 53, UP = 50, LEFT = 52, RIGHT = 54, DOWN = 56;

    private Game() {
    }

    /** Starts the emulator with the MIDlet; the fonts and the canvas exist from here on. */
    static void boot() {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "MIDMain"});
        waitFor(() -> MIDMain.game != null);
    }

    /** Boots and waits for the title screen. */
    static void title() {
        boot();
        waitFor(() -> BattleCanvas.screenMode == 3);
        pause(300);
    }

    /** Boots and opens the main menu. */
    static void mainMenu() {
        title();
        press(FIRE);
        waitFor(() -> BattleCanvas.screenMode == 20);
    }

    /** Presses and releases a key, then gives the game loop time to take it. */
    static void press(int key) {
        MIDMain.game.keyPressed(key);
        MIDMain.game.keyReleased(key);
        long end = System.currentTimeMillis() + 1500;
        while (System.currentTimeMillis() < end && (num("pendingKey") != 0 || num("keyDirX") != 0))
            pause(10);
        pause(150);
    }

    static void press(int key, int times) {
        for (int i = 0; i < times; i++)
            press(key);
    }

    /** Moves the main or battle menu's cursor to the entry and confirms it. */
    static void choose(int entry) {
        while (num("menuIndex") != entry)
            press(DOWN);
        press(FIRE);
    }

    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                fail("timed out; screenMode " + BattleCanvas.screenMode + ", battleState " + num("battleState"));
            pause(20);
        }
    }

    static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Reads a static field of BattleCanvas. */
    static Object get(String name) {
        try {
            Field f = BattleCanvas.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static int num(String name) {
        Object v = get(name);
        return v instanceof Boolean ? ((Boolean) v ? 1 : 0) : ((Number) v).intValue();
    }
}
