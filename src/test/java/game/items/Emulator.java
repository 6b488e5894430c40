package game.items;

import static org.junit.Assert.assertTrue;

import game.GameCanvas;
import game.Main;
import game.utility.GameUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs game.Main in MicroEmulator, in this JVM and without a window, and plays it as a player
 * would: keys held over a frame, soft-key commands, host pause and resume.
 */
public final class Emulator {

    /** A random source that always gives next, so shapes and flow cells are known. */
    public static final class FixedRandom extends Random {
        public volatile int next;

        public int nextInt() {
            return next;
        }
    }

    private Emulator() {
    }

    /** Starts the MIDlet and waits for its menu. */
    public static void start() throws Exception {
        Headless.main(new String[] {"--appclassloader", "system", "game.Main"});
        waitForMenu();
    }

    public static void waitForMenu() throws Exception {
        waitFor("the menu", () -> GameContext.active != null && GameContext.active.resumeState == 2
                && GameContext.menu != null && PuzzleBoard.imagesLoaded);
    }

    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        waitFor(what, condition, 15000);
    }

    public static void waitFor(String what, Callable<Boolean> condition, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!condition.call()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
    }

    public static MIDletAccess midlet() {
        return MIDletBridge.getMIDletAccess();
    }

    private static DisplayAccess display() {
        return midlet().getDisplayAccess();
    }

    public static void keyDown(int gameAction) {
        display().keyPressed(Main.gameCanvas.getKeyCode(gameAction));
    }

    public static void keyUp(int gameAction) {
        display().keyReleased(Main.gameCanvas.getKeyCode(gameAction));
    }

    /** Holds a key for ms, then leaves a frame free before the next key. */
    public static void press(int gameAction, int ms) throws Exception {
        keyDown(gameAction);
        Thread.sleep(ms);
        keyUp(gameAction);
        Thread.sleep(150);
    }

    public static void tap(int gameAction) throws Exception {
        press(gameAction, 150);
    }

    public static void command(Command command) {
        display().commandAction(command, Main.gameCanvas);
    }

    /** The commands on the current canvas. */
    public static List<Command> commands() throws Exception {
        Method method = Displayable.class.getDeclaredMethod("getCommands");
        method.setAccessible(true);
        return new ArrayList<Command>((Vector<Command>) method.invoke(Main.gameCanvas));
    }

    /** The colour of one pixel of image, without its alpha. */
    public static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    public static FixedRandom fixRandom() throws Exception {
        FixedRandom random = new FixedRandom();
        Field field = GameUtils.class.getDeclaredField("random");
        field.setAccessible(true);
        field.set(null, random);
        return random;
    }

    /** Selects a level from the menu and waits until its first piece can be played. */
    public static void startLevel(int level) throws Exception {
        GameContext.menu.list.selectRow(level);
        command(GameCanvas.selectCommand);
        waitFor("the first piece", () -> GameContext.active.resumeState == 6 && !GameContext.board.idle
                && !GameContext.board.editMode);
    }

    /** Leaves a level, whatever its state, for the menu. */
    public static void toMenu() throws Exception {
        if (GameContext.active.resumeState == 6) {
            command(GameCanvas.pauseCommand);
            waitFor("pause", () -> GameContext.active.resumeState == 8);
        }
        if (GameContext.active.resumeState != 2) {
            command(GameCanvas.backCommand);
        }
        waitForMenu();
    }

    /** The board cells under the falling piece, as x + 10 * y, in row order. */
    public static List<Integer> pieceCells() {
        List<Integer> cells = new ArrayList<Integer>();
        for (int y = 0; y < 10; y++) {
            for (int x = 0; x < 10; x++) {
                if (GameContext.board.findSprite(x, y, 0x6000000) != -1) {
                    cells.add(x + 10 * y);
                }
            }
        }
        return cells;
    }

    public static int cellsOfType(int type) {
        int count = 0;
        for (int x = 0; x < 10; x++) {
            for (int y = 0; y < 10; y++) {
                if (GameContext.board.getCellType(x, y) == type) {
                    count++;
                }
            }
        }
        return count;
    }

    public static final int UP = Canvas.UP;
    public static final int DOWN = Canvas.DOWN;
    public static final int LEFT = Canvas.LEFT;
    public static final int RIGHT = Canvas.RIGHT;
    public static final int FIRE = Canvas.FIRE;
}
