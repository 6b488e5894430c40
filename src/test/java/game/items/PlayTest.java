/*
 * Plays the shipped levels through the emulator and checks board cells, piece cells, score and the
 * level clock after each move. Piece cells read as x + 10 * y, so 43 is column 3 of row 4, and
 * cell types are compared as raw constants. The random source is replaced once for the class and
 * reset to 0 before each test. Tests that want another shape, or no flow cell, set next before the
 * draw that uses it.
 */
package game.items;

import static game.items.Emulator.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import game.GameCanvas;

import java.util.Arrays;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Plays the levels as shipped. The random source is fixed at 0, so every piece is shape 0 (the I,
 * lying in row 1 of its grid) and flow cells spawn at (0, 0).
 */
public class PlayTest extends FromTheMenu {

    private static FixedRandom random;

    @BeforeClass
    public static void fixTheRandomSource() throws Exception {
        // The replacement is made once for the class, so every test shares one FixedRandom.
        random = fixRandom();
    }

    @Before
    public void shapeZero() {
        // Tests leave next at other values, so each one starts again from shape 0.
        random.next = 0;
    }

    private static boolean isGoal(int x, int y) {
        int type = GameContext.board.getCellType(x, y);
        // Any type from 0xc000000 through 0xf000000 counts as a goal cell.
        return type >= 0xc000000 && type <= 0xf000000;
    }

    @Test
    public void levelStartsAsLoadedAndItsFirstPieceComesAfterTheIntro() throws Exception {
        GameContext.menu.list.selectRow(0);
        command(GameCanvas.selectCommand);
        // Selecting passes through state 5, where startLevel clears the timers, sets the
        // scoreboard to levelTime and starts the board, and reaches state 6 before the intro ends.
        waitFor("the level", () -> GameContext.active.resumeState == 6);
        PuzzleBoard board = GameContext.board;
        assertTrue("the intro plays", board.idle);
        assertEquals(Arrays.asList(), pieceCells());
        // The clock holds at the full 90000 ms while the intro plays.
        assertFalse(GameContext.scoreboard.running);
        assertEquals(GameContext.levelTime, GameContext.scoreboard.getTime());

        // level 1: a strip 2 wide and 4 high at (3, 3), cursor (4, 6), goal (3, 5)
        assertEquals(3, board.minX);
        assertEquals(4, board.maxX);
        assertEquals(6, board.maxY);
        assertEquals(0, board.getCellType(5, 3));
        assertEquals(0x1000000, board.getCellType(4, 3));
        assertEquals(4, board.cursorX);
        assertEquals(6, board.cursorY);
        assertEquals(0, cellsOfType(0x3000000));
        assertTrue(isGoal(3, 5));

        waitFor("the end of the intro", () -> !board.idle);
        assertEquals("the gem", 0xa000000, board.getCellType(3, 4));
        // Cells 41 to 44 are row 4 from column 1 to column 4.
        assertEquals("the I, kept on the board's right edge", Arrays.asList(41, 42, 43, 44), pieceCells());
        assertTrue("the countdown runs", GameContext.scoreboard.running);
        Thread.sleep(500);
        // After 500 ms the clock must be more than 300 ms down, which leaves slack for ticks and
        // polling.
        assertTrue(GameContext.scoreboard.getTime() < GameContext.levelTime - 300);
    }

    @Test
    public void pieceMovesRotatesOnATapAndLocksOnAHold() throws Exception {
        startLevel(1);
        assertEquals(Arrays.asList(43, 44, 45, 46), pieceCells());
        tap(LEFT);
        assertEquals(Arrays.asList(42, 43, 44, 45), pieceCells());
        tap(FIRE);
        // A tap on fire rotates the piece from row 4 into column 4, rows 3 to 6.
        assertEquals("upright in column 2 of its grid", Arrays.asList(34, 44, 54, 64), pieceCells());
        // A 700 ms hold locks the piece, so its four cells become 0x3000000; no row clears, so the
        // score stays 0.
        press(FIRE, 700);
        for (int y = 3; y <= 6; y++) {
            assertEquals(0x3000000, GameContext.board.getCellType(4, y));
        }
        waitFor("the next piece", () -> pieceCells().size() == 4);
        assertEquals(0, GameContext.blockDropper.getScore());
    }

