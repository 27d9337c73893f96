/*
 * Runs the game's one canvas. A worker thread repaints it at most once per 80 ms. Each paint loads
 * resources for a newly entered state, draws the current state, then applies this frame's keys to
 * pick the next state. Key events become single-bit masks in keysDown, and paint derives
 * keysPressed, the keys that are new this frame. The integer state selects splash logos (-5 to
 * -1), the title, the menus, the text pages, a level intro, play, two end screens and a pause
 * menu. Every transition sets stateChanged so loadStateResources runs at the top of the next
 * paint. Level play is delegated to Board, and all drawing goes through the static drawRegion,
 * which works only while paint has set screenGraphics.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Implements Runnable so the constructor can start a thread on itself; that thread drives every
 * frame through repaintNow.
 */
public class GameScreen extends FullCanvas implements Runnable {
    static final int SCREEN_WIDTH = 176;
    static final int SCREEN_HEIGHT = 208;
    /**
     * Raw key codes delivered to keyPressed for the soft keys, the directions and fire; mapKey
     * also accepts the positive values 1 to 7 for the same keys.
     */
    static final byte KEY_SELECT_CODE = -6;
    static final byte KEY_BACK_CODE = -7;
    static final byte KEY_UP_CODE = -1;
    static final byte KEY_DOWN_CODE = -2;
    static final byte KEY_LEFT_CODE = -3;
    static final byte KEY_RIGHT_CODE = -4;
    static final byte KEY_FIRE_CODE = -5;
    /**
     * Each mask is a single bit and mapKey returns at most one of them. The input code compares
     * keysPressed with one mask using ==, so a frame reacts to one key only.
     */
    static final int KEY_1_MASK = 2;
    static final int KEY_2_MASK = 4;
    static final int KEY_3_MASK = 8;
    static final int KEY_4_MASK = 16;
    static final int KEY_5_MASK = 32;
    static final int KEY_6_MASK = 64;
    static final int KEY_7_MASK = 128;
    static final int KEY_8_MASK = 256;
    static final int KEY_9_MASK = 512;
    static final int KEY_0_MASK = 1;
    static final int KEY_STAR_MASK = 1024;
    static final int KEY_POUND_MASK = 2048;
    static final int KEY_SELECT_MASK = 4096;
    static final int KEY_BACK_MASK = 8192;
    static final int KEY_ALL_MASK = 15;
    /**
     * Cleared by the last main-menu entry; run then leaves its loop and destroys the MIDlet.
     */
    boolean running = true;
    /**
     * Set by requestRedisplay; the next refreshDisplay makes this canvas current again before
     * repainting.
     */
    boolean needsDisplay;
    /**
     * Guards paint against re-entry, so an overlapping repaint request returns without drawing.
     */
    boolean painting = false;
    boolean unusedFlagA;
    boolean unusedFlagB;
    static boolean unusedStaticFlag;
    /**
     * keysDown holds the current key mask. keysPressed holds only the bits that were not down at
     * the previous paint. lastKeys keeps keysDown as it was at the start of the last paint.
     */
    static int keysPressed;
    /**
     * While this is positive, keyPressed and keyRepeated ignore keys; run lowers it by one each
     * frame.
     */
    static int inputLockFrames;
    /**
     * Paint switches on this value. Transitions set stateChanged alongside it, apart from the
     * pause entries from play and hideNotify.
     */
    static int state = 0;
    static int keysDown;
    /**
     * Keys released before any paint saw them down; paint then clears keysDown at the end of the
     * frame so the short press still counts once.
     */
    static int keysReleased;
    static int lastKeys = 0;
    /**
     * Non-null only while paint runs, and drawRegion draws through it, so drawing helpers must be
     * called from inside paint.
     */
    static Graphics screenGraphics;
    Font font;
    /**
     * Passed to LevelSelectScreen.show from the main menu and from state 14.
     */
    public int startLevel;
    Image unusedImage;
    public static int selectedLevel;
    int unusedInt;
    int unusedCounter;
    static Image[] unusedImages;
    static Image[] unusedImages2;
    /**
     * Transform codes passed to drawRegion; 0 means no transform.
     */
    static int FLIP_Y;
    static int FLIP_X;
    static int ROTATE_90;
    static int ROTATE_180;
    static int ROTATE_270;
    public static int spacing;
    public static int unusedValue;
    /**
     * Length of the last frame in ms, including any sleep done inside paint.
     */
    long frameTime;
    /**
     * Shared loop variable. Paint and drawGrid both write it, so drawGrid must not be called
     * inside a loop over index.
     */
    private int index;
    /**
     * Shared field. State 11 uses it as the height of the growing red bar, and state 12 reuses it
     * as a loop counter; loading state 11 resets it to 0.
     */
    private int counter;
    /**
     * When true, the next paint calls loadStateResources for the current state before drawing;
     * that method clears it.
     */
    public boolean stateChanged;
    public Board board;
    /**
     * Milliseconds left in the level; run subtracts frameTime while board.timerRunning is true,
     * and state 12 moves to 14 once it goes negative.
     */
    public long timeLeft;
    public static long totalTime;
    public static boolean debugLog;
    Image[] images;
    /**
     * Each row is {srcX, srcY, width, height} from a .sid file read by loadRects, in the argument
     * order drawRegion expects.
     */
    short[][] tileRects;
    short[][] pieceRects;
    short[][] uiRects;
    short[][] effectRects;
    /**
     * Drawn beside the highlighted row of every menu.
     */
    public Image cursorImage;
    public TextBox textBox;
    /**
     * Page shown by textBox.draw; scrollUp keeps it at least 1 and scrollDown at most the page
     * count.
     */
    public int scrollOffset;
    /**
     * Passed to new Board in state 11; reset to 1 on the title screen and raised by one after each
     * cleared level.
     */
    private int levelNumber;
    private Random random;
    public SpriteSheet playerSprites;
    public SpriteSheet playerSpritesAlt;
    public static SpriteSheet gridSprites;
    public SpriteSheet dialogSprites;
    /**
     * Set when cheatCode matches its constant in the main menu. It enables key 7, which clears the
     * level, and key 9, which calls board.cheat, during play.
     */
    public boolean cheatUnlocked;
    public int cheatCode;
    public boolean unusedFlagC;
    public String unusedText;
    /**
     * Counts 0 to 9 on the title screen and wraps.
     */
    public int animFrame;
    /**
     * True while the play-mode list is shown over the main menu; Back or reloading state 1 clears
     * it.
     */
    public boolean inSubmenu;
    /**
     * Menu cursors are {current row, last row}: the mode list has 2 rows, the main menu 6, the
     * help menu 5 and the pause menu 3.
     */
    public int[] modeMenuCursor;
    public boolean twoPlayer;
    public int[] mainMenuCursor;
    public int[] levelMenuCursor;
    public int[] pauseMenuCursor;
    private boolean soundOn;
    /**
     * Filled by randomizeSelection as {combo index, combo size, piece types...} and drawn by
     * drawStatusBar on the level intro.
     */
    private int[] randomLayout;
    private ExampleMIDlet midlet;
    /**
     * The tune currently playing; replaced on the title screen and at each level intro, and kept
     * non-null from the title screen onward.
     */
    private Sound music;

