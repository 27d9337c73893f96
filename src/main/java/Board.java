import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The level in play: the goal (food types and how many of each to eat) and the time limit, an 11
 * x 7 field of 16 px cells with eight foods on it at all times, and the player, with a second
 * character in two-player mode.
 */
public class Board {
    static final int digitOffset = 18;
    static final int countIconIndex = 28;
    static final int separatorIconIndex = 29;
    static final int lastIconIndex = 30;
    /**
     * Fixed combos of food types 1 to 15, 4 bits a type: 0x321 is types 1, 2, 3.
     */
    static final int[] pairCombos = {0x21, 0x53, 0x97};
    static final int[] tripleCombos = {0x321, 0x654, 0x987, 0xcba, 0xfed, 0x531, 0x642, 0x975, 0xa86};
    static final int[] quadCombos = {0x4321, 0x8765, 0xcba9, 0xfedc};
    static final int COLUMNS = 11;
    static final int ROWS = 7;
    static final int CELL = 16;
    static final int FIELD_Y = 88;
    static final int FOOD_COUNT = 8;
    static final int DIRECTION_MASK = GameScreen.KEY_2_MASK | GameScreen.KEY_4_MASK | GameScreen.KEY_6_MASK
            | GameScreen.KEY_8_MASK;
    public Image[] sheets;
    /**
     * tileRects: 0 to 17 the field foods, then the digits and icons.
     */
    public short[][] digitRects;
    public short[][] pieceFrames;
    public int[] pieceTypes;
    public int[] pieceCounts;
    public boolean timerRunning;
    /**
     * The character in control; other is the second one in two-player mode.
     */
    public Player player;
    Player other;
    /**
     * The food type on each cell, row by row; 0 is a free cell.
     */
    int[] field = new int[COLUMNS * ROWS];
    long timeLimit;
    private int step;
    private int heldFrames;
    private GameScreen game;
    private Random random = new Random();
    private int[] cellPosition = new int[2];

    /**
     * The level played is level + GameScreen.selectedLevel.
     */
    public Board(GameScreen game, int level) {
        this.game = game;
        level += GameScreen.selectedLevel;
        sheets = game.getFoodImages();
        digitRects = game.tileRects;
        pieceFrames = game.pieceRects;
        pieceTypes = new int[Math.min(2 + (level - 1) / 3, 4)];
        pieceCounts = new int[pieceTypes.length];
        timeLimit = 20000;

        for (int i = 0; i < pieceTypes.length; i++) {
            // The types are distinct: a type already drawn is drawn again.
            do {
                pieceTypes[i] = 1 + Math.abs(random.nextInt()) % 18;
            } while (goalIndex(pieceTypes[i]) < i);

            pieceCounts[i] = Math.min(level + 1, 9);
            timeLimit += 4000 * pieceCounts[i];
        }

        player = new Player(0, ROWS / 2);

        if (game.twoPlayer) {
            other = new Player(COLUMNS - 1, ROWS / 2);
        }

        for (int i = 0; i < FOOD_COUNT; i++) {
            addFood();
        }
    }

    /**
     * The index of the type in the goal, or -1.
     */
    int goalIndex(int type) {
        for (int i = 0; i < pieceTypes.length; i++) {
            if (pieceTypes[i] == type) {
                return i;
            }
        }

        return -1;
    }

    int cellOf(Player p) {
        return p.position[1] / CELL * COLUMNS + p.position[0] / CELL;
    }

    /**
     * A new food goes on a free cell. Two times in three it is a goal type still wanted, at random
     * among them, else a type not in the goal.
     */
    void addFood() {
        int cell;

        do {
            cell = Math.abs(random.nextInt()) % field.length;
        } while (field[cell] != 0 || cell == cellOf(player) || other != null && cell == cellOf(other));

        int wanted = 0;

        for (int i = 0; i < pieceCounts.length; i++) {
            if (pieceCounts[i] > 0) {
                wanted++;
            }
        }

        if (wanted > 0 && Math.abs(random.nextInt()) % 3 < 2) {
            int k = Math.abs(random.nextInt()) % wanted;

            for (int i = 0; i < pieceCounts.length; i++) {
                if (pieceCounts[i] > 0 && k-- == 0) {
                    field[cell] = pieceTypes[i];
                }
            }
        } else {
            do {
                field[cell] = 1 + Math.abs(random.nextInt()) % 18;
            } while (goalIndex(field[cell]) >= 0);
        }
    }

    /**
     * The clock starts with the whole time limit.
     */
    public void start() {
        timerRunning = true;
        game.timeLeft = timeLimit;
    }

    public void cheat() {
        game.timeLeft = timeLimit;
    }

