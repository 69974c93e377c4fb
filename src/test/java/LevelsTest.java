/*
 * Drives whole levels through the Phone helper. Each of the nine stage and level pairs picked from
 * level select is won by turning its correctPath. A saved progress of 4 opens only stage 1 and
 * level 1. A run through all nine levels checks the summed score and the saved progress.
 */
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class LevelsTest {

    @Test
    public void everyLevelChosenFromLevelSelectCanBeWon() throws Exception {
        for (int stage = 0; stage < 3; stage++) {
            for (int level = 0; level < 3; level++) {
                // Progress 8 makes level select offer all nine pairs, which these loops need.
                Phone.menu(8);
                Phone.chooseLevel(stage, level);
                assertEquals(stage, Phone.get("stage"));
                assertEquals(level, Phone.get("level"));
                Phone.connect();
                Phone.waitFor(45);
            }
        }
    }

    @Test
    public void levelSelectOffersOnlyTheSavedProgress() throws Exception {
        GameScreen game = Phone.menu(4);
        // Down goes to level select and the left soft key opens it; up wraps the stage list to its
        // last open entry, stage 1, and down wraps back to 0.
        Phone.press(Phone.DOWN, Phone.SOFT_LEFT, Phone.UP);
        assertEquals(1, Phone.get("stage"));
        Phone.press(Phone.DOWN);
        assertEquals(0, Phone.get("stage"));
        // In stage 1 only levels 0 and 1 are open, so up from 0 lands on 1.
        Phone.press(Phone.UP, Phone.SOFT_LEFT, Phone.UP);
        assertEquals(1, Phone.get("level"));
        Phone.press(Phone.DOWN);
        assertEquals(0, Phone.get("level"));
        Phone.press(Phone.SOFT_RIGHT, Phone.SOFT_RIGHT);
        assertEquals(0, Phone.get("menuMode"));
        assertEquals(60, game.state);
    }

    @Test
    public void wholeGameWinsEveryBuildingToTheNameEntry() throws Exception {
        GameScreen game = Phone.menu(0);
        Phone.startGame();
        int expected = 0;
        for (int stage = 0; stage < 3; stage++) {
            for (int level = 0; level < 3; level++) {
                Phone.waitFor(30);
                assertEquals(stage * 3 + level, (Integer) Phone.get("stage") * 3 + (Integer) Phone.get("level"));
                Phone.connect();
                Phone.waitFor(45);
                // A level's score is timeLeft cut to tens plus levelBonus; for example, 437 left
                // with a bonus of 100 adds 530.
                expected += (Integer) Phone.get("timeLeft") / 10 * 10 + (Integer) Phone.get("levelBonus");
                while (game.state == 45) {
                    Phone.press(Phone.FIRE);
                }
                Phone.waitFor(52);
                Phone.press(Phone.FIRE);
                // After a stage's third level, two more screens, states 50 and 55, each wait for
                // fire.
                if (level == 2) {
                    Phone.waitFor(50);
                    Phone.press(Phone.FIRE);
                    Phone.waitFor(55);
                    Phone.press(Phone.FIRE);
                }
            }
        }
        Phone.waitForNameEntry();
        assertEquals(expected, Phone.get("totalScore"));
        RecordStore store = RecordStore.openRecordStore("level", false);
        assertEquals(9, new DataInputStream(new ByteArrayInputStream(store.getRecord(1))).readInt());
        store.closeRecordStore();
    }
}