    /**
     * Tone data played on a loop on the title screen.
     */
    byte[] titleMelody = {
            2, 74, 58, 64, 4, 0, -43, 32, -125, 16, 73, 24, 21, -127, -120, 17, -127, 88, 24, -126, -120, -63, 37,
            96, 98, 10, 35, 2, -80, 35, 2, -80, 35, 4, -104, -127, 88, 17, -127, 88, 26, -126, -120, -63, 37, 96, 106,
            10, 35, 4, -100, -127, -88, 40, -116, 11, 64, -116, 11, 64, -116, 18, 106, 7, 32, -94, 112, 73, -56, 40,
            -100, 12, 64, -28, 12, 65, 100, -32, -93, -112, 49, 5, -109, -126, -116, 64, -28, 12, 64, -100, 18, 114, 10,
            35, 4, -104, -127, 88, 24, -127, 24, 21, -127, -120, 40, -116, 18, 86, 6, 32, -94, 48, 43, 3, 20, 89, 26,
            40, -59, 22, 70, -123, 104, 98, -123, 104, 98, -124, 104, 64, 4, 8, 65, 4, -24, 98, -124, -24, 98, -121, 40,
            0
    };

    /**
     * One of two tunes chosen at random when a level intro loads.
     */
    byte[] gameMelodyA = {
            2, 74, 58, 64, 4, 1, -65, 22, 69, -122, 24, 85, -124, -40, -125, -116, 73, -122, 19, 97, 22, 32, -45,
            18, 85, -124, 88, -125, -116, 48, -60, -107, 98, 14, 48, -45, 10, -79, 36, 88, -125, 76, 73, 54, 32, -29,
            18, 97, -124, -40, 85, -120, 56, -60, -104, 97, 86, 19, 98, 14, 49, 38, 24, 77, -123, 88, 69, -122, 24, 85,
            -124, -40, -125, -116, 73, -122, 19, 97, 22, 32, -45, 18, 85, -124, 88, -125, -116, 48, -60, -107, 98, 14,
            48, -29, 12, 49, 36, -40, -125, -116, 73, 54, 32, -29, 18, 89, -124, -40, 85, -124, 88, 97, -123, 88, 69,
            -120, 48, -60, -104, 97, 22, 19, 98, 14, 49, 37, -104, 77, -120, 56, -61, 12, 73, 102, 19, 97, 86, 17, 97,
            -122, 17, 97, 86, 17, 97, -122, 21, 97, 54, 32, -29, 18, 97, -124, -40, -125, -116, 48, -60, -109, 98, 14,
            49, 36, 88, -125, 12, 73, 86, 17, 97, 86, 17, 97, -122, 21, 97, 102, 17, 97, -90, 22, 97, 22, 32, -45, 18,
            89, -124, 88, 85, -120, 56, -60, -104, 97, 54, 32, -29, 12, 49, 36, -40, -125, -116, 73, 54, 32, -45, 18,
            89, -124, -40, 89, -124, -40, 105, -123, -104, 97, -124, -40, 113, -122, 24, 77, -120, 56, -60, -104, 97,
            54, 19, 98, 14, 49, 37, -104, 77, -120, 56, -61, 12, 73, 102, 19, 97, 86, 17, 97, -122, 17, 97, 86, 17, 97,
            -122, 21, 97, 54, 32, -29, 18, 97, -124, -40, -125, -116, 48, -60, -109, 98, 14, 49, 36, 88, -125, 12, 73,
            86, 17, 97, 86, 0, 0
    };

    /**
     * The other level tune, chosen when random.nextInt() is not positive.
     */
    byte[] gameMelodyB = {
            2, 74, 58, 64, 4, 1, -1, 28, -125, 21, 33, 4, -111, -127, 8, 17, -127, 8, 17, -127, -120, 32, -60, 8,
            65, 36, 96, 66, 8, 49, 2, 16, 73, 24, 24, -126, 12, 84, -124, 18, 78, 4, 32, -125, -112, 33, 4, -109, -127,
            8, 32, -60, 8, 64, -28, 8, 64, -60, 8, 64, -28, 18, 98, 8, 45, 82, 16, 73, 24, 16, -127, 24, 16, -127, 24,
            16, -126, 11, 64, -124, 18, 70, 4, 32, -126, -48, 33, 4, -111, -127, -88, 32, -59, 72, 64, -28, 8, 64, -28,
            8, 64, -28, 8, 64, -60, 8, 64, -28, 8, 64, -60, 8, 64, -28, 18, 98, 8, 45, 82, 16, 73, 24, 16, -127, 24, 16,
            -127, 24, 16, -126, 11, 64, -124, 18, 70, 4, 32, -126, -48, 33, 4, -111, -127, -88, 32, -59, 72, 64, -28, 8,
            64, -28, 8, 64, -28, 8, 64, -60, 8, 64, -28, 8, 64, -60, 8, 64, -28, 18, 98, 8, 53, 82, 16, 73, 88, 16,
            -127, 88, 16, -127, 88, 16, -126, 13, 64, -124, 18, 70, 4, 32, -125, 80, 33, 4, -111, -127, -88, 32, -59,
            72, 65, 38, 32, 66, 6, 32, 66, 6, 32, 66, 8, 49, 2, 16, 73, -120, 16, -126, 12, 64, -125, 8, 64, -59, 72,
            65, 36, 96, 66, 4, 96, 66, 4, 96, 98, 8, 49, 2, 16, 73, 24, 16, -126, 12, 64, -124, 18, 70, 6, 32, -125, 21,
            33, 4, -109, -127, 8, 32, -28, 8, 65, 36, -32, 66, 8, 49, 2, 16, 57, 2, 16, 49, 2, 16, 57, 4, -104, -126,
            11, 84, -124, 18, 70, 4, 32, 70, 4, 32, 70, 4, 32, -126, -48, 33, 4, -111, -127, 8, 32, -76, 8, 65, 36, 96,
            106, 8, 49, 82, 16, 57, 2, 16, 57, 2, 16, 57, 2, 16, 49, 2, 16, 57, 2, 16, 49, 2, 16, 57, 4, -104, -126, 12,
            84, -124, 18, 70, 0, 0
    };

