/*
 * Draws the puzzle's square icons and the screen background into mutable images. createIcon picks
 * a drawing by an id, a multiple of 0x1000000, and lets GameUtils.manyColors, reducedMode and the
 * icon size choose between fuller and plainer variants. Every shape is built from a few helpers:
 * fillBackground, drawEdge for one-pixel rings, drawBevel and drawCross for framed tiles,
 * drawCircle, and brighten and darken for colour arithmetic. size is shared state set by
 * updateSize from PuzzleBoard's dimensions, so updateSize must run first, or createImage gets a
 * zero size and throws. createIcon and a non-fresh renderBackground both start with
 * waitForRepaint, which blocks until the repainting flag is cleared.
 */
package game.items;

import game.Main;
import game.utility.GameUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class IconFactory {

    /**
     * Volatile so that the spin in waitForRepaint sees a change made on another thread; this class
     * only ever sets it to true.
     */
    public static volatile boolean repainting;
    /**
     * Icon side in pixels; stays 0 until updateSize runs.
     */
    private int size;

    public Image createIcon(int iconId) {
        // For size 12: half is 6, thin is 12 / 10 + 1 = 2, and thick is 12 / 5 + 1 = 3.
        int half = size / 2;
        int thin = size / 10 + 1;
        int thick = size / 5 + 1;

        waitForRepaint();
        Image image = Image.createImage(size, size);
        Graphics g = image.getGraphics();

        // With few colours, these two ids fall back to the 0x6000000 drawing.
        if ((iconId == 0x9000000 || iconId == 0x8000000) && !GameUtils.manyColors) {
            iconId = 0x6000000;
        }

        switch (iconId) {
            case 0x1000000:
            case 0x2000000:
            case 0xa000000: {
                // For id 0xa000000 at 6 px or more the background is 16777215; every other case
                // here uses 0.
                int background = 0;
                if (iconId == 0xa000000 && size >= 6) {
                    background = 16777215;
                }
                fillBackground(g, background);

                // Without many colours, base and its highlight are the same value; with them, the
                // highlight is base brightened by 48 per channel.
                int base = 16777215;
                int baseHi = 16777215;
                if (GameUtils.manyColors) {
                    base = 23679;
                    baseHi = brighten(base, 48);
                }

                // Icons under 6 px skip this bottom-right ring and the corner touch-ups further
                // down.
                if (size >= 6) {
                    drawEdge(g, baseHi, 0, 2);
                }

                if (iconId == 0xa000000) {
                    if (GameUtils.manyColors && size >= 6) {
                        int hi = 2245802;
                        // Each pass draws eight lines from the four corners to points i pixels
                        // from the centre along each axis, then lightens the colour by 64 per
                        // channel. For size 12, thick is 3, so there are four passes.
                        for (int i = 0; i <= thick; i++) {
                            g.setColor(hi);
                            g.drawLine(1, 1, half, half - i);
                            g.drawLine(1, 1, half - i, half);
                            g.drawLine(1, size - 1, half, half + i);
                            g.drawLine(1, size - 1, half - i, half);
                            g.drawLine(size - 1, 1, half, half - i);
                            g.drawLine(size - 1, 1, half + i, half);
                            g.drawLine(size - 1, size - 1, half, half + i);
                            g.drawLine(size - 1, size - 1, half + i, half);
                            hi = brighten(hi, 64);
                        }
                        // A second bottom-right ring is drawn over the rays.
                        drawEdge(g, 7829367, 0, 2);
                    } else {
                        int fg = 0;
                        // A plain X in colour 0, or in 16777215 below 6 px; the small form stops
                        // here, without the top-left ring.
                        if (size < 6) {
                            fg = 16777215;
                        }
                        g.setColor(fg);
                        g.drawLine(0, 0, size - 1, size - 1);
                        g.drawLine(size - 1, 0, 0, size - 1);
                        if (size < 6) {
                            break;
                        }
                    }
                }

                // Mode 0 at pos 0 draws the top row in base and the left column in base brightened
                // by 96.
                drawEdge(g, base, 0, 0);
                if (size >= 6) {
                    // drawLine with equal end points sets one pixel, so the bottom-left and
                    // top-right corners go back to the background colour.
                    g.setColor(background);
                    g.drawLine(0, size - 1, 0, size - 1);
                    g.drawLine(size - 1, 0, size - 1, 0);
                }
                break;
            }
            case 0x3000000: {
                if (GameUtils.manyColors) {
                    // softEdges makes drawBevel draw its edge rings in mode 1, one colour on both
                    // the top and left sides.
                    int edge = 255;
                    int fill = 8355839;
                    if (GameUtils.reducedMode) {
                        edge = 7829367;
                        fill = 11184895;
                    }
                    drawBevel(g, edge, fill, 0, false, true);
                } else {
                    // With few colours, a one-pixel frame of colour 0 surrounds a square of
                    // 16777215.
                    fillBackground(g, 0);
                    g.setColor(16777215);
                    g.fillRect(1, 1, size - 2, size - 2);
                }
                break;
            }
            case 0x4000000: {
                fillBackground(g, 16777215);
                // The bottom-right ring comes first, then two top-left rings, each with its left
                // side lightened.
                drawEdge(g, 7039771, 0, 2);
                drawEdge(g, 16777127, 0, 0);
                drawEdge(g, 16777139, 1, 0);
                break;
            }
            case 0x5000000: {
                if (GameUtils.manyColors) {
                    fillBackground(g, 8421631);
                } else {
                    fillBackground(g, 0);
                }
                break;
            }
            case 0x6000000:
            case 0x7000000:
            case 0x8000000: {
                int fill;
                int edge;
                // The inset defaults to thin; drawBevel uses it as the number of edge rings.
                int inset = thin;
                if (iconId == 0x7000000) {
                    // The tiny many-colour form of 0x7000000 is drawn with no bevel inset.
                    if (size < 6 && GameUtils.manyColors) {
                        fill = 0;
                        edge = 10027008;
                        inset = 0;
                    } else {
                        fill = 12724521;
                        edge = 16711680;
                    }
                } else {
                    fill = 10713129;
                    edge = 16753920;
                }
                // With few colours the inset is always thick, and drawBevel draws a cross
                // frame instead.
                if (!GameUtils.manyColors) {
                    inset = thick;
                }
                // With outline set, drawBevel adds a lighter outer ring before the edge rings.
                drawBevel(g, fill, edge, inset, true, false);
                if (iconId == 0x6000000 && !GameUtils.manyColors) {
                    // Fills the centre of drawCross's square: for size 12 and thick 3, inner = 12
                    // - 3 - 3 - 2 + 1 = 5, a 5×5 block at (4, 4) inside the 7×7 square from (3,
                    // 3).
                    int inner = size - thick - thick - 2 + 1;
                    g.setColor(0);
                    g.fillRect(thick + 1, thick + 1, inner, inner);
                }
                break;
            }
            case 0x9000000: {
                // Uses the colours of the 0x6000000 and 0x8000000 forms, lightened by 48 per
                // channel, with a thick inset; with few colours this id was already redirected
                // above.
                drawBevel(g, brighten(10713129, 48), brighten(16753920, 48), thick, true, false);
                break;
            }
            case 0xb000000: {
                fillBackground(g, 5263615);
                g.setColor(255);
                g.fillRect(1, 1, size - 2, size - 2);
                drawEdge(g, 16777139, 1, 0);
                break;
            }
            case 0xc000000:
            case 0xd000000:
            case 0xe000000:
            case 0xf000000: {
                // The top byte of the id sets the circle size: 0xc000000 >> 24 is 12, so pulse =
                // size. 0xf000000 gives size + 36.
                int pulse = size + ((iconId >> 24) - 12) * 12;
                // The full form needs many colours and at least 6 px; 0xc000000 then gets only the
                // rings and corners, with no discs.
                if (GameUtils.manyColors && size >= 6) {
                    fillBackground(g, 0);
                    if (iconId != 0xc000000) {
                        // drawCircle's radius argument is the full box side. For size 12 and
                        // 0xd000000, pulse 24 gives discs of side 24, 12, 6 and 3 centred on (6,
                        // 6), with the largest clipped to the image.
                        drawCircle(g, pulse, 7829503);
                        drawCircle(g, pulse / 2, 10066431);
                        drawCircle(g, pulse / 4, 13421823);
                        drawCircle(g, pulse / 8, 16777215);
                    }
                    drawEdge(g, 4474000, 0, 1);
                    drawEdge(g, 8947904, 0, 2);

                    // Three single-pixel corner touch-ups; the top-left corner keeps the ring
                    // colours.
                    int corner = size - 1;
                    g.setColor(6710928);
                    g.drawLine(0, corner, 0, corner);
                    g.drawLine(corner, 0, corner, 0);
                    g.setColor(13421823);
                    g.drawLine(corner, corner, corner, corner);
                } else if (iconId != 0xc000000) {
                    // Otherwise one disc of side pulse / 4 is drawn in colour 0; 0xc000000 in this
                    // branch leaves the image as created.
                    drawCircle(g, pulse / 4, 0);
                }
                break;
            }
            case 0x10000000: {
                fillBackground(g, 16776960);
                g.setColor(6579455);
                int mid = size / 2;
                // Fans lines from the top edge to the bottom middle.
                for (int x = 1; x < size - 1; x++) {
                    // For size 12, x runs from 1 to 10, giving ten lines that meet at (6, 10).
                    g.drawLine(x, 1, mid, size - 2);
                }
                break;
            }
            case 0x11000000: {
                // The same fan as the case above, with the two colours swapped.
                fillBackground(g, 6579455);
                g.setColor(16776960);
                int mid = size / 2;
                for (int x = 1; x < size - 1; x++) {
                    g.drawLine(x, 1, mid, size - 2);
                }
                break;
            }
            case 0x12000000: {
                fillBackground(g, 0);
                g.setColor(15527148);
                // An X inset by one pixel, then the bottom-right ring.
                g.drawLine(1, 1, size - 2, size - 2);
                g.drawLine(size - 2, 1, 1, size - 2);
                drawEdge(g, 6710886, 0, 2);
                break;
            }
            case 0x13000000: {
                // Tiny few-colour icons are a single fill; otherwise reducedMode gives a square
                // inset by 2 px, and the full mode gives a bevel with a thin inset.
                if (size < 6 && !GameUtils.manyColors) {
                    fillBackground(g, 16777215);
                } else {
                    fillBackground(g, 0);
                    if (GameUtils.reducedMode) {
                        g.setColor(16777215);
                        g.fillRect(2, 2, size - 4, size - 4);
                    } else {
                        drawBevel(g, 16777079, brighten(16777079, 32), thin, true, false);
                    }
                }
                break;
            }
            case 0x14000000: {
                // Same layout as 0x13000000, with its own bevel colours.
                if (size < 6 && !GameUtils.manyColors) {
                    fillBackground(g, 16777215);
                } else if (GameUtils.reducedMode) {
                    fillBackground(g, 0);
                    g.setColor(16777215);
                    g.fillRect(2, 2, size - 4, size - 4);
                } else {
                    drawBevel(g, 16733525, brighten(16733525, 32), thin, true, false);
                }
                break;
            }
            // Unknown ids return the image untouched.
            default:
                break;
        }
        return image;
    }

    private void fillBackground(Graphics g, int color) {
        g.setColor(color);
        g.fillRect(0, 0, size, size);
    }

    /**
     * radius is used as both the width and the height of the arc's box, so the disc's diameter
     * equals radius; the box is centred on (size / 2, size / 2).
     */
    private void drawCircle(Graphics g, int radius, int color) {
        g.setColor(color);
        g.fillArc(size / 2 - radius / 2, size / 2 - radius / 2, radius, radius, 0, 360);
    }

    /**
     * Fills with colour 0, then draws a square of side size - 2·inset + 1 from (inset, inset),
     * with four lines from the image corners to it. For size 12 and inset 2, the square is 9×9 at
     * (2, 2).
     */
    private void drawCross(Graphics g, int inset) {
        fillBackground(g, 0);
        g.setColor(16777215);
        int len = size - inset - inset + 1;
        g.fillRect(inset, inset, len, len);
        g.drawLine(0, 0, inset, inset);
        g.drawLine(size, size, size - inset, size - inset);
        g.drawLine(size, 0, size - inset, inset);
        g.drawLine(0, size, inset, size - inset);
    }

    /**
     * With few colours fill and edge are ignored and a white cross frame is drawn.
     */
    private void drawBevel(Graphics g, int fill, int edge, int inset, boolean outline, boolean softEdges) {
        if (!GameUtils.manyColors) {
            drawCross(g, inset);
            return;
        }

        // Layering order: fill; an optional lighter outline ring at 0; edge rings from start to
        // inset; the top-left diagonal; bottom-right shadow rings in darken(fill); and the
        // outermost one in darken(darken(fill)). Each later step overdraws pixels of the earlier
        // ones.
        g.setColor(fill);
        g.fillRect(0, 0, size, size);

        int start = 0;
        if (outline) {
            int lighter = brighten(edge, 48);
            drawEdge(g, lighter, 0, 0);
            start = 1;
        }

        int mode = 0;
        if (softEdges) {
            mode = 1;
        }

        // With outline set the loop starts at 1, so ring 0 keeps the lighter outline on its top
        // and left.
        for (int i = start; i <= inset; i++) {
            drawEdge(g, edge, i, mode);
        }

        int shadow = 16777215;
        g.setColor(shadow);
        // Links the top-left corner to the inner end of the rings, from (0, 0) to (inset, inset).
        g.drawLine(0, 0, inset, inset);

        shadow = darken(fill);
        for (int i = 1; i <= inset; i++) {
            drawEdge(g, shadow, i, 2);
        }

        shadow = darken(shadow);
        drawEdge(g, shadow, 0, 2);
    }

    // Halves each RGB channel
    private int darken(int color) {
        // For 0xff8040 this gives 0x7f4020; each channel is halved on its own, so no bits spill
        // into the next channel.
        return (((color & 0xff0000) >>> 16) / 2 << 16)
                + (((color & 0xff00) >>> 8) / 2 << 8)
                + (color & 0xff) / 2;
    }

    // Adds delta to each RGB channel, clamped at 255
    private int brighten(int color, int delta) {
        // For brighten(0xf01020, 48): red 0xf0 + 48 = 288 clamps to 255, green becomes 0x40 and
        // blue 0x50, giving 0xff4050.
        int r = ((color & 0xff0000) >>> 16) + delta;
        if (r > 255) {
            r = 255;
        }
        r <<= 16;

        int g = ((color & 0xff00) >>> 8) + delta;
        if (g > 255) {
            g = 255;
        }
        g <<= 8;

        int b = (color & 0xff) + delta;
        if (b > 255) {
            b = 255;
        }
        return r + g + b;
    }

    // Modes 0 and 1 draw the top and left edges (mode 0 lightens the left one), other modes the bottom and right edges
    private void drawEdge(Graphics g, int color, int pos, int mode) {
        g.setColor(color);
        // Rings shrink by one pixel per pos: for size 12 and pos 1, the ring runs from 1 to 10.
        int far = size - 1 - pos;
        if (mode == 0 || mode == 1) {
            g.drawLine(pos, pos, far, pos);
            if (mode != 1) {
                g.setColor(brighten(color, 96));
            }
            g.drawLine(pos, pos, pos, far);
        } else {
            g.drawLine(far, pos, far, far);
            g.drawLine(pos, far, far, far);
        }
    }

    /**
     * freshRender skips the wait and also paints the board cursor. A null image gets a new
     * screen-sized one; otherwise the given image is drawn over and returned.
     */
    public Image renderBackground(boolean freshRender, Image image) {
        if (!freshRender) {
            waitForRepaint();
        }

        if (image == null) {
            image = Image.createImage(GameUtils.screenWidth, GameUtils.screenHeight);
        }

        Graphics g = image.getGraphics();
        int width = GameUtils.screenWidth;
        int height = PuzzleBoard.areaHeight;

        g.setColor(0);
        // Reaches one pixel past width and areaHeight, so the gradient area is covered in full.
        g.fillRect(0, 0, width + 1, height + 1);

        if (GameUtils.manyColors) {
            // Concentric rectangles fading from black to the target colour
            int diff = 4;
            // Each step insets the rectangle by one pixel on every side and raises factor by 4 %;
            // factor 4 gives 67·4/100 = 2, then 6 and 8. At factor 100 all three channels equal
            // their maxima exactly, so the loop stops after 25 steps, 25 px in. Rectangles that no
            // longer fit have a non-positive size and draw nothing.
            for (int x = 0, y = 0, factor = 0, r = 0, gr = 0, b = 0, maxR = 67, maxG = 165, maxB = 201; ; ) {
                int color = b + (gr << 8) + (r << 16);
                g.setColor(color);
                g.fillRect(x, y, 1 + width - x - x, 1 + height - y - y);
                if (r == maxR && gr == maxG && b == maxB) {
                    break;
                }
                x++;
                y++;
                factor += diff;
                r = maxR * factor / 100;
                gr = maxG * factor / 100;
                b = maxB * factor / 100;
            }
        }

        if (freshRender) {
            // The cursor goes on top of the gradient but under the bottom strip.
            GameContext.board.paintCursor(g);
        }

        g.setColor(0);
        // Clears everything below the board area down to the bottom of the screen.
        g.fillRect(0, PuzzleBoard.areaHeight + 1, GameUtils.screenWidth, GameUtils.screenHeight - PuzzleBoard.areaHeight);
        return image;
    }

    public void updateSize() {
        // For boardSize 128 and borderWidth 4: (128 - 8) / 10 = 12.
        size = (PuzzleBoard.boardSize - PuzzleBoard.borderWidth * 2) / 10;
    }

    public int getSize() {
        return size;
    }

    // Requests a repaint and waits until the repainting flag has been cleared
    private void waitForRepaint() {
        // The flag is raised before the repaint is requested, so a clear that happens during
        // serviceRepaints is not missed; the thread then polls every millisecond.
        repainting = true;
        Main.gameCanvas.repaint();
        Main.gameCanvas.serviceRepaints();
        while (repainting) {
            try {
                Thread.sleep(1L);
            } catch (Exception e) {
            }
        }
    }
}
