/*
 * Runs a 240×320 pipe-rotating puzzle game on a MIDP Canvas. One thread's run loop advances the
 * current screen about every 100 ms and repaints it, while keyPressed and paint branch on the same
 * state code. Screen changes that need resources pass through state 10: the caller sets fromState
 * and toState, and the next tick frees the old screen's images and music, loads the new ones and
 * then switches state. During play, grid holds each cell's pipe type and rotation; keys rotate
 * cells or spend items, and every tick traceFlow and tracePath follow the flow from startCell to
 * test whether all three left-edge targets are reached with no branch stopping on the board.
 * Finished levels turn leftover time and a bonus into totalScore, progress is kept in a record
 * store, and a finished run ends in a name form whose entry goes to a score table.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

/*
 * Key codes used below: -6 left soft key, -7 right soft key,
 * -1 up, -2 down, -3 left, -4 right, -5 fire.
 */
public final class GameScreen extends Canvas implements Runnable, CommandListener {

    /**
     * Owning MIDlet: quit calls its destroyApp, and the name-entry path switches its display
     * between this canvas and the name form.
     */
    private GameMid midlet;
    private Thread thread;
    /**
     * Ends the run loop once set; run then calls quit after the tick that is in progress finishes.
     */
    public boolean exiting;
    private Form nameForm;
    private TextField nameField;
    private Command okCommand;
    private Command backCommand;
    /**
     * Screen code read by paint, keyPressed and run: 5 title, 10 loading transition, 20 level
     * intro, 30 play, 40 game over, 45 story, 50 stage won, 52 score tally, 55 stage picture, 60
     * menus, 70 pause overlay, 80 name entry, 300 renderer, 301 in-game menu, 302 exit confirm,
     * 303 the dialog after exit is confirmed, 1000 system pause.
     */
    public int state;
    /**
     * Screen being left during a state 10 transition; run uses it to choose what to free before it
     * loads toState.
     */
    private int fromState;
    /**
     * Screen to build during a state 10 transition; run loads its resources and, for most codes,
     * then sets state to it.
     */
    private int toState;
    /**
     * Building index 0–2; it selects the level data in loadLevelAssets, the story lines, the stage
     * picture and the level bonus.
     */
    private int stage;
    /**
     * Level within the stage, 0–2 while playing; after the third level's story it becomes 3 for a
     * moment, which makes the tally screen go on to the stage-won screen instead of loading
     * another level.
     */
    private int level;
    /**
     * Furthest level reached, stored as stage*3+level and saved to the record store; 0 allows only
     * the first level, and finishing stage 1 level 2 raises it to 1*3+3 = 6, which opens stage 2.
     */
    private int unlockedLevel;
    /**
     * Highest selectable stage or level, written by paint in menu modes 1 and 5 and read by
     * keyPressed to wrap the selection, so a key press sees the value from the most recent
     * repaint.
     */
    private int maxLevel;
    /**
     * Sub-screen inside state 60: 0 main list, 1 stage select, 2 settings, 3 score list, 4 help
     * pages, 5 level select, 6 credits.
     */
    private int menuMode;
    /**
     * Main-menu entry 0–7, wrapped at both ends by keyPressed; drawMainMenu shows only the label
     * of this entry.
     */
    public int menuIndex;
    /**
     * Small proportional font set at the start of every paint.
     */
    public final Font font;

    /**
     * Four help pages of lines; the menu help screen pages through all of them with helpPage, and
     * the level intro (state 20) draws pages 2 and 3 one after the other.
     */
    private final String[][] helpText = {
            {"背景故事：", "一个空调修理工在某", "日进入一大厦修理空", "调，他突发奇想要对", "大厦里的美女们进行",
                    "一场恶作剧。"},
            {"游戏规则：", "在游戏规定时间内，", "连接所有管道，使其", "形成一个通路对大美", "女们进行恶作剧。"},
            {"操作说明：", "2上 8下 4左 6右或", "导航方向键控制光标", "移动5键或导航键中", "键为旋转管道，1键", "为在游戏界面和道具", "栏之间的切换。"},
            {"左软键:确定/主菜单", "右软键:返回/暂停"}
    };
    /**
     * Story lines indexed [stage][level][line]; state 45 shows one line per key press, so level 0
     * of a stage, which has two lines, needs two presses and the others need three.
     */
    private final String[][][] storyText = {
            {
                    {"哎呀，怎么回事，怎么", "忽然有风吹出来了呢？"},
                    {"风忽然又大了，又走光", "了唉，是不是有人捣鬼", "呀！"},
                    {"怎么见人啊，衣服都被", "吹跑了，只剩下内衣我", "怎么出去啊。"},
            },
            {
                    {"啊！怎么搞的裙子被吹", "起来了，不会是有人在", "恶作剧吧。"},
                    {"我的小裤裤，还好没有", "别的同事，要不然就羞", "死人了。"},
                    {"啊，风怎么这么大，全", "暴光了，人家不玩了，", "羞死我了。"}
            },
            {
                    {"空调不是坏了吗？怎么", "还会有风，肯定是有人", "在捣乱。"},
                    {"哇！风不会在变大吧，", "要是被人看到了吧，那", "真是糗死了。"},
                    {"啊！只剩内衣了。这个", "样子一会要是有人进来", "我怎么办啊。"}
            }
    };

    /**
     * Title background, drawn only in state 5 and dropped by releaseTitleImage.
     */
    private Image menuBackground;
    /**
     * Background shared by the menu help page and the score tally screen; releaseMenuAssets clears
     * it and the transition into state 52 loads it again.
     */
    private Image helpImage;
    /**
     * Images menu0 to menu4: index 0 is the background of the main, stage and level menus, and 1
     * to 3 are the animation frames cycled by drawMainMenu.
     */
    private Image[] menuImages;

    /**
     * Play-area background, drawn first by drawBoard so everything else lands on top of it.
     */
    private Image sceneImage;
    /**
     * Cursor frame over the selected cell, also used as the selector box in the item bar.
     */
    private Image targetImage;
    /**
     * Board rows of the three targets on the left edge; a flow that leaves column 0 to the left on
     * one of these rows marks that target as reached.
     */
    private int[] cellRows = new int[3];
    /**
     * Horizontal strip of 44-pixel frames drawn for each target; unreached targets show the first
     * frame, reached ones cycle through frames 0–2.
     */
    private Image shanImage;
    /**
     * Cursor column 0–9 and row 0–11; the allowed columns depend on the row and the allowed rows
     * on the column, enforced by the key handlers and updateCursor.
     */
    private int cursorCol = 0;
    private int cursorRow = 0;
    /**
     * Images of pipe type 0 by rotation; it has two because that type has only rotations 0 and 1.
     */
    private Image[] pieImages0;
    /**
     * Images of pipe type 1, one per rotation 0–3.
     */
    private Image[] pieImages1;
    /**
     * Images of pipe type 2, one per rotation 0–3.
     */
    private Image[] pieImages2;
    /**
     * Images of the fixed type 5 cell, chosen by its rotation.
     */
    private Image[] windImages;
    /**
     * Images of the fixed type 6 cell, chosen by its rotation.
     */
    private Image[] nailImages;
    /**
     * Two frames that alternate under the character in the story screen.
     */
    private Image[] airImages;
    /**
     * Character frames: 0 during intro, play and pause, 1 and 2 alternating in the story, 3
     * replacing both late in a stage's third-level story.
     */
    private Image[] girlImages;
    /**
     * Item icons for extra time, clearing pipes and the hint, in that order, matching itemIndex
     * 0–2.
     */
    private Image[] itemImages;
    /**
     * Stage-won image, loaded only for state 50 and dropped when leaving it.
     */
    private Image winImage;
    /**
     * Game-over image, loaded only for state 40 and dropped when leaving it.
     */
    private Image overImage;
    /**
     * Stage picture for state 55, chosen by stage and dropped when leaving it.
     */
    private Image picImage;

    /**
     * One flag per cellRows entry, rebuilt every play tick by checkWinCondition; drawBoard
     * animates the targets whose flag is set.
     */
    private boolean[] targetFound = new boolean[3];
    // Each cell holds {pipe type, rotation}.
    private int[][][] grid = new int[12][10][4];
    /**
     * {column, row} pairs from the level's table; markRandomBlocks picks from entries 0–6 on the
     * first clear item and from 7–13 on any later one.
     */
    private int[][] uselessPipes;
    /**
     * {column, row, rotation} entries drawn by the hint animation in place of the grid.
     */
    private int[][] correctPath;
    /**
     * {direction, column, row} of the first cell the flow enters, in the same layout as
     * traceFlow's info.
     */
    private int[] startCell;
    /**
     * Extra-time items left in this level; each adds 300 to timeLeft.
     */
    private int timeItems;
    /**
     * Clear items left; each empties two cells listed in uselessPipes.
     */
    private int clearItems;
    /**
     * Hint items left; each starts the solution animation.
     */
    private int hintItems;

    /**
     * Line index in the story screen and page index in the menu help screen; both reset it to 0
     * when they are left.
     */
    private int helpPage = 0;
    private Random random;
    /**
     * Counter whose meaning depends on state: blink and animation timer on the title and menu,
     * target sprite frame 0–2 during play and story, and countdown for states 40, 50 and 55, where
     * a key jumps it to the limit.
     */
    private int frame;
    /**
     * Counts hint-animation paints in state 30 and story ticks in state 45.
     */
    private int animFrame;
    /**
     * Loading progress; each load or release step increments it and repaints so the loading dots
     * move, and run clears it when the transition ends.
     */
    private int tick;
    /**
     * Remaining time in run ticks, shown divided by 10, so 3000 shows as 300; in state 52 it is
     * drained into the score.
     */
    private int timeLeft;
    /**
     * Points added when a level's story finishes: 500, 800 or 1000 by stage.
     */
    private int levelBonus;
    /**
     * Run total; game over opens name entry only when it is above 0.
     */
    private int totalScore;
    /**
     * When true, left and right move the item selector, fire uses an item, up and down leave the
     * cursor alone, and the cursor frame is hidden.
     */
    private boolean itemMode = false;
    /**
     * Set after the first clear item so the second one draws from the other half of uselessPipes.
     */
    private boolean clearUsed = false;
    /**
     * True while the hint animation runs; paint then draws the solution instead of the grid.
     */
    private boolean flowing = false;
    /**
     * Selected item 0–2; key presses can push it to −1 or 3 until updateCursor wraps it on the
     * next tick.
     */
    private int itemIndex = 0;
    /**
     * Sound flag; resumeMusic starts nothing while it is false.
     */
    public boolean soundOn = true;
    /**
     * The one Player in use; playTrack replaces it and releasePlayer closes it.
     */
    private Player player;
    /**
     * Score table read by the score list; created by loadMenuAssets and dropped by
     * releaseMenuAssets.
     */
    private ScoreTable scores;
    /**
     * Open only inside saveProgress and loadProgress, which set it back to null when done.
     */
    private RecordStore recordStore;
    /**
     * End state of every flow branch traced in one check; checkWinCondition reads and then empties
     * it.
     */
    private Vector flowQueue;
    /**
     * Marks of [row][column][direction] already traced in the current check; direction runs 1–4,
     * so the last dimension has 5 slots.
     */
    private boolean[][][] flowTraced;

    /**
     * When set, leaving the menu through a transition frees the menu assets.
     */
    public boolean paused = false;
    /**
     * Drawn and updated in state 300, and keys pressed in that state are passed to it.
     */
    public Renderer renderer;
    /**
     * In-game menu page: 0 label list, 1 options dialog, 2 help dialog, 3 return-to-menu
     * confirmation.
     */
    public int gameMenuMode = 0;
    /**
     * Labels indexed by gameMenuCursor; handleGameMenuKey acts on indexes 0–4 in this order.
     */
    public String[] gameMenuLabels = { "继续游戏", "设置", "游戏帮助", "返回主菜单", "退出游戏" };
    /**
     * Highlighted label, wrapped over the label count by handleGameMenuKey.
     */
    public int gameMenuCursor = 0;
    /**
     * Dialogs are created when their screen opens and mostly cleared when it closes.
     */
    public Dialog optionsDialog;
    public Dialog helpDialog;
    public Dialog mainMenuDialog;
    public Dialog exitDialog;
    /**
     * State to return to when the exit confirmation is declined.
     */
    public int stateBeforeExit = -1;
    public Dialog moreGamesDialog;
    public Dialog creditsDialog;
    /**
     * State to return to from the system pause screen.
     */
    public int stateBeforePause = -1;

    /**
     * Builds the canvas in full-screen mode and leaves it in state 300 through initRenderer; the
     * game loop does not run until startThread, and resetGame moves to the title.
     */
    public GameScreen(GameMid midlet) {
        exiting = false;
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        this.midlet = midlet;
        setFullScreenMode(true);
        random = new Random();
        initRenderer();
    }

    /**
     * Prepares the title screen: loads its background and menu track, starts the track if sound is
     * on, clears the transition codes and counters, and reads saved progress. loadMenuImage must
     * come before resumeMusic because it creates the player that resumeMusic starts.
     */
    public final void resetGame() {
        loadMenuImage();
        resumeMusic();
        state = 5;
        fromState = 0;
        toState = 0;
        frame = 0;
        animFrame = 0;
        tick = 0;
        loadProgress();
    }

    /**
     * Draws text with a one-pixel outline by drawing four copies shifted left, up, right and down
     * in outlineColor, then the text itself in fillColor on top; the Graphics color is left as
     * fillColor.
     */
    public final void drawOutlinedText(Graphics g, String text, int x, int y,
            int anchor, int outlineColor, int fillColor) {
        g.setColor(outlineColor);

        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x, y - 1, anchor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x, y + 1, anchor);