    public void paint(Graphics g) {

        // A second paint request while one is still in progress does nothing.
        if (painting) {
            return;
        }

        // Resources for a state entered in the previous frame are loaded here, before anything of
        // that state is drawn.
        if (stateChanged) {
            loadStateResources();
        }

        painting = true;
        // keys that went down since the previous frame
        keysPressed = ~lastKeys & keysDown;
        // This frame's held keys, which Board.handleInput receives in state 12 as lastKeys.
        lastKeys = keysDown;
        screenGraphics = g;
        screenGraphics.setColor(0);
        // Clears to black before each state draws; states that draw a background cover it.
        screenGraphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        screenGraphics.setFont(font);

        // First pass, which only draws the current state.
        switch (state) {
            case 0:
                screenGraphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                // Pre-increment, then modulo: 9 becomes 10 % 10 = 0.
                animFrame = ++animFrame % 10;
                drawRegion(images[0], 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT, 0, 0, 0);
                break;

            case 1:
                screenGraphics.setColor(0);

                // Tiles a 4 by 5 background from uiRects[0], trimmed by 1 pixel across and 4 down
                // so neighbours overlap. With a 40x40 tile, columns fall at x = 4, 43, 82, 121 and
                // rows at y = 9, 45, 81 and so on.
                for (int i = 0; i < 4; i++) {
                    for (int j = 0; j < 5; j++) {
                        drawRegion(images[2], uiRects[0][0], uiRects[0][1], uiRects[0][2] - 1, uiRects[0][3] - 4,
                                4 + i * (uiRects[0][2] - 1), 9 + j * (uiRects[0][3] - 4), 0);
                    }
                }

                // Border around the tiled background; drawGrid resets index, which the loop below
                // then uses from 0.
                drawGrid(images[2], uiRects, 4, 9, 8, 9, true);

                if (!inSubmenu) {
                    for (index = 0; index < 6; index++) {
                        // Menu labels are 17-pixel strips stacked in menu.png; label n is drawn at
                        // y = 30 + 20n, and the cursor uses the same spacing.
                        drawRegion(images[1], 0, index * 17, 53, 17, 61, index * 20 + 30, 0);
                    }

                    // drawRegion leaves the clip on the last region it drew, so it is widened
                    // again before the cursor.
                    screenGraphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                    drawRegion(cursorImage, 0, 0, cursorImage.getWidth(), cursorImage.getHeight(), 30,
                            mainMenuCursor[0] * 20 + 30, 0);
                } else {
                    // Smaller framed box drawn over the main menu for the two play modes.
                    drawGrid(images[2], uiRects, 40, 50, 4, 3, true);

                    // Cursor rows land at y = 68 and 98, beside the two halves of images[0] drawn
                    // at 70 and 100.
                    drawRegion(cursorImage, 0, 0, cursorImage.getWidth(), cursorImage.getHeight(), 43,
                            modeMenuCursor[0] * 30 + 68, 0);

                    screenGraphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);

                    for (int i = 0; i < 2; i++) {
                        // Each half of images[0] is one mode label.
                        drawRegion(images[0], 0, 0 + i * images[0].getHeight() / 2, images[0].getWidth(),
                                images[0].getHeight() / 2, 60, 70 + i * 30, 0);
                    }
                }
                break;

            case 2:
                for (int i = 0; i < 4; i++) {
                    for (int j = 0; j < 5; j++) {
                        drawRegion(images[2], uiRects[0][0], uiRects[0][1], uiRects[0][2] - 1, uiRects[0][3] - 4,
                                4 + i * (uiRects[0][2] - 1), 9 + j * (uiRects[0][3] - 4), 0);
                    }
                }

                drawGrid(images[2], uiRects, 4, 9, 8, 9, true);

                // Draws levelMenuCursor[1] + 1 = 5 strips from menu_help.png, 25 pixels apart,
                // matching the cursor spacing.
                for (index = 0; index <= levelMenuCursor[1]; index++) {
                    drawRegion(images[1], 0, index * 17, 60, 17, 58, index * 25 + 30, 0);
                }

                screenGraphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                drawRegion(cursorImage, 0, 0, cursorImage.getWidth(), cursorImage.getHeight(), 30,
                        levelMenuCursor[0] * 25 + 30, 0);
                break;

            // All text pages share one framed background and differ only in what
            // loadStateResources put into textBox.
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
                for (int i = 0; i < 4; i++) {
                    for (int j = 0; j < 5; j++) {
                        drawRegion(images[2], uiRects[0][0], uiRects[0][1], uiRects[0][2] - 1, uiRects[0][3] - 4,
                                4 + i * (uiRects[0][2] - 1), 9 + j * (uiRects[0][3] - 4), 0);
                    }
                }

                drawGrid(images[2], uiRects, 4, 9, 8, 9, true);
                // Resets the clip left by drawRegion so the text can draw anywhere on screen.
                g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                g.setColor(0, 88, 255);
                textBox.draw(g, scrollOffset, 5, 15);
                break;

            // Level intro: piece counts, the random combo and a red bar that must fill before a
            // key starts play.
            case 11:
                screenGraphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);

                for (int i = 0; i < 4; i++) {
                    for (int j = 0; j < 5; j++) {
                        drawRegion(images[8], uiRects[0][0], uiRects[0][1], uiRects[0][2] - 1, uiRects[0][3] - 4,
                                4 + i * (uiRects[0][2] - 1), 9 + j * (uiRects[0][3] - 4), 0);
                    }
                }

                drawGrid(images[8], uiRects, 4, 9, 8, 9, true);
                drawRegion(images[8], uiRects[11][0], uiRects[11][1], uiRects[11][2], uiRects[11][3], 61, 19, 0);

                // Up to four pieces, two per column: entries 0 and 1 at x = 33, entries 2 and 3 at
                // x = 105. Piece types are 1-based, hence the - 1 on every row lookup.
                for (index = 0; index < board.pieceTypes.length; index++) {
                    int x = 33;
                    int y = 40;

                    // Within a column the piece image steps 25 pixels down, but its count icon and
                    // digit step 28.
                    if (index <= 1) {
                        drawRegion(board.sheets[1], pieceRects[board.pieceTypes[index] - 1][0],
                                pieceRects[board.pieceTypes[index] - 1][1], board.pieceFrames[board.pieceTypes[index] - 1][2],
                                pieceRects[board.pieceTypes[index] - 1][3], x, y + index * 25, 0);
                        drawRegion(board.sheets[0], tileRects[Board.countIconIndex][0], tileRects[Board.countIconIndex][1],
                                tileRects[Board.countIconIndex][2], tileRects[Board.countIconIndex][3], 20 + x,
                                y + index * 28 + 2, 0);
                        drawNumber(board.sheets[0], board.digitRects, board.pieceCounts[index] * 100000, 27 + x,
                                y + index * 28 + 2, 1, 7);
                    } else {
                        x = 105;
                        drawRegion(board.sheets[1], pieceRects[board.pieceTypes[index] - 1][0],
                                pieceRects[board.pieceTypes[index] - 1][1], board.pieceFrames[board.pieceTypes[index] - 1][2],
                                pieceRects[board.pieceTypes[index] - 1][3], x, y + (index - 2) * 25, 0);
                        drawRegion(board.sheets[0], tileRects[Board.countIconIndex][0], tileRects[Board.countIconIndex][1],
                                tileRects[Board.countIconIndex][2], tileRects[Board.countIconIndex][3], 20 + x,
                                y + (index - 2) * 28 + 2, 0);
                        drawNumber(board.sheets[0], board.digitRects, board.pieceCounts[index] * 100000, 27 + x,
                                y + (index - 2) * 28 + 2, 1, 7);
                    }
                }

                drawRegion(images[8], uiRects[13][0], uiRects[13][1], uiRects[13][2], uiRects[13][3], 9, 82, 0);
                screenGraphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                // Draws the combo chosen in loadStateResources, starting at (2, 99) with offset 6.
                drawStatusBar(board.sheets[1], pieceRects, board.sheets[0], tileRects, images[4], effectRects, 2, 99, 6);
                drawRegion(images[8], uiRects[12][0], uiRects[12][1], uiRects[12][2], uiRects[12][3], 9, 128, 0);
                g.setColor(0, 88, 255);
                textBox.draw(g, scrollOffset, 20, 150);
                drawRegion(images[8], uiRects[10][0], uiRects[10][1], uiRects[10][2], uiRects[10][3], 144, 163, 0);
                drawRegion(images[8], uiRects[9][0], uiRects[9][1], uiRects[9][2], uiRects[9][3], 153, 89, 0);

                // Grows by 4 per frame until it reaches the bar height. For a height of 30 it goes
                // 0, 4, ..., 28, 32, so it takes eight frames.
                if (counter < uiRects[9][3]) {
                    counter += 4;
                }

                screenGraphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                g.setColor(255, 0, 0);
                // The bar grows upward from y = 159 as counter rises.
                g.fillRect(153, 159 - counter, 5, counter);
                break;

            case 12:
                // Draws the board, then lets it advance one step each frame.
                board.draw(screenGraphics, false);
                board.update();
                break;

            case 13:
                board.draw(screenGraphics, true);
                screenGraphics.setColor(0);
                screenGraphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                // The player sheet has eight frames per facing; this screen uses the seventh.
                // Facing 2 gives frame 22, and state 14 uses 23.
                playerSprites.drawFrame(6 + board.player.getFacing() * 8, 0, 88, board.player.position, screenGraphics);
                screenGraphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                // Centred on screen: a 100-pixel-wide image lands at x = (176 - 100) / 2 = 38.
                drawRegion(images[8], 0, 0, images[8].getWidth(), images[8].getHeight(),
                        (SCREEN_WIDTH - images[8].getWidth()) / 2, (SCREEN_HEIGHT - images[8].getHeight()) / 2, 0);
                break;

