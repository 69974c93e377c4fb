/*
 * Holds the font and line height shared by the screens, the soft key drawing, and a call that
 * opens a web page through the running MIDlet.
 */
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/*
 * What the screens share: the font, the soft key labels and the games address.
 */
public final class Ui {

    public static final Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static final int lineHeight = font.getHeight();
    /**
     * Set by GameMid.startApp; openLink needs it set first.
     */
    static GameMid midlet;

    public static void drawSoftKeys(Graphics g, String left, String right) {
        g.setFont(font);
        g.setColor(0XFFFFFF);
        // Labels are anchored to the bottom corners of the 240x320 screen.
        g.drawString(left, 0, 320, Graphics.BOTTOM | Graphics.LEFT);
        g.drawString(right, 240, 320, Graphics.BOTTOM | Graphics.RIGHT);
    }

    public static void openLink() {
        try {
            midlet.platformRequest("http://wap.games.example");
        } catch (ConnectionNotFoundException ex) {
            ex.printStackTrace();
        }
    }
}
