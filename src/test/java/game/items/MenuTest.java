/*
 * Checks the level menu: one row per level, counted from the leading short of levelPointers.dat as
 * MenuScreen does, and arrow keys that move and clamp the selection. It also covers row drawing in
 * ItemList and starting a level by the select command or by a held fire key.
 */
package game.items;

import static game.items.Emulator.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import game.GameCanvas;

import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class MenuTest extends FromTheMenu {

    private static String selectedRow() {
        return new String(GameContext.menu.list.getSelectedRow());
    }

    @Test
    public void menuHasOneRowPerLevelAndArrowsMoveTheSelection() throws Exception {
        DataInputStream pointers = new DataInputStream(getClass().getResourceAsStream("/resources/levelPointers.dat"));
        int levels = pointers.readShort();
        GameContext.menu.list.selectRow(0);
        Thread.sleep(250);
        assertEquals("LEVEL 1", selectedRow());

        // Up and down step one row and stop at either end; right jumps to the last row and left to
        // the first.
        tap(DOWN);
        assertEquals("LEVEL 2", selectedRow());
        tap(UP);
        assertEquals("LEVEL 1", selectedRow());
        tap(UP);
        assertEquals("the first row stays selected", "LEVEL 1", selectedRow());
        tap(RIGHT);
        assertEquals("LEVEL " + levels, selectedRow());
        tap(DOWN);
        assertEquals("the last row stays selected", "LEVEL " + levels, selectedRow());
        tap(LEFT);
        assertEquals("LEVEL 1", selectedRow());
    }

    @Test
    public void fewerRowsThanFitDrawFromTheTopEachCentredByItsOwnWidth() {
        ItemList list = new ItemList(new char[][] {"A".toCharArray(), "LONGER ROW".toCharArray()}, null, 20, 160,
                true, -1, 0, false);
        Image screen = Image.createImage(176, 176);
        list.draw(screen.getGraphics());
        assertNotEquals("the highlight is on the first line", 0xFFFFFF, pixel(screen, 88, 26));
        // the second row, 70 px wide, is copied from the strip over its whole width
        assertEquals(0, pixel(screen, 55, 40));
        assertEquals(0, pixel(screen, 122, 40));
    }

    @Test
    public void selectStartsTheSelectedLevel() throws Exception {
        GameContext.menu.list.selectRow(1);
        command(GameCanvas.selectCommand);
        waitFor("the level", () -> GameContext.active.resumeState == 6);
        // MenuScreen.onCommand copies the selected row into level and moves to state 5.
        // PlayScreen.initialize then starts that level and moves on to state 6.
        assertEquals(1, GameContext.menu.level);
        // level 2 is 8 x 8 from the top left
        assertEquals(0x1000000, GameContext.board.getCellType(7, 7));
        assertEquals(0, GameContext.board.getCellType(8, 8));
    }

    @Test
    public void heldFireSelectsButDoesNotLockTheFirstPiece() throws Exception {
        GameContext.menu.list.selectRow(1);
        keyDown(FIRE);
        waitFor("the first piece", () -> GameContext.active.resumeState == 6 && !GameContext.board.idle);
        // Fire stays down for 800 ms, past the 700 ms hold that locks a piece in play.
        // MenuScreen.onCommand locks the key state on select, so this hold does not act on the
        // piece.
        Thread.sleep(800);
        keyUp(FIRE);
        Thread.sleep(300);
        assertEquals(1, GameContext.menu.level);
        // the first piece lies free across row 4
        assertEquals("only the level's blocks are locked", 3, cellsOfType(0x3000000));
    }
}
