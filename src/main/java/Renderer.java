/*
 * Paints a black screen with a blinking question and yes/no soft-key labels, counts frames in
 * update, and in onKey stores the sound choice on the shared GameScreen before calling its
 * resetGame.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/*
 * The opening screen (state 300): asks whether to play music, then opens the title.
 */
public final class Renderer {

    private final int width;
    private final int height;
    private final GameScreen screen;
    private int frame;

    public Renderer(int width, int height, GameScreen screen) {
        this.width = width;
        this.height = height;
        this.screen = screen;
    }

    public final void draw(Graphics g) {
        g.setClip(0, 0, width, height);
        g.setColor(0X000000);
        g.fillRect(0, 0, width, height);
        g.setFont(Ui.font);
        // The prompt is drawn on frames 0, 3, 6 and so on, so it blinks.
        if (frame % 3 == 0) {
            g.setColor(0XFFFFFF);
            g.drawString("是否开启音乐？", width / 2, height / 2, Graphics.BOTTOM | Graphics.HCENTER);
        }
        Ui.drawSoftKeys(g, "是", "否");
    }

    public final void update() {
        frame++;
    }

    /**
     * The left soft key, fire and 5 mean yes, and the right soft key means no; any other key
     * returns early and leaves this screen up.
     */
    public final void onKey(int keyCode) {
        switch (keyCode) {
            case -6:
            case -5:
            case Canvas.KEY_NUM5:
                screen.soundOn = true;
                break;
            case -7:
                screen.soundOn = false;
                break;
            default:
                return;
        }
        screen.resetGame();
    }
}
