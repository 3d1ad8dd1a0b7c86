import static org.junit.jupiter.api.Assertions.fail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.rms.RecordStore;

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

    /**
     * From the main menu: a new campaign for the lord in box 0 (楚) or 1 (汉), the intro skipped
     * with -7; returns once the story scenes have begun.
     */
    static void newCampaign(int box) {
        choose(0);
        waitFor(() -> BattleCanvas.screenMode == 26);
        if (box == 0)
            press(LEFT);
        press(FIRE);
        waitFor(() -> BattleCanvas.screenMode == 16);
        press(BACK);
        waitFor(() -> BattleCanvas.screenMode == 19 && num("nextMode") == 42);
    }

    /** Waits through the story and the stage title, closes the conditions box: army selection. */
    static void toArmySelection() {
        waitFor(() -> BattleCanvas.screenMode == 18);
        pause(300);
        press(FIRE);
        waitFor(() -> BattleCanvas.screenMode == 11);
    }

    /** A unit as a stage file's record makes it. */
    static Unit unit(int id, int side, int col, int row) {
        Unit u = new Unit();
        u.parseRecord(new byte[] {(byte) id, (byte) side, (byte) col, (byte) row}, 0);
        return u;
    }

    static byte[] resource(String name) {
        try (InputStream in = Game.class.getResourceAsStream(name)) {
            return in.readAllBytes();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Writes a record in saveGame's layout into slot (0 = A) for the stage of side and chapter. */
    static void save(int slot, int side, int chapter, int day, int weather, Unit... units) throws Exception {
        byte[] stage = resource("/res/s" + side + "-" + chapter + ".bin");
        int title = stage[3] * 2;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {(byte) weather, (byte) side, (byte) chapter, (byte) day, stage[4 + title],
                stage[5 + title], (byte) title});
        out.write(stage, 4, title);
        out.write(units.length);
        for (Unit u : units)
            out.write(u.toBytes());
        RecordStore store = RecordStore.openRecordStore("save", true);
        store.setRecord(slot + 1, out.toByteArray(), 0, out.size());
        store.closeRecordStore();
    }

    /**
     * Loads slot (0 = A) as a player does, from the battle menu when a battle is on, else from the
     * main menu, and waits for the player's phase.
     */
    static void load(int slot) {
        if (BattleCanvas.screenMode == 40) {
            press(MENU);
            choose(4);
        } else
            choose(1);
        waitFor(() -> BattleCanvas.screenMode == 31);
        press(DOWN, slot);
        press(FIRE);
        waitFor(() -> BattleCanvas.screenMode == 40 && num("battleState") == 0);
    }

    /** Moves the battle cursor to the cell. */
    static void cursor(int col, int row) {
        while (num("cursorCol") != col)
            press(num("cursorCol") < col ? RIGHT : LEFT);
        while (num("cursorRow") != row)
            press(num("cursorRow") < row ? DOWN : UP);
    }

    /** Picks the own unit at from, moves it to to and opens its action menu. */
    static void move(int fromCol, int fromRow, int toCol, int toRow) {
        cursor(fromCol, fromRow);
        press(FIRE);
        cursor(toCol, toRow);
        press(FIRE);
        waitFor(() -> num("battleState") == 2);
    }

    /** Takes the action menu's entry (a code of menuActions) and confirms the target cell. */
    static void act(int code, int col, int row) {
        byte[] actions = (byte[]) get("menuActions");
        int entry = 0;
        while (actions[entry] != code)
            entry++;
        press(DOWN, entry);
        press(FIRE);
        if (num("battleState") == 3) {
            cursor(col, row);
            press(FIRE);
        }
    }

    /** Ends the player's phase through the battle menu (回合结束). */
    static void endTurn() {
        press(MENU);
        choose(1);
    }

    /** Waits for the popup that decides the battle and returns its text. */
    static String outcome() {
        waitFor(() -> num("battleState") == 21 && num("nextBattleState") >= 48);
        return text();
    }

    /** The wrapped lines of the text on screen, joined again. */
    static String text() {
        StringBuilder b = new StringBuilder();
        for (Object line : (Vector<?>) get("textLines"))
            b.append(line);
        return b.toString();
    }

    static Unit unitAt(int index) {
        return (Unit) ((Vector<?>) get("units")).elementAt(index);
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
