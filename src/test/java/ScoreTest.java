/*
 * Fills the high score table through the name entry after a forced time-out. Checks the table's
 * order and its ten slots, how a blank name is handled, and what a new ScoreTable reads back.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

public class ScoreTest {

    // From the main menu: a game lost on time with these points, to the name entry.
    static void loseWith(int points) {
        // Zero time with points set ends the game (40); fire then brings up the name form.
        Phone.startGame();
        Phone.set("totalScore", points);
        Phone.set("timeLeft", 0);
        Phone.waitFor(40);
        Phone.press(Phone.FIRE);
        Phone.waitForNameEntry();
    }

    static void answer(String name, String command) {
        ((TextField) Phone.get("nameField")).setString(name);
        // Calls the screen's command handler directly, as the form's listener would, with the name
        // already typed.
        Phone.game.commandAction((Command) Phone.get(command), (Form) Phone.get("nameForm"));
    }

    static void assertTable(ScoreTable table, String[] names, int[] points) {
        assertArrayEquals(names, table.names);
        assertArrayEquals(points, table.points);
    }

    @Test
    public void namesEnteredShowInTheTableMostPointsFirst() throws Exception {
        GameScreen game = Phone.menu(0);
        loseWith(500);
        answer("ANN", "okCommand");
        Phone.waitFor(60);
        loseWith(900);
        answer("BOB", "okCommand");
        Phone.waitFor(60);
        // Four ups wrap from entry 0 to entry 4, the table (menuMode 3).
        Phone.press(Phone.UP, Phone.UP, Phone.UP, Phone.UP, Phone.SOFT_LEFT);
        assertEquals(3, Phone.get("menuMode"));
        // The table has ten slots with the most points first, and unused slots hold a blank name
        // and 0. A new ScoreTable reads the same, so the entries are stored.
        String[] names = {"BOB", "ANN", "", "", "", "", "", "", "", ""};
        int[] points = {900, 500, 0, 0, 0, 0, 0, 0, 0, 0};
        assertTable((ScoreTable) Phone.get("scores"), names, points);
        assertTable(new ScoreTable(), names, points);
        // The left soft key and fire keep the table up; only the right soft key leaves it.
        Phone.press(Phone.SOFT_LEFT, Phone.FIRE);
        assertEquals(3, Phone.get("menuMode"));
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(0, Phone.get("menuMode"));
        assertEquals(60, game.state);
    }

    @Test
    public void emptyNameIsNotTakenAndBackLeavesTheTable() throws Exception {
        GameScreen game = Phone.menu(0);
        loseWith(700);
        // A blank name keeps the form up, and back leaves without storing CAT.
        answer("  ", "okCommand");
        Phone.pause(300);
        assertSame(Phone.get("nameForm"), Phone.midlet.display.getCurrent());
        answer("CAT", "backCommand");
        Phone.waitFor(60);
        assertTable(new ScoreTable(), new String[] {"", "", "", "", "", "", "", "", "", ""}, new int[10]);
    }

    @Test
    public void theEleventhEntryDropsTheLowest() throws Exception {
        Phone.start(0);
        ScoreTable table = new ScoreTable();
        for (int i = 1; i <= 11; i++) {
            // Points are (i mod 6) times 100 plus i, so P11 gets 511 and P6 only 6, the lowest,
            // which the eleventh add pushes out.
            table.add("P" + i, (i % 6) * 100 + i);
        }
        table.connect();
        table.finish();
        assertTable(new ScoreTable(),
                new String[] {"P11", "P5", "P10", "P4", "P9", "P3", "P8", "P2", "P7", "P1"},
                new int[] {511, 505, 410, 404, 309, 303, 208, 202, 107, 101});
    }
}