    /**
     * A direction pressed makes one step at once, and one more every third frame while it is held.
     * In two-player mode 5 hands the controls, and the sprites, to the other character.
     */
    public void handleInput(int pressed, int held) {
        if (pressed == GameScreen.KEY_5_MASK && other != null) {
            Player p = player;
            player = other;
            other = p;
            SpriteSheet sprites = game.playerSprites;
            game.playerSprites = game.playerSpritesAlt;
            game.playerSpritesAlt = sprites;
        }

        if ((pressed & DIRECTION_MASK) != 0) {
            step = pressed & DIRECTION_MASK;
            heldFrames = 0;
        } else if ((held & DIRECTION_MASK) != 0 && ++heldFrames % 3 == 0) {
            step = held & DIRECTION_MASK;
        }
    }

    /**
     * The frame's step: the player moves one cell within the field and walks on a frame, then eats
     * the food under him. A goal type still wanted lowers its count; any other food kills him. An
     * eaten food is replaced.
     */
    public void update() {
        if (step != 0) {
            int[] p = player.position;

            if (step == GameScreen.KEY_4_MASK) {
                p[0] -= CELL;
                player.facing = 0;
            } else if (step == GameScreen.KEY_6_MASK) {
                p[0] += CELL;
                player.facing = 1;
            } else if (step == GameScreen.KEY_2_MASK) {
                p[1] -= CELL;
            } else {
                p[1] += CELL;
            }

            p[0] = Math.max(0, Math.min(p[0], (COLUMNS - 1) * CELL));
            p[1] = Math.max(0, Math.min(p[1], (ROWS - 1) * CELL));
            player.frame = (player.frame + 1) % 6;
            step = 0;
        }

        int cell = cellOf(player);

        if (field[cell] != 0) {
            int i = goalIndex(field[cell]);

            if (i >= 0 && pieceCounts[i] > 0) {
                pieceCounts[i]--;
            } else {
                player.dead = true;
            }

            field[cell] = 0;
            addFood();
        }
    }

    /**
     * The backdrop with the goals and the seconds left, then the field. With still true the player
     * is not drawn.
     */
    public void draw(Graphics g, boolean still) {
        Image backdrop = game.images[5];
        GameScreen.drawRegion(backdrop, 0, 0, backdrop.getWidth(), backdrop.getHeight(), 0, 0, 0);

        for (int i = 0; i < pieceTypes.length; i++) {
            short[] rect = pieceFrames[pieceTypes[i] - 1];
            GameScreen.drawRegion(sheets[1], rect[0], rect[1], rect[2], rect[3], 8 + i * 40, 40, 0);
            rect = digitRects[countIconIndex];
            GameScreen.drawRegion(sheets[0], rect[0], rect[1], rect[2], rect[3], 24 + i * 40, 42, 0);
            GameScreen.drawNumber(sheets[0], digitRects, pieceCounts[i] * 100000, 31 + i * 40, 42, 1, 7);
        }

        // Three digits: seconds * 1000 read as a six-digit field.
        GameScreen.drawNumber(sheets[0], digitRects, Math.max(0L, game.timeLeft / 1000) * 1000, 150, 8, 3, 7);

        for (int i = 0; i < field.length; i++) {
            cellPosition[0] = i % COLUMNS * CELL;
            cellPosition[1] = i / COLUMNS * CELL;
            GameScreen.gridSprites.drawFrame((i % COLUMNS + i / COLUMNS) % 2, 0, FIELD_Y, cellPosition, g);

            if (field[i] != 0) {
                short[] rect = digitRects[field[i] - 1];
                GameScreen.drawRegion(sheets[0], rect[0], rect[1], rect[2], rect[3], cellPosition[0],
                        FIELD_Y + cellPosition[1], 0);
            }
        }

        if (other != null) {
            game.playerSpritesAlt.drawFrame(other.frame + other.facing * 8, 0, FIELD_Y, other.position, g);
        }

        if (!still) {
            game.playerSprites.drawFrame(player.frame + player.facing * 8, 0, FIELD_Y, player.position, g);
        }
    }

    /**
     * rects[tile] repeated along the four edges of the box.
     */
    public void drawPanel(Image img, short[][] rects, int tile, int x, int y, int w, int h) {
        short[] rect = rects[tile];

        for (int i = 0; i < w; i += rect[2]) {
            GameScreen.drawRegion(img, rect[0], rect[1], rect[2], rect[3], x + i, y, 0);
            GameScreen.drawRegion(img, rect[0], rect[1], rect[2], rect[3], x + i, y + h - rect[3], 0);
        }

        for (int j = 0; j < h; j += rect[3]) {
            GameScreen.drawRegion(img, rect[0], rect[1], rect[2], rect[3], x, y + j, 0);
            GameScreen.drawRegion(img, rect[0], rect[1], rect[2], rect[3], x + w - rect[2], y + j, 0);
        }
    }
}
