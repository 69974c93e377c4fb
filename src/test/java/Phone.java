import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/*
 * Runs the game in MicroEmulator's headless phone, a new phone each start, and
 * presses its keys as a player does.
 */
final class Phone {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, KEY1 = 49, KEY5 = 53;

    static GameMid midlet;
    static GameScreen game;
    static Thread thread;

    // A new phone at the music question; progress > 0 is written as the saved "level" first.
    static GameScreen start(int progress) throws Exception {
        // The previous game is destroyed unless it is already exiting, and its thread is joined,
        // so one game has ended before the next phone starts.
        if (thread != null) {
            if (!game.exiting) {
                midlet.destroyApp(true);
            }
            thread.join();
        }
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "GameMid"});
        midlet = (GameMid) MIDletBridge.getCurrentMIDlet();
        game = midlet.screen;
        thread = (Thread) get("thread");
        // The progress record is written only once the music question (state 300) is up.
        waitFor(300);
        if (progress > 0) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // A 4-byte big-endian int, e.g. 8 → 00 00 00 08; on a new store this becomes record 1,
            // as LevelsTest reads it.
            new DataOutputStream(bytes).writeInt(progress);
            RecordStore store = RecordStore.openRecordStore("level", true);
            store.addRecord(bytes.toByteArray(), 0, 4);
            store.closeRecordStore();
        }
        return game;
    }

    // A new phone at the main menu, music on.
    static GameScreen menu(int progress) throws Exception {
        start(progress);
        // Yes to music, then FIRE at state 5 leads to the main menu (60).
        press(SOFT_LEFT);
        waitFor(5);
        press(FIRE);
        waitFor(60);
        return game;
    }

    // From the main menu, 开始游戏 through the instructions to the first level, in play.
    static void startGame() {
        press(SOFT_LEFT);
        waitFor(20);
        press(KEY5);
        waitFor(30);
    }

    // From the main menu, 关卡选择 to one level, in play.
    static void chooseLevel(int stage, int level) {
        press(DOWN, SOFT_LEFT);
        for (int i = 0; i < stage; i++) {
            press(DOWN);
        }
        press(SOFT_LEFT);
        for (int i = 0; i < level; i++) {
            press(DOWN);
        }
        press(SOFT_LEFT);
        waitFor(30);
    }

    // Turns every pipe of the level's connection (correctPath) to its rotation.
    static void connect() {
        turn((int[][]) get("correctPath"));
    }

    // Turns each {column, row, rotation} pipe to its rotation with the cursor keys and 5.
    static void turn(int[][] cells) {
        // Cells are grid[row][col] = {kind, rotation}. The array is fetched once and read after
        // every press, so this relies on pipes being turned in that same array.
        int[][][] grid = (int[][][]) get("grid");
        for (int[] cell : cells) {
            moveTo(cell[0], cell[1]);
            // A kind-0 pipe is allowed two presses and others four, so an unreachable rotation
            // fails instead of looping forever.
            int turns = grid[cell[1]][cell[0]][0] == 0 ? 2 : 4;
            while (grid[cell[1]][cell[0]][1] != cell[2]) {
                tap(KEY5);
                if (--turns < 0) {
                    throw new AssertionError("cannot turn " + cell[0] + "," + cell[1]);
                }
            }
        }
    }

    static void moveTo(int col, int row) {
        int fromCol = (Integer) get("cursorCol");
        // Rows end at different columns. When the cursor's column lies beyond the target row's
        // end, it moves along its own row first, so it never enters a row too short for it.
        if (fromCol > lastColumn(row)) {
            moveAlong(col - fromCol, RIGHT, LEFT);
            moveAlong(row - (Integer) get("cursorRow"), DOWN, UP);
        } else {
            moveAlong(row - (Integer) get("cursorRow"), DOWN, UP);
            moveAlong(col - fromCol, RIGHT, LEFT);
        }
    }

    static int lastColumn(int row) {
        // Rows 0–4 end at column 5, rows 5–6 at 8 and rows 7 on at 9; e.g. row 6 → 8.
        return row < 5 ? 5 : row < 7 ? 8 : 9;
    }

    private static void moveAlong(int steps, int forward, int back) {
        for (int i = 0; i < Math.abs(steps); i++) {
            tap(steps > 0 ? forward : back);
        }
    }

    // A key on the board, where nothing waits for a paint.
    static void tap(int key) {
        // Only 2 ms between board keys; press() waits 150 ms for a repaint.
        game.keyPressed(key);
        pause(2);
    }

    // Keys as a player presses them, each after the screen has been drawn again.
    static void press(int... keys) {
        for (int key : keys) {
            game.keyPressed(key);
            pause(150);
        }
    }

    static void waitFor(int state) {
        waitUntil("state " + state, () -> game.state == state);
    }

    // The name entry form is up (the screen under it, hidden, has paused itself).
    static void waitForNameEntry() {
        waitUntil("the name entry", () -> midlet.display.getCurrent() == get("nameForm"));
    }

    static void waitUntil(String what, BooleanSupplier condition) {
        // Gives up after 15 s, then allows 150 ms for the new state's screen.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("state " + game.state + ", waited for " + what);
            }
            pause(10);
        }
        pause(150);
    }

    static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Reads a private field of the current game by name; an unknown name throws RuntimeException.
     */
    static Object get(String name) {
        try {
            return field(name).get(game);
        } catch (IllegalAccessException ex) {
            throw new RuntimeException(ex);
        }
    }

    static void set(String name, Object value) {
        try {
            field(name).set(game, value);
        } catch (IllegalAccessException ex) {
            throw new RuntimeException(ex);
        }
    }

    private static Field field(String name) {
        try {
            Field f = GameScreen.class.getDeclaredField(name);
            f.setAccessible(true);
            return f;
        } catch (NoSuchFieldException ex) {
            throw new RuntimeException(ex);
        }
    }
}