            case 14:
                board.draw(screenGraphics, true);
                screenGraphics.setColor(0);
                screenGraphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                playerSprites.drawFrame(7 + board.player.getFacing() * 8, 0, 88, board.player.position, screenGraphics);
                screenGraphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                drawRegion(images[8], 0, 0, images[8].getWidth(), images[8].getHeight(),
                        (SCREEN_WIDTH - images[8].getWidth()) / 2, (SCREEN_HEIGHT - images[8].getHeight()) / 2, 0);
                break;

            case 15:
                board.draw(screenGraphics, true);
                screenGraphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                // Pause panel background, filled before drawPanel frames it.
                screenGraphics.setColor(16770665);
                screenGraphics.fillRect(38, 74, 94, 60);
                board.drawPanel(board.sheets[1], pieceRects, 18, 38, 74, 94, 59);
                screenGraphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                screenGraphics.setColor(0);
                // The three rows match pauseMenuCursor 0 to 2: continue playing, main menu, and
                // music with its current on/off label.
                screenGraphics.drawString("游戏继续", 88, 79, Graphics.HCENTER | Graphics.TOP);
                screenGraphics.drawString("主菜单", 88, 99, Graphics.HCENTER | Graphics.TOP);
                screenGraphics.drawString("音乐 " + onOffLabel(soundOn), 88, 119, Graphics.HCENTER | Graphics.TOP);
                screenGraphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                // Cursor rows fall at y = 80, 98 and 116.
                drawRegion(cursorImage, 0, 0, cursorImage.getWidth(), cursorImage.getHeight(), 45,
                        pauseMenuCursor[0] * 18 + 80, 0);
                break;