    @Test
    public void blockedPieceDoesNotLockAndALongHoldSwapsItsShapeForTenSeconds() throws Exception {
        startLevel(1);
        tap(DOWN);
        // (5, 5) is a block under the piece
        assertEquals(Arrays.asList(53, 54, 55, 56), pieceCells());
        int locked = cellsOfType(0x3000000);
        int time = GameContext.scoreboard.getTime();
        // With next at 2 the swapped shape is the O, which then stands at columns 3 and 4 of rows
        // 3 and 4.
        random.next = 2;
        press(FIRE, 900);
        assertEquals("nothing locked", locked, cellsOfType(0x3000000));
        // shape 1, the O, in the top left of its grid from (3, 3)
        assertEquals(Arrays.asList(33, 34, 43, 44), pieceCells());
        int cost = time - GameContext.scoreboard.getTime();
        // The swap takes 10 s from the clock; the 900 ms hold and polling make up the rest of the
        // 2 s allowed.
        assertTrue("10 s and the hold: " + cost, cost >= 10000 && cost < 12000);
    }

    @Test
    public void clearPushesTheGemOntoItsGoalAndTheCompletedLevelReturnsToTheMenu() throws Exception {
        // shape 1, the O
        random.next = 2;
        startLevel(0);
        PuzzleBoard board = GameContext.board;
        tap(DOWN);
        tap(DOWN);
        // Two taps down put the O at columns 3 and 4 of rows 5 and 6, so locking it fills both
        // rows.
        assertEquals(Arrays.asList(53, 54, 63, 64), pieceCells());
        int time = GameContext.scoreboard.getTime();
        press(FIRE, 700);
        // rows 5 and 6 clear: 2 x 100, 1000 for the gem, and 10 s
        waitFor("the score", () -> GameContext.blockDropper.getScore() == 1200);
        // The clock gains 10 s, less up to 1 s spent waiting for the score.
        assertTrue(GameContext.scoreboard.getTime() >= time + 9000);
        assertEquals("the gem has left its cell", 0x1000000, board.getCellType(3, 4));
        waitFor("the gem's flash", () -> board.ready);
        assertTrue(isGoal(3, 5));
        assertEquals("row 6 has cleared", 0x1000000, board.getCellType(4, 6));

        waitForMenu();
        // MenuScreen.reset selects the row after the completed one, capped at the last row, so
        // level 0 leads to row 1, shown as LEVEL 2.
        assertEquals("LEVEL 2", new String(GameContext.menu.list.getSelectedRow()));
    }

    @Test
    public void flowCellExpiresAndLockingOnOneScores500And20Seconds() throws Exception {
        // 1 spawns nothing (and still gives shape 0)
        random.next = 1;
        startLevel(1);
        PuzzleBoard board = GameContext.board;
        random.next = 0;
        // With next at 0 a flow cell appears at (0, 0). next is then set to 1 so that no second
        // cell spawns while the first is timed.
        waitFor("a flow cell", () -> board.getCellType(0, 0) == 0x10000000);
        long spawned = System.currentTimeMillis();
        random.next = 1;
        boolean[] warned = new boolean[1];
        waitFor("its expiry", () -> {
            // The warning type 0x11000000 may show only between two polls, so each poll records
            // whether it has been seen.
            warned[0] |= board.getCellType(0, 0) == 0x11000000;
            return board.getCellType(0, 0) == 0x1000000;
        }, 10000);
        long lasted = System.currentTimeMillis() - spawned;
        // Seven seconds with slack for polling: more than 6000 ms and less than 8500 ms.
        assertTrue("7 s: " + lasted, lasted > 6000 && lasted < 8500);
        assertTrue("it flickers before it goes", warned[0]);

        random.next = 0;
        waitFor("the next flow cell", () -> board.getCellType(0, 0) == 0x10000000);
        keyDown(LEFT);
        keyDown(UP);
        // Holding left and up together moves the piece to row 0, columns 0 to 3, over the flow
        // cell.
        waitFor("the top left", () -> pieceCells().equals(Arrays.asList(0, 1, 2, 3)));
        keyUp(LEFT);
        keyUp(UP);
        Thread.sleep(150);
        int time = GameContext.scoreboard.getTime();
        press(FIRE, 700);
        assertEquals(500, GameContext.blockDropper.getScore());
        // Locking on the flow cell scores 500 and adds 20 s, less up to 1 s for the hold.
        assertTrue(GameContext.scoreboard.getTime() >= time + 19000);
        assertEquals(0x3000000, board.getCellType(0, 0));
        waitFor("the next piece after a pause", () -> pieceCells().size() == 4);
    }

    @Test
    public void timeRunningOutShowsTimeUpAndBackReturnsToTheMenu() throws Exception {
        startLevel(0);
        GameContext.scoreboard.setTime(1500);
        // With 1500 ms left the clock runs out, the screen moves to state 7 and the timers are
        // paused.
        waitFor("time up", () -> GameContext.active.resumeState == 7);
        assertFalse(GameContext.scoreboard.running);
        command(GameCanvas.backCommand);
        waitForMenu();
    }
}