        g.setColor(fillColor);
        g.drawString(text, x, y, anchor);
    }

    /**
     * Starts the game loop on a new thread; exiting must still be false or run ends at once and
     * quits.
     */
    public final void startThread() {
        thread = new Thread(this);
        thread.start();
    }

    /**
     * Called when the canvas leaves the screen; state 1000 has no branch in run, so time and the
     * win check stop until handlePauseKey restores the saved state.
     */
    @Override
    public final void hideNotify() {
        pauseGame();
    }

    @Override
    public final void showNotify() {
    }

    /**
     * Sets exiting so run's loop ends, drops the thread reference and asks the MIDlet to destroy
     * itself; if that throws, the exception is printed and midlet is kept.
     */
    private void quit() {
        exiting = true;
        thread = null;
        try {
            midlet.destroyApp(true);
            midlet = null;
        } catch (MIDletStateChangeException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Loads the title background, then prepares the looping menu track without starting it; a
     * failed image load is printed and leaves menuBackground as it was.
     */
    private void loadMenuImage() {
        try {
            menuBackground = Image.createImage("/menu0.png");
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        playTrack(0);
    }

    /**
     * Frees the title screen during the transition out of state 5; the tick bumps between repaints
     * move the loading dots.
     */
    private void releaseTitleImage() {
        releasePlayer();
        repaint();
        tick++;
        repaint();
        tick++;
        menuBackground = null;
        tick++;
        repaint();
        tick++;
        repaint();
    }

    /**
     * Builds what state 60 draws: the menu track (prepared, not started), the score table, five
     * menu images and the help background, bumping tick and repainting after each. An IOException
     * stops the loop, so the later images stay null.
     */
    private void loadMenuAssets() {
        playTrack(0);
        scores = new ScoreTable();
        frame = 0;
        menuImages = new Image[5];

        try {
            for (int i = 0; i < menuImages.length; i++) {
                menuImages[i] = Image.createImage("/menu" + i + ".png");
                tick++;
                repaint();
            }
            helpImage = Image.createImage("/help.png");
            tick++;
            repaint();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Frees the menu track, score table, menu images and help background, repainting between steps
     * so the loading screen keeps moving.
     */
    private void releaseMenuAssets() {
        releasePlayer();
        scores = null;
        menuImages = null;
        tick++;
        repaint();
        helpImage = null;
        tick++;
        repaint();
    }

    /**
     * Loads the play screen for stage and level: the shared images first, then that level's
     * character frames, target rows, grid, start cell, item counts, time limit and path tables,
     * then resets the per-level flags. Called by run in state 10 for toState 20 and 30; each group
     * bumps tick and repaints so loading animates.
     */
    private void loadLevelAssets() {
        // Only prepares the level track; keyPressed starts it when a pipe is rotated.
        playTrack(1);
        try {
            sceneImage = Image.createImage("/scene.png");
            tick++;
            repaint();
            targetImage = Image.createImage("/target.png");
            tick++;
            repaint();
            shanImage = Image.createImage("/shan.png");
            tick++;
            repaint();
            pieImages0 = new Image[2];
            pieImages0[0] = Image.createImage("/pie00.png");
            pieImages0[1] = Image.createImage("/pie01.png");
            tick++;
            repaint();
            pieImages1 = new Image[4];
            pieImages1[0] = Image.createImage("/pie10.png");
            pieImages1[1] = Image.createImage("/pie11.png");
            pieImages1[2] = Image.createImage("/pie12.png");
            pieImages1[3] = Image.createImage("/pie13.png");
            tick++;
            repaint();
            pieImages2 = new Image[4];
            pieImages2[0] = Image.createImage("/pie20.png");
            pieImages2[1] = Image.createImage("/pie21.png");
            pieImages2[2] = Image.createImage("/pie22.png");
            pieImages2[3] = Image.createImage("/pie23.png");
            tick++;
            repaint();
            windImages = new Image[2];
            windImages[0] = Image.createImage("/wind0.png");
            windImages[1] = Image.createImage("/wind1.png");
            tick++;
            repaint();
            nailImages = new Image[2];
            nailImages[0] = Image.createImage("/nail0.png");
            nailImages[1] = Image.createImage("/nail1.png");
            tick++;
            repaint();
            airImages = new Image[2];
            airImages[0] = Image.createImage("/air1.png");
            airImages[1] = Image.createImage("/air2.png");
            tick++;
            repaint();
            itemImages = new Image[3];
            itemImages[0] = Image.createImage("/item0.png");
            itemImages[1] = Image.createImage("/item1.png");
            itemImages[2] = Image.createImage("/item2.png");
            tick++;
            repaint();
            girlImages = new Image[4];
            // The outer switch picks the building and the inner one the level; each level case
            // sets every level field used during play.
            switch (stage) {
                case 0:
                    switch (level) {
                        case 0:
                            girlImages[0] = Image.createImage("/girl1_1.png");
                            girlImages[1] = Image.createImage("/girl1_2.png");
                            girlImages[2] = Image.createImage("/girl1_3.png");
                            girlImages[3] = Image.createImage("/girl1_6.png");
                            // Targets on rows 1, 6 and 10; the flow has to leave column 0 to the
                            // left on all three.
                            cellRows[0] = 1;
                            cellRows[1] = 6;
                            cellRows[2] = 10;
                            // Rows 0–4 hold empty type 4 cells in columns 6–9, so the playable
                            // area is L-shaped; column 9 of rows 5 and 6 holds the fixed type 5
                            // and 6 cells.
                            grid = new int[][][]{
                                {{1, 3}, {1, 0}, {1, 3}, {0, 0}, {1, 2}, {1, 3}, {4, 4}, {4, 4}, {4, 4}, {4, 4}},
                                {{0, 1}, {1, 2}, {0, 0}, {1, 0}, {0, 1}, {0, 0}, {4, 4}, {4, 4}, {4, 4}, {4, 4}},
                                {{0, 0}, {0, 1}, {1, 3}, {1, 3}, {1, 1}, {2, 0}, {4, 4}, {4, 4}, {4, 4}, {4, 4}},
                                {{1, 1}, {2, 2}, {1, 2}, {1, 0}, {1, 3}, {0, 1}, {4, 4}, {4, 4}, {4, 4}, {4, 4}},
                                {{1, 1}, {1, 0}, {0, 1}, {0, 0}, {0, 0}, {0, 0}, {4, 4}, {4, 4}, {4, 4}, {4, 4}},
                                {{0, 1}, {1, 0}, {0, 1}, {1, 3}, {1, 3}, {1, 3}, {1, 1}, {0, 0}, {1, 0}, {5, 1}},
                                {{0, 1}, {1, 3}, {0, 0}, {1, 3}, {0, 1}, {2, 2}, {1, 1}, {1, 2}, {1, 3}, {6, 0}},
                                {{1, 1}, {0, 0}, {1, 2}, {1, 1}, {0, 1}, {1, 3}, {0, 1}, {2, 1}, {1, 1}, {0, 1}},
                                {{0, 1}, {2, 3}, {1, 2}, {2, 1}, {1, 1}, {2, 3}, {1, 2}, {1, 0}, {2, 2}, {1, 1}},
                                {{1, 1}, {1, 2}, {1, 2}, {0, 1}, {1, 1}, {0, 0}, {0, 0}, {1, 2}, {0, 1}, {1, 2}},
                                {{0, 1}, {0, 1}, {1, 3}, {0, 0}, {0, 0}, {1, 2}, {1, 3}, {1, 1}, {0, 0}, {0, 1}},
                                {{1, 2}, {1, 2}, {0, 1}, {2, 0}, {1, 1}, {1, 3}, {0, 0}, {0, 1}, {1, 1}, {1, 1}}};
                            // The flow starts moving left into column 8 of row 5, beside the type
                            // 5 cell at grid[5][9], which has rotation 1; in the levels where that
                            // cell has rotation 0 the start is {4, 9, 7}, moving down into row 7
                            // of column 9.
                            startCell = new int[]{1, 8, 5};
                            timeItems = 0;
                            clearItems = 1;
                            hintItems = 0;
                            // 3000 ticks, shown as 300 on the board.
                            timeLeft = 3000;
                            // Both tables must describe this grid: uselessPipes lists cells off
                            // the solution, and correctPath lists the solution's cells and
                            // rotations.
                            uselessPipes = LookupTables.uselessPipes1_1;
                            correctPath = LookupTables.correctPath1_1;
                            break;
                        case 1:
                            girlImages[0] = Image.createImage("/girl1_1.png");
                            girlImages[1] = Image.createImage("/girl1_4.png");
                            girlImages[2] = Image.createImage("/girl1_5.png");
                            girlImages[3] = Image.createImage("/girl1_6.png");
                            cellRows[0] = 0;
                            cellRows[1] = 4;
                            cellRows[2] = 8;
                            grid = new int[][][]{
                                {{1, 3}, {0, 0}, {0, 0}, {0, 1}, {1, 1}, {1, 0}, {4, 4}, {4, 4}, {4, 4}, {4, 4}},
                                {{0, 0}, {1, 1}, {1, 0}, {1, 0}, {0, 1}, {2, 2}, {4, 4}, {4, 4}, {4, 4}, {4, 4}},
                                {{1, 0}, {1, 1}, {0, 0}, {1, 3}, {1, 1}, {1, 2}, {4, 4}, {4, 4}, {4, 4}, {4, 4}},
                                {{0, 0}, {1, 2}, {1, 2}, {2, 3}, {1, 3}, {1, 1}, {4, 4}, {4, 4}, {4, 4}, {4, 4}},
                                {{1, 1}, {1, 2}, {1, 1}, {1, 0}, {1, 0}, {1, 0}, {4, 4}, {4, 4}, {4, 4}, {4, 4}},
                                {{1, 1}, {1, 0}, {0, 1}, {0, 0}, {1, 0}, {1, 3}, {1, 1}, {1, 0}, {1, 0}, {6, 1}},
                                {{1, 0}, {1, 3}, {1, 0}, {0, 0}, {1, 1}, {2, 2}, {1, 1}, {2, 2}, {1, 3}, {5, 1}},
                                {{0, 0}, {1, 1}, {2, 0}, {1, 1}, {1, 1}, {1, 3}, {1, 1}, {1, 1}, {1, 1}, {0, 0}},
                                {{1, 1}, {1, 1}, {0, 0}, {1, 1}, {1, 1}, {1, 3}, {0, 1}, {1, 0}, {0, 0}, {1, 1}},
                                {{0, 1}, {0, 1}, {1, 2}, {1, 1}, {0, 0}, {1, 0}, {1, 0}, {1, 0}, {1, 0}, {1, 2}},
                                {{1, 1}, {1, 1}, {0, 1}, {0, 0}, {1, 0}, {1, 2}, {0, 0}, {1, 1}, {1, 1}, {2, 0}},
                                {{0, 0}, {1, 2}, {1, 0}, {1, 1}, {1, 2}, {1, 3}, {1, 0}, {1, 2}, {0, 1}, {1, 1}}};
                            startCell = new int[]{1, 8, 6};
                            timeItems = 0;
                            clearItems = 1;
                            hintItems = 1;
                            timeLeft = 3000;
                            uselessPipes = LookupTables.uselessPipes1_2;
                            correctPath = LookupTables.correctPath1_2;
                            break;
                        case 2:
                            girlImages[0] = Image.createImage("/girl1_1.png");
                            girlImages[1] = Image.createImage("/girl1_4.png");
                            girlImages[2] = Image.createImage("/girl1_5.png");
                            girlImages[3] = Image.createImage("/girl1_6.png");
                            cellRows[0] = 2;
                            cellRows[1] = 6;
                            cellRows[2] = 9;
                            grid = new int[][][]{
                                {{0, 1}, {1, 0}, {0, 0}, {1, 0}, {2, 0}, {1, 2}, {4, 4}, {4, 4}, {4, 4}, {4, 4}},
                                {{1, 1}, {1, 2}, {1, 0}, {1, 0}, {0, 1}, {1, 1}, {4, 4}, {4, 4}, {4, 4}, {4, 4}},
                                {{1, 0}, {1, 1}, {1, 3}, {1, 3}, {1, 1}, {0, 1}, {4, 4}, {4, 4}, {4, 4}, {4, 4}},
                                {{0, 1}, {1, 2}, {0, 1}, {1, 0}, {0, 0}, {2, 3}, {4, 4}, {4, 4}, {4, 4}, {4, 4}},
                                {{1, 2}, {0, 0}, {1, 1}, {1, 0}, {2, 0}, {1, 0}, {4, 4}, {4, 4}, {4, 4}, {4, 4}},
                                {{1, 1}, {2, 0}, {1, 1}, {1, 3}, {1, 3}, {1, 3}, {0, 0}, {1, 2}, {2, 0}, {6, 1}},
                                {{1, 1}, {2, 0}, {1, 0}, {1, 3}, {1, 1}, {1, 2}, {1, 1}, {1, 2}, {1, 1}, {5, 0}},
                                {{0, 1}, {1, 0}, {1, 2}, {0, 1}, {1, 1}, {1, 3}, {1, 1}, {0, 1}, {1, 1}, {1, 1}},
                                {{1, 1}, {1, 3}, {1, 2}, {1, 1}, {2, 0}, {1, 0}, {0, 0}, {1, 0}, {2, 2}, {0, 0}},
                                {{1, 1}, {1, 1}, {0, 0}, {1, 1}, {1, 1}, {1, 0}, {1, 0}, {1, 2}, {1, 1}, {1, 2}},
                                {{1, 1}, {1, 1}, {1, 3}, {1, 0}, {1, 0}, {1, 2}, {0, 0}, {0, 1}, {1, 1}, {0, 1}},
                                {{1, 2}, {1, 2}, {1, 0}, {1, 1}, {0, 0}, {1, 1}, {1, 0}, {1, 1}, {2, 0}, {0, 0}}};
                            startCell = new int[]{4, 9, 7};
                            timeItems = 0;
                            clearItems = 1;
                            hintItems = 1;
                            timeLeft = 3000;
                            uselessPipes = LookupTables.uselessPipes1_3;
                            correctPath = LookupTables.correctPath1_3;
                            break;
                    }
                    // Bonus for every stage-0 level, added by keyPressed when the story ends.
                    levelBonus = 500;
                    break;
                case 1:
                    switch (level) {
                        case 0:
                            girlImages[0] = Image.createImage("/girl2_1.png");
                            girlImages[1] = Image.createImage("/girl2_2.png");
                            girlImages[2] = Image.createImage("/girl2_3.png");
                            girlImages[3] = Image.createImage("/girl2_6.png");
                            cellRows[0] = 1;
                            cellRows[1] = 6;
                            cellRows[2] = 10;
                            grid = new int[][][]{
                                {{1, 0}, {0, 1}, {1, 0}, {1, 0}, {0, 0}, {1, 3}, {4, 4}, {4, 4}, {4, 4}, {4, 4}},
                                {{1, 1}, {0, 1}, {1, 1}, {1, 0}, {1, 1}, {1, 3}, {4, 4}, {4, 4}, {4, 4}, {4, 4}},
                                {{0, 1}, {1, 2}, {1, 2}, {1, 3}, {1, 0}, {1, 0}, {4, 4}, {4, 4}, {4, 4}, {4, 4}},
                                {{2, 2}, {1, 1}, {1, 1}, {1, 0}, {1, 1}, {0, 1}, {4, 4}, {4, 4}, {4, 4}, {4, 4}},
                                {{1, 1}, {1, 0}, {0, 1}, {1, 0}, {0, 0}, {0, 0}, {4, 4}, {4, 4}, {4, 4}, {4, 4}},
                                {{1, 1}, {0, 0}, {1, 1}, {0, 1}, {1, 3}, {2, 3}, {0, 0}, {1, 2}, {0, 1}, {6, 1}},
                                {{1, 2}, {0, 0}, {1, 0}, {1, 3}, {1, 1}, {1, 2}, {1, 1}, {1, 1}, {2, 3}, {5, 0}},
                                {{0, 1}, {0, 0}, {1, 1}, {0, 1}, {1, 2}, {0, 1}, {1, 1}, {0, 1}, {1, 1}, {1, 1}},
                                {{1, 2}, {1, 2}, {2, 1}, {1, 2}, {1, 1}, {1, 3}, {1, 0}, {0, 0}, {1, 1}, {1, 1}},
                                {{0, 1}, {1, 1}, {1, 2}, {1, 1}, {0, 1}, {1, 0}, {1, 0}, {2, 2}, {0, 1}, {1, 2}},
                                {{0, 1}, {1, 1}, {0, 1}, {1, 0}, {1, 0}, {0, 0}, {1, 0}, {1, 1}, {2, 0}, {1, 1}},
                                {{1, 1}, {1, 0}, {1, 0}, {1, 1}, {1, 1}, {2, 1}, {1, 2}, {1, 1}, {1, 2}, {0, 1}}};
                            startCell = new int[]{4, 9, 7};
                            timeItems = 1;
                            clearItems = 1;
                            hintItems = 0;
                            // Stage 1 levels start with 2700 ticks, 300 fewer than stage 0.
                            timeLeft = 2700;
                            uselessPipes = LookupTables.uselessPipes2_1;
                            correctPath = LookupTables.correctPath2_1;
                            break;
                        case 1:
                            girlImages[0] = Image.createImage("/girl2_1.png");
                            girlImages[1] = Image.createImage("/girl2_4.png");
                            girlImages[2] = Image.createImage("/girl2_5.png");
                            girlImages[3] = Image.createImage("/girl2_6.png");
                            cellRows[0] = 0;
                            cellRows[1] = 6;
                            cellRows[2] = 11;
                            grid = new int[][][]{
                                {{1, 3}, {1, 1}, {1, 0}, {0, 0}, {0, 0}, {2, 3}, {4, 4}, {4, 4}, {4, 4}, {4, 4}},
                                {{1, 1}, {0, 1}, {1, 1}, {0, 0}, {1, 1}, {1, 3}, {4, 4}, {4, 4}, {4, 4}, {4, 4}},
                                {{1, 2}, {1, 1}, {1, 3}, {1, 3}, {1, 0}, {0, 0}, {4, 4}, {4, 4}, {4, 4}, {4, 4}},
                                {{1, 2}, {1, 1}, {0, 1}, {1, 0}, {1, 1}, {0, 1}, {4, 4}, {4, 4}, {4, 4}, {4, 4}},
                                {{0, 1}, {1, 0}, {1, 1}, {0, 0}, {1, 0}, {1, 0}, {4, 4}, {4, 4}, {4, 4}, {4, 4}},
                                {{1, 1}, {1, 0}, {0, 1}, {1, 2}, {1, 3}, {1, 3}, {0, 0}, {1, 2}, {1, 0}, {5, 1}},
                                {{1, 2}, {1, 3}, {1, 0}, {1, 3}, {0, 1}, {2, 2}, {1, 1}, {0, 1}, {0, 0}, {6, 0}},
                                {{0, 0}, {1, 1}, {0, 1}, {1, 1}, {1, 2}, {1, 3}, {1, 1}, {2, 2}, {1, 1}, {1, 1}},
                                {{1, 1}, {1, 3}, {1, 2}, {1, 1}, {0, 1}, {1, 3}, {0, 0}, {2, 0}, {0, 1}, {1, 1}},
                                {{0, 1}, {1, 2}, {1, 2}, {1, 1}, {1, 1}, {1, 0}, {1, 0}, {1, 2}, {0, 1}, {1, 2}},
                                {{1, 1}, {0, 1}, {1, 3}, {0, 0}, {1, 0}, {1, 2}, {0, 0}, {1, 1}, {1, 0}, {0, 1}},
                                {{0, 1}, {0, 0}, {1, 0}, {1, 1}, {1, 2}, {0, 0}, {1, 0}, {1, 1}, {1, 1}, {1, 1}}};
                            startCell = new int[]{1, 8, 5};
                            timeItems = 1;
                            clearItems = 1;
                            hintItems = 1;
                            timeLeft = 2700;
                            uselessPipes = LookupTables.uselessPipes2_2;
                            correctPath = LookupTables.correctPath2_2;
                            break;
                        case 2:
                            girlImages[0] = Image.createImage("/girl2_1.png");
                            girlImages[1] = Image.createImage("/girl2_4.png");
                            girlImages[2] = Image.createImage("/girl2_5.png");
                            girlImages[3] = Image.createImage("/girl2_6.png");
                            cellRows[0] = 3;
                            cellRows[1] = 6;
                            cellRows[2] = 10;
                            grid = new int[][][]{
                                {{1, 2}, {1, 3}, {1, 0}, {0, 0}, {0, 1}, {1, 3}, {4, 4}, {4, 4}, {4, 4}, {4, 4}},
                                {{1, 1}, {0, 1}, {1, 1}, {1, 0}, {1, 1}, {0, 1}, {4, 4}, {4, 4}, {4, 4}, {4, 4}},
                                {{1, 2}, {1, 1}, {1, 3}, {1, 3}, {0, 0}, {0, 0}, {4, 4}, {4, 4}, {4, 4}, {4, 4}},
                                {{0, 1}, {1, 1}, {0, 1}, {1, 0}, {1, 1}, {0, 1}, {4, 4}, {4, 4}, {4, 4}, {4, 4}},
                                {{1, 1}, {1, 0}, {1, 1}, {0, 0}, {1, 0}, {1, 0}, {4, 4}, {4, 4}, {4, 4}, {4, 4}},
                                {{1, 1}, {1, 0}, {1, 1}, {1, 2}, {0, 1}, {1, 1}, {1, 0}, {1, 2}, {1, 0}, {6, 1}},
                                {{1, 2}, {0, 0}, {1, 0}, {0, 0}, {2, 1}, {1, 2}, {0, 1}, {0, 1}, {1, 0}, {5, 1}},
                                {{1, 2}, {1, 1}, {1, 1}, {1, 1}, {1, 2}, {1, 3}, {0, 1}, {2, 2}, {1, 1}, {1, 1}},
                                {{1, 3}, {0, 0}, {1, 2}, {1, 1}, {1, 1}, {0, 0}, {1, 0}, {1, 0}, {1, 1}, {0, 1}},
                                {{1, 1}, {1, 2}, {1, 2}, {1, 1}, {1, 1}, {1, 0}, {1, 0}, {1, 2}, {1, 1}, {1, 2}},
                                {{1, 1}, {1, 1}, {1, 3}, {1, 2}, {1, 0}, {1, 2}, {1, 0}, {1, 1}, {0, 0}, {1, 1}},
                                {{1, 2}, {1, 0}, {0, 0}, {0, 1}, {1, 2}, {0, 1}, {1, 0}, {0, 1}, {1, 1}, {1, 1}}};
                            startCell = new int[]{1, 8, 6};
                            timeItems = 1;
                            clearItems = 1;
                            hintItems = 1;
                            timeLeft = 2700;
                            uselessPipes = LookupTables.uselessPipes2_3;
                            correctPath = LookupTables.correctPath2_3;
                            break;
                    }
                    levelBonus = 800;
                    break;
                case 2:
                    switch (level) {
                        case 0:
                            girlImages[0] = Image.createImage("/girl3_1.png");
                            girlImages[1] = Image.createImage("/girl3_2.png");
                            girlImages[2] = Image.createImage("/girl3_3.png");
                            girlImages[3] = Image.createImage("/girl3_6.png");
                            cellRows[0] = 1;
                            cellRows[1] = 5;
                            cellRows[2] = 9;
                            grid = new int[][][]{
                                {{0, 1}, {1, 2}, {0, 0}, {1, 2}, {0, 1}, {1, 1}, {4, 4}, {4, 4}, {4, 4}, {4, 4}},
                                {{0, 1}, {1, 1}, {1, 1}, {0, 0}, {1, 1}, {2, 0}, {4, 4}, {4, 4}, {4, 4}, {4, 4}},
                                {{0, 1}, {0, 1}, {1, 3}, {1, 3}, {0, 1}, {1, 2}, {4, 4}, {4, 4}, {4, 4}, {4, 4}},
                                {{1, 2}, {1, 1}, {1, 1}, {1, 0}, {1, 1}, {0, 0}, {4, 4}, {4, 4}, {4, 4}, {4, 4}},
                                {{1, 1}, {1, 0}, {1, 2}, {1, 2}, {1, 0}, {1, 0}, {4, 4}, {4, 4}, {4, 4}, {4, 4}},
                                {{1, 1}, {1, 0}, {1, 1}, {0, 0}, {1, 2}, {2, 1}, {0, 0}, {1, 2}, {1, 0}, {6, 1}},
                                {{1, 2}, {0, 1}, {1, 0}, {0, 0}, {1, 1}, {1, 2}, {1, 1}, {1, 1}, {0, 0}, {5, 1}},
                                {{0, 1}, {1, 1}, {1, 1}, {1, 1}, {1, 2}, {1, 3}, {1, 1}, {1, 2}, {0, 1}, {1, 1}},
                                {{1, 3}, {1, 0}, {0, 0}, {0, 0}, {1, 1}, {1, 0}, {1, 2}, {1, 0}, {1, 1}, {1, 2}},
                                {{1, 1}, {1, 2}, {1, 2}, {0, 1}, {1, 1}, {0, 0}, {0, 1}, {2, 2}, {1, 1}, {0, 0}},
                                {{0, 1}, {1, 1}, {0, 0}, {1, 2}, {1, 0}, {1, 2}, {1, 2}, {0, 1}, {1, 1}, {2, 3}},
                                {{1, 2}, {1, 0}, {0, 0}, {0, 1}, {1, 2}, {1, 1}, {0, 0}, {1, 1}, {0, 0}, {1, 2}}};
                            startCell = new int[]{1, 8, 6};
                            timeItems = 1;
                            clearItems = 1;
                            hintItems = 1;
                            // Stage 2 levels start with 2400 ticks.
                            timeLeft = 2400;
                            uselessPipes = LookupTables.uselessPipes3_1;
                            correctPath = LookupTables.correctPath3_1;
                            break;
                        case 1:
                            girlImages[0] = Image.createImage("/girl3_1.png");
                            girlImages[1] = Image.createImage("/girl3_4.png");
                            girlImages[2] = Image.createImage("/girl3_5.png");
                            girlImages[3] = Image.createImage("/girl3_6.png");
                            cellRows[0] = 0;
                            cellRows[1] = 6;
                            cellRows[2] = 11;
                            grid = new int[][][]{
                                {{1, 3}, {0, 0}, {1, 0}, {0, 0}, {1, 0}, {1, 0}, {4, 4}, {4, 4}, {4, 4}, {4, 4}},
                                {{0, 0}, {1, 2}, {1, 1}, {1, 0}, {1, 1}, {1, 3}, {4, 4}, {4, 4}, {4, 4}, {4, 4}},
                                {{1, 2}, {0, 1}, {0, 0}, {1, 3}, {0, 0}, {0, 0}, {4, 4}, {4, 4}, {4, 4}, {4, 4}},
                                {{1, 2}, {1, 1}, {0, 1}, {1, 0}, {1, 1}, {0, 1}, {4, 4}, {4, 4}, {4, 4}, {4, 4}},
                                {{1, 1}, {1, 0}, {1, 1}, {1, 0}, {2, 0}, {1, 0}, {4, 4}, {4, 4}, {4, 4}, {4, 4}},
                                {{1, 1}, {1, 0}, {1, 1}, {1, 2}, {1, 3}, {1, 3}, {1, 2}, {0, 1}, {1, 0}, {5, 1}},
                                {{1, 2}, {1, 3}, {1, 0}, {0, 1}, {0, 0}, {1, 2}, {2, 1}, {1, 1}, {0, 0}, {6, 0}},
                                {{0, 1}, {2, 1}, {1, 1}, {1, 1}, {1, 1}, {1, 3}, {1, 1}, {0, 1}, {1, 1}, {1, 1}},
                                {{1, 2}, {1, 2}, {1, 2}, {1, 1}, {1, 1}, {0, 1}, {1, 0}, {1, 0}, {1, 2}, {0, 1}},
                                {{1, 1}, {0, 0}, {0, 1}, {1, 1}, {0, 1}, {0, 0}, {1, 0}, {1, 2}, {1, 1}, {1, 2}},
                                {{1, 1}, {1, 1}, {1, 3}, {0, 0}, {1, 0}, {0, 1}, {1, 1}, {1, 1}, {1, 0}, {1, 2}},
                                {{0, 1}, {1, 0}, {1, 0}, {0, 1}, {0, 0}, {1, 0}, {1, 1}, {0, 0}, {2, 0}, {1, 1}}};
                            startCell = new int[]{1, 8, 5};
                            timeItems = 1;
                            // With two clear items, the second use reads entries 7–13, so this
                            // level's uselessPipes table needs at least 14 entries.
                            clearItems = 2;
                            hintItems = 1;
                            timeLeft = 2400;
                            uselessPipes = LookupTables.uselessPipes3_2;
                            correctPath = LookupTables.correctPath3_2;
                            break;
                        case 2:
                            girlImages[0] = Image.createImage("/girl3_1.png");
                            girlImages[1] = Image.createImage("/girl3_4.png");
                            girlImages[2] = Image.createImage("/girl3_5.png");
                            girlImages[3] = Image.createImage("/girl3_6.png");
                            cellRows[0] = 2;
                            cellRows[1] = 6;
                            cellRows[2] = 9;
                            grid = new int[][][]{
                                {{1, 3}, {1, 0}, {1, 0}, {1, 0}, {1, 0}, {0, 0}, {4, 4}, {4, 4}, {4, 4}, {4, 4}},
                                {{1, 1}, {1, 2}, {1, 0}, {0, 0}, {1, 1}, {1, 1}, {4, 4}, {4, 4}, {4, 4}, {4, 4}},
                                {{1, 0}, {2, 1}, {1, 3}, {0, 0}, {1, 0}, {1, 1}, {4, 4}, {4, 4}, {4, 4}, {4, 4}},
                                {{1, 2}, {1, 0}, {1, 1}, {0, 0}, {1, 0}, {1, 0}, {4, 4}, {4, 4}, {4, 4}, {4, 4}},
                                {{0, 1}, {1, 0}, {1, 1}, {1, 0}, {1, 0}, {1, 0}, {4, 4}, {4, 4}, {4, 4}, {4, 4}},
                                {{1, 1}, {1, 0}, {1, 1}, {1, 3}, {2, 3}, {1, 3}, {0, 0}, {0, 1}, {1, 0}, {6, 1}},
                                {{1, 1}, {0, 0}, {1, 0}, {1, 3}, {1, 1}, {1, 2}, {1, 1}, {0, 0}, {2, 1}, {5, 0}},
                                {{0, 0}, {1, 2}, {1, 2}, {0, 1}, {1, 1}, {2, 3}, {1, 1}, {1, 1}, {1, 1}, {0, 0}},
                                {{1, 3}, {0, 1}, {1, 2}, {0, 1}, {1, 0}, {0, 0}, {1, 0}, {1, 0}, {1, 2}, {1, 0}},
                                {{1, 1}, {1, 3}, {1, 0}, {1, 1}, {1, 1}, {1, 0}, {1, 0}, {1, 2}, {0, 1}, {2, 3}},
                                {{1, 1}, {1, 1}, {1, 3}, {1, 0}, {2, 3}, {1, 2}, {0, 1}, {0, 1}, {1, 1}, {1, 1}},
                                {{0, 0}, {1, 2}, {1, 0}, {1, 1}, {0, 0}, {1, 1}, {1, 2}, {1, 1}, {0, 0}, {1, 0}}};
                            startCell = new int[]{4, 9, 7};
                            timeItems = 2;
                            clearItems = 2;
                            hintItems = 2;
                            timeLeft = 2400;
                            uselessPipes = LookupTables.uselessPipes3_3;
                            correctPath = LookupTables.correctPath3_3;
                            break;
                    }
                    levelBonus = 1000;
                    break;
                default:
                    break;
            }

            // Final step of the load, so the dots move once more before run switches state.
            tick++;
            repaint();
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        // Each level starts with no target reached, no hint running, the first clear drawing from
        // entries 0–6, board mode and the cursor in the top-left cell.
        frame = 0;
        animFrame = 0;
        targetFound[0] = false;
        targetFound[1] = false;
        targetFound[2] = false;
        clearUsed = false;
        flowing = false;
        itemMode = false;
        cursorCol = 0;
        cursorRow = 0;
        itemIndex = 0;

        // Fresh list for the branch ends collected by the win check.
        flowQueue = new Vector();
    }

    /**
     * Drops the grid, tables and level images when play or the story is left; run calls it while
     * in state 10, whose paint branch draws only the loading text.
     */
    private void releaseLevelAssets() {
        grid = null;
        flowQueue = null;
        releasePlayer();
        startCell = null;
        sceneImage = null;

        tick++;
        repaint();
        targetImage = null;

        tick++;
        repaint();
        shanImage = null;

        tick++;
        repaint();
        windImages = null;

        tick++;
        repaint();
        nailImages = null;

        tick++;
        repaint();
        pieImages0 = null;

        tick++;
        repaint();
        pieImages1 = null;

        tick++;
        repaint();
        pieImages2 = null;

        tick++;
        repaint();
        airImages = null;

        tick++;
        repaint();
        girlImages = null;

        tick++;
        repaint();
        uselessPipes = null;

        tick++;
        repaint();
        correctPath = null;

        tick++;
        repaint();
    }

    @Override
    public final void paint(Graphics g) {
        g.setFont(font);
        g.setClip(0, 0, 240, 320);
        g.setColor(0XFFFFFF);
        g.fillRect(0, 0, 240, 320);

        switch (state) {
            // The two prompt lines show only when frame % 3 == 0, one tick in three, which makes
            // them blink.
            case 5:
                g.drawImage(menuBackground, 120, 160, Graphics.VCENTER | Graphics.HCENTER);
                g.setColor(0XFF0000);
                if (frame % 3 == 0) {
                    drawOutlinedText(g, "按任意键确定", 120, 160, Graphics.BOTTOM | Graphics.HCENTER, 0XFFFFFF, 0X000000);
                    drawOutlinedText(g, "开启无限乐趣", 120, 160, Graphics.TOP | Graphics.HCENTER, 0XFFFFFF, 0X000000);
                }
                break;

            // Black screen whose loading label gets 3 to 6 dots from tick % 4, so each load or
            // release step changes it.
            case 10:
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                g.setColor(0XFFFFFF);
                switch (tick % 4) {
                    case 0:
                        g.drawString("读取中...", 50, 50, Graphics.TOP | Graphics.LEFT);
                        break;
                    case 1:
                        g.drawString("读取中....", 50, 50, Graphics.TOP | Graphics.LEFT);
                        break;
                    case 2:
                        g.drawString("读取中.....", 50, 50, Graphics.TOP | Graphics.LEFT);
                        break;
                    case 3:
                        g.drawString("读取中......", 50, 50, Graphics.TOP | Graphics.LEFT);
                        break;
                }
                break;

            // Level intro: the board and character under a black box listing help pages 2 and 3,
            // 30 pixels per line, with the second page's lines continuing below the first.
            case 20:
                drawBoard(g);
                drawPipes(g);
                g.drawImage(girlImages[0], 196, 56, Graphics.TOP | Graphics.HCENTER);
                g.setColor(0X000000);
                g.fillRect(20, 30, 200, 270);
                g.setColor(0XFFFFFF);

                for (int i = 0; i < helpText[2].length; i++) {
                    g.drawString(helpText[2][i], 25, 30 * (i + 1), Graphics.LEFT | Graphics.TOP);
                }

                for (int i = 0; i < helpText[3].length; i++) {
                    g.drawString(helpText[3][i], 25, 30 * (helpText[2].length + i + 1), Graphics.LEFT | Graphics.TOP);
                }
                break;

            // While a hint runs, the solution replaces the grid; drawFlowAnimation clears flowing
            // by itself after 30 paints.
            case 30:
                drawBoard(g);
                if (flowing) {
                    drawFlowAnimation(g);
                } else {
                    drawPipes(g);
                }
                g.drawImage(girlImages[0], 196, 56, Graphics.TOP | Graphics.HCENTER);

                // In item mode the description of the selected item is drawn over the board
                // header.
                if (!itemMode) {
                    break;
                }
                drawHint(g);
                break;

            case 40:
                g.drawImage(overImage, 0, 0, Graphics.LEFT | Graphics.TOP);
                break;

            // Story screen: board with the finished pipes, animated character and the current
            // story line with a small arrow below it.
            case 45:
                drawBoard(g);
                drawPipes(g);

                drawCharacter(g);

                // The line and arrow are drawn only while helpPage is inside this level's lines.
                if (helpPage < storyText[stage][level].length) {
                    drawOutlinedText(g, storyText[stage][level][helpPage], 20, 230, Graphics.LEFT | Graphics.TOP, 0XFFFF00, 0XFF0000);
                    g.setColor(0XFFFF00);
                    g.fillTriangle(110, 270, 120, 280, 130, 270);
                }
                break;

            case 50:
                g.drawImage(winImage, 0, 0, Graphics.LEFT | Graphics.TOP);
                break;

            // Tally: time left in seconds, the level bonus and the running total, which run
            // updates each tick while it moves time into score.
            case 52:
                g.drawImage(helpImage, 0, 0, Graphics.LEFT | Graphics.TOP);
                g.setColor(0XFFFFFF);
                g.drawString("剩余时间：" + (timeLeft / 10), 20, 70, Graphics.LEFT | Graphics.TOP);
                g.drawString("关卡奖励：" + levelBonus, 20, 100, Graphics.LEFT | Graphics.TOP);
                g.drawString("总    分：" + totalScore, 20, 130, Graphics.LEFT | Graphics.TOP);
                break;

            case 55:
                g.drawImage(picImage, 0, 0, Graphics.LEFT | Graphics.TOP);
                break;

            // Menu screens share state 60 and are told apart by menuMode.
            case 60:
                switch (menuMode) {
                    case 0:
                        drawMainMenu(g);
                        break;

                    case 1:
                        // Stage select: the highest reachable stage is unlockedLevel / 3 capped at
                        // 2, so unlockedLevel 4 gives 1, two building names in white and the third
                        // in grey; keyPressed wraps stage inside this range.
                        maxLevel = unlockedLevel / 3;
                        if (maxLevel > 2) {
                            maxLevel = 2;
                        }

                        g.drawImage(menuImages[0], 0, 0, Graphics.LEFT | Graphics.TOP);

                        g.setColor(0X000000);
                        g.fillRect(30, 210, 180, 100);
                        switch (maxLevel) {
                            case 0:
                                g.setColor(0XFFFFFF);
                                g.drawString("盈都大厦", 120, 215, Graphics.TOP | Graphics.HCENTER);
                                g.setColor(0XAAAAAA);
                                g.drawString("蓝翎中心", 120, 245, Graphics.TOP | Graphics.HCENTER);
                                g.drawString("未科国际", 120, 275, Graphics.TOP | Graphics.HCENTER);
                                break;

                            case 1:
                                g.setColor(0XFFFFFF);
                                g.drawString("盈都大厦", 120, 215, Graphics.TOP | Graphics.HCENTER);
                                g.drawString("蓝翎中心", 120, 245, Graphics.TOP | Graphics.HCENTER);
                                g.setColor(0XAAAAAA);
                                g.drawString("未科国际", 120, 275, Graphics.TOP | Graphics.HCENTER);
                                break;

                            case 2:
                                g.setColor(0XFFFFFF);
                                g.drawString("盈都大厦", 120, 215, Graphics.TOP | Graphics.HCENTER);
                                g.drawString("蓝翎中心", 120, 245, Graphics.TOP | Graphics.HCENTER);
                                g.drawString("未科国际", 120, 275, Graphics.TOP | Graphics.HCENTER);
                                break;
                        }

                        // The selected stage's name is drawn again in yellow over its white or
                        // grey line.
                        g.setColor(0XFFFF00);
                        switch (stage) {
                            case 0:
                                g.drawString("盈都大厦", 120, 215, Graphics.TOP | Graphics.HCENTER);
                                break;

                            case 1:
                                g.drawString("蓝翎中心", 120, 245, Graphics.TOP | Graphics.HCENTER);
                                break;

                            case 2:
                                g.drawString("未科国际", 120, 275, Graphics.TOP | Graphics.HCENTER);
                                break;
                        }
                        break;

                    case 2:
                        g.setColor(0X000000);
                        g.fillRect(0, 0, 240, 320);

                        g.setColor(0XFFFFFF);
                        g.drawString("游戏设置", 120, 30, Graphics.TOP | Graphics.HCENTER);
                        // The sound line shows the flag as it stands; the arrow keys flip it
                        // before confirm applies it.
                        if (soundOn) {
                            g.drawString("声音  开", 120, 90, Graphics.TOP | Graphics.HCENTER);
                        } else {
                            g.drawString("声音  关", 120, 90, Graphics.TOP | Graphics.HCENTER);
                        }

                        g.drawString("确定", 0, 320, Graphics.BOTTOM | Graphics.LEFT);

                        g.drawString("返回", 240, 320, Graphics.BOTTOM | Graphics.RIGHT);
                        break;

                    case 3:
                        g.setColor(0X000000);
                        g.fillRect(0, 0, 240, 320);
                        drawScoreList(g);
                        break;

                    case 4:
                        g.drawImage(helpImage, 0, 0, Graphics.LEFT | Graphics.TOP);

                        g.setColor(0XFFFFFF);
                        g.drawString("帮助", 120, 15, Graphics.TOP | Graphics.HCENTER);

                        for (int i = 0; i < helpText[helpPage].length; i++) {
                            g.drawString(helpText[helpPage][i], 20, 55 + i * 30, Graphics.LEFT | Graphics.TOP);
                        }

                        g.drawString((helpPage + 1) + "/" + helpText.length, 220, 285, Graphics.RIGHT | Graphics.BOTTOM);
                        break;

                    // Level select: reachable levels in the chosen stage are unlockedLevel −
                    // stage*3 capped at 2; unlockedLevel 4 with stage 1 gives 1, levels 1 and 2 in
                    // white, and stage 0 gives 4, capped to 2. Stage select keeps stage at or
                    // below unlockedLevel / 3, so the result is not negative.
                    case 5:
                        maxLevel = unlockedLevel - stage * 3;
                        if (maxLevel > 2) {
                            maxLevel = 2;
                        }

                        g.drawImage(menuImages[0], 0, 0, Graphics.LEFT | Graphics.TOP);

                        g.setColor(0X000000);
                        g.fillRect(30, 210, 180, 100);

                        switch (maxLevel) {
                            case 0:
                                g.setColor(0XFFFFFF);
                                g.drawString("第1关", 120, 215, Graphics.TOP | Graphics.HCENTER);
                                g.setColor(0XAAAAAA);
                                g.drawString("第2关", 120, 245, Graphics.TOP | Graphics.HCENTER);
                                g.drawString("第3关", 120, 275, Graphics.TOP | Graphics.HCENTER);
                                break;

                            case 1:
                                g.setColor(0XFFFFFF);
                                g.drawString("第1关", 120, 215, Graphics.TOP | Graphics.HCENTER);
                                g.drawString("第2关", 120, 245, Graphics.TOP | Graphics.HCENTER);
                                g.setColor(0XAAAAAA);
                                g.drawString("第3关", 120, 275, Graphics.TOP | Graphics.HCENTER);
                                break;

                            case 2:
                                g.setColor(0XFFFFFF);
                                g.drawString("第1关", 120, 215, Graphics.TOP | Graphics.HCENTER);
                                g.drawString("第2关", 120, 245, Graphics.TOP | Graphics.HCENTER);
                                g.drawString("第3关", 120, 275, Graphics.TOP | Graphics.HCENTER);
                                break;
                        }

                        // The selected level's label is drawn again in yellow over its line.
                        g.setColor(0XFFFF00);
                        switch (level) {
                            case 0:
                                g.drawString("第1关", 120, 215, Graphics.TOP | Graphics.HCENTER);
                                break;

                            case 1:
                                g.drawString("第2关", 120, 245, Graphics.TOP | Graphics.HCENTER);
                                break;

                            case 2:
                                g.drawString("第3关", 120, 275, Graphics.TOP | Graphics.HCENTER);
                                break;
                        }
                        break;
                    case 6:
                        drawCredits(g);
                        break;
                }
                break;

            // Pause overlay on a still board; run has no branch for state 70, so the timer and win
            // check stop.
            case 70:
                drawBoard(g);
                drawPipes(g);
                g.drawImage(girlImages[0], 196, 56, Graphics.TOP | Graphics.HCENTER);
                drawOutlinedText(g, "游戏暂停中", 120, 160, Graphics.BOTTOM | Graphics.HCENTER, 0XFFFF00, 0XFF0000);
                break;
            // Renderer, in-game menu, exit confirmation, closing dialog and system pause each draw
            // through their own helper.
            case 300:
                drawRenderer(g);
                break;
            case 301:
                drawGameMenu(g);
                break;
            case 302:
                drawExitDialog(g);
                break;
            case 303:
                drawMoreGames(g);
                break;
            case 1000:
                drawPauseScreen(g);
                break;
        }
    }

    /**
     * Draws the menu background, one of three animation frames at the bottom centre, and only the
     * label of the selected entry.
     */
    private void drawMainMenu(Graphics g) {
        g.drawImage(menuImages[0], 0, 0, Graphics.LEFT | Graphics.TOP);

        // In state 60 frame counts 0–119, a multiple of 3, so images 3, 1 and 2 keep repeating
        // evenly across the wrap.
        switch (frame % 3) {
            case 0:
                g.drawImage(menuImages[3], 120, 320, Graphics.BOTTOM | Graphics.HCENTER);
                break;

            case 1:
                g.drawImage(menuImages[1], 120, 320, Graphics.BOTTOM | Graphics.HCENTER);
                break;

            case 2:
                g.drawImage(menuImages[2], 120, 320, Graphics.BOTTOM | Graphics.HCENTER);
                break;
        }

        g.setColor(0XFFFFFF);
        switch (menuIndex) {
            case 0:
                g.drawString("开始游戏", 120, 290, Graphics.TOP | Graphics.HCENTER);
                break;

            case 1:
                g.drawString("关卡选择", 120, 290, Graphics.TOP | Graphics.HCENTER);
                break;

            case 2:
                g.drawString("选项设定", 120, 290, Graphics.TOP | Graphics.HCENTER);
                break;

            case 3:
                // Entry 3 is the only label drawn in red.
                g.setColor(250, 0, 0);
                g.drawString("更多游戏", 120, 290, Graphics.TOP | Graphics.HCENTER);
                break;

            case 4:
                g.drawString("排行榜", 120, 290, Graphics.TOP | Graphics.HCENTER);
                break;

            case 5:
                g.drawString("帮助", 120, 290, Graphics.TOP | Graphics.HCENTER);
                break;

            case 6:
                g.drawString("关于", 120, 290, Graphics.TOP | Graphics.HCENTER);
                break;
            case 7:
                g.drawString("退出游戏", 120, 290, Graphics.TOP | Graphics.HCENTER);
                break;
        }
    }

    /**
     * Draws the play background, the three target sprites, the time, and either the item bar or
     * the prompt to switch to it.
     */
    private void drawBoard(Graphics g) {
        g.drawImage(sceneImage, 0, 0, Graphics.LEFT | Graphics.TOP);

        for (int i = 0; i < cellRows.length; i++) {
            // The sprite is 44 pixels square, placed at x −24 so the clip shows only its right 20
            // pixels in the board's left margin; y = row*22 − 11 + 56 centres it on the row, so
            // row 6 gives 177, spanning 177–221 around the row's cells at 188–210.
            g.setClip(-24, cellRows[i] * 22 - 11 + 56, 44, 44);
            if (!targetFound[i]) {
                g.drawImage(shanImage, -24, cellRows[i] * 22 - 11 + 56, Graphics.LEFT | Graphics.TOP);
            } else {
                // A reached target shifts the strip left by 44 pixels per frame, showing frame 0,
                // 1 or 2 as frame cycles during play.
                g.drawImage(shanImage, -24 - frame * 22 * 2, cellRows[i] * 22 - 11 + 56, Graphics.LEFT | Graphics.TOP);
            }
            g.setClip(0, 0, 240, 320);
        }

        g.setColor(0XFFFFFF);
        // Time shown as timeLeft / 10, so 2705 ticks display as 270.
        g.drawString(String.valueOf(timeLeft / 10), 20, 34, Graphics.LEFT | Graphics.TOP);

        // Each icon is drawn only while its count is above 0; slots are 22 pixels apart from x 86,
        // and the selector box sits at 86 + itemIndex*22, so index 2 puts it at 130.
        if (itemMode) {
            if (timeItems > 0) {
                g.drawImage(itemImages[0], 86, 34, Graphics.LEFT | Graphics.TOP);
            }
            if (clearItems > 0) {
                g.drawImage(itemImages[1], 108, 34, Graphics.LEFT | Graphics.TOP);
            }
            if (hintItems > 0) {
                g.drawImage(itemImages[2], 130, 34, Graphics.LEFT | Graphics.TOP);
            }
            g.drawImage(targetImage, 86 + itemIndex * 22, 34, Graphics.LEFT | Graphics.TOP);
        } else {
            drawOutlinedText(g, "1键切换道具", 120, 30, Graphics.BOTTOM | Graphics.HCENTER, 0XFFFFFF, 0X000000);
        }
    }

    /**
     * Shows the description of the selected item only while at least one is left, so a used-up
     * slot shows no text.
     */
    private void drawHint(Graphics g) {
        switch (itemIndex) {
            case 0:
                if (timeItems > 0) {
                    drawOutlinedText(g, "增加30秒时间", 120, 30, Graphics.BOTTOM | Graphics.HCENTER, 0XFFFFFF, 0X000000);
                }
                break;

            case 1:
                if (clearItems > 0) {
                    drawOutlinedText(g, "清除2个没用的管道", 120, 30, Graphics.BOTTOM | Graphics.HCENTER, 0XFFFFFF, 0X000000);
                }
                break;

            case 2:
                if (hintItems > 0) {
                    drawOutlinedText(g, "显示正确的连接路径", 120, 30, Graphics.BOTTOM | Graphics.HCENTER, 0XFFFFFF, 0X000000);
                }
                break;
        }
    }

    /**
     * Draws every cell from its type and rotation, then the cursor frame when in board mode.
     */
    private void drawPipes(Graphics g) {
        // Board origin at (20, 56); cell (row r, column c) starts at (c*22, r*22), so the 10×12
        // grid covers 220×264 pixels and reaches the right and bottom edges of the screen.
        g.translate(20, 56);

        for (int i = 0; i < grid.length; i++) {
            for (int j = 0; j < grid[i].length; j++) {
                // Type 4 and any other unlisted type draw nothing; the rotation picks the image
                // within the type's array.
                switch (grid[i][j][0]) {
                    case 0:
                        g.drawImage(pieImages0[grid[i][j][1]], j * 22, i * 22, Graphics.LEFT | Graphics.TOP);
                        break;

                    case 1:
                        g.drawImage(pieImages1[grid[i][j][1]], j * 22, i * 22, Graphics.LEFT | Graphics.TOP);
                        break;

                    case 2:
                        g.drawImage(pieImages2[grid[i][j][1]], j * 22, i * 22, Graphics.LEFT | Graphics.TOP);
                        break;

                    case 5:
                        g.drawImage(windImages[grid[i][j][1]], j * 22, i * 22, Graphics.LEFT | Graphics.TOP);
                        break;

                    case 6:
                        g.drawImage(nailImages[grid[i][j][1]], j * 22, i * 22, Graphics.LEFT | Graphics.TOP);
                        break;
                }
            }
        }

        // The cursor is hidden in item mode, where the selector box in the item bar marks the
        // choice instead.
        if (!itemMode) {
            g.drawImage(targetImage, cursorCol * 22, cursorRow * 22, Graphics.LEFT | Graphics.TOP);
        }
        // The translation stays on the Graphics for the rest of paint, so it has to be undone
        // here.
        g.translate(-20, -56);
    }

    /**
     * Story animation: animFrame % 4 > 1 switches every two ticks between character frames 1 and 2
     * and the two frames below them; on a third level, from animFrame 20 on, frame 3 replaces both
     * character frames, and run wraps 200 back to 20 so it stays.
     */
    private void drawCharacter(Graphics g) {
        if (animFrame % 4 > 1) {
            if (level == 2 && animFrame >= 20) {
                g.drawImage(girlImages[3], 196, 56, Graphics.TOP | Graphics.HCENTER);
            } else {
                g.drawImage(girlImages[1], 196, 56, Graphics.TOP | Graphics.HCENTER);
            }
            g.drawImage(airImages[0], 196, 166, Graphics.BOTTOM | Graphics.HCENTER);
        } else {
            if (level == 2 && animFrame >= 20) {
                g.drawImage(girlImages[3], 196, 56, Graphics.TOP | Graphics.HCENTER);
            } else {
                g.drawImage(girlImages[2], 196, 56, Graphics.TOP | Graphics.HCENTER);
            }
            g.drawImage(airImages[1], 196, 166, Graphics.BOTTOM | Graphics.HCENTER);
        }
    }

    /**
     * Draws only the correctPath cells, each at its solution rotation, over the background that
     * drawBoard painted, so the player sees the solution without grid rotations changing.
     */
    private void drawFlowAnimation(Graphics g) {
        g.translate(20, 56);
        for (int i = 0; i < correctPath.length; i++) {
            final int row = correctPath[i][1];
            final int col = correctPath[i][0];
            final int rotation = correctPath[i][2];
            // The image set follows the cell's current type, so a cell emptied to type 4 by a
            // clear item draws nothing.
            switch (grid[row][col][0]) {
                case 0:
                    g.drawImage(pieImages0[rotation], col * 22, row * 22, Graphics.LEFT | Graphics.TOP);
                    break;

                case 1:
                    g.drawImage(pieImages1[rotation], col * 22, row * 22, Graphics.LEFT | Graphics.TOP);
                    break;

                case 2:
                    g.drawImage(pieImages2[rotation], col * 22, row * 22, Graphics.LEFT | Graphics.TOP);
                    break;

                case 5:
                    g.drawImage(windImages[rotation], col * 22, row * 22, Graphics.LEFT | Graphics.TOP);
                    break;

                case 6:
                    g.drawImage(nailImages[rotation], col * 22, row * 22, Graphics.LEFT | Graphics.TOP);
                    break;
            }
        }
        g.translate(-20, -56);

        // Counted per paint, not per tick; after 30 paints the hint ends and the normal grid
        // returns.
        animFrame++;
        if (animFrame >= 30) {
            animFrame = 0;
            flowing = false;
        }
    }

    @Override
    public final void keyPressed(int keyCode) {
        switch (state) {
            // In state 0 the right soft key turns sound off and shows the title.
            case 0:
                switch (keyCode) {
                    case -7:
                        soundOn = false;
                        loadMenuImage();
                        state = 5;
                        return;

                    case -6:
                        return;
                }
                return;

            // Any key on the title opens the menu through a loading transition that frees the
            // title image.
            case 5:
                fromState = 5;
                state = 10;
                toState = 60;
                frame = 0;
                return;

            case 10:
                return;

            // Leaving the intro needs no loading because the level was loaded for toState 20; the
            // timer starts only once state is 30.
            case 20:
                switch (keyCode) {
                    case -7:
                    case -6:
                    case -5:
                    case 3:
                    case KEY_NUM5:
                        state = 30;
                        break;
                }
                break;

            case 30:
                switch (keyCode) {
                    // Right soft key shows the pause overlay and left soft key the in-game menu;
                    // run has no branch for either state, so the timer stops while they show.
                    case -7:
                        state = 70;
                        break;

                    case -6:
                        showGameMenu();
                        break;

                    // Fire or 5 rotates the cell under the cursor in board mode and uses the
                    // selected item in item mode.
                    case -5:
                    case KEY_NUM5:
                        if (!itemMode) {
                            // The level track is only prepared while loading, so this starts it
                            // when the player rotates a pipe.
                            resumeMusic();
                            // Rotations wrap per type: type 0 goes 0→1→0, types 1 and 2 go
                            // 0→1→2→3→0.
                            grid[cursorRow][cursorCol][1]++;

                            switch (grid[cursorRow][cursorCol][0]) {
                                case 0:
                                    if (grid[cursorRow][cursorCol][1] > 1) {
                                        grid[cursorRow][cursorCol][1] = 0;
                                    }
                                    break;

                                case 1:
                                case 2:
                                    if (grid[cursorRow][cursorCol][1] > 3) {
                                        grid[cursorRow][cursorCol][1] = 0;
                                    }
                                    break;
                            }
                        } else {
                            useItem();
                        }
                        break;

                    // Right: columns wrap per row, with rows 0–4 using 0–5, rows 5–6 using 0–8 so
                    // the fixed cells in column 9 are skipped, and rows 7–11 using 0–9; in row 5,
                    // column 8 → 9 > 8 → 0.
                    case -4:
                    case KEY_NUM6:
                        if (!itemMode) {
                            cursorCol++;
                        } else {
                            itemIndex++;
                        }

                        if (cursorRow > 6) {
                            if (cursorCol > grid[cursorRow].length - 1) {
                                cursorCol = 0;
                            }
                        } else if (cursorRow > 4) {
                            if (cursorCol > grid[cursorRow].length - 2) {
                                cursorCol = 0;
                            }
                        } else {
                            if (cursorCol > 5) {
                                cursorCol = 0;
                            }
                        }
                        break;

                    // Left mirrors right: in row 3, column 0 → −1 → 5, and in row 6 it wraps to 8.
                    case -3:
                    case KEY_NUM4:
                        if (!itemMode) {
                            cursorCol--;
                        } else {
                            itemIndex--;
                        }

                        if (cursorRow > 6) {
                            if (cursorCol < 0) {
                                cursorCol = grid[cursorRow].length - 1;
                            }
                        } else if (cursorRow > 4) {
                            if (cursorCol < 0) {
                                cursorCol = grid[cursorRow].length - 2;
                            }
                        } else {
                            if (cursorCol < 0) {
                                cursorCol = 5;
                            }
                        }
                        break;

                    // Down: columns 0–5 use rows 0–11, columns 6–8 rows 5–11, column 9 rows 7–11;
                    // in column 7, row 11 → 12 → 5. Item mode leaves the cursor as it is.
                    case -2:
                    case KEY_NUM8:
                        if (!itemMode) {
                            cursorRow++;
                        }

                        if (cursorCol < 6) {
                            if (cursorRow > grid.length - 1) {
                                cursorRow = 0;
                            }
                        } else if (cursorCol < 9) {
                            if (cursorRow > grid.length - 1) {
                                cursorRow = 5;
                            }
                        } else {
                            if (cursorRow > grid.length - 1) {
                                cursorRow = 7;
                            }
                        }
                        break;

                    // Up: in column 9, row 7 → 6, below the lowest allowed row of 7, wraps to 11.
                    case -1:
                    case KEY_NUM2:
                        if (!itemMode) {
                            cursorRow--;
                        }

                        if (cursorCol < 6) {
                            if (cursorRow < 0) {
                                cursorRow = grid.length - 1;
                            }
                        } else if (cursorCol < 9) {
                            if (cursorRow < 5) {
                                cursorRow = grid.length - 1;
                            }
                        } else {
                            if (cursorRow < 7) {
                                cursorRow = grid.length - 1;
                            }
                        }
                        break;

                    // Switches between moving the cursor and choosing an item.
                    case KEY_NUM1:
                        itemMode = !itemMode;
                        break;
                }
                break;

            // Setting frame to the limit makes run leave the game-over screen on its next tick.
            case 40:
                if (keyCode == -5 || keyCode == -6 || keyCode == KEY_NUM5) {
                    frame = 40;
                }
                break;

            // Story: each confirm shows the next line; after the last one the level is counted as
            // won.
            case 45:
                switch (keyCode) {
                    case -6:
                    case -5:
                    case KEY_NUM5:
                        helpPage++;
                        if (helpPage >= storyText[stage][level].length) {
                            helpPage = 0;
                            animFrame = 0;
                            frame = 0;
                            // After a stage's third level this makes level 3, which the tally
                            // screen treats as stage completion.
                            level++;

                            // Progress is saved only when it grows: finishing stage 1 level 1
                            // gives 1*3+2 = 5, written only if the stored value is below 5.
                            if (unlockedLevel < stage * 3 + level) {
                                unlockedLevel = stage * 3 + level;
                                saveProgress();
                            }

                            // The level bonus is added here, before the tally adds the leftover
                            // time.
                            totalScore += levelBonus;
                            fromState = 45;
                            state = 10;
                            toState = 52;
                        }
                        break;
                }
                break;

            // Setting frame to 20 makes run leave the stage-won screen on its next tick.
            case 50:
                if (keyCode == -5 || keyCode == -6 || keyCode == KEY_NUM5) {
                    frame = 20;
                }
                break;

            // Skip: adds the time left rounded down to tens, so timeLeft 1234 adds 1230, and
            // zeroing it makes run move on next tick.
            case 52:
                if (keyCode == -5 || keyCode == -6 || keyCode == KEY_NUM5) {
                    totalScore += timeLeft / 10 * 10;
                    timeLeft = 0;
                }
                break;

            // Setting frame to 50 makes run leave the stage picture on its next tick.
            case 55:
                if (keyCode == -5 || keyCode == -6 || keyCode == KEY_NUM5) {
                    frame = 50;
                }
                break;

            case 60:
                switch (menuMode) {
                    case 0:
                        switch (keyCode) {
                            case -6:
                            case -5:
                            case KEY_NUM5:
                                switch (menuIndex) {
                                    // New game from stage 0 level 0 with a zero score, through the
                                    // level intro.
                                    case 0:
                                        stage = 0;
                                        level = 0;
                                        totalScore = 0;
                                        fromState = 60;
                                        state = 10;
                                        toState = 20;
                                        break;

                                    // Stage select opens with stage 0 highlighted.
                                    case 1:
                                        menuMode = 1;
                                        stage = 0;
                                        break;

                                    case 2:
                                        menuMode = 2;
                                        break;

                                    case 3:
                                        Ui.openLink();
                                        break;

                                    case 4:
                                        menuMode = 3;
                                        break;

                                    case 5:
                                        menuMode = 4;
                                        break;

                                    case 6:
                                        showCredits();
                                        break;

                                    case 7:
                                        showExitConfirm();
                                        break;
                                }
                                break;

                            // The eight entries wrap: 7 → 0 going forward and 0 → 7 going back.
                            case -4:
                            case -2:
                            case KEY_NUM6:
                            case KEY_NUM8:
                                menuIndex++;
                                if (menuIndex > 7) {
                                    menuIndex = 0;
                                }
                                break;

                            case -3:
                            case -1:
                            case KEY_NUM2:
                            case KEY_NUM4:
                                menuIndex--;
                                if (menuIndex < 0) {
                                    menuIndex = 7;
                                }
                                break;
                        }
                        break;

                    // Stage select: right soft key goes back, confirm opens level select at level
                    // 0, up and down wrap stage within 0..maxLevel from the last paint.
                    case 1:
                        switch (keyCode) {
                            case -7:
                                menuMode = 0;
                                break;

                            case -6:
                            case -5:
                            case KEY_NUM5:
                                menuMode = 5;
                                level = 0;
                                break;

                            case -2:
                            case KEY_NUM8:
                                stage++;
                                if (stage > maxLevel) {
                                    stage = 0;
                                }
                                break;

                            case -1:
                            case KEY_NUM2:
                                stage--;
                                if (stage < 0) {
                                    stage = maxLevel;
                                }
                                break;
                        }
                        break;

                    // Settings: arrows flip the flag, confirm starts or stops playback to match
                    // and returns; the right soft key returns with the flag flipped but playback
                    // unchanged.
                    case 2:
                        switch (keyCode) {
                            case -7:
                                menuMode = 0;
                                break;

                            case -6:
                            case -5:
                            case KEY_NUM5:
                                if (soundOn) {
                                    resumeMusic();
                                } else {
                                    stopMusic();
                                }
                                menuMode = 0;
                                break;

                            case -4:
                            case -3:
                            case -2:
                            case -1:
                            case KEY_NUM2:
                            case KEY_NUM4:
                            case KEY_NUM6:
                            case KEY_NUM8:
                                soundOn = !soundOn;
                                break;
                        }
                        break;

                    case 3:
                        if (keyCode == -7) {
                            menuMode = 0;
                        }
                        break;

                    // Help pages wrap in both directions over the four pages; either soft key
                    // leaves and resets the page.
                    case 4:
                        switch (keyCode) {
                            case -7:
                            case -6:
                                helpPage = 0;
                                menuMode = 0;
                                break;

                            case -4:
                            case -2:
                            case KEY_NUM6:
                            case KEY_NUM8:
                                helpPage++;
                                if (helpPage > helpText.length - 1) {
                                    helpPage = 0;
                                }
                                break;

                            case -3:
                            case -1:
                            case KEY_NUM2:
                            case KEY_NUM4:
                                helpPage--;
                                if (helpPage < 0) {
                                    helpPage = helpText.length - 1;
                                }
                                break;
                        }
                        break;

                    // Level select: right soft key returns to stage select at stage 0, confirm
                    // starts the chosen level with a zero score, up and down wrap within
                    // 0..maxLevel.
                    case 5:
                        switch (keyCode) {
                            case -7:
                                menuMode = 1;
                                stage = 0;
                                break;

                            case -6:
                            case -5:
                            case KEY_NUM5:
                                totalScore = 0;
                                // isBonusBlocked returns false, so this return is never taken.
                                if (level == 1 && isBonusBlocked()) {
                                    return;
                                }
                                fromState = 60;
                                state = 10;
                                toState = 30;
                                break;

                            case -2:
                            case KEY_NUM8:
                                level++;
                                if (level > maxLevel) {
                                    level = 0;
                                }
                                break;

                            case -1:
                            case KEY_NUM2:
                                level--;
                                if (level < 0) {
                                    level = maxLevel;
                                }
                                break;
                        }
                        break;

                    case 6:
                        handleCreditsKey(keyCode);
                        break;
                }
                break;

            // Right soft key leaves the pause overlay and play resumes where it stopped.
            case 70:
                if (keyCode == -7) {
                    state = 30;
                }
                break;

            // In state 90 the right soft key returns to the title.
            case 90:
                if (keyCode == -7) {
                    state = 5;
                }
                break;
            // Key handling for the renderer and overlay screens is passed to their own handlers.
            case 300:
                handleRendererKey(keyCode);
                break;
            case 301:
                handleGameMenuKey(keyCode);
                break;
            case 302:
                handleExitConfirmKey(keyCode);
                break;
            case 303:
                handleMoreGamesKey(keyCode);
                break;
            case 1000:
                handlePauseKey(keyCode);
                break;
        }
    }

    @Override
    public final void keyReleased(int keyCode) {
    }

    /**
     * Runs every play tick: applies again the same region limits the key handlers use, in both
     * directions, then advances the target sprite frame and wraps itemIndex.
     */
    private void updateCursor() {
        if (cursorCol < 6) {
            if (cursorRow > grid.length - 1) {
                cursorRow = 0;
            }
            if (cursorRow < 0) {
                cursorRow = grid.length - 1;
            }
        } else if (cursorCol < 9) {
            if (cursorRow > grid.length - 1) {
                cursorRow = 5;
            }
            if (cursorRow < 5) {
                cursorRow = grid.length - 1;
            }
        } else {
            if (cursorRow > grid.length - 1) {
                cursorRow = 7;
            }
            if (cursorRow < 7) {
                cursorRow = grid.length - 1;
            }
        }

        if (cursorRow > 6) {
            if (cursorCol > grid[cursorRow].length - 1) {
                cursorCol = 0;
            }
            if (cursorCol < 0) {
                cursorCol = grid[cursorRow].length - 1;
            }
        } else if (cursorRow > 4) {
            if (cursorCol > grid[cursorRow].length - 2) {
                cursorCol = 0;
            }
            if (cursorCol < 0) {
                cursorCol = grid[cursorRow].length - 2;
            }
        } else {
            if (cursorCol > 5) {
                cursorCol = 0;
            }
            if (cursorCol < 0) {
                cursorCol = 5;
            }
        }

        // frame cycles 0, 1, 2 during play, giving the reached-target sprite frame.
        if (frame < 2) {
            frame++;
        } else {
            frame = 0;
        }

        // Wraps the selector: −1 becomes 2 and 3 becomes 0.
        if (itemIndex < 0) {
            itemIndex = 2;
        }
        if (itemIndex > 2) {
            itemIndex = 0;
        }
    }

    /**
     * Rebuilds targetFound from nothing on each play tick by tracing every branch from startCell;
     * the level is won only when all three targets are reached and no branch stopped.
     */
    private void checkWinCondition() {
        targetFound[0] = false;
        targetFound[1] = false;
        targetFound[2] = false;
        // New marks for each check, sized so direction 1–4 can be used as the last index.
        flowTraced = new boolean[12][10][5];

        tracePath(startCell);

        // A branch ending with direction 0 ran into an empty, closed or fixed cell or off the top,
        // bottom or right, and that cancels every target even if all three were reached.
        for (int i = 0; i < flowQueue.size(); i++) {
            int[] pathInfo = (int[]) flowQueue.elementAt(i);
            if (pathInfo[0] == 0) {
                targetFound[0] = false;
                targetFound[1] = false;
                targetFound[2] = false;
                break;
            }
        }

        // Emptied so the next tick's check starts with no old ends.
        flowQueue.removeAllElements();

        // A win goes straight to the story without loading, so the board images it draws stay
        // loaded.
        if (targetFound[0] && targetFound[1] && targetFound[2]) {
            state = 45;
        }
    }

    // Follows the flow one cell; info is {direction (0 = stopped), column, row}.
    private int[] traceFlow(final int[] info) {

        // Works on a copy, so the caller's array keeps its values.
        final int[] nextInfo = new int[]{
            info[0], info[1], info[2]
        };

        // Directions: 1 moves left (column − 1), 2 up (row − 1), 3 right (column + 1), 4 down (row
        // + 1); the cell at (info[1], info[2]) is the one being entered, and the result names the
        // next cell and direction. Example: {1, 5, 3} entering a type 1 cell with rotation 2
        // returns {2, 5, 2}, turning up into row 2.
        switch (nextInfo[0]) {
            case 1:

                switch (grid[nextInfo[2]][nextInfo[1]][0]) {
                    case 0:

                        // Type 0 with rotation 0 passes a left-moving flow on; rotation 1 stops
                        // it.
                        switch (grid[nextInfo[2]][nextInfo[1]][1]) {
                            case 0:
                                nextInfo[1]--;
                                break;

                            case 1:
                                nextInfo[0] = 0;
                                break;
                        }
                        break;

                    case 1:

                        // Type 1 turns a left-moving flow up at rotation 2 and down at rotation 3;
                        // rotations 0 and 1 stop it.
                        switch (grid[nextInfo[2]][nextInfo[1]][1]) {
                            case 0:
                                nextInfo[0] = 0;
                                break;
                            case 1:
                                nextInfo[0] = 0;
                                break;
                            case 2:
                                nextInfo[0] = 2;
                                nextInfo[2]--;
                                break;
                            case 3:
                                nextInfo[0] = 4;
                                nextInfo[2]++;
                                break;
                        }
                        break;

                    // Type 2 splits the flow: the branch copy is traced to its end by tracePath
                    // before the main flow goes on. Moving left, rotation 0 sends the branch left
                    // and the main flow up, 1 the branch down and main up, 2 the branch left and
                    // main down, and 3 stops.
                    case 2:

                        int[] branchInfo = new int[]{
                            nextInfo[0], nextInfo[1], nextInfo[2]
                        };

                        switch (grid[nextInfo[2]][nextInfo[1]][1]) {
                            case 0:
                                branchInfo[1]--;
                                tracePath(branchInfo);
                                nextInfo[0] = 2;
                                nextInfo[2]--;
                                break;

                            case 1:
                                branchInfo[0] = 4;
                                branchInfo[2]++;
                                tracePath(branchInfo);
                                nextInfo[0] = 2;
                                nextInfo[2]--;
                                break;

                            case 2:
                                branchInfo[1]--;
                                tracePath(branchInfo);
                                nextInfo[0] = 4;
                                nextInfo[2]++;
                                break;

                            case 3:
                                nextInfo[0] = 0;
                                break;
                        }
                        break;

                    // Empty, fixed and unknown types stop the flow.
                    default:
                        nextInfo[0] = 0;
                        break;

                }
                break;

            // Moving up: type 0 passes at rotation 1; type 1 turns left at 0 and right at 3; type
            // 2 sends branch up and main right at 1, branch left and main right at 2, branch up
            // and main left at 3, and stops at 0.
            case 2:

                switch (grid[nextInfo[2]][nextInfo[1]][0]) {
                    case 0:

                        switch (grid[nextInfo[2]][nextInfo[1]][1]) {
                            case 0:
                                nextInfo[0] = 0;
                                break;

                            case 1:
                                nextInfo[2]--;
                                break;
                        }
                        break;

                    case 1:

                        switch (grid[nextInfo[2]][nextInfo[1]][1]) {
                            case 0:
                                nextInfo[0] = 1;
                                nextInfo[1]--;
                                break;

                            case 1:
                                nextInfo[0] = 0;
                                break;

                            case 2:
                                nextInfo[0] = 0;
                                break;

                            case 3:
                                nextInfo[0] = 3;
                                nextInfo[1]++;
                                break;
                        }
                        break;

                    case 2:

                        int[] branchInfo = new int[]{
                            nextInfo[0], nextInfo[1], nextInfo[2]
                        };

                        switch (grid[nextInfo[2]][nextInfo[1]][1]) {
                            case 0:
                                nextInfo[0] = 0;
                                break;

                            case 1:
                                branchInfo[2]--;
                                tracePath(branchInfo);
                                nextInfo[0] = 3;
                                nextInfo[1]++;
                                break;

                            case 2:
                                branchInfo[0] = 1;
                                branchInfo[1]--;
                                tracePath(branchInfo);
                                nextInfo[0] = 3;
                                nextInfo[1]++;
                                break;

                            case 3:
                                branchInfo[2]--;
                                tracePath(branchInfo);
                                nextInfo[0] = 1;
                                nextInfo[1]--;
                                break;
                        }
                        break;

                    default:
                        nextInfo[0] = 0;
                        break;

                }
                break;

            // Moving right: type 0 passes at rotation 0; type 1 turns down at 0 and up at 1; type
            // 2 sends branch right and main up at 0, branch right and main down at 2, branch up
            // and main down at 3, and stops at 1.
            case 3:

                switch (grid[nextInfo[2]][nextInfo[1]][0]) {
                    case 0:

                        switch (grid[nextInfo[2]][nextInfo[1]][1]) {
                            case 0:
                                nextInfo[1]++;
                                break;

                            case 1:
                                nextInfo[0] = 0;
                                break;
                        }
                        break;

                    case 1:

                        switch (grid[nextInfo[2]][nextInfo[1]][1]) {
                            case 0:
                                nextInfo[0] = 4;
                                nextInfo[2]++;
                                break;

                            case 1:
                                nextInfo[0] = 2;
                                nextInfo[2]--;
                                break;

                            case 2:
                                nextInfo[0] = 0;
                                break;

                            case 3:
                                nextInfo[0] = 0;
                                break;
                        }
                        break;

                    case 2:

                        int[] branchInfo = new int[]{
                            nextInfo[0], nextInfo[1], nextInfo[2]
                        };

                        switch (grid[nextInfo[2]][nextInfo[1]][1]) {
                            case 0:
                                branchInfo[1]++;
                                tracePath(branchInfo);
                                nextInfo[0] = 2;
                                nextInfo[2]--;
                                break;

                            case 1:
                                nextInfo[0] = 0;
                                break;

                            case 2:
                                branchInfo[1]++;
                                tracePath(branchInfo);
                                nextInfo[0] = 4;
                                nextInfo[2]++;
                                break;

                            case 3:
                                branchInfo[0] = 2;
                                branchInfo[2]--;
                                tracePath(branchInfo);
                                nextInfo[0] = 4;
                                nextInfo[2]++;
                                break;
                        }
                        break;

                    default:
                        nextInfo[0] = 0;
                        break;

                }
                break;

            // Moving down: type 0 passes at rotation 1; type 1 turns left at 1 and right at 2;
            // type 2 sends branch left and main right at 0, branch down and main right at 1,
            // branch down and main left at 3, and stops at 2.
            case 4:

                switch (grid[nextInfo[2]][nextInfo[1]][0]) {
                    case 0:

                        switch (grid[nextInfo[2]][nextInfo[1]][1]) {
                            case 0:
                                nextInfo[0] = 0;
                                break;

                            case 1:
                                nextInfo[2]++;
                                break;
                        }
                        break;

                    case 1:

                        switch (grid[nextInfo[2]][nextInfo[1]][1]) {
                            case 0:
                                nextInfo[0] = 0;
                                break;

                            case 1:
                                nextInfo[0] = 1;
                                nextInfo[1]--;
                                break;

                            case 2:
                                nextInfo[0] = 3;
                                nextInfo[1]++;
                                break;

                            case 3:
                                nextInfo[0] = 0;
                                break;
                        }
                        break;

                    case 2:

                        int[] branchInfo = new int[]{
                            nextInfo[0], nextInfo[1], nextInfo[2]
                        };

                        switch (grid[nextInfo[2]][nextInfo[1]][1]) {
                            case 0:
                                branchInfo[0] = 1;
                                branchInfo[1]--;
                                tracePath(branchInfo);
                                nextInfo[0] = 3;
                                nextInfo[1]++;
                                break;

                            case 1:
                                branchInfo[2]++;
                                tracePath(branchInfo);
                                nextInfo[0] = 3;
                                nextInfo[1]++;
                                break;

                            case 2:
                                nextInfo[0] = 0;
                                break;

                            case 3:
                                branchInfo[2]++;
                                tracePath(branchInfo);
                                nextInfo[0] = 1;
                                nextInfo[1]--;
                                break;
                        }
                        break;

                    default:
                        nextInfo[0] = 0;
                        break;

                }
                break;
        }

        // The result may point off the board; tracePath checks that before the next cell is read.
        return nextInfo;
    }

    // Follows the flow from a cell it enters (a branch of a T too) until it stops or leaves the board.
    private void tracePath(int[] previousInfo) {
        // Steps cell by cell until the flow stops, leaves the board or repeats; type 2 cells call
        // back here for their branch.
        int[] currentInfo = previousInfo;

        while (currentInfo[0] != 0) {
            // The left-edge exit is tested first because column −1 is the only off-board position
            // the bounds test below lets through, and grid or flowTraced would throw on it.
            // Leaving on any row that is not a target also ends the branch with a nonzero
            // direction, so it does not count as a stop.
            if (currentInfo[1] == -1) {
                if (currentInfo[2] == cellRows[0]) {
                    targetFound[0] = true;
                }
                if (currentInfo[2] == cellRows[1]) {
                    targetFound[1] = true;
                }
                if (currentInfo[2] == cellRows[2]) {
                    targetFound[2] = true;
                }
                break;
            }
            // Leaving over the top, bottom or right edge is marked as a stop, which makes
            // checkWinCondition cancel the targets.
            if (currentInfo[2] > 11 || currentInfo[2] < 0 || currentInfo[1] > 9) {
                currentInfo[0] = 0;
                break;
            }
            // A flow that enters a cell the same way again, round a loop, only repeats itself.
            if (flowTraced[currentInfo[2]][currentInfo[1]][currentInfo[0]]) {
                // A repeat ends the branch with a nonzero direction, so a loop does not count as a
                // stop.
                break;
            }
            // Marked before stepping so a loop comes back to this mark and ends, which also bounds
            // the work to one visit per cell and direction.
            flowTraced[currentInfo[2]][currentInfo[1]][currentInfo[0]] = true;
            currentInfo = traceFlow(currentInfo);
        }

        // Each branch adds one end, including every branch started at a type 2 cell.
        flowQueue.addElement(currentInfo);
    }

    /**
     * Spends the selected item if one is left; with a count of 0 nothing happens.
     */
    private void useItem() {
        switch (itemIndex) {
            case 0:
                if (timeItems > 0) {
                    // 300 ticks, which adds 30 to the displayed time.
                    timeLeft += 300;
                    timeItems--;
                }
                break;

            case 1:
                if (clearItems > 0) {
                    clearItems--;
                    // markRandomBlocks reads clearUsed before it is set, so the first use draws
                    // from entries 0–6 and each later use from 7–13.
                    markRandomBlocks();
                    clearUsed = true;
                }
                break;

            case 2:
                if (hintItems > 0) {
                    hintItems--;
                    // The hint starts here; drawFlowAnimation ends it after 30 paints.
                    flowing = true;
                }
                break;
        }
    }

    /**
     * Empties two different cells from uselessPipes, chosen at random, by setting their type to 4;
     * their rotation values stay.
     */
    private void markRandomBlocks() {
        final int[] picked = new int[]{
            0, 0
        };
        // nextInt() % 7 lies in −6..6 and abs maps it to 0..6; for example −20 % 7 is −6, giving
        // 6.
        picked[0] = Math.abs(random.nextInt() % 7);
        // Drawn again until it differs so two separate cells are emptied.
        do {
            picked[1] = Math.abs(random.nextInt() % 7);
        } while (picked[1] == picked[0]);

        // Later uses move both picks into entries 7–13, so picks 2 and 5 become 9 and 12.
        if (clearUsed) {
            picked[0] += 7;
            picked[1] += 7;
        }

        // Table entries are {column, row}, while grid is indexed [row][column].
        grid[uselessPipes[picked[0]][1]][uselessPipes[picked[0]][0]][0] = 4;
        grid[uselessPipes[picked[1]][1]][uselessPipes[picked[1]][0]][0] = 4;
    }

    @Override
    public final void run() {
        while (!exiting) {
            // Start of this tick, for the sleep at the end.
            long startTime = System.currentTimeMillis();
            switch (state) {
                // Title counter runs 0–60 and drives the prompt blink.
                case 5:
                    if (frame < 60) {
                        frame++;
                    } else {
                        frame = 0;
                    }
                    break;

                // A whole transition runs in one tick: free what fromState used, load what toState
                // needs, set the new state. Paint shows the loading screen meanwhile.
                case 10:
                    switch (fromState) {
                        case 5:
                            releaseTitleImage();
                            break;
                        case 30:
                            releaseLevelAssets();
                            break;
                        case 40:
                            releasePlayer();
                            overImage = null;
                            tick++;
                            repaint();
                            break;
                        case 45:
                            releaseLevelAssets();
                            break;
                        case 50:
                            winImage = null;
                            tick++;
                            repaint();
                            break;
                        case 52:
                            releasePlayer();
                            helpImage = null;
                            tick++;
                            repaint();
                            break;
                        case 55:
                            releasePlayer();
                            picImage = null;
                            tick++;
                            repaint();
                            break;
                        // Menu images are freed only when paused is set; otherwise they stay in
                        // memory while the next screen loads.
                        case 60:
                            if (paused) {
                                releaseMenuAssets();
                            }
                            break;
                        // Leaving name entry puts this canvas back on the display and drops the
                        // form objects.
                        case 80:
                            midlet.display.setCurrent(this);
                            nameForm = null;
                            nameField = null;
                            okCommand = null;
                            backCommand = null;
                            break;
                    }
                    switch (toState) {
                        // The level is loaded for the intro, and keyPressed later moves from 20 to
                        // 30 without loading it again.
                        case 20:
                            loadLevelAssets();
                            state = 20;
                            break;
                        // Loads the level for the current stage and level and starts play at once.
                        case 30:
                            System.out.println("*****" + level);
                            loadLevelAssets();
                            state = 30;
                            break;
                        // Game-over image and track, started when sound is on.
                        case 40:
                            try {
                                overImage = Image.createImage("/over.png");
                            } catch (IOException ex) {
                                ex.printStackTrace();
                            }
                            playTrack(3);
                            resumeMusic();
                            state = 40;
                            break;
                        case 45:
                            animFrame = 0;
                            break;
                        // Stage-won image and track, started when sound is on.
                        case 50:
                            try {
                                winImage = Image.createImage("/win.png");
                            } catch (IOException ex) {
                                ex.printStackTrace();
                            }
                            playTrack(2);
                            resumeMusic();
                            state = 50;
                            break;
                        // The tally background is loaded again because releaseMenuAssets or an
                        // earlier tally may have cleared it.
                        case 52:
                            try {
                                helpImage = Image.createImage("/help.png");
                            } catch (IOException ex) {
                                ex.printStackTrace();
                            }
                            playTrack(2);
                            resumeMusic();
                            state = 52;
                            break;
                        // Stage picture chosen by stage; the music is not changed here.
                        case 55:
                            try {
                                switch (stage) {
                                    case 0:
                                        picImage = Image.createImage("/pic1.png");
                                        break;
                                    case 1:
                                        picImage = Image.createImage("/pic2.png");
                                        break;
                                    case 2:
                                        picImage = Image.createImage("/pic3.png");
                                        break;
                                }
                            } catch (IOException ex) {
                                ex.printStackTrace();
                            }
                            state = 55;
                            break;
                        // Reloads the menu with the first entry selected.
                        case 60:
                            loadMenuAssets();
                            resumeMusic();
                            state = 60;
                            menuMode = 0;
                            menuIndex = 0;
                            break;
                        // Name entry: the form's text field starts as "AAAA" and takes up to 4
                        // characters; commandAction continues the flow from there.
                        case 80:
                            nameForm = new Form("请输入姓名");
                            nameField = new TextField("请输入姓名", "AAAA", 4, TextField.ANY);
                            okCommand = new Command("确定", Command.OK, 1);
                            backCommand = new Command("返回", Command.CANCEL, 1);
                            nameForm.append(nameField);
                            nameForm.addCommand(okCommand);
                            nameForm.addCommand(backCommand);
                            nameForm.setCommandListener(this);
                            state = 80;
                            midlet.display.setCurrent(nameForm);
                            break;
                    }
                    // Cleared so the next transition's dots start from the first pattern.
                    tick = 0;
                    break;

                // Play tick: time counts down, and below 0 a game-over transition starts.
                case 30:
                    timeLeft--;
                    if (timeLeft < 0) {
                        frame = 0;
                        fromState = 30;
                        state = 10;
                        toState = 40;
                    }

                    // Cursor limits and the win test run every tick, so a finishing rotation is
                    // noticed within one tick.
                    updateCursor();
                    checkWinCondition();
                    break;

                // Game over lasts 40 ticks unless a key skips it, then goes to name entry if
                // anything was scored, otherwise to the menu.
                case 40:
                    frame++;
                    if (frame >= 40) {
                        if (totalScore > 0) {
                            fromState = 40;
                            state = 10;
                            toState = 80;
                        } else {
                            fromState = 40;
                            state = 10;
                            toState = 60;
                        }
                    }
                    break;

                // Story: target frames keep cycling, and animFrame counts 0–199 and then wraps to
                // 20 so the late character frame stays.
                case 45:
                    if (frame < 2) {
                        frame++;
                    } else {
                        frame = 0;
                    }

                    animFrame++;
                    if (animFrame >= 200) {
                        animFrame = 20;
                    }
                    break;

                // Stage-won screen lasts 20 ticks unless skipped, then shows the stage picture.
                case 50:
                    frame++;
                    if (frame >= 20) {
                        frame = 0;
                        fromState = 50;
                        state = 10;
                        toState = 55;
                    }
                    break;

                // Tally: each tick moves 10 time units into 10 points; starting at timeLeft 1234,
                // 123 ticks add 1230 and the 4 left over are dropped when the next level sets a
                // new time.
                case 52:
                    if (timeLeft >= 10) {
                        timeLeft -= 10;
                        totalScore += 10;
                    } else {
                        // Level 3 means the stage's last level was won, so the stage-won screens
                        // follow; otherwise the next level loads.
                        if (level >= 3) {
                            fromState = 52;
                            state = 10;
                            toState = 50;
                        } else {
                            if (level != 1 || !isBonusBlocked()) {
                                fromState = 52;
                                state = 10;
                                toState = 30;
                            }
                        }
                    }
                    break;

                // Stage picture lasts 50 ticks unless skipped, then starts the next stage at level
                // 0, or name entry after stage 2.
                case 55:
                    frame++;
                    if (frame >= 50) {
                        frame = 0;
                        level = 0;
                        stage++;
                        if (stage > 2) {
                            fromState = 55;
                            state = 10;
                            toState = 80;
                        } else {
                            fromState = 55;
                            state = 10;
                            toState = 30;
                        }
                    }
                    break;

                // Menu counter runs 0–119 for the bottom animation.
                case 60:
                    frame++;
                    if (frame == 120) {
                        frame = 0;
                    }
                    break;

                default:
                    break;
            }

            // Repainted every tick, whatever the state.
            repaint();

            // If the tick's work took 30 ms it sleeps 70; a tick slower than 100 ms does not
            // sleep, so game time then runs slower than real time.
            long timeUsed = System.currentTimeMillis() - startTime;
            if (timeUsed < 100) {
                try {
                    Thread.sleep(100 - timeUsed);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }
        }
        // Reached only after exiting is set.
        quit();
    }

    /**
     * Stores unlockedLevel as a 4-byte int in the "level" record store; the first save adds a
     * record, which gets id 1 in a new store, and later saves overwrite record 1. Errors are
     * printed and the value is then kept only in memory.
     */
    private void saveProgress() {
        try {
            recordStore = RecordStore.openRecordStore("level", true);

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            dos.writeInt(unlockedLevel);
            byte[] data = bos.toByteArray();

            if (recordStore.getNumRecords() == 0) {
                recordStore.addRecord(data, 0, data.length);
            } else {
                recordStore.setRecord(1, data, 0, data.length);
            }

            dos.close();
            recordStore.closeRecordStore();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        recordStore = null;
    }

    /**
     * Reads the saved level back, or 0 when the store has no record; on an error the value from
     * before is kept.
     */
    private void loadProgress() {
        try {
            recordStore = RecordStore.openRecordStore("level", true);
            if (recordStore.getNumRecords() == 0) {
                unlockedLevel = 0;
            } else {
                byte[] data = recordStore.getRecord(1);
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
                unlockedLevel = dis.readInt();
                dis.close();
            }
            recordStore.closeRecordStore();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        recordStore = null;
    }

    /**
     * Lists ten entries 30 pixels apart from y 10: rank at x 20, name at 60, points at 150; scores
     * must hold at least ten names and ten points.
     */
    private void drawScoreList(Graphics g) {
        g.setColor(0X000000);
        g.fillRect(0, 0, 240, 320);
        g.setColor(0XFFFFFF);

        for (int i = 0; i < 10; i++) {
            g.drawString(String.valueOf(i + 1), 20, 10 + i * 30, 0);
            g.drawString(scores.names[i], 60, 10 + i * 30, 0);
            g.drawString("" + scores.points[i], 150, 10 + i * 30, 0);
        }
    }

    @Override
    public final void commandAction(Command c, Displayable d) {
        if (c == okCommand) {
            final String name = nameField.getString();
            // A blank or space-only name is ignored and the form stays open.
            if (name.trim().length() <= 0) {
                return;
            }
            // Removing both commands stops a second submission while the score calls below run.
            nameForm.removeCommand(okCommand);
            nameForm.removeCommand(backCommand);
            nameForm.append("请稍候!");

            // A new table receives this name and totalScore, then connect and finish are called in
            // that order.
            ScoreTable scoreTable = new ScoreTable();
            scoreTable.add(name, totalScore);
            scoreTable.connect();
            scoreTable.finish();

            fromState = 80;
            state = 10;
            toState = 60;
        } else if (c == backCommand) {
            fromState = 80;
            state = 10;
            toState = 60;
        }
    }

    /**
     * Starts the current player only when sound is on and a player exists; a start error is
     * printed.
     */
    private void resumeMusic() {
        if (!soundOn) {
            return;
        }
        if (player != null) {
            try {
                player.start();
            } catch (MediaException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Stops and rewinds the player so the next start plays from the beginning; it does not look at
     * soundOn.
     */
    private void stopMusic() {
        if (player == null) {
            return;
        }
        try {
            player.stop();
            player.setMediaTime(0);
        } catch (MediaException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Replaces the player with a new one for track 0–3 (menu, level, win, game over), realized and
     * prefetched but not started; the menu track loops with no end and the others play once.
     * Errors are printed and the player may stay null.
     */
    public final void playTrack(int track) {
        releasePlayer();
        String trackName = "";
        switch (track) {
            case 0:
                trackName = "/menu.mid";
                break;

            case 1:
                trackName = "/zhuan.mid";
                break;

            case 2:
                trackName = "/win.mid";
                break;

            case 3:
                trackName = "/over.mid";
                break;
        }

        InputStream is = this.getClass().getResourceAsStream(trackName);
        try {
            player = Manager.createPlayer(is, "audio/midi");
            player.realize();
            player.prefetch();

            // A loop count of −1 repeats without end.
            if (track == 0) {
                player.setLoopCount(-1);
            } else {
                player.setLoopCount(1);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Closes and drops the player; it does nothing when there is none.
     */
    public final void releasePlayer() {
        if (player == null) {
            return;
        }
        player.close();
        player = null;
    }

    /**
     * Always false, so neither level select nor the tally is held at the second level.
     */
    public final boolean isBonusBlocked() {
        return false;
    }

    /**
     * Puts the canvas in state 300 with a 240×320 renderer given this screen.
     */
    public final void initRenderer() {
        state = 300;
        renderer = new Renderer(240, 320, this);
    }

    /**
     * Draws the renderer and then updates it, once per paint.
     */
    public final void drawRenderer(Graphics g) {
        if (renderer != null) {
            renderer.draw(g);
            renderer.update();
        }
    }

    /**
     * Keys pressed in state 300 all go to the renderer.
     */
    public final void handleRendererKey(int keyCode) {
        renderer.onKey(keyCode);
    }

    /**
     * Opens the in-game menu with the first label highlighted; play resumes by setting state back
     * to 30.
     */
    public final void showGameMenu() {
        state = 301;
        gameMenuMode = 0;
        gameMenuCursor = 0;
    }

    public final void drawGameMenu(Graphics g) {
        switch (gameMenuMode) {
            case 0:
                g.setColor(0x000000);
                g.setFont(Ui.font);
                g.setClip(0, 0, 240, 320);
                g.fillRect(0, 0, 240, 320);
                // Centres the labels around y 160: with 5 labels and a step of lineHeight + 8, a
                // step of 24 gives startY = 160 − 120 / 2 = 100.
                int startY = 160 - (gameMenuLabels.length * (Ui.lineHeight + 8)) / 2;
                for (int i = 0; i < gameMenuLabels.length; i++) {
                    // The highlighted label is drawn black on a white bar; the others are white on
                    // black.
                    if (gameMenuCursor == i) {
                        g.setColor(0xFFFFFF);
                        g.fillRect(70, startY + 3, 100, Ui.lineHeight + 2);
                        g.setColor(0x000000);
                        g.drawString(gameMenuLabels[i], 120, startY + 4, Graphics.TOP | Graphics.HCENTER);
                    } else {
                        g.setColor(0xFFFFFF);
                        g.drawString(gameMenuLabels[i], 120, startY + 4, Graphics.TOP | Graphics.HCENTER);
                    }
                    startY += Ui.lineHeight + 8;
                }
                break;
            case 1:
                optionsDialog.render(g);
                break;
            case 2:
                helpDialog.render(g);
                break;
            case 3:
                mainMenuDialog.render(g);
                break;
        }
    }

    /**
     * Handles keys for whichever in-game menu page is open.
     */
    public final void handleGameMenuKey(int keyCode) {
        switch (gameMenuMode) {
            case 0:
                switch (keyCode) {
                    // Right soft key resumes play without a loading step.
                    case -7:
                        state = 30;
                        break;
                    case -6:
                    case -5:
                    case KEY_NUM5:
                        switch (gameMenuCursor) {
                            case 0:
                                state = 30;
                                break;
                            // Options page: a dialog showing the current sound setting.
                            case 1:
                                gameMenuMode = 1;
                                optionsDialog = new Dialog();
                                if (soundOn) {
                                    optionsDialog.setText("音乐   开");
                                } else {
                                    optionsDialog.setText("音乐   关");
                                }
                                optionsDialog.setSoftKeys("", "返回");
                                break;
                            case 2:
                                gameMenuMode = 2;
                                helpDialog = new Dialog();
                                helpDialog.setText("操作说明：2上 8下 4左 6右或|导航方向键控制光标移动5键或导航键中键为旋转管道，1键为在游戏界面和道具栏之间的切换。左软键:确定/主菜单右软键:返回/暂停");
                                helpDialog.setSoftKeys("", "返回");
                                break;
                            // Return-to-menu page: a yes/no dialog.
                            case 3:
                                gameMenuMode = 3;
                                mainMenuDialog = new Dialog();
                                mainMenuDialog.setText("返回主菜单");
                                mainMenuDialog.setSoftKeys("是", "否");
                                break;
                            case 4:
                                showExitConfirm();
                                break;
                            default:
                                break;
                        }
                        break;
                    case -2:
                    case KEY_NUM8:
                        gameMenuCursor++;
                        if (gameMenuCursor >= gameMenuLabels.length) {
                            gameMenuCursor = 0;
                        }
                        break;
                    case -1:
                    case KEY_NUM2:
                        gameMenuCursor--;
                        if (gameMenuCursor < 0) {
                            gameMenuCursor = gameMenuLabels.length - 1;
                        }
                        break;
                }
                break;
            // Options: fire, left, right or 5 flip soundOn and update the label; playback follows
            // only when resumeMusic or pauseGame next reads the flag.
            case 1:
                switch (keyCode) {
                    case -7:
                        gameMenuMode = 0;
                        optionsDialog = null;
                        helpDialog = null;
                        break;
                    case -5:
                    case -4:
                    case -3:
                    case KEY_NUM5:
                        soundOn = !soundOn;
                        if (soundOn) {
                            optionsDialog.setText("音乐   开");
                        } else {
                            optionsDialog.setText("音乐   关");
                        }
                        break;
                }
                break;
            case 2:
                switch (keyCode) {
                    case -7:
                        gameMenuMode = 0;
                        optionsDialog = null;
                        helpDialog = null;
                        break;
                }
                break;
            // The right soft key goes back to the list.
            case 3:
                switch (keyCode) {
                    case -7:
                        gameMenuMode = 0;
                        mainMenuDialog = null;
                        break;
                    case -6:
                        // Yes: leaves play through loading, which frees the level and loads the
                        // menu.
                        fromState = 30;
                        state = 10;
                        toState = 60;
                        break;
                }
                break;
        }
    }

    /**
     * Remembers the current state so declining returns to it, then shows the confirmation.
     */
    public final void showExitConfirm() {
        stateBeforeExit = state;
        state = 302;
        exitDialog = new Dialog("是否退出游戏");
        exitDialog.setSoftKeys("是", "否");
    }

    public final void drawExitDialog(Graphics g) {
        exitDialog.render(g);
    }

    /**
     * Right soft key (no) returns to the saved state; left soft key (yes) opens the closing
     * dialog.
     */
    public final void handleExitConfirmKey(int keyCode) {
        switch (keyCode) {
            case -7:
                state = stateBeforeExit;
                break;
            case -6:
                showMoreGames();
                break;
        }
    }

    /**
     * Shows the closing dialog with its image in state 303.
     */
    public final void showMoreGames() {
        state = 303;
        moreGamesDialog = new Dialog("更多精彩游戏|尽在游戏频道| wap.games.example|");
        moreGamesDialog.setSoftKeys("确定", "退出");
        moreGamesDialog.setImage("/glogo/last.png");
    }

    public final void drawMoreGames(Graphics g) {
        moreGamesDialog.render(g);
    }

    /**
     * The right soft key quits.
     */
    public final void handleMoreGamesKey(int keyCode) {
        switch (keyCode) {
            case -7:
                quit();
                break;
            case -6:
                Ui.openLink();
                break;
        }
    }

    /**
     * Opens the credits dialog as menu mode 6.
     */
    public final void showCredits() {
        menuMode = 6;
        creditsDialog = new Dialog("运营商：|示例运营方|开发商：|示例开发团队|客服电话：| 0000000000 | 客服邮箱：|service@support.example |");
        creditsDialog.setSoftKeys("", "返回");
    }

    public final void drawCredits(Graphics g) {
        if (creditsDialog != null) {
            creditsDialog.render(g);
        }
    }

    /**
     * The right soft key closes the credits and returns to the main list.
     */
    public final void handleCreditsKey(int keyCode) {
        switch (keyCode) {
            case -7:
                menuMode = 0;
                creditsDialog = null;
                break;
        }
    }

    @Override
    public final void pointerPressed(int x, int y) {
        super.pointerPressed(x, y);
        System.out.println("touch");
    }

    /**
     * Saves the current state and switches to the pause screen, stopping music when sound is on.
     */
    public final void pauseGame() {
        // A second pause, such as another hideNotify, does not overwrite the saved state with
        // 1000.
        if (state != 1000) {
            stateBeforePause = state;
        }
        state = 1000;
        if (soundOn) {
            stopMusic();
        }
    }

    /**
     * Black screen with the paused label and soft key labels.
     */
    public final void drawPauseScreen(Graphics g) {
        g.setColor(0x000000);
        g.setClip(0, 0, 240, 320);
        g.fillRect(0, 0, 240, 320);
        g.setColor(0xFFFFFF);
        g.drawString("暂停中", 120, 160, Graphics.TOP | Graphics.HCENTER);
        Ui.drawSoftKeys(g, "", "返回");
    }

    /**
     * Right soft key returns to the saved state.
     */
    public final void handlePauseKey(int keyCode) {
        switch (keyCode) {
            case -7:
                state = stateBeforePause;
                // The restored state's track is played again from the start in a new player; any
                // other state keeps the stopped, rewound player, which resumeMusic then restarts.
                switch (state) {
                    case 5:
                    case 60:
                        playTrack(0);
                        break;
                    case 30:
                        playTrack(1);
                        break;
                    case 40:
                        playTrack(3);
                        break;
                    case 50:
                    case 52:
                        playTrack(2);
                        break;
                }
                if (soundOn) {
                    resumeMusic();
                }
                break;
        }
    }
}
