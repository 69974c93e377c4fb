/*
 * Checks the opening music question and each main menu entry by pressing keys on a fresh emulated
 * phone. GameScreen fields are read through Phone, and the emulator's messages are caught to see
 * when the game asks the phone to open an address.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

public class MenuTest {

    /**
     * Holds the texts of all emulator messages; it is a Vector, so adds from the listener are
     * synchronized.
     */
    static final List<String> messages = new Vector<String>();

    static {
        Message.addListener((level, title, text, thrown) -> messages.add(text));
    }

    /**
     * True only while a player exists and is started, so a closed player or one never made counts
     * as silent.
     */
    static boolean playing() {
        Player player = (Player) Phone.get("player");
        return player != null && player.getState() == Player.STARTED;
    }

    static void requested() {
        // Polls up to 50 times at 20 ms, about a second, for a message, then expects exactly the
        // one address request and empties the list for the next check.
        for (int i = 0; i < 50 && messages.isEmpty(); i++) {
            Phone.pause(20);
        }
        assertEquals("[MIDlet requests that the device handle the following URL: http://wap.games.example]",
                messages.toString());
        messages.clear();
    }

    @Test
    public void startsToTheMainMenuWithEitherMusicChoice() throws Exception {
        GameScreen game = Phone.start(0);
        // Neither key is an answer, so the question stays up at state 300.
        Phone.press(Phone.KEY1, Phone.UP);
        assertEquals(300, game.state);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor(5);
        assertFalse(game.soundOn);
        assertFalse(playing());
        // KEY1 at state 5 still reaches the menu, and the player stays silent.
        Phone.press(Phone.KEY1);
        Phone.waitFor(60);
        assertEquals(0, Phone.get("menuMode"));
        assertFalse(playing());

        game = Phone.start(0);
        Phone.press(Phone.KEY5);
        Phone.waitFor(5);
        assertTrue(game.soundOn);
        assertTrue(playing());
        Phone.press(Phone.DOWN);
        Phone.waitFor(60);
        assertTrue(playing());
    }

    @Test
    public void mainMenuMovesAndWraps() throws Exception {
        GameScreen game = Phone.menu(0);
        // The menu has eight entries, 0 to 7. Up from 0 wraps to 7, and right from 7 wraps to 0.
        // Key 8 (56) and down step to 2, and left and key 2 (50) step back to 0.
        assertEquals(0, game.menuIndex);
        Phone.press(Phone.UP);
        assertEquals(7, game.menuIndex);
        Phone.press(Phone.RIGHT);
        assertEquals(0, game.menuIndex);
        Phone.press(56, Phone.DOWN);
        assertEquals(2, game.menuIndex);
        Phone.press(Phone.LEFT, 50);
        assertEquals(0, game.menuIndex);
    }

    @Test
    public void optionsTurnMusicOffAndOn() throws Exception {
        GameScreen game = Phone.menu(0);
        // Entry 2 opens the options. Left switches soundOn off at once, but the music keeps
        // playing until the left soft key leaves.
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.SOFT_LEFT);
        assertEquals(2, Phone.get("menuMode"));
        Phone.press(Phone.LEFT);
        assertFalse(game.soundOn);
        assertTrue(playing());
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(0, Phone.get("menuMode"));
        assertFalse(playing());

        Phone.press(Phone.FIRE, Phone.UP, Phone.KEY5);
        assertTrue(game.soundOn);
        assertTrue(playing());
        // Key 8 also switches music off here, and the right soft key leaves the options as well.
        Phone.press(Phone.FIRE, 56, Phone.SOFT_RIGHT);
        assertEquals(0, Phone.get("menuMode"));
        assertFalse(game.soundOn);
    }

    @Test
    public void helpPagesBothWaysAndBack() throws Exception {
        Phone.menu(0);
        // Up three times wraps from entry 0 to entry 5, the help; its pages run 0 to 3 and wrap
        // both ways.
        Phone.press(Phone.UP, Phone.UP, Phone.UP, Phone.SOFT_LEFT);
        assertEquals(4, Phone.get("menuMode"));
        int[] keys = {Phone.RIGHT, Phone.DOWN, 54, 56, Phone.LEFT, Phone.UP, 52, 50};
        int[] pages = {1, 2, 3, 0, 3, 2, 1, 0};
        for (int i = 0; i < keys.length; i++) {
            Phone.press(keys[i]);
            assertEquals(pages[i], Phone.get("helpPage"));
        }
        // Leaving help by either soft key puts helpPage back to 0.
        Phone.press(Phone.RIGHT, Phone.SOFT_LEFT);
        assertEquals(0, Phone.get("menuMode"));
        assertEquals(0, Phone.get("helpPage"));
        Phone.press(Phone.FIRE, Phone.LEFT, Phone.SOFT_RIGHT);
        assertEquals(0, Phone.get("menuMode"));
        assertEquals(0, Phone.get("helpPage"));
    }

    @Test
    public void aboutOpensAndGoesBack() throws Exception {
        GameScreen game = Phone.menu(0);
        Phone.press(Phone.UP, Phone.UP, Phone.SOFT_LEFT, Phone.SOFT_LEFT, Phone.FIRE);
        assertEquals(6, Phone.get("menuMode"));
        assertNotNull(game.creditsDialog);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(0, Phone.get("menuMode"));
        assertNull(game.creditsDialog);
    }

    @Test
    public void moreGamesAsksThePhoneForTheAddress() throws Exception {
        GameScreen game = Phone.menu(0);
        messages.clear();
        // Entry 3 requests the address, and the game stays on the menu at state 60.
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.SOFT_LEFT);
        requested();
        assertEquals(60, game.state);
    }

    @Test
    public void exitAsksThenOffersMoreGamesThenEnds() throws Exception {
        GameScreen game = Phone.menu(0);
        // Entry 7 asks to confirm (302) and the right soft key cancels. Confirming shows state
        // 303, where the left soft key requests the address and the right one ends the MIDlet and
        // its game thread.
        Phone.press(Phone.UP, Phone.SOFT_LEFT);
        assertEquals(302, game.state);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(60, game.state);
        Phone.press(Phone.FIRE, Phone.SOFT_LEFT);
        assertEquals(303, game.state);
        messages.clear();
        Phone.press(Phone.SOFT_LEFT);
        requested();
        assertEquals(303, game.state);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.thread.join(2000);
        assertFalse(Phone.thread.isAlive());
        assertNotSame(Phone.midlet, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void dialogWrapsLinesWiderThanTheScreen() throws Exception {
        Phone.start(0);
        // Forty wide characters and a bar are far wider than a 240 pixel line, so render must wrap
        // them.
        Dialog dialog = new Dialog("一二三四五六七八九十一二三四五六七八九十一二三四五六七八九十一二三四五六七八九十|");
        Image image = Image.createImage(240, 320);
        Graphics g = image.getGraphics();
        dialog.render(g);
        int[] edges = new int[320 * 4];
        // Reads two-pixel columns at each edge, the left into the first 640 slots and the right
        // into the rest; any non-black pixel there means text reached the edge.
        image.getRGB(edges, 0, 2, 0, 0, 2, 320);
        image.getRGB(edges, 640, 2, 238, 0, 2, 320);
        int lit = 0;
        for (int rgb : edges) {
            lit += (rgb & 0XFFFFFF) != 0 ? 1 : 0;
        }
        assertEquals(0, lit);
    }
}
