/*
 * Keeps a puzzle grid in an 11x11 int array, of which the game logic uses the 10x10 part, and
 * redraws only cells that change. Each cell packs a pixel position in its low 24 bits and a type
 * in its high byte. startLevel loads the level bitmap and cell lists, records the runs of occupied
 * cells per row and per column, places cells around the cursor lines, and starts the opening
 * effect. Every setCell goes through refreshSprite into drawQueue, which paint drains; sprite
 * slots layered over cells change what is queued. countConnected flags fully cleared runs, and
 * advanceFlows then shifts cells into them.
 */
package game.items;

import game.Main;
import game.utility.GameUtils;
import game.utility.ResourceReader;
import game.items.timer.TimedItem;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class PuzzleBoard {

    /**
     * Indexed by the type's high byte (type >> 24): entries 1 to 20 are icons built from index <<
     * 24, entry 21 is the full background image, and entry 0 stays null.
     */
    public static Image[] tileImages;
    /**
     * Guards loadImages so the icons are built once; releaseImages clears it so the next
     * loadImages rebuilds them.
     */
    public static boolean imagesLoaded;

    public void onUpdate() {}

    // low 24 bits: screen position (x + (y << 12)); high byte: cell type
    private int[][] cells;
    public int width;
    public int height;
    /**
     * Bounding box of the cells set in the level bitmap, filled by loadLevel; width and height are
     * derived from it, e.g. columns 2 to 7 give width 6.
     */
    public int minX;
    public int minY;
    public int maxX;
    public int maxY;

    /**
     * Rows of {first frame, last frame, delay per frame, loop count} read by EffectTimer. Row 0
     * gives frames 9 to 17, so nine frames of 60 each, played once.
     */
    private static final int[][] timerTable = new int[][]{{9, 17, 60, 1}, {18, 23, 60, 1}, {0, 8, 60, 2}, {24, 27, 60, 3}, {28, 31, 300, 1}, {32, 39, 60, 1}, {40, 45, 60, 1}};

    public static final int screenWidth = GameUtils.screenWidth;
    public static final int areaHeight = GameUtils.screenHeight - 11;
    /**
     * Length of the shorter side of the play area; the area is the screen height less 11 rows.
     * borderWidth and the cursor cross distances derive from it.
     */
    public static final int boardSize = Math.min(PuzzleBoard.screenWidth, PuzzleBoard.areaHeight);
    /**
     * Two lists of run start cells packed as x + (y << 12): index 0 for row runs, index 1 for
     * column runs, 60 entries each. countConnected sets the top bit on runs that advanceFlows must
     * shift.
     */
    private int[][] paths;
    private int[] pathLengths;
    private int spriteCount;
    /**
     * Each slot holds x + (y << 12) + tag, with the tag in the high byte; -1 marks a free slot
     * below spriteCount. Slots at or above spriteCount are never read.
     */
    private int[] spriteSlots;
    private int drawCount;
    /**
     * Pending draw entries packed like sprite slots, at most one per cell position and at most
     * 100. paintSprites draws them and resets drawCount.
     */
    private int[] drawQueue;
    /**
     * Raw level bytes from the first cell list, kept when loadLevel runs with asActive false,
     * until flushPending hands them to cellEffects.
     */
    int[] pendingGems;
    int pendingCount;
    private static int flowTimerCount = 5;
    private FlowTimer[] flowTimers;
    /**
     * Drawn instead of a 0x6000000 or 0x9000000 sprite over a cell that isFlowCell rejects. tick
     * switches it between 0x7000000 and 0x8000000 every 250.
     */
    private int blinkTag = 0x7000000;
    public int blinkTimer;
    public boolean blinkOn;
    /**
     * Pixel size of one tile, taken from IconFactory in loadImages. layoutCells and paintSprites
     * depend on it, so loadImages must run before startLevel.
     */
    private static int tileSize;
    /**
     * Set by startLevel so the next paint redraws the whole background before drawing cells.
     */
    private boolean fullRedraw;
    public boolean paused;
    public boolean editMode;
    public boolean complete;
    public boolean idle;
    public boolean ready;
    /**
     * Read from the level data. A value of 0 turns that spawn off; otherwise tick spawns each 500
     * when GameUtils.randomInt(value - 1) returns 0.
     */
    private int spawnA;
    private int spawnB;
    private static int lineColor;
    private int crossTimer;
    /**
     * Distance divisor for the moving cursor cross, cycled from 2 to lastCrossIndex by
     * paintNextCross.
     */
    private int crossIndex = 2;
    private static final int lastCrossIndex;
    public int cursorX;
    public int cursorY;
    public boolean needsPaint;
    /**
     * Pixel centre of the cursor lines, computed in paintCursor and read by paintCursorCross.
     */
    public int cursorPixelX;
    public int cursorPixelY;
    /**
     * Clip rectangle set by paintCursor to the play area; paintCursorCross draws inside it.
     */
    public int clipX;
    public int clipY;
    public int clipWidth;
    public int clipHeight;

    public static int borderWidth;

    static {
        // Example: boardSize 176 gives 2; any boardSize below 75 gives 0, which is raised to 1 so
        // the cursor gap never vanishes.
        PuzzleBoard.borderWidth = PuzzleBoard.boardSize / 75;
        if (PuzzleBoard.borderWidth <= 0) {
            PuzzleBoard.borderWidth = 1;
        }
        if (GameUtils.manyColors) {
            PuzzleBoard.lineColor = 15647086;
        } else {
            PuzzleBoard.lineColor = 16777215;
        }
        lastCrossIndex = 7;
    }

    /**
     * Countdown in the same units as tick's dt; spawn rolls happen each time it reaches zero.
     */
    private int spawnTimer = 500;

    /**
     * cells stays null until loadLevel runs, so startLevel must come before any call that reads or
     * writes a cell.
     */
    public PuzzleBoard() {
        pathLengths = new int[2];
        paths = new int[2][60];
        spriteCount = 0;
        spriteSlots = new int[100];
        drawCount = 0;
        drawQueue = new int[100];
    }

    /**
     * Watches one cell that spawnFlow set to 0x10000000. Once the remaining time is at most 2000
     * the cell alternates between 0x10000000 and 0x11000000; when time runs out it reverts to
     * 0x1000000.
     */
    private class FlowTimer extends TimedItem {
        public int cellX;
        public int cellY;
        private boolean toggled;
        private int countdown = 60;

        /**
         * Resets the blink state and gives the timer 7000 to run; spawnFlow calls start right
         * after.
         */
        public void setTarget(int x, int y) {
            cellX = x;
            cellY = y;
            toggled = false;
            setTime(7000);
        }

        public void update(int dt) {
            super.update(dt);
            if (running && !dead) {
                int cell = getCellType(cellX, cellY);
                // While the watched cell still has one of the two types, it only blinks. If
                // anything else replaced it, the time is set to 0 so the timer stops tracking that
                // cell.
                if (cell == 0x10000000 || cell == 0x11000000) {
                    if (getTime() > 2000) {
                        return;
                    }
                    countdown -= dt;
                    if (countdown > 0) {
                        return;
                    }
                    // Adding 60 back keeps the remainder, so the toggle period averages 60. With
                    // dt 25: 60, 35, 10, then -15 toggles and leaves 45.
                    countdown += 60;
                    toggled = !toggled;
                    setCell(cellX, cellY, (toggled ? 0x11000000 : 0x10000000));
                    return;
                }
                setTime(0);
            }
        }

        protected void onExpired() {
            int cell = getCellType(cellX, cellY);
            // Only a cell still showing either blink type is reset, so a type written since then
            // is kept.
            if (cell == 0x10000000 || cell == 0x11000000) {
                setCell(cellX, cellY, 0x1000000);
            }
        }
    }

    /**
     * Plays an animation of 10x10 bit masks from specialFX.dat, one frame every frameDelay, by
     * adding sprites with the given tag for set bits and removing them before the next frame.
     */
    private class EffectTimer extends TimedItem {
        private int[] maskData;
        private int frameCount;
        private int frameDelay;
        private int loops;
        private int tag;
        private boolean blocking;
        private boolean reverse;
        private int frameIndex;

        EffectTimer(int effectIndex, int startTag, boolean reverse) {
            int first = getTimerTable()[effectIndex][0];
            frameCount = getTimerTable()[effectIndex][1] - first + 1;
            frameDelay = getTimerTable()[effectIndex][2];
            this.reverse = reverse;
            loops = getTimerTable()[effectIndex][3];
            this.tag = startTag;
            ResourceReader reader = new ResourceReader();
            reader.open("/resources/specialFX.dat");
            // Each frame spans four ints, which matches the index * 4 stride in applyMask.
            maskData = reader.readInts(first * 4 * 4, frameCount * 4);
            reader.close();
            frameIndex = 0;
            setTime(frameDelay);
            if (blocking) {
                paused = true;
                clearSprites();
            }
            // reverse goes in as applyMask's addMode, so when true the frame also lands on empty
            // cells of type 0.
            applyMask(maskData, frameIndex, tag, reverse, true);
        }

        public void onExpired() {
            applyMask(maskData, frameIndex, tag, reverse, false);
            frameIndex++;
            if (frameIndex == frameCount) {
                loops--;
                if (loops <= 0) {
                    // idle is true only from startLevel until this point, so the end of the
                    // level-opening effect starts the game, releases the pending cells and
                    // unpauses the board.
                    if (idle) {
                        GameContext.blockDropper.newGame();
                        GameContext.scoreboard.start();
                        GameContext.cellEffects.startBlink();
                        flushPending(true);
                        paused = false;
                        idle = false;
                    }
                    kill();
                    return;
                }
                frameIndex = 0;
            }
            applyMask(maskData, frameIndex, tag, reverse, true);
            // Adding the delay and restarting keeps frames coming until the last loop ends and
            // kill is called.
            addTime(frameDelay);
            start();
        }
    }

    /**
     * Order matters: loadLevel sets cells and the cursor, resetPaths and layoutCells read them,
     * and the effect is requested last. Zeroing drawCount drops draw entries queued for the old
     * level.
     */
    public void startLevel(int level) {
        ready = false;
        loadLevel(level, false);
        resetPaths();
        layoutCells();
        spriteCount = 0;
        drawCount = 0;
        editMode = false;
        idle = true;
        // A fresh set of five timers is created and added to GameContext.timers on each call.
        flowTimers = new FlowTimer[flowTimerCount];
        for (int idx = 0; idx < flowTimerCount; idx++) {
            flowTimers[idx] = new FlowTimer();
            GameContext.timers.add(flowTimers[idx]);
        }
        // playEffect only starts this if no EffectTimer is already in GameContext.timers.
        playEffect(0, 0x3000000, false);
        fullRedraw = true;
    }

    public static void releaseImages() {
        tileImages = null;
        imagesLoaded = false;
    }

    public static void loadImages() {
        if (imagesLoaded) {
            return;
        }
        IconFactory iconFactory = new IconFactory();
        iconFactory.updateSize();
        tileSize = iconFactory.getSize();
        tileImages = new Image[22];
        // Index 0 is skipped, so type 0 cells are drawn as background patches, never as an icon.
        for (int index = 1; index < 21; index++) {
            tileImages[index] = iconFactory.createIcon(index << 24);
        }
        tileImages[21] = iconFactory.renderBackground(false, tileImages[21]);
        imagesLoaded = true;
    }

    /**
     * Walks the 100 cells row by row, taking one mask bit per cell from the most significant bit
     * down. After 32 cells it moves on to the next int, so one frame uses four ints, the last only
     * for its top four bits.
     */
    private void applyMask(int[] masks, int index, int tag, boolean addMode, boolean add) {
        int bit = 0x80000000;
        int maskIndex = index * 4;
        int mask = masks[maskIndex];
        for (int row = 0; row < 10; row++) {
            for (int col = 0; col < 10; col++) {
                // When addMode is false, cells of type 0 are skipped even if their bit is set.
                if ((addMode || getCellType(col, row) != 0) && (mask & bit) != 0) {
                    if (add) {
                        addSprite(col, row, tag);
                    } else {
                        removeSpriteAt(col, row, tag);
                    }
                }
                bit >>>= 1;
                if (bit == 0) {
                    bit = 0x80000000;
                    maskIndex++;
                    mask = masks[maskIndex];
                }
            }
        }
    }

    /**
     * Reads the occupancy bitmap, cursor byte, three cell lists and two spawn shorts in that
     * order. With asActive false cells are written with setCellRaw, which queues no draw and does
     * not need cell positions.
     */
    private void loadLevel(int level, boolean asActive) {
        ResourceReader reader = new ResourceReader();
        reader.open("/resources/levels.dat");
        ResourceReader pointers = new ResourceReader();
        pointers.open("/resources/levelPointers.dat");
        // The short at byte offset level * 2 + 2 of the pointer file is the amount skipped in
        // levels.dat; level 3 reads the short at offset 8.
        pointers.skip(level * 2 + 2);
        reader.skip(pointers.readShort());
        cells = new int[11][11];
        int bitMask = 0x80000000;
        int bits = reader.readInt();
        // Extremes start inverted so the first set cell replaces all four.
        minX = 10;
        minY = 10;
        maxX = 0;
        maxY = 0;
        int row = 0;
        while (row < 10) {
            int col = 0;
            while (col < 10) {
                if ((bits & bitMask) != 0) {
                    if (asActive) {
                        setCell(col, row, 0x1000000);
                    } else {
                        setCellRaw(col, row, 0x1000000);
                    }
                    if (col > maxX) {
                        maxX = col;
                    }
                    if (row > maxY) {
                        maxY = row;
                    }
                    if (col < minX) {
                        minX = col;
                    }
                    if (row < minY) {
                        minY = row;
                    }
                } else if (asActive) {
                    setCell(col, row, 0);
                } else {
                    setCellRaw(col, row, 0);
                }
                // After the 100th cell only four bits of the fourth int are used and no fifth int
                // is read, so the stream sits right after the bitmap.
                bitMask >>>= 1;
                if (bitMask == 0) {
                    bitMask = 0x80000000;
                    bits = reader.readInt();
                }
                col++;
            }
            row++;
        }
        byte header = reader.readByte();
        // Low nibble is the column and high nibble the row; byte 0x53 puts the cursor at column 3,
        // row 5.
        setCursor(header & 0xf, (header >>> 4) & 0xf);
        GameContext.cellEffects.initEffects();
        pendingCount = 0;
        pendingGems = new int[32];
        byte c;
        // Three cell lists follow. Each uses one byte per cell (low nibble column, high nibble
        // row) and ends with 0xFF, which reads as -1. pendingGems holds 32 entries.
        while ((c = reader.readByte()) != -1) {
            int col = c & 0xf;
            // Bytes for rows 8 and 9 are negative, and the mask strips the sign bits: byte 0x94
            // (-108) gives column 4, row 9.
            row = (c >> 4) & 0xf;
            if (asActive) {
                setCell(col, row, 0xa000000);
            } else {
                pendingGems[pendingCount++] = c;
            }
        }
        while ((c = reader.readByte()) != -1) {
            int col = c & 0xf;
            row = (c >> 4) & 0xf;
            if (asActive) {
                setCell(col, row, 0x3000000);
            } else {
                setCellRaw(col, row, 0x3000000);
            }
        }
        // Resets the effect cell count before the third list adds its cells through addCell.
        GameContext.cellEffects.activeCount = 0;
        while ((c = reader.readByte()) != -1) {
            GameContext.cellEffects.addCell(c & 0xf, (c >> 4) & 0xf);
        }
        spawnA = reader.readShort();
        spawnB = reader.readShort();
        reader.close();
        pointers.close();
        this.width = this.maxX - this.minX + 1;
        this.height = this.maxY - this.minY + 1;
    }

    /**
     * Hands each stored byte to cellEffects.markCell as column and row nibbles, using the same
     * decoding as loadLevel.
     */
    private void flushPending(boolean shift) {
        for (int i = 0; i < pendingCount; i++) {
            int cell = pendingGems[i];
            GameContext.cellEffects.markCell(cell & 0xf, (cell & 0xf0) >> 4, shift);
        }
        pendingCount = 0;
        // pendingGems is dropped once flushed. pendingCount is 0, so a second flush does nothing.
        pendingGems = null;
    }

    private void layoutCells() {
        // Centres ten tiles horizontally and vertically in the play area, clamped at 0. Example:
        // centerX 88, tileSize 16, borderWidth 2 gives x = 6.
        int x = GameUtils.centerX - 10 * tileSize / 2 - borderWidth;
        int y = PuzzleBoard.areaHeight / 2 - 10 * tileSize / 2 - borderWidth * 2;
        if (x < 0) {
            x = 0;
        }
        if (y < 0) {
            y = 0;
        }
        int row = 0;
        while (row < 11) {
            int col = 0;
            while (col < 11) {
                int dx = 0;
                int dy = 0;
                // Every cell is pushed borderWidth away from the cursor row and column. This opens
                // the gaps that paintCursor fills.
                if (col < cursorX) {
                    dx = -borderWidth;
                }
                if (col >= cursorX) {
                    dx = borderWidth;
                }
                if (row < cursorY) {
                    dy = -borderWidth;
                }
                if (row >= cursorY) {
                    dy = borderWidth;
                }
                // With the example above and cursorX 5, column 4 starts at 70 and column 5 at 90.
                // Column 4 ends at 86, leaving a 4 pixel gap that is twice borderWidth.
                setCellPosition(col, row, x + col * tileSize + dx + borderWidth, y + row * tileSize + dy + borderWidth);
                col++;
            }
            row++;
        }
    }

    /**
     * Returns the slot of an identical entry if one exists, else reuses the first free slot below
     * spriteCount, else appends; returns -1 when all 100 are used. x and y must stay below 4096
     * and tag must have zero low 24 bits.
     */
    public int addSprite(int x, int y, int tag) {
        int existing = findSprite(x, y, tag);
        if (existing != -1) {
            return existing;
        }
        int packed = x + (y << 12) + tag;
        int slot = 0;
        do {
            if (spriteSlots[slot] == -1) {
                spriteSlots[slot] = packed;
                // spriteCount can be 0 while slot 0 still holds -1 from a removal; reusing it must
                // also count it.
                if (spriteCount == 0) {
                    spriteCount++;
                }
                refreshSprite(x, y);
                return slot;
            }
            slot++;
        } while (slot < spriteCount);
        if (spriteCount < 100) {
            spriteSlots[spriteCount++] = packed;
            refreshSprite(x, y);
            return spriteCount - 1;
        }
        return -1;
    }

    /**
     * Frees the slots from 0 upward; each removal also queues a redraw of the cell under it.
     */
    public void clearSprites() {
        for (int i = 0; i < spriteCount; i++) {
            removeSprite(i);
        }
    }

    public boolean removeSpriteAt(int x, int y, int tag) {
        return removeSprite(findSprite(x, y, tag));
    }

    /**
     * After freeing, trailing free slots are trimmed. Slots [A, -1, B] with B removed leave
     * spriteCount 1.
     */
    public boolean removeSprite(int slot) {
        if (slot != -1 && spriteSlots[slot] != -1 && slot < spriteCount) {
            int packed = spriteSlots[slot];
            spriteSlots[slot] = -1;
            while (spriteCount > 0 && spriteSlots[spriteCount - 1] == -1) {
                spriteCount--;
            }
            refreshSprite(packed & 0xfff, (packed & 0xfff000) >> 12);
            return true;
        }
        return false;
    }

    /**
     * Keeps the tag byte, changes only the position, and queues redraws of both the old and the
     * new cell.
     */
    public boolean moveSprite(int slot, int x, int y) {
        if (spriteSlots[slot] != -1 && slot < spriteCount) {
            int old = spriteSlots[slot];
            spriteSlots[slot] = x + (y << 12) + (old & 0xff000000);
            refreshSprite(old & 0xfff, (old & 0xfff000) >> 12);
            refreshSprite(x, y);
            return true;
        }
        return false;
    }

    public boolean isFlowing(int slot) {
        if (spriteSlots[slot] != -1 && slot < spriteCount) {
            int packed = spriteSlots[slot];
            return isFlowCell(packed & 0xfff, (packed & 0xfff000) >> 12);
        }
        return false;
    }

    /**
     * 0x2000000 cells also pass, because getCellType reports them as 0x1000000.
     */
    public boolean isFlowCell(int x, int y) {
        int cellType = getCellType(x, y);
        if ((cellType == 0x1000000)
                || (cellType >= 0xc000000 && cellType <= 0xf000000)
                || (cellType == 0x10000000)
                || (cellType == 0x11000000)) {
            return true;
        }
        return false;
    }

    /**
     * Searches from the highest slot down and returns -1 when the loop runs past slot 0 without a
     * match.
     */
    public int findSprite(int x, int y, int tag) {
        int packed = x + (y << 12) + tag;
        int idx;
        for (idx = spriteCount - 1; idx >= 0 && spriteSlots[idx] != packed; idx--) {
        }
        return idx;
    }

    /**
     * Picks what the cell should show: the highest slot at this position if any, else the cell
     * type. It then overwrites the queue entry for that position or appends a new one.
     */
    public void refreshSprite(int x, int y) {
        int base = x + (y << 12);
        int idx;
        for (idx = spriteCount - 1; idx >= 0 && (spriteSlots[idx] & 0xffffff) != base; idx--) {
        }
        int packed;
        if (idx < 0) {
            int cellType = getCellType(x, y);
            // A 0x1000000 cell with odd x + y is drawn as 0x2000000: cell (3, 4) sums to 7 and
            // uses tileImages[2].
            if (cellType == 0x1000000 && (x + y & 1) == 1) {
                cellType = 0x2000000;
            }
            packed = base + cellType;
        } else {
            int slotTag = spriteSlots[idx] & 0xff000000;
            // These two tags never draw as themselves unless over a cell isFlowCell accepts: edit
            // mode shows 0x9000000, other cells show the current blinkTag.
            if (slotTag == 0x6000000 || slotTag == 0x9000000) {
                if (editMode) {
                    packed = base + 0x9000000;
                } else if (isFlowCell(x, y)) {
                    packed = spriteSlots[idx];
                } else {
                    packed = base + blinkTag;
                }
            } else {
                packed = spriteSlots[idx];
            }
        }
        for (int k = 0; k < drawCount; k++) {
            if ((drawQueue[k] & 0xffffff) == base) {
                drawQueue[k] = packed;
                return;
            }
        }
        // When 100 entries are already queued the cell is not drawn until queued again.
        if (drawCount >= 100) {
            return;
        }
        drawQueue[drawCount++] = packed;
    }

    /**
     * Queues all 100 cells. With an empty queue they fit exactly; any entries already queued for
     * other positions push later cells past the 100 limit.
     */
    public void markAllDirty() {
        needsPaint = true;
        int row = 0;
        while (row < 10) {
            int col = 0;
            while (col < 10) {
                refreshSprite(col, row);
                col++;
            }
            row++;
        }
    }

    public void tick(int dt) {
        // The colour advances even while paused, which stops only blinking and spawning.
        GameContext.cellEffects.advanceColor(dt);
        if (paused) {
            return;
        }
        blinkTimer -= dt;
        if (blinkTimer <= 0) {
            // Adding 250 keeps the remainder so blinking stays on a 250 period when dt does not
            // divide it.
            blinkTimer += 250;
            if (blinkOn) {
                blinkTag = 0x8000000;
            } else {
                blinkTag = 0x7000000;
            }
            GameContext.blockDropper.stampPiece();
            blinkOn = !blinkOn;
        }
        spawnTimer -= dt;
        if (spawnTimer > 0) {
            return;
        }
        spawnTimer += 500;
        if (spawnA != 0 && GameUtils.randomInt(spawnA - 1) == 0) {
            spawnFlow(0x10000000);
        }
        if (spawnB != 0 && GameUtils.randomInt(spawnB - 1) == 0) {
            spawnFlow(0x12000000);
        }
    }

    /**
     * Draws a random cell and gives up unless it is of type 0x1000000 or 0x2000000 and no
     * 0x6000000 sprite covers it. Any tag other than 0x10000000 is written directly with no timer.
     */
    private void spawnFlow(int tag) {
        int x = GameUtils.randomInt(9);
        int y = GameUtils.randomInt(9);
        if (getCellType(x, y) != 0x1000000) {
            return;
        }
        if (findSprite(x, y, 0x6000000) != -1) {
            return;
        }
        if (tag != 0x10000000) {
            setCell(x, y, tag);
            return;
        }
        // 0x10000000 flows need a free FlowTimer to expire them. If all five are running,
        // nothing spawns.
        int idx = 0;
        do {
            if (!flowTimers[idx].running) {
                flowTimers[idx].setTarget(x, y);
                flowTimers[idx].start();
                setCell(x, y, tag);
                return;
            }
            idx++;
        } while (idx < flowTimerCount);
    }

    /**
     * The background is drawn first so queued cells paint over it. A GameContext.repaint request
     * also queues every cell after this frame's queue is drawn, so the next paint draws them all.
     */
    public void paint(Graphics graphics) {
        if (fullRedraw || GameContext.repaint) {
            paintBackground(graphics, 0, 0, GameUtils.screenWidth, GameUtils.screenHeight);
            fullRedraw = false;
        }
        if (!idle) {
            tickCross((int)Main.elapsedTime(), graphics);
        }
        if (GameContext.cellEffects.advanced) {
            GameContext.cellEffects.recolorCells();
            GameContext.cellEffects.advanced = false;
        }
        if (drawCount > 0) {
            paintSprites(graphics);
        }
        if (GameContext.repaint) {
            markAllDirty();
        }
    }

    /**
     * Queue entries give grid coordinates; the pixel position comes from the cell's low 24 bits
     * set by layoutCells. A zero type repaints a background patch of one tile.
     */
    private void paintSprites(Graphics graphics) {
        for (int i = 0; i < drawCount; i++) {
            int entry = drawQueue[i];
            int cellX = entry & 0xfff;
            int cellY = (entry & 0xfff000) >> 12;
            int tagBits = entry & 0xff000000;
            int cellTag = getCellTag(cellX, cellY);
            int drawX = cellTag & 0xfff;
            int drawY = (cellTag & 0xfff000) >> 12;
            if (tagBits == 0) {
                paintBackground(graphics, drawX, drawY, tileSize, tileSize);
            } else {
                graphics.drawImage(tileImages[tagBits >> 24], drawX, drawY, Graphics.TOP | Graphics.LEFT);
            }
        }
        drawCount = 0;
    }

    /**
     * Clipping to the rectangle lets the full background image restore just that patch; the clip
     * is then reset to the whole screen.
     */
    public void paintBackground(Graphics graphics, int x, int y, int w, int h) {
        graphics.setClip(x, y, w, h);
        graphics.drawImage(tileImages[21], 0, 0, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(0, 0, GameUtils.screenWidth, GameUtils.screenHeight);
    }

    private void resetPaths() {
        pathLengths[0] = 0;
        pathLengths[1] = 0;
        buildPaths(0);
        buildPaths(1);
    }

    /**
     * Row runs are scanned from the top row down to the row above the cursor, then from row 9 up
     * to the cursor row, so all ten rows are covered. Column runs are split at cursorX in the same
     * way.
     */
    private void buildPaths(int dir) {
        switch (dir) {
            case 0:
                tracePath(0, 0, 10, cursorY, 1, 0, 0, 1, dir);
                tracePath(0, 9, 10, cursorY - 1, 1, 0, 0, -1, dir);
                break;
            case 1:
                tracePath(0, 0, cursorX, 10, 0, 1, 1, 0, dir);
                tracePath(9, 0, cursorX - 1, 10, 0, 1, -1, 0, dir);
                break;
            default:
                break;
        }
    }

    /**
     * Scans lines starting at (x, y), moving the line by (lineDx, lineDy) until it reaches endX or
     * endY. Inside a line it steps by (stepX, stepY) and records the first cell of each run of
     * non-empty cells: a row [0, A, A, 0, B] gives columns 1 and 4.
     */
    private void tracePath(int x, int y, int endX, int endY, int stepX, int stepY, int lineDx, int lineDy, int dir) {
        int outerX;
        int outerY;
        int innerX;
        int innerY;
        outerX = x;
        outerY = y;
        outer:
        while (outerX != endX && outerY != endY) {
            innerX = outerX;
            innerY = outerY;
            inner:
            while (innerX != endX && innerY != endY) {
                do {
                    if (getCellType(innerX, innerY) != 0) {
                        paths[dir][pathLengths[dir]++] = innerX + (innerY << 12);
                        do {
                            if (getCellType(innerX, innerY) == 0) {
                                // Reaching an empty cell ends this run, and the inner loop resumes
                                // the search for the next run on the same line.
                                continue inner;
                            }
                            innerX += stepX;
                            innerY += stepY;
                        } while (innerX != endX && innerY != endY);
                        outerX += lineDx;
                        outerY += lineDy;
                        continue outer;
                    }
                    innerX += stepX;
                    innerY += stepY;
                } while (innerX != endX && innerY != endY);
                outerX += lineDx;
                outerY += lineDy;
                continue outer;
            }
            outerX += lineDx;
            outerY += lineDy;
        }
    }

    /**
     * Uses setCell, so each replaced cell is also queued for drawing.
     */
    public void replaceType(int type, int tag) {
        for (int row = 0; row < 10; row++) {
            for (int col = 0; col < 10; col++) {
                if (getCellType(col, row) == type) {
                    setCell(col, row, tag);
                }
            }
        }
    }

    public void advanceFlows() {
        // Runs of both directions are handled alternately by index. Only runs flagged by
        // countConnected are processed, and each flag is cleared so a run shifts once.
        for (int step = 0; step < 60; step++) {
            for (int dir = 0; dir < 2; dir++) {
                if (step < pathLengths[dir]) {
                    int entry = paths[dir][step];
                    int x = entry & 0xfff;
                    int y = (entry & 0xfff000) >> 12;
                    if ((entry & 0x80000000) != 0) {
                        paths[dir][step] &= 0x7fffffff;
                        int stepX = 0;
                        int stepY = 0;
                        int dx = 0;
                        int dy = 0;
                        switch (dir) {
                            case 0:
                                stepX = 1;
                                // The shift moves away from the cursor line: rows above it pull
                                // from further up, rows at or below it pull from further down.
                                dy = y < cursorY ? -1 : 1;
                                break;
                            case 1:
                                stepY = 1;
                                dx = x < cursorX ? -1 : 1;
                                break;
                            default:
                                break;
                        }
                        do {
                            // Looks outward from the current cell over non-empty cells. If all are
                            // 0x4000000, or there are none, nothing shifts and the cell keeps its
                            // type until replaceType below.
                            int scanX = x, scanY = y, lineClear = 1;
                            while (true) {
                                scanX += dx;
                                scanY += dy;
                                if (scanX < 0 || scanX >= 10 || scanY < 0 || scanY >= 10) {
                                    break;
                                }
                                int cellType = getCellType(scanX, scanY);
                                if (cellType == 0) {
                                    break;
                                }
                                if (cellType != 0x4000000) {
                                    lineClear = 0;
                                }
                            }
                            if (lineClear == 0) {
                                // Each cell takes the type of the next non-empty cell outward, and
                                // the outermost one becomes 0x1000000. With cursorY 5 and rows 2,
                                // 1, 0 holding 0x4000000, A and B, they end as A, B and 0x1000000.
                                int rx = x, ry = y, px = x, py = y;
                                while (true) {
                                    rx += dx;
                                    ry += dy;
                                    if (rx >= 0 && rx < 10 && ry >= 0 && ry < 10) {
                                        int cellType = getCellType(rx, ry);
                                        if (cellType != 0) {
                                            setCell(px, py, cellType);
                                            px = rx;
                                            py = ry;
                                            continue;
                                        }
                                    }
                                    setCell(px, py, 0x1000000);
                                    break;
                                }
                            }
                            x += stepX;
                            y += stepY;
                        } while (x >= 0 && x < 10 && y >= 0 && y < 10 && getCellType(x, y) != 0);
                    }
                }
            }
        }
        // Cleared cells that nothing was pulled into become plain 0x1000000 again.
        replaceType(0x4000000, 0x1000000);
        GameContext.cellEffects.advanced = true;
        GameContext.cellEffects.updateCells();
    }

    /**
     * Flags and marks every run whose cells are all 0x3000000 or 0x4000000, counting rows and
     * columns separately. complete needs at least one of each; the return value is their sum.
     */
    public int countConnected() {
        int[] counts = new int[2];
        for (int dir = 0; dir < 2; dir++) {
            int length = pathLengths[dir];
            for (int idx = 0; idx < length; idx++) {
                int entry = paths[dir][idx];
                int px = entry & 0xfff;
                int py = (entry & 0xfff000) >> 12;
                if (pathClear(px, py, dir)) {
                    // Row runs are marked before column runs are checked, so a column crossing a
                    // marked row sees 0x4000000 there, which pathClear also accepts.
                    markPath(px, py, dir);
                    paths[dir][idx] |= 0x80000000;
                    counts[dir]++;
                }
            }
        }
        complete = counts[0] > 0 && counts[1] > 0;
        return counts[0] + counts[1];
    }

    /**
     * Walks from the run start along its direction until an empty cell or the grid edge; a run
     * that reaches the edge counts as clear.
     */
    private boolean pathClear(int x, int y, int dir) {
        int stepX = 0, stepY = 0;
        switch (dir) {
            case 0:
                stepX = 1;
                break;
            case 1:
                stepY = 1;
                break;
            default:
                break;
        }
        while (x < 10 && y < 10) {
            int cellType = getCellType(x, y);
            if (cellType == 0) {
                return true;
            }
            if (cellType != 0x3000000 && cellType != 0x4000000) {
                return false;
            }
            x += stepX;
            y += stepY;
        }
        return true;
    }

    private void markPath(int x, int y, int dir) {
        int stepX = 0, stepY = 0;
        switch (dir) {
            case 0:
                stepX = 1;
                break;
            case 1:
                stepY = 1;
                break;
            default:
                break;
        }
        // Stops at the first empty cell, so only this one run is marked.
        while (x < 10 && y < 10 && getCellType(x, y) != 0) {
            setCell(x, y, 0x4000000);
            x += stepX;
            y += stepY;
        }
    }

    /**
     * Changes the type of the cell under the sprite, not the sprite's own tag.
     */
    public void setSpriteTag(int slot, int tag) {
        int packed = spriteSlots[slot];
        setCell(packed & 0xfff, (packed & 0xfff000) >> 12, tag);
    }

    /**
     * The tag replaces the high byte and the low 24 bits keep the pixel position, so tag must have
     * zero low 24 bits.
     */
    public void setCell(int x, int y, int tag) {
        cells[x][y] = (cells[x][y] & 0xffffff) + tag;
        refreshSprite(x, y);
    }

    public void setCellRaw(int x, int y, int tag) {
        cells[x][y] = (cells[x][y] & 0xffffff) + tag;
    }

    public int getCellTag(int x, int y) {
        return cells[x][y] & 0xffffff;
    }

    public int getCellType(int x, int y) {
        int type = cells[x][y] & 0xff000000;
        // Reports 0x2000000 as 0x1000000 so comparisons ignore the checkerboard variant.
        if (type == 0x2000000) {
            return 0x1000000;
        }
        return type;
    }

    public int cellTypeOfSprite(int slot) {
        int packed = spriteSlots[slot];
        return getCellType(packed & 0xfff, (packed & 0xfff000) >> 12);
    }

    /**
     * Both coordinates must stay below 4096 to fit their 12 bit fields.
     */
    public void setCellPosition(int x, int y, int posX, int posY) {
        cells[x][y] = posX + (posY << 12) + (cells[x][y] & 0xff000000);
    }

    public void setEditMode(boolean enabled) {
        this.editMode = enabled;
    }

    /**
     * Only stores the cursor; layoutCells and buildPaths read it when they next run.
     */
    public void setCursor(int x, int y) {
        this.cursorX = x;
        this.cursorY = y;
        this.needsPaint = true;
    }

    /**
     * Walks GameContext.timers from the last entry down and returns as soon as an EffectTimer is
     * found. Only when none exists is a new effect created and started; an empty list starts one
     * at once.
     */
    public void playEffect(int effectIndex, int startTag, boolean reverse) {
        int remaining = GameContext.timers.count;
        do {
            --remaining;
            if (remaining < 0) {
                TimedItem effect = new EffectTimer(effectIndex, startTag, reverse);
                GameContext.timers.add(effect);
                effect.start();
                return;
            }
        } while (!(GameContext.timers.get(remaining) instanceof EffectTimer));
    }

    /**
     * Fills the gaps left by layoutCells with two bars twice borderWidth thick, centred on the
     * gap, spanning the whole play area.
     */
    public void paintCursor(Graphics graphics) {
        needsPaint = false;
        graphics.setColor(PuzzleBoard.lineColor);
        int cell = getCellTag(cursorX, cursorY);
        cursorPixelX = (cell & 0xfff) - borderWidth;
        cursorPixelY = ((cell & 0xfff000) >> 12) - borderWidth;
        clipX = 0;
        clipY = 0;
        clipWidth = PuzzleBoard.screenWidth;
        clipHeight = PuzzleBoard.areaHeight;
        graphics.fillRect(cursorPixelX - borderWidth, clipY, borderWidth * 2, clipHeight - clipY);
        graphics.fillRect(clipX, cursorPixelY - borderWidth, clipWidth - clipX, borderWidth * 2);
        GameContext.cellEffects.paint(graphics);
    }

    /**
     * Advances the cross only once every 250 of elapsed time, keeping the remainder.
     */
    private void tickCross(int dt, Graphics graphics) {
        crossTimer -= dt;
        if (crossTimer > 0) {
            return;
        }
        crossTimer += 250;
        crossIndex = paintNextCross(graphics, crossIndex);
    }

    /**
     * Paints the current cross over in lineColor, moves index through 2 to 7 and back to 2, then
     * draws the new cross. Index 3 gives brightness 166, shade 216 and colour 216 + (216 << 8) +
     * 0xff0000; index 2 gives low 132 and high 193.
     */
    private int paintNextCross(Graphics graphics, int index) {
        paintCursorCross(graphics, index, PuzzleBoard.lineColor);
        index++;
        if (index > lastCrossIndex) {
            index = 2;
        }
        if (GameUtils.manyColors) {
            int brightness = 500;
            if (index > 0) {
                brightness /= index;
            }
            if (brightness > 255) {
                brightness = 255;
            }
            int shade = 255 - brightness + 127;
            if (shade > 255) {
                shade = 255;
            }
            int lowLimit = 110;
            if (shade > lowLimit) {
                lowLimit = shade;
            }
            int highLimit = 193;
            if (shade > highLimit) {
                highLimit = shade;
            }
            paintCursorCross(graphics, index, lowLimit + (highLimit << 8) + 0xff0000);
        } else {
            paintCursorCross(graphics, index, 0);
        }
        return index;
    }

    /**
     * Draws four 4 by 2 * borderWidth bars on the cursor lines, boardSize / index pixels from the
     * cursor centre: boardSize 176 and index 4 put them 44 pixels out.
     */
    private void paintCursorCross(Graphics graphics, int index, int color) {
        int armLength = borderWidth * 2;
        int armWidth = 4;
        int offset = 2;
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        int size = PuzzleBoard.boardSize;
        if (index > 0) {
            size /= index;
        }
        graphics.setColor(color);
        graphics.fillRect(cursorPixelX - size - offset, cursorPixelY - borderWidth, armWidth, armLength);
        graphics.fillRect(cursorPixelX + size - offset, cursorPixelY - borderWidth, armWidth, armLength);
        graphics.fillRect(cursorPixelX - borderWidth, cursorPixelY - size - offset, armLength, armWidth);
        graphics.fillRect(cursorPixelX - borderWidth, cursorPixelY + size - offset, armLength, armWidth);
        graphics.setClip(0, 0, GameUtils.screenWidth, GameUtils.screenHeight);
    }

    /**
     * Package-level access to the shared effect table used by EffectTimer.
     */
    static int[][] getTimerTable() {
        return timerTable;
    }

    /**
     * Static routes into the private applyMask and flushPending for a given board.
     */
    static void applyMaskOf(PuzzleBoard board, int[] masks, int index, int tag, boolean addMode, boolean add) {
        board.applyMask(masks, index, tag, addMode, add);
    }

    static void flushOf(PuzzleBoard board, boolean shift) {
        board.flushPending(shift);
    }
}
