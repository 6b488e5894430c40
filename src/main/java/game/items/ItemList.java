/*
 * Shows a vertically scrolling list of text rows, 14 px apart between top and bottom, with one
 * selected row. The constructor pre-renders every row into one strip image at 6 px per row,
 * measures row widths and loads arrow images. update is called with elapsed ms to run the blink,
 * frame and highlight timers and to move the selection from the key state with auto-repeat. draw
 * paints the selected row in a highlight box with live text and copies the other visible rows out
 * of the strip. Key moves and selectRow keep selectedRow inside the window of visibleRows rows
 * starting at topRow, and setRow changes one row's text and its strip line together.
 */
package game.items;

import game.utility.GameUtils;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ItemList {

    private Image[] menuImages;
    private char[][] rows;
    private int[] rowHalfWidths;
    private int[] rowWidths;
    private int[] rowColors;
    private Image rowsImage;
    /**
     * Values passed to drawText in the colour position for the selected row, cycled by frameIndex.
     */
    public static final int[] frameIndices = {0, 1};
    public static final int frameCount = frameIndices.length;
    /**
     * Milliseconds before a held key acts again; 0 once all keys are released.
     */
    private int repeatDelay;
    /**
     * While positive, highlightState is 5 and the selected row's frame is held at 0.
     */
    private int highlightTimer;
    private int highlightState;
    private int rowCount;
    /**
     * (bottom - top) / 14; top 20 and bottom 90 give 5 rows.
     */
    private int visibleRows;
    private int pulseTimer;
    private int frameIndex;
    private int topRow;
    private int top;
    private int bottom;
    private int cycleTimer;
    /**
     * Target of RIGHT; -1 in the constructor means the last row.
     */
    private int jumpRow;
    public boolean flashOn;
    public boolean jumpEnabled;
    public boolean stepPerPress;
    public int selectedRow;

    public ItemList(char[][] rows, int[] rowColors, int top, int bottom, boolean jumpEnabled, int jumpRow, int selectedRow, boolean stepPerPress) {
        this.rows = rows;
        this.top = top;
        this.bottom = bottom;
        this.stepPerPress = stepPerPress;

        rowCount = rows.length;
        this.jumpEnabled = jumpEnabled;

        if (jumpRow == -1) {
            jumpRow = rowCount - 1;
        }
        this.jumpRow = jumpRow;

        this.rowColors = rowColors;
        // visibleRows must be set before selectRow, which clamps topRow with it.
        visibleRows = (bottom - top) / 14;
        selectRow(selectedRow);

        // Pre-render every row into one image strip, 6 pixels per row
        int maxChars = 12;
        // Twelve characters of 7 px make the strip 84 px wide; row i sits at y = 6·i.
        rowsImage = Image.createImage(maxChars * 7, rowCount * 6);
        Graphics g = rowsImage.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, maxChars * 7, rowCount * 6);

        int y = 0;
        for (int i = 0; i < rowCount; i++) {
            // A null rowColors draws every row in colour 0.
            GameUtils.drawText(rows[i], 0, y, rowColors != null ? rowColors[i] : 0, false, g);
            y += 6;
        }

        rowWidths = new int[rowCount];
        rowHalfWidths = new int[rowCount];
        for (int i = 0; i < rowCount; i++) {
            // 7 px per character: a 5-character row is 35 px wide, with a half width of 17.
            int width = 7 * rows[i].length;
            rowWidths[i] = width;
            rowHalfWidths[i] = (width - 1) / 2;
        }

        highlightTimer = 120;

        menuImages = new Image[4];
        int fallbackWidth = 5;
        // If any image fails to load, all three are replaced by blank images of fixed sizes; slot
        // 3 shares slot 2's image.
        try {
            menuImages[2] = Image.createImage("/images/quadSideMenu.png");
            menuImages[0] = Image.createImage("/images/quadTopMenu.png");
            menuImages[1] = Image.createImage("/images/quadBottomMenu.png");
        } catch (Exception e) {
            menuImages[2] = Image.createImage(fallbackWidth, 13);
            menuImages[0] = Image.createImage(11, 5);
            menuImages[1] = Image.createImage(11, 5);
        }
        menuImages[3] = menuImages[2];
    }

    public void update(int delta) {
        // cycleTimer starts at 0, so flashOn flips on the first update. With 100 ms ticks it then
        // flips every second or third update (0 → 150 → 50 → 200 …).
        cycleTimer -= delta;
        if (cycleTimer < 0) {
            cycleTimer += 250;
            flashOn = !flashOn;
        }

        // A timer at or below 0 is refilled by 100 and advances the frame, wrapping at frameCount.
        if (pulseTimer > 0) {
            pulseTimer -= delta;
        } else {
            pulseTimer += 100;
            frameIndex++;
            if (frameIndex >= frameCount) {
                frameIndex = 0;
            }
        }

        // Runs after the frame step, so during the highlight the frame is pinned to 0 and
        // pulseTimer is reset. With 100 ms ticks, the 120 ms highlight lasts two updates.
        if (highlightTimer > 0) {
            highlightState = 5;
            highlightTimer -= delta;
            frameIndex = 0;
            pulseTimer = 100;
        } else {
            highlightState = 0;
        }

        // Releasing every key zeroes the delay, so the next press acts at once.
        int mask = GameUtils.keyState.getKeyMask();
        if (mask == 0) {
            repeatDelay = 0;
            return;
        }

        // A held key acts only once its delay is used up, and the leftover carries over. With 100
        // ms ticks, a repeat of 160 is seen as 60 and then -40, so the key acts on the second tick
        // and leaves 120.
        if (repeatDelay > 0) {
            repeatDelay -= delta;
            if (repeatDelay > 0) {
                return;
            }
        }

        switch (GameUtils.keyState.getAction()) {
            // Moving up past the first visible row scrolls the window by one.
            case Canvas.UP:
                repeatDelay += 160;
                if (selectedRow > 0) {
                    if (selectedRow <= topRow) {
                        topRow--;
                    }
                    selectedRow--;
                    highlightTimer = 120;
                    if (stepPerPress) {
                        GameUtils.keyState.setLocked(true);
                    }
                }
                break;
            case Canvas.LEFT:
                // Jumps to the first row or to jumpRow only when jumps are on.
                if (jumpEnabled && selectedRow != 0) {
                    // selectRow also moves the window and restarts the repeat delay and the
                    // highlight.
                    selectRow(0);
                }
                break;
            case Canvas.RIGHT:
                if (jumpEnabled && selectedRow != jumpRow) {
                    selectRow(jumpRow);
                }
                break;
            case Canvas.DOWN:
                repeatDelay += 160;
                if (selectedRow < rowCount - 1) {
                    // With topRow 0 and 5 visible rows, moving down from row 4 makes topRow 1 and
                    // selects row 5.
                    if (selectedRow >= topRow + visibleRows - 1) {
                        topRow++;
                    }
                    selectedRow++;
                    highlightTimer = 120;
                    if (stepPerPress) {
                        GameUtils.keyState.setLocked(true);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Returns 25 whatever delay is passed.
     */
    static int getDelay(int delay) {
        return 25;
    }

    public void draw(Graphics g) {
        int rowOffset = selectedRow - topRow;
        // The box is the row's text width plus 5 px on either side, centred on GameUtils.centerX;
        // rowTop is 14 px per row below topRow.
        int boxWidth = rowWidths[selectedRow] + 5 + 5;
        int centerX = GameUtils.centerX;
        int boxX = centerX - boxWidth / 2;
        int rowTop = 14 * rowOffset;
        int textInset = 4;

        int highlightColor;
        if (highlightState == 0) {
            highlightColor = 2196391;
        } else {
            highlightColor = 3314872;
        }

        if (GameUtils.reducedMode) {
            highlightColor -= 2105376;
        }
        // With few colours the highlight is an outline rectangle instead of a fill.
        if (!GameUtils.manyColors) {
            highlightColor = 16777215;
        }

        g.setColor(highlightColor);
        if (GameUtils.manyColors) {
            // The filled box is 9 px tall, starting 2 px below the row; the outline form has
            // height 11, starting 1 px below.
            g.fillRect(boxX + 1, top + rowTop + 2, boxWidth - 1, 9);
        } else {
            g.drawRect(boxX + 1, top + rowTop + 2 - 1, boxWidth - 2, 11);
        }

        // The selected row is drawn live rather than from the strip, so its colour can follow
        // frameIndex.
        GameUtils.drawText(rows[selectedRow], centerX - rowHalfWidths[selectedRow], top + rowTop + textInset, frameIndices[frameIndex], false, g);

        // Arrows show only in the flashOn phase, and only when rows are hidden above or below the
        // window.
        if (flashOn && topRow > 0) {
            g.drawImage(menuImages[0], centerX, top - 1, Graphics.BOTTOM | Graphics.HCENTER);
        }

        if (flashOn && topRow + visibleRows < rowCount) {
            g.drawImage(menuImages[1], centerX, top + 14 * visibleRows, Graphics.TOP | Graphics.HCENTER);
        }

        // Copy the other visible rows out of the pre-rendered strip
        int drawY = top + textInset;
        int row = topRow;
        do {
            if (row != selectedRow) {
                // Clips to the row's own 6 px line, then offsets the whole strip so that row lands
                // at drawY, centred by its own width.
                g.setClip(centerX - rowHalfWidths[row], drawY, rowWidths[row], 6);
                g.drawImage(rowsImage, centerX - rowHalfWidths[row], drawY - row * 6, Graphics.TOP | Graphics.LEFT);
            }
            drawY += 14;
            row++;
        } while (row < rowCount && row < topRow + visibleRows);

        // Restores a full-screen clip so later drawing on g is not confined to the last row.
        g.setClip(0, 0, GameUtils.screenWidth, GameUtils.screenHeight);
    }

    /**
     * Setting a jump row also turns jumps on.
     */
    public void setJumpRow(int jumpRow) {
        jumpEnabled = true;
        this.jumpRow = jumpRow;
    }

    public void setRow(char[] row, int rowIndex, int color) {
        int rowY = rowIndex * 6;
        // Line rowIndex of the strip (6 px) is cleared to colour 0 and redrawn, with the clip
        // first reset to the whole strip. rows keeps the given array, and both widths are
        // recomputed as in the constructor.
        Graphics g = rowsImage.getGraphics();
        int width = rowsImage.getWidth();
        g.setClip(0, 0, width, rowsImage.getHeight());
        g.setColor(0);
        g.fillRect(0, rowY, width, 6);
        GameUtils.drawText(row, 0, rowY, color, false, g);
        rows[rowIndex] = row;

        int textWidth = 7 * row.length;
        rowWidths[rowIndex] = textWidth;
        rowHalfWidths[rowIndex] = (textWidth - 1) / 2;
    }

    public void selectRow(int row) {
        selectedRow = row;
        topRow = row;
        // Puts the row at the top of the window, but not so far down that the window runs past the
        // last row: 8 rows, 5 visible and row 6 give topRow 3.
        if (topRow > rowCount - visibleRows) {
            topRow = rowCount - visibleRows;
        }
        // With fewer rows than visible rows the window starts at the first row
        if (topRow < 0) {
            topRow = 0;
        }
        // Any selection change delays key repeat by 160 ms and restarts the 120 ms highlight.
        repeatDelay = 160;
        highlightTimer = 120;
    }

    /**
     * Returns the stored array itself.
     */
    public char[] getSelectedRow() {
        return rows[selectedRow];
    }
}
