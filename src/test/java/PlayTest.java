/*
 * Plays levels by pressing keys. Covers entering from the instructions, turning pipes, moving the
 * wrapping cursor, pausing through the soft key, the game menu and a system hide, running out of
 * time and using the three items. The clock and board are read through Phone.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

public class PlayTest {

    /**
     * Starts a new phone with music on and goes through the instructions into the first level at
     * state 30.
     */
    static GameScreen play() throws Exception {
        GameScreen game = Phone.menu(0);
        Phone.startGame();
        return game;
    }

    static int timeLeft() {
        return (Integer) Phone.get("timeLeft");
    }

    @Test
    public void instructionsLeadToPlayOnTheListedKeys() throws Exception {
        GameScreen game = Phone.menu(0);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor(20);
        assertEquals(0, Phone.get("stage"));
        assertEquals(0, Phone.get("level"));
        // Up and 1 leave the instructions up; only the right soft key starts play and the clock.
        Phone.press(Phone.UP, Phone.KEY1);
        assertEquals(20, game.state);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(30, game.state);
        int time = timeLeft();
        Phone.pause(300);
        assertTrue(timeLeft() < time);
    }

    @Test
    public void fiveTurnsEachPieceRound() throws Exception {
        play();
        int[][][] grid = (int[][][]) Phone.get("grid");
        // Cells are {column, row}, and grid[row][col][1] is a piece's rotation. The first piece
        // cycles between 1 and 0 and the others through all four; the second piece is turned by
        // fire instead of 5.
        int[][] cells = {{3, 0}, {0, 0}, {5, 2}};
        int[][] turns = {{1, 0}, {0, 1, 2, 3}, {1, 2, 3, 0}};
        for (int i = 0; i < cells.length; i++) {
            Phone.moveTo(cells[i][0], cells[i][1]);
            for (int rotation : turns[i]) {
                Phone.tap(i == 1 ? Phone.FIRE : Phone.KEY5);
                assertEquals(rotation, grid[cells[i][1]][cells[i][0]][1]);
            }
        }
    }

    @Test
    public void cursorWrapsAtTheRaggedEdges() throws Exception {
        play();
        int[] keys = {Phone.LEFT, 54, Phone.UP, 52, Phone.DOWN, 50, 54, Phone.UP};
        // Rows end at different columns: 5 for rows 0-4, 8 for rows 5-6 and 9 for rows 7-11. From
        // (0,0), left wraps to column 5 and key 6 back to 0. Up wraps to row 11 and key 4 to
        // column 9. Down then lands on row 7, the first row that reaches column 9.
        int[][] cells = {{5, 0}, {0, 0}, {0, 11}, {9, 11}, {9, 7}, {9, 11}, {0, 11}, {0, 10}};
        for (int i = 0; i < keys.length; i++) {
            Phone.tap(keys[i]);
            assertEquals("col after key " + i, cells[i][0], Phone.get("cursorCol"));
            assertEquals("row after key " + i, cells[i][1], Phone.get("cursorRow"));
        }
        Phone.moveTo(0, 5);
        Phone.tap(Phone.LEFT);
        // Columns 7 and 8 exist only from row 5 down, so up from row 5 wraps to row 11.
        assertEquals(8, Phone.get("cursorCol"));
        Phone.tap(Phone.UP);
        assertEquals(11, Phone.get("cursorRow"));
        Phone.moveTo(7, 5);
        Phone.tap(Phone.UP);
        assertEquals(11, Phone.get("cursorRow"));
    }

    @Test
    public void flowLeavingTheBoardOrLoopingRoundATeeLeavesTheLevelPlayable() throws Exception {
        // Each level is {stage, level}, and each move is {column, row, rotation}.
        int[][] levels = {{1, 0}, {0, 2}};
        // A T on the bottom row with a branch pointing down; three pipes that lead a T's branch back into it.
        int[][][] turns = {
            {{5, 9, 3}, {5, 10, 1}, {6, 8, 3}, {6, 9, 1}, {8, 7, 3}},
            {{8, 7, 3}, {8, 8, 3}, {7, 8, 3}}};
        for (int i = 0; i < levels.length; i++) {
            GameScreen game = Phone.menu(8);
            Phone.chooseLevel(levels[i][0], levels[i][1]);
            Phone.turn(turns[i]);
            Phone.pause(300);
            int time = timeLeft();
            // A misdirected flow must not freeze or end the level: the clock still runs and the
            // state stays 30 until the real path wins.
            Phone.pause(300);
            assertTrue(timeLeft() < time);
            assertEquals(30, game.state);
            Phone.connect();
            Phone.waitFor(45);
        }
    }

    @Test
    public void rightSoftKeyPausesAndResumes() throws Exception {
        GameScreen game = play();
        // The right soft key pauses (70); fire and the left soft key neither resume play nor move
        // the clock.
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(70, game.state);
        int time = timeLeft();
        Phone.press(Phone.FIRE, Phone.SOFT_LEFT);
        assertEquals(time, timeLeft());
        assertEquals(70, game.state);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(30, game.state);
        assertTrue(timeLeft() < time);
    }

    @Test
    public void inGameMenuHasItsFiveEntries() throws Exception {
        GameScreen game = play();
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(301, game.state);
        int time = timeLeft();
        Phone.press(Phone.FIRE);
        assertEquals(30, game.state);
        // Fire resumes play from the game menu (301), with the clock at most 2 off.
        assertEquals(time, timeLeft(), 2);

        // Entries 1 to 3 set gameMenuMode to their index. Down and key 8 move, fire and 5 open,
        // and the right soft key goes back.
        Phone.press(Phone.SOFT_LEFT, Phone.DOWN, Phone.FIRE);
        assertEquals(1, game.gameMenuMode);
        Phone.press(Phone.LEFT);
        assertFalse(game.soundOn);
        Phone.press(Phone.KEY5);
        assertTrue(game.soundOn);
        Phone.press(Phone.SOFT_RIGHT, 56, Phone.SOFT_LEFT);
        assertEquals(2, game.gameMenuMode);
        Phone.press(Phone.SOFT_RIGHT, Phone.DOWN, Phone.KEY5);
        assertEquals(3, game.gameMenuMode);
        Phone.press(Phone.SOFT_RIGHT, Phone.DOWN, Phone.FIRE);
        assertEquals(302, game.state);
        // Backing out of the confirm returns to 301 with gameMenuMode 0; from there, confirming
        // reaches the main menu, and a new game still starts.
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(301, game.state);
        assertEquals(0, game.gameMenuMode);
        Phone.press(Phone.UP, Phone.FIRE, Phone.SOFT_LEFT);
        Phone.waitFor(60);
        assertEquals(0, Phone.get("menuMode"));
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor(20);
    }

    @Test
    public void systemPauseShowsAndReturnsWithItsMusic() throws Exception {
        GameScreen game = play();
        // Hiding, showing and hiding again leaves the system pause (1000) with the music stopped.
        game.hideNotify();
        game.showNotify();
        game.hideNotify();
        assertEquals(1000, game.state);
        int time = timeLeft();
        Phone.press(Phone.FIRE, Phone.SOFT_LEFT);
        assertEquals(1000, game.state);
        assertEquals(time, timeLeft());
        assertFalse(MenuTest.playing());
        Player stopped = (Player) Phone.get("player");
        // Only the right soft key resumes play; it starts a fresh player and leaves the stopped
        // one closed.
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(30, game.state);
        assertTrue(MenuTest.playing());
        assertEquals(Player.CLOSED, stopped.getState());
    }

    @Test
    public void timeOutEndsTheGameAndWithoutPointsGoesToTheMenu() throws Exception {
        GameScreen game = play();
        // With three ticks left the clock runs out to state 40, and with no points the game goes
        // on to the menu.
        Phone.set("timeLeft", 3);
        Phone.waitFor(40);
        Phone.waitFor(60);
        assertEquals(0, Phone.get("menuMode"));
    }

    @Test
    public void itemsAddTimeClearUselessPipesAndShowThePath() throws Exception {
        GameScreen game = Phone.menu(8);
        Phone.chooseLevel(2, 2);
        int[][][] grid = (int[][][]) Phone.get("grid");
        int[][] useless = (int[][]) Phone.get("uselessPipes");
        // Key 1 opens the items; fire on the first item adds 300 to the clock.
        Phone.press(Phone.KEY1);
        int time = timeLeft();
        Phone.press(Phone.FIRE);
        assertEquals(time + 300, timeLeft(), 5);

        // The second item clears two of the first seven uselessPipes, 5 clears two of the next
        // seven, and a third use clears none.
        Phone.press(Phone.RIGHT, Phone.FIRE);
        assertEquals(2, cleared(grid, useless, 0));
        assertEquals(0, cleared(grid, useless, 7));
        Phone.press(Phone.KEY5);
        assertEquals(2, cleared(grid, useless, 0));
        assertEquals(2, cleared(grid, useless, 7));
        Phone.press(Phone.FIRE);
        assertEquals(4, cleared(grid, useless, 0) + cleared(grid, useless, 7));

        // The third item sets flowing, which must end within about ten seconds of polling.
        Phone.press(Phone.RIGHT, Phone.FIRE);
        assertTrue((Boolean) Phone.get("flowing"));
        for (int i = 0; i < 100 && (Boolean) Phone.get("flowing"); i++) {
            Phone.pause(100);
        }
        assertFalse((Boolean) Phone.get("flowing"));

        Phone.press(Phone.KEY1);
        Phone.connect();
        Phone.waitFor(45);
    }

    /**
     * Counts, among the seven cells starting at index from, those whose type has become 4.
     */
    static int cleared(int[][][] grid, int[][] cells, int from) {
        int count = 0;
        for (int i = from; i < from + 7; i++) {
            count += grid[cells[i][1]][cells[i][0]][0] == 4 ? 1 : 0;
        }
        return count;
    }
}