            case -5:
                // The sleep runs inside paint, before this frame is drawn, so the previous frame
                // stays on screen meanwhile and the run loop is held up too.
                try {
                    Thread.sleep(100L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                break;

            case -4:
                try {
                    Thread.sleep(100L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                screenGraphics.setColor(16777215);
                screenGraphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);

                if (images[0] != null) {
                    // Centred horizontally, but vertically within the top 176 pixels: a
                    // 100-pixel-tall logo lands at y = 38.
                    drawRegion(images[0], 0, 0, images[0].getWidth(), images[0].getHeight(),
                            (SCREEN_WIDTH - images[0].getWidth()) / 2, (176 - images[0].getHeight()) / 2, 0);
                }
                break;

            case -3:
                try {
                    Thread.sleep(2000L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                screenGraphics.setColor(16777215);
                screenGraphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                drawRegion(images[0], 0, 0, images[0].getWidth(), images[0].getHeight(), 0, 0, 0);

                // Draws logo21 centred over logo2, which is drawn at the top-left corner.
                drawRegion(images[1], 0, 0, images[1].getWidth(), images[1].getHeight(),
                        (SCREEN_WIDTH - images[1].getWidth()) / 2, (176 - images[1].getHeight()) / 2, 0);
                break;

            case -2:
                try {
                    Thread.sleep(2000L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                screenGraphics.setColor(16777215);
                screenGraphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                drawRegion(images[0], 0, 0, images[0].getWidth(), images[0].getHeight(),
                        (SCREEN_WIDTH - images[0].getWidth()) / 2, (176 - images[0].getHeight()) / 2, 0);
                break;

            case -1:
                screenGraphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                screenGraphics.setColor(16777215);
                screenGraphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);

                try {
                    Thread.sleep(2000L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                break;
        }

        // Second pass: input and transitions. It reads keysPressed, so each branch fires only on
        // the frame a key goes down.
        switch (state) {
            // splash screens advance one step per frame
            case -5:
                state = -4;
                stateChanged = true;
                break;

            case -4:
                state = -3;
                stateChanged = true;
                break;

            case -3:
                state = -2;
                stateChanged = true;
                break;

            case -2:
                state = -1;
                stateChanged = true;
                break;

            case -1:
                state = 0;
                stateChanged = true;
                break;

            case 0:
                // Any new key leaves the title.
                if (keysPressed != 0) {
                    state = 1;
                    stateChanged = true;
                }
                break;

            case 1:
                // Back clears the whole sequence, so entry must start over.
                if (keysPressed == KEY_BACK_MASK) {
                    cheatCode = 0;
                }

                if (!inSubmenu) {
                    // each direction key appends a digit to the cheat sequence
                    if (keysPressed == KEY_8_MASK) {
                        // Shifts the earlier presses up four bits and appends this key's digit, so
                        // only the last eight presses fit in the int. From 0, pressing 8 then 2
                        // gives 2, then 2 << 4 | 1 = 33.
                        cheatCode = cheatCode << 4 | 2;
                        if (cheatCode == 571556675) {
                            cheatUnlocked = true;
                        }
                        moveCursorDown(mainMenuCursor);
                    }

                    if (keysPressed == KEY_2_MASK) {
                        cheatCode = cheatCode << 4 | 1;
                        if (cheatCode == 571556675) {
                            cheatUnlocked = true;
                        }
                        moveCursorUp(mainMenuCursor);
                    }

                    // Left and right only extend the sequence; they do not move the cursor.
                    if (keysPressed == KEY_4_MASK) {
                        cheatCode = cheatCode << 4 | 3;
                        if (cheatCode == 571556675) {
                            cheatUnlocked = true;
                        }
                    }

                    if (keysPressed == KEY_6_MASK) {
                        cheatCode = cheatCode << 4 | 4;
                        if (cheatCode == 571556675) {
                            cheatUnlocked = true;
                        }
                    }

                    // Key 5 and the select soft key both confirm.
                    if (keysPressed == KEY_5_MASK || keysPressed == KEY_SELECT_MASK) {
                        switch (mainMenuCursor[0]) {
                            case 0:
                                inSubmenu = true;
                                break;

                            case 1:
                                state = 2;
                                stateChanged = true;
                                break;

                            case 2:
                                // Hands the screen to LevelSelectScreen without changing state.
                                new LevelSelectScreen(Display.getDisplay(midlet), this).show(startLevel);
                                break;

                            case 3:
                                state = 4;
                                stateChanged = true;
                                break;

                            case 4:
                                state = 5;
                                stateChanged = true;
                                break;

                            case 5:
                                // Ends the run loop after this frame.
                                running = false;
                                break;
                        }
                    }
                } else {
                    if (keysPressed == KEY_8_MASK) {
                        moveCursorDown(modeMenuCursor);
                    }

                    if (keysPressed == KEY_2_MASK) {
                        moveCursorUp(modeMenuCursor);
                    }

                    if (keysPressed == KEY_BACK_MASK) {
                        inSubmenu = false;
                    }

                    if (keysPressed == KEY_5_MASK || keysPressed == KEY_SELECT_MASK) {
                        switch (modeMenuCursor[0]) {
                            case 0:
                                // Both modes start a level the same way and differ only in
                                // twoPlayer. loadGameResources runs now, and state 11's own
                                // loading follows at the next paint.
                                twoPlayer = false;
                                state = 11;
                                stateChanged = true;
                                selectedLevel = 0;
                                loadGameResources();
                                break;

                            case 1:
                                twoPlayer = true;
                                state = 11;
                                stateChanged = true;
                                selectedLevel = 0;
                                loadGameResources();
                                break;
                        }
                    }
                }
                break;

            case 2:
                if (keysPressed == KEY_8_MASK) {
                    moveCursorDown(levelMenuCursor);
                }

                if (keysPressed == KEY_2_MASK) {
                    moveCursorUp(levelMenuCursor);
                }

                if (keysPressed == KEY_BACK_MASK) {
                    state = 1;
                    stateChanged = true;
                }

                if (keysPressed == KEY_5_MASK || keysPressed == KEY_SELECT_MASK) {
                    switch (levelMenuCursor[0]) {
                        case 0:
                            state = 6;
                            stateChanged = true;
                            break;

                        case 1:
                            state = 7;
                            stateChanged = true;
                            break;

                        case 2:
                            state = 8;
                            stateChanged = true;
                            break;

                        case 3:
                            state = 9;
                            stateChanged = true;
                            break;

                        case 4:
                            state = 1;
                            stateChanged = true;
                            break;
                    }
                }
                break;

            // With no break here, state 4 also runs the Back check of case 5, which repeats the
            // same move to state 1.
            case 4:
                if (keysPressed == KEY_2_MASK) {
                    scrollOffset = scrollUp(scrollOffset);
                }

                if (keysPressed == KEY_8_MASK) {
                    scrollOffset = scrollDown(scrollOffset);
                }

                if (keysPressed == KEY_BACK_MASK) {
                    state = 1;
                    stateChanged = true;
                }

            // This page has no scrolling; only Back leaves it.
            case 5:
                if (keysPressed == KEY_BACK_MASK) {
                    state = 1;
                    stateChanged = true;
                }
                break;

            case 6:
            case 7:
            case 8:
            case 9:
                if (keysPressed == KEY_2_MASK) {
                    scrollOffset = scrollUp(scrollOffset);
                }

                if (keysPressed == KEY_8_MASK) {
                    scrollOffset = scrollDown(scrollOffset);
                }

                if (keysPressed == KEY_BACK_MASK) {
                    state = 2;
                    stateChanged = true;
                }
                break;

            case 11:
                // Input waits until the red bar has filled, so a key held over from the menu
                // cannot skip the intro.
                if (keysPressed != 0 && counter >= uiRects[9][3] - 1) {
                    board.start();
                    state = 12;
                    stateChanged = true;
                }
                break;

            case 12:
                // Board sees the new keys and, through lastKeys, the keys held this frame.
                board.handleInput(keysPressed, lastKeys);

                // Later checks in this branch can overwrite state, so in the same frame a win or a
                // loss replaces the pause.
                if (keysPressed == KEY_SELECT_MASK) {
                    state = 15;
                    board.timerRunning = false;
                }

                boolean allZero = true;

                // Reuses the shared counter field as the loop variable.
                for (counter = 0; counter < board.pieceTypes.length; counter++) {
                    if (board.pieceCounts[counter] != 0) {
                        allZero = false;
                        break;
                    }
                }

                if (allZero) {
                    stateChanged = true;
                    state = 13;
                }

                // If time has run out or the player is dead, state 14 overrides any win or pause
                // set above in this frame.
                if (timeLeft >= 0L && !board.player.dead) {
                    if (cheatUnlocked) {
                        if (keysPressed == KEY_7_MASK) {
                            stateChanged = true;
                            state = 13;
                        }

                        if (keysPressed == KEY_9_MASK) {
                            board.cheat();
                        }
                    }
                } else {
                    // Reached when timeLeft is negative or board.player.dead is true.
                    state = 14;
                    stateChanged = true;
                }
                break;

            case 13:
                if (keysPressed != 0) {
                    state = 11;
                    // Drops the finished board but keeps selectedLevel; state 11's loading builds
                    // the next Board with the raised levelNumber.
                    clearBoard(false);
                    levelNumber++;
                    stateChanged = true;
                }
                break;

            case 14:
                if (keysPressed != 0) {
                    // Hands the screen to LevelSelectScreen with the level reached, then returns
                    // to the title.
                    new LevelSelectScreen(Display.getDisplay(midlet), this).show(startLevel, selectedLevel);
                    selectedLevel = 0;
                    state = 0;
                    stateChanged = true;
                }
                break;

            case 15:
                if (keysPressed == KEY_2_MASK) {
                    moveCursorUp(pauseMenuCursor);
                }

                if (keysPressed == KEY_8_MASK) {
                    moveCursorDown(pauseMenuCursor);
                }

                if (keysPressed == KEY_5_MASK || keysPressed == KEY_SELECT_MASK) {
                    switch (pauseMenuCursor[0]) {
                        case 0:
                            state = 12;
                            board.timerRunning = true;
                            stateChanged = true;
                            break;

                        case 1:
                            state = 1;
                            stateChanged = true;
                            clearBoard(true);
                            break;

                        case 2:
                            // Turning sound on restores gain and restarts the loop; turning it off
                            // stops playback and mutes.
                            soundOn = !soundOn;

                            if (soundOn) {
                                music.setGain(150);
                                music.play(0);
                            } else {
                                music.stop();
                                music.setGain(0);
                            }
                            break;
                    }
                }

                // Back resumes play like the first pause entry.
                if (keysPressed == KEY_BACK_MASK) {
                    state = 12;
                    board.timerRunning = true;
                    stateChanged = true;
                }
                break;
        }

        // A key released before any paint saw it stays in keysDown for exactly this one frame.
        if (keysReleased != 0) {
            keysDown = 0;
        }

        keysReleased = 0;
        // Any drawRegion call after paint returns would fail until the next paint sets this again.
        screenGraphics = null;
        painting = false;
    }

    public void run() {
        // Yields once before the onStart hook and the frame loop begin.
        Thread.yield();
        onStart();

        while (running) {
        try {
                long startTime = System.currentTimeMillis();

                // Counts down the lock set by lockInput, one step per frame.
                if (inputLockFrames > 0) {
                    --inputLockFrames;
                }

                // Blocks until paint has run, so the frame time below includes drawing and any
                // sleep inside paint.
                repaintNow();

                // Each frame takes at least 80 ms. A 2000 ms splash frame skips the wait and gives
                // frameTime of about 2000.
                while (System.currentTimeMillis() - startTime < 80L) {
                    Thread.yield();
                }

                frameTime = System.currentTimeMillis() - startTime;

                // Board time only runs while the board's timer is on; pausing turns it off.
                if (board != null && board.timerRunning) {
                    timeLeft -= frameTime;
                }

                // Any exception inside a frame is dropped and the loop goes on with the next
                // frame.
                totalTime += frameTime;
            } catch (Exception e) {
            }
        }

        // Reached only after running is cleared from the main menu.
        ExampleMIDlet.instance.destroyApp(true);
    }

    /**
     * Hook called once from run before the first frame; empty here.
     */
    public void onStart() {
    }

    /**
     * Restarts at the first splash state and creates the Random used for tunes, combos and intro
     * text.
     */
    public void resetState() {
        state = -5;
        stateChanged = true;
        timeLeft = 0L;
        totalTime = 0L;
        random = new Random();
    }

    /**
     * Returns the on or off label shown after the music entry of the pause menu.
     */
    public String onOffLabel(boolean on) {
        return on ? "开" : "关";
    }

    static {
        // 8192 and 16384 are the DirectGraphics flip values.
        FLIP_Y = 16384;
        FLIP_X = 8192;
        ROTATE_90 = 90;
        ROTATE_180 = 180;
        ROTATE_270 = 270;
        spacing = 80;
        unusedValue = 2;
        debugLog = false;
    }

    /**
     * Makes the canvas current and starts its own frame thread. resetState then sets the splash
     * state and the Random, both needed before a level intro.
     */
    public GameScreen(ExampleMIDlet midlet) {
        font = Font.getDefaultFont();
        startLevel = 106;
        unusedCounter = 1;
        textBox = new TextBox(font.getHeight(), 0);
        scrollOffset = 0;
        cheatUnlocked = false;
        cheatCode = 0;
        inSubmenu = false;
        // Cursor arrays start on row 0, with their last row as the second element.
        modeMenuCursor = new int[]{0, 1};
        twoPlayer = false;
        mainMenuCursor = new int[]{0, 5};
        levelMenuCursor = new int[]{0, 4};
        pauseMenuCursor = new int[]{0, 2};
        soundOn = true;
        randomLayout = new int[6];
        this.midlet = midlet;
        state = -5;
        // Twelve shared image slots; each state's loading puts its pictures into fixed slots.
        images = new Image[12];
        counter = 0;

        while (counter < 12) {
            images[counter] = null;
            ++counter;
        }

        Display.getDisplay(ExampleMIDlet.instance).setCurrent(this);
        new Thread(this).start();
        resetState();
    }

    /**
     * Returns images[6], images[7] and images[9] in that order; loadGameResources fills slots 6
     * and 7.
     */
    public Image[] getFoodImages() {
        Image[] images = new Image[3];
        images[0] = this.images[6];
        images[1] = this.images[7];
        images[2] = this.images[9];
        return images;
    }

    /**
     * Drops the board so a fresh one is built on the next level intro; true also returns the
     * selected level to 0.
     */
    public void clearBoard(boolean resetLevel) {
        if (resetLevel) {
            selectedLevel = 0;
        }

        board = null;
        System.gc();
    }

    /**
     * Re-sets this canvas as current only after requestRedisplay, then requests a repaint.
     */
    public final void refreshDisplay() {
        if (needsDisplay) {
            needsDisplay = false;
            Display.getDisplay(ExampleMIDlet.instance).setCurrent(this);
        }

        repaint();
    }

    /**
     * Clears the current Displayable.
     */
    public final void clearDisplay() {
        Display.getDisplay(ExampleMIDlet.instance).setCurrent(null);
    }

    public void requestRedisplay() {
        needsDisplay = true;
    }

    /**
     * Clears all key state so no key stays held while hidden, and mutes the music.
     */
    public void hideNotify() {
        lastKeys = 0;
        keysDown = 0;
        keysPressed = 0;
        setMusicGain(false);

        // Hiding during play pauses the game and stops the board timer, so timeLeft stops falling.
        if (state == 12) {
            state = 15;
            board.timerRunning = false;
        }
    }

    /**
     * Restores gain only if sound is switched on; see setMusicGain.
     */
    public void showNotify() {
        setMusicGain(true);
    }

    /**
     * serviceRepaints waits for the pending paint to finish, which gives run its frame timing.
     */
    public void repaintNow() {
        repaint();
        serviceRepaints();
    }

    /**
     * Wraps from the last row back to 0: with {5, 5}, moving down gives 0.
     */
    public void moveCursorDown(int[] cursor) {
        ++cursor[0];

        if (cursor[0] > cursor[1]) {
            cursor[0] = 0;
        }

    }

    /**
     * Wraps from 0 to the last row: with {0, 5}, moving up gives 5.
     */
    public void moveCursorUp(int[] cursor) {
        --cursor[0];

        if (cursor[0] < 0) {
            cursor[0] = cursor[1];
        }

    }

    /**
     * Keeps the page at 1 or above.
     */
    public int scrollUp(int value) {
        if (value > 1) {
            --value;
        }

        return value;
    }

    /**
     * Stops at textBox.getPageCount(), so pages run from 1 to that count.
     */
    public int scrollDown(int value) {
        if (value < textBox.getPageCount()) {
            ++value;
        }

        return value;
    }

    /**
     * p always starts at 100000, so num is read as a six-digit field whose top digits are drawn, as
     * many as digits says. Callers pass count * 100000 with digits 1, which draws the count itself
     * as one digit: 3 becomes 300000 / 100000 = 3. Each digit sits offset pixels right of the
     * previous one.
     */
    public static void drawNumber(Image img, short[][] map, long num, int x, int y, int digits, int offset) {
        int p = 100000;

        for (int i = 0; i < digits; ++i) {
            // The digit at the current place value; subtracting it below leaves the lower digits
            // for the next pass.
            int index = (int) (num / p);
            drawRegion(img, map[index + Board.digitOffset][0], map[index + Board.digitOffset][1],
                    map[index + Board.digitOffset][2], map[index + Board.digitOffset][3], x + offset * i, y, 0);
            num -= index * p;
            p /= 10;
        }

    }

    /**
     * Picks a combo size of 2, 3 or 4 and a random entry from Board's table for that size. Each
     * packed entry is split into one piece type per 4-bit field. An entry of 0x321 in tripleCombos
     * gives types 1, 2 and 3 in buffer[2..4]. The caller's buffer must hold six ints.
     */
    public int[] randomizeSelection(int[] buffer) {
        switch (Math.abs(random.nextInt()) % 3) {
            case 0:
                buffer[0] = Math.abs(random.nextInt()) % 3;
                buffer[1] = 2;
                // Prints the chosen pair value to standard output.
                System.out.println(board.pairCombos[buffer[0]]);
                buffer[2] = board.pairCombos[buffer[0]] & 15;
                buffer[3] = (board.pairCombos[buffer[0]] & 240) >> 4;
                break;

            case 1:
                buffer[0] = Math.abs(random.nextInt()) % 9;
                buffer[1] = 3;
                buffer[2] = board.tripleCombos[buffer[0]] & 15;
                buffer[3] = (board.tripleCombos[buffer[0]] & 240) >> 4;
                buffer[4] = (board.tripleCombos[buffer[0]] & 3840) >> 8;
                break;

            case 2:
                buffer[0] = Math.abs(random.nextInt()) % 4;
                buffer[1] = 4;
                buffer[2] = board.quadCombos[buffer[0]] & 15;
                buffer[3] = (board.quadCombos[buffer[0]] & 240) >> 4;
                buffer[4] = (board.quadCombos[buffer[0]] & 3840) >> 8;
                buffer[5] = (board.quadCombos[buffer[0]] & 61440) >> 12;
        }

        return buffer;
    }

    /**
     * This draws the combo held in randomLayout. Piece types are 1-based, hence the -1. A
     * separator follows each piece but the last, which gets a closing icon and then a labelCoords
     * entry chosen from the combo size and index.
     */
    public void drawStatusBar(Image pieceImg, short[][] pieceCoords, Image iconImg, short[][] iconCoords, Image labelImg, short[][] labelCoords, int startX, int startY, int offsetX) {
        int i = 0;
        // Chooses the label drawn after the last piece from the combo size and the combo's table
        // index.
        switch (randomLayout[1]) {
            case 2:
                switch (randomLayout[0]) {
                    case 0:
                    case 1:
                        i = 5;
                        break;
                    case 2:
                        i = 6;
                }
                break;
            case 3:
                switch (randomLayout[0]) {
                    case 0:
                        i = 2;
                        break;
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    default:
                        i = 3;
                        break;
                    case 7:
                    case 8:
                    case 9:
                        i = 4;
                }
                break;
            case 4:
                i = 1;
        }

        // This turns i into a 0-based labelCoords index; a combo of four pieces gives 1, then 0.
        // randomizeSelection produces only sizes 2, 3 and 4, all covered above.
        --i;

        for (int j = 0; j < randomLayout[1]; ++j) {
            // Piece j sits at startX + offsetX + 2 * width * j. With width 15, startX 2 and offset
            // 6, the pieces land at 8, 38 and 68.
            drawRegion(pieceImg, pieceCoords[randomLayout[j + 2] - 1][0], pieceCoords[randomLayout[j + 2] - 1][1],
                    pieceCoords[randomLayout[j + 2] - 1][2], pieceCoords[randomLayout[j + 2] - 1][3],
                    startX + pieceCoords[randomLayout[j + 2] - 1][2] * j * 2 + offsetX, startY, 0);
            if (j < randomLayout[1] - 1) {
                // Separators sit at a fixed 30-pixel step, 17 pixels right of each piece's start.
                drawRegion(iconImg, iconCoords[Board.separatorIconIndex][0], iconCoords[Board.separatorIconIndex][1],
                        iconCoords[Board.separatorIconIndex][2], iconCoords[Board.separatorIconIndex][3],
                        startX + j * 15 * 2 + offsetX + 17, startY + 5, 0);
            } else {
                drawRegion(iconImg, iconCoords[Board.lastIconIndex][0], iconCoords[Board.lastIconIndex][1],
                        iconCoords[Board.lastIconIndex][2], iconCoords[Board.lastIconIndex][3],
                        startX + j * 15 * 2 + offsetX + 17, startY + 5, 0);
                drawRegion(labelImg, labelCoords[i][0], labelCoords[i][1], labelCoords[i][2], labelCoords[i][3],
                        startX + j * 15 * 2 + offsetX + 24, startY - 5, 0);
            }
        }

    }

    /**
     * Frees every image slot, then loads what a level needs. Game sprites load through
     * ResourceLoader, and the rectangle tables come from .sid files 0 to 3.
     */
    public void loadGameResources() {
        for (int i = 0; i < 12; ++i) {
            images[i] = null;
        }

        images[6] = loadImage("/food.png");
        // Queued images are read back with getImage only after finishLoading has run.
        ResourceLoader.addImage("/PP.png");
        ResourceLoader.addImage("/food(s).png");
        playerSprites = ResourceLoader.loadSpriteSheet("/PP.sfb");
        playerSpritesAlt = ResourceLoader.loadSpriteSheet("/PP-o.sfb");
        gridSprites = ResourceLoader.loadSpriteSheet("/GR.sfb");
        dialogSprites = ResourceLoader.loadSpriteSheet("/DD.sfb");
        ResourceLoader.finishLoading();
        images[7] = ResourceLoader.getImage("/food(s).png");
        tileRects = loadRects(0);
        pieceRects = loadRects(1);
        uiRects = loadRects(2);
        effectRects = loadRects(3);
        images[4] = loadImage("/MC.png");
        images[5] = loadImage("/bk.png");
    }

    /**
     * Maps a key code to one mask, or 0 for keys it does not know. The KEY_NUM, KEY_STAR and
     * KEY_POUND constants come from Canvas.
     */
    private int mapKey(int keyCode) {
        int key = 0;
        switch (keyCode) {
            case KEY_BACK_CODE:
            case 7:
                key = KEY_BACK_MASK;
                break;

            case KEY_SELECT_CODE:
            case 6:
                key = KEY_SELECT_MASK;
                break;

            case KEY_FIRE_CODE:
            case 5:
            // The fire key and the 5 key both act as key 5.
            case KEY_NUM5:
                key = KEY_5_MASK;
                break;

            case KEY_RIGHT_CODE:
            case 4:
            case KEY_NUM6:
                key = KEY_6_MASK;
                break;

            case KEY_LEFT_CODE:
            case 3:
            case KEY_NUM4:
                key = KEY_4_MASK;
                break;

            case KEY_DOWN_CODE:
            case 2:
            case KEY_NUM8:
                key = KEY_8_MASK;
                break;

            case KEY_UP_CODE:
            case 1:
            case KEY_NUM2:
                key = KEY_2_MASK;
                break;

            case KEY_POUND:
                key = KEY_POUND_MASK;
                break;

            case KEY_STAR:
                key = KEY_STAR_MASK;
                break;

            case KEY_NUM0:
                key = KEY_0_MASK;
                break;

            case KEY_NUM1:
                key = KEY_1_MASK;
                break;

            case KEY_NUM3:
                key = KEY_3_MASK;
                break;

            case KEY_NUM7:
                key = KEY_7_MASK;
                break;

            case KEY_NUM9:
                key = KEY_9_MASK;
        }

        return key;
    }

    /**
     * Replaces keysDown rather than adding to it, so pressing a new key makes it the only one
     * held.
     */
    protected final void keyPressed(int keyCode) {
        if (inputLockFrames <= 0) {
            keysDown = mapKey(keyCode);
        }
    }

    /**
     * A repeat just sets the same mask again; it counts as new only after a paint has seen
     * keysDown cleared.
     */
    public final void keyRepeated(int keyCode) {
        if (inputLockFrames <= 0) {
            keysDown = mapKey(keyCode);
        }
    }

    protected final void keyReleased(int keyCode) {
        int key = mapKey(keyCode);
        // If paint has already seen the key down, it is removed at once. Otherwise the release is
        // recorded so the press survives for one paint.
        if ((lastKeys & key) != 0) {
            keysDown &= ~key;
        } else {
            keysReleased |= key;
        }

    }

    /**
     * Blocks new presses for the given number of frames and forgets every held key. At 80 ms or
     * more per frame, 7 frames last at least 560 ms.
     */
    public static final void lockInput(int frames) {
        inputLockFrames = frames;
        lastKeys = 0;
        keysPressed = 0;
        keysDown = 0;
    }

    /**
     * Draws a width by height region from img at (srcX, srcY) to (destX, destY). It clips to the
     * destination, then draws the whole image shifted so the region lands inside the clip. The
     * clip stays set afterwards.
     */
    public static final void drawRegion(Image img, int srcX, int srcY, int width, int height, int destX, int destY, int transform) {
        // Flips mirror the whole image, so the source position is mirrored too. With an image 100
        // wide, srcX 10 and width 20, srcX becomes 70, and the mirrored columns 10 to 29 fill the
        // clip.
        if (transform == FLIP_X) {
            srcX = img.getWidth() - srcX - width;
        } else if (transform == FLIP_Y) {
            srcY = img.getHeight() - srcY - height;
        } else if (transform == ROTATE_180) {
            srcX = img.getWidth() - srcX - width;
            srcY = img.getHeight() - srcY - height;
        }

        screenGraphics.setClip(destX, destY, width, height);

        // Transformed draws go through DirectGraphics; rotations by 90 or 270 keep the source
        // position unchanged.
        if (transform != 0) {
            DirectUtils.getDirectGraphics(screenGraphics).drawImage(img, destX - srcX, destY - srcY, Graphics.TOP | Graphics.LEFT, transform);
        } else {
            screenGraphics.drawImage(img, destX - srcX, destY - srcY, Graphics.TOP | Graphics.LEFT);
        }

    }

    /**
     * Returns null and prints the path if the image cannot be created, so callers get null slots
     * rather than an exception.
     */
    public static final Image loadImage(String path) {
        Image img = null;

        try {
            img = Image.createImage(path);
        } catch (Exception e) {
            System.out.println("lack Image " + path);
        }

        return img;
    }

    /**
     * Reads "/<type>.sid": a count byte, then for each entry a skipped byte and four little-endian
     * shorts. Any exception is swallowed. The method returns null if the count failed, or the rows
     * filled so far if a later read failed.
     */
    private short[][] loadRects(int type) {
        short[][] rects = null;

        try {
            // Any class can open an absolute resource path; String's class is used here.
            DataInputStream in = new DataInputStream("a".getClass().getResourceAsStream("/" + type + ".sid"));
            // The count is a signed byte, so a file can hold at most 127 entries.
            byte count = in.readByte();
            rects = new short[count][4];

            for (int i = 0; i < count; ++i) {
                // per-entry byte that is not used
                in.readByte();

                for (int j = 0; j < 4; ++j) {
                    rects[i][j] = readShort(in);
                }
            }

            in.close();
        } catch (Exception e) {
        }

        return rects;
    }

    /**
     * Little-endian: bytes 0x34 then 0x12 give 0x1234 = 4660. read returns -1 at end of stream,
     * which makes the OR negative.
     */
    public static final short readShort(DataInputStream in) throws IOException {
        int ch1 = in.read();
        int ch2 = in.read();
        if ((ch1 | ch2) < 0) {
            throw new EOFException();
        } else {
            return (short) ((ch2 << 8) + (ch1 << 0));
        }
    }

    /**
     * Little-endian four-byte int: bytes 1, 0, 0, 0 give 1.
     */
    public static final int readInt(DataInputStream in) throws IOException {
        int ch1 = in.read();
        int ch2 = in.read();
        int ch3 = in.read();
        int ch4 = in.read();
        if ((ch1 | ch2 | ch3 | ch4) < 0) {
            throw new EOFException();
        } else {
            return (ch4 << 24) + (ch3 << 16) + (ch2 << 8) + (ch1 << 0);
        }
    }

    /**
     * This draws a frame border width + 1 tiles across and height + 1 tiles down at x,y.
     * firstTileSet picks the tile set (offset 0, else 2), and j alternates 0 and 1 so neighbouring
     * edge tiles use the two variants. It writes the shared index field, so it must not be called
     * inside a loop over index.
     */
    public void drawGrid(Image img, short[][] rects, int x, int y, int width, int height, boolean firstTileSet) {
        int i = 0;
        int j = 0;
        if (!firstTileSet) {
            i = 2;
        }

        // Top and bottom rows. Each step advances by the width of the current variant, while the
        // drawn size comes from variant 0 of the set.
        for (index = 0; index <= width; ++index) {
            drawRegion(img, rects[1 + i + j][0], rects[1 + i + j][1], rects[1 + i][2], rects[1 + i][3],
                    x + index * rects[1 + i + j][2], y, 0);
            // The bottom row sits below height + 1 side tiles plus one tile of rects[7 + i]'s
            // height.
            drawRegion(img, rects[1 + i + j][0], rects[1 + i + j][1], rects[1 + i][2], rects[1 + i][3],
                    x + index * rects[1 + i + j][2],
                    y + (height + 1) * rects[5 + i + j][3] + rects[7 + i][3], 0);
            ++j;
            j %= 2;
        }

        // Uses j as the top loop left it. With width 8 the loop runs nine times and j ends at 1,
        // so the step comes from rects[2 + i].
        int rightX = x + (width + 1) * rects[1 + i + j][2];
        // Side columns always start with the second variant.
        j = 1;

        for (index = 0; index <= height; ++index) {
            // The left column uses the right-side tiles mirrored.
            drawRegion(img, rects[5 + i + j][0], rects[5 + i + j][1], rects[5 + i][2], rects[5 + i][3], x,
                    y + index * rects[5 + i + j][3], FLIP_X);
            drawRegion(img, rects[5 + i + j][0], rects[5 + i + j][1], rects[5 + i][2], rects[5 + i][3], rightX,
                    y + index * rects[5 + i + j][3], 0);
            ++j;
            j %= 2;
        }

        // Pieces from rects 7 + i + j close each side column below its last tile. j is the value
        // left by the side loop: with height 9, starting from 1 after ten steps, it is 1.
        drawRegion(img, rects[7 + i + j][0], rects[7 + i + j][1], rects[7 + i][2], rects[7 + i][3], x,
                y + (height + 1) * rects[5 + i + j][3], FLIP_X);
        drawRegion(img, rects[7 + i + j][0], rects[7 + i + j][1], rects[7 + i][2], rects[7 + i][3], rightX,
                y + (height + 1) * rects[5 + i + j][3], 0);
    }

    /**
     * Sets gain 150 only if the caller asks for sound and sound is on; otherwise mutes. Does
     * nothing before the first tune exists.
     */
    public void setMusicGain(boolean on) {
        if (music != null) {
            if (on && soundOn) {
                music.setGain(150);
            } else {
                music.setGain(0);
            }
        }

    }

    /**
     * Runs once per transition, called from paint for the state just entered. States without a
     * case here load nothing.
     */
    public void loadStateResources() {
        switch (state) {
            case -4:
                images[0] = loadImage("/logo1.png");
                break;

            case -3:
                images[0] = loadImage("/logo2.png");
                images[1] = loadImage("/logo21.png");
                break;

            case -2:
                images[0] = loadImage("/logo3.png");
                break;

            case 0:
                cursorImage = loadImage("/BS.png");
                images[0] = null;
                images[0] = loadImage("/title.png");
                // Returning to the title restarts from level 1.
                levelNumber = 1;
                images[2] = loadImage("/KK.png");
                // The menus draw with uiRects before loadGameResources has run, so the table is
                // loaded here as well.
                uiRects = loadRects(2);
                // Format 1 is tone-sequence data; play(0) loops until stopped, so a tune left
                // from play is stopped first.
                if (music != null) {
                    music.stop();
                }

                music = new Sound(titleMelody, 1);
                setMusicGain(true);
                music.play(0);
                break;

            case 1:
                // Re-entering the menu always shows the main list, not the mode list.
                inSubmenu = false;
                counter = 0;

                // Frees slots 0 to 10 except slot 2, whose background tiles are reloaded just
                // below anyway.
                while (counter < 11) {
                    if (counter != 2) {
                        images[counter] = null;
                    }

                    ++counter;
                }

                images[0] = loadImage("/WW.png");
                images[1] = loadImage("/menu.png");
                images[2] = loadImage("/KK.png");
                break;

            case 2:
                // Replaces the main-menu strips with the help-menu strips; going back to state 1
                // reloads menu.png.
                images[1] = null;
                images[1] = loadImage("/menu_help.png");
                break;

            // Each text page loads its own numbered section of word.txt and opens on page 1; the
            // section numbers do not follow the state order.
            case 4:
                textBox.reset();
                scrollOffset = 1;
                textBox.load("/word.txt", 1, null);
                textBox.layout(font, 1, 166, 188);
                break;

            case 5:
                textBox.reset();
                scrollOffset = 1;
                textBox.load("/word.txt", 2, null);
                textBox.layout(font, 4, 166, 188);
                break;

            case 6:
                textBox.reset();
                scrollOffset = 1;
                textBox.load("/word.txt", 6, null);
                textBox.layout(font, 1, 166, 188);
                break;

            case 7:
                textBox.reset();
                scrollOffset = 1;
                textBox.load("/word.txt", 8, null);
                textBox.layout(font, 1, 166, 188);
                break;

            case 8:
                textBox.reset();
                scrollOffset = 1;
                textBox.load("/word.txt", 7, null);
                textBox.layout(font, 1, 166, 188);
                break;

            case 9:
                textBox.reset();
                scrollOffset = 1;
                textBox.load("/word.txt", 4, null);
                textBox.layout(font, 1, 166, 188);
                break;

            case 11:
                // music is non-null here, because every path to state 11 passes through the title
                // screen, which creates it.
                music.stop();

                // Either tune has about an even chance; zero picks the second.
                if (random.nextInt() > 0) {
                    music = new Sound(gameMelodyA, 1);
                } else {
                    music = new Sound(gameMelodyB, 1);
                }

                setMusicGain(true);
                music.play(0);
                counter = 0;
                images[8] = loadImage("/KK.png");
                board = new Board(this, levelNumber);
                // Chooses the combo that the intro shows through drawStatusBar.
                randomLayout = randomizeSelection(randomLayout);
                textBox.reset();
                scrollOffset = 1;
                // Passes a random number from 1 to 5, as text, along with section 5.
                textBox.load("/word.txt", 5, Integer.toString(Math.abs(random.nextInt()) % 5 + 1));
                textBox.layout(font, 4, 109, 33);
                break;

            case 12:
                // Play draws only through Board, so slots 8 and 9 are freed.
                images[8] = null;
                images[9] = null;
                break;

            case 13:
                images[8] = loadImage("/win.png");
                // The end screens leave on any key, so the lock keeps keys held during play from
                // dismissing them at once.
                lockInput(7);
                break;

            case 14:
                images[8] = loadImage("/lose.png");
                lockInput(7);
                break;

            case 15:
                images[9] = loadImage("/DT2.png");
        }

        // Clearing the flag keeps the loading from repeating on later frames of the same state.
        stateChanged = false;

        if (debugLog) {
            System.out.println("Load end");
        }

    }
}
