/*
 * Lays out the dialog text once in setText and paints it on every render call on a 240x320 screen.
 * setText splits the text at each '|', then cuts any piece wider than 230 pixels into character
 * chunks (not at word breaks). render centres the image and lines vertically and draws the soft
 * key labels at the bottom edge.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * A full-screen message on black: an optional image, lines of text ('|' starts a
 * new one, a line wider than the screen wraps) and the two soft key labels.
 */
public final class Dialog {

    private final Vector lines = new Vector();
    private String leftKey = "";
    private String rightKey = "";
    private Image image;

    public Dialog() {
    }

    public Dialog(String text) {
        setText(text);
    }

    public final void setText(String text) {
        lines.removeAllElements();
        int start = 0;
        // Running i up to text.length() lets the end of the string close the last line, so empty
        // text still yields one empty line.
        for (int i = 0; i <= text.length(); i++) {
            if (i == text.length() || text.charAt(i) == '|') {
                String line = text.substring(start, i);
                while (Ui.font.stringWidth(line) > 230) {
                    int end = line.length() - 1;
                    // The chunk is shortened one character at a time until it fits, but never
                    // below one character, so a single very wide glyph is still emitted.
                    while (end > 1 && Ui.font.substringWidth(line, 0, end) > 230) {
                        end--;
                    }
                    lines.addElement(line.substring(0, end));
                    line = line.substring(end);
                }
                lines.addElement(line);
                start = i + 1;
            }
        }
    }

    public final void setSoftKeys(String left, String right) {
        leftKey = left;
        rightKey = right;
    }

    public final void setImage(String path) {
        try {
            // On failure the field keeps whatever image it held before.
            image = Image.createImage(path);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    public final void render(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(0X000000);
        g.fillRect(0, 0, 240, 320);
        g.setFont(Ui.font);

        int height = lines.size() * (Ui.lineHeight + 4);
        if (image != null) {
            height += image.getHeight() + 10;
        }
        // One line height is left out of the space for the soft keys; e.g. three lines at height
        // 14 give 3*18=54, so y=(320-14-54)/2=126.
        int y = (320 - Ui.lineHeight - height) / 2;
        if (image != null) {
            g.drawImage(image, 120, y, Graphics.TOP | Graphics.HCENTER);
            y += image.getHeight() + 10;
        }

        g.setColor(0XFFFFFF);
        for (int i = 0; i < lines.size(); i++) {
            g.drawString((String) lines.elementAt(i), 120, y, Graphics.TOP | Graphics.HCENTER);
            y += Ui.lineHeight + 4;
        }
        Ui.drawSoftKeys(g, leftKey, rightKey);
    }
}
