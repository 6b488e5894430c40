package game.items;

import game.GameCanvas;
import game.Main;
import game.RenderHook;
import game.items.timer.TimerItem;
import game.utility.GameUtils;
import game.utility.ResourceReader;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Runs the screens. States: 1 start-up, 2 menu, 5 level start, 6 play, 7 time up, 8 paused.
 * The game thread calls runNext once a tick; the canvas draws what getRenderHook returns.
 */
public class GameContext {

    // Time on the clock when a level starts, in ms
    public static final int levelTime = 90000;

    public static GameContext active;
    public static int tickCount;
    public static boolean repaintPending;
    public static boolean clearRequested;
    public static boolean forceRepaint;
    public static boolean forcePaint;
    public static boolean repaint;

    public static PuzzleBoard board;
    public static game.items.timer.ItemList timers;
    public static CellEffects cellEffects;
    public static TimerItem scoreboard;
    public static BlockDropper blockDropper;
    public static MenuScreen menu;

    public int screenState;
    public int resumeState;

    private static final char[][] loadingMessage = {"LOADING".toCharArray()};
    private static final char[][] pausedMessage = {"PAUSED".toCharArray()};
    private static final char[][] timeUpMessage = {"TIME UP".toCharArray()};

    private final MIDlet midlet;
    // The state whose screen is set up; 0 until the images are loaded again
    private int shownState;
    // Asks for a full redraw in the next painted frame
    private boolean redrawRequested;
    private final RenderHook loadingScreen = new LoadingScreen();
    private final RenderHook playScreen = new PlayScreen();

    public GameContext(MIDlet midlet) {
        this.midlet = midlet;
        active = this;
        // A host pause before the first tick comes back to start-up
        resumeState = 1;
        // BlockDropper and CellEffects copy these when they are built
        board = new PuzzleBoard();
        timers = new game.items.timer.ItemList();
        timers.clear();
        cellEffects = new CellEffects();
        blockDropper = new BlockDropper();
    }

    public void runNext() {
        // A full redraw lasts for one painted frame
        if (!repaintPending) {
            repaint = redrawRequested;
            forceRepaint = redrawRequested;
            forcePaint = redrawRequested;
            redrawRequested = false;
        }
        if (!PuzzleBoard.imagesLoaded) {
            // First start, or the host resumed with a new canvas
            PuzzleBoard.loadImages();
            Main.gameCanvas.createBuffer();
            shownState = 0;
            if (screenState == 1) {
                menu = new MenuScreen();
                screenState = 2;
            }
        }
        if (screenState != shownState) {
            Main.gameCanvas.removeCommands();
            if (screenState == 2) {
                menu.initialize();
            } else {
                playScreen.initialize();
            }
            shownState = screenState;
            resumeState = screenState;
        }
        repaintPending = true;
    }

    public RenderHook getRenderHook() {
        if (!PuzzleBoard.imagesLoaded || shownState == 0) {
            return loadingScreen;
        }
        return shownState == 2 ? menu : playScreen;
    }

    public void close() {
        active = null;
        menu = null;
    }

    private void startLevel(int level) {
        timers.clear();
        scoreboard = new TimerItem();
        scoreboard.setTime(levelTime);
        timers.add(scoreboard);
        blockDropper.startTimers();
        board.startLevel(level);
        blockDropper.resetScore();
    }

    // Runs on a thread of its own: destroyApp waits for the game thread and its frame
    private void quit() {
        try {
            ((Main) midlet).destroyApp(true);
        } catch (MIDletStateChangeException e) {
        }
        midlet.notifyDestroyed();
    }

    private class LoadingScreen implements RenderHook {
        public void initialize() {}

        public void dispose() {}

        public void onCommand(Command command) {}

        public void onTick(int tick) {}

        public void render(Graphics graphics) {
            GameUtils.clearScreen(graphics);
            GameUtils.drawMessage(loadingMessage, false, 0, graphics);
            // Lets IconFactory build the next tile
            IconFactory.repainting = false;
        }
    }

    /**
     * One row per level; the count is the leading short of levelPointers.dat.
     */
    final class MenuScreen implements RenderHook {
        final ItemList list;
        final int levelCount;
        int level;

        MenuScreen() {
            ResourceReader reader = new ResourceReader();
            reader.open("/resources/levelPointers.dat");
            levelCount = reader.readShort();
            reader.close();
            char[][] rows = new char[levelCount][];
            for (int i = 0; i < levelCount; i++) {
                rows[i] = ("LEVEL " + (i + 1)).toCharArray();
            }
            list = new ItemList(rows, null, 20, GameUtils.screenHeight - 20, true, -1, 0, false);
        }

        // Back to the menu after a completed level, with the next level selected
        public void reset() {
            list.selectRow(Math.min(level + 1, levelCount - 1));
            screenState = 2;
        }

        public void initialize() {
            // A left level's timers must not run on over the menu
            timers.clear();
            Main.gameCanvas.addCommand(GameCanvas.selectCommand);
            Main.gameCanvas.addCommand(GameCanvas.quitCommand);
            Main.gameCanvas.fireSelect = true;
        }

        public void dispose() {}

        public void onCommand(Command command) {
            if (command == GameCanvas.selectCommand) {
                level = list.selectedRow;
                // The held fire must not lock the first piece
                GameUtils.keyState.setLocked(true);
                screenState = 5;
            } else if (command == GameCanvas.quitCommand) {
                new Thread() {
                    public void run() {
                        quit();
                    }
                }.start();
            }
        }

        public void onTick(int tick) {
            list.update(tick);
        }

        public void render(Graphics graphics) {
            GameUtils.clearScreen(graphics);
            list.draw(graphics);
        }
    }

    /**
     * Level start (5), play (6), time up (7) and paused (8).
     */
    private class PlayScreen implements RenderHook {
        public void initialize() {
            if (screenState == 5) {
                startLevel(menu.level);
                screenState = 6;
            }
            if (screenState == 6) {
                Main.gameCanvas.addCommand(GameCanvas.pauseCommand);
                timers.setPaused(false);
                redrawRequested = true;
            } else {
                // Time up and paused hold the clock
                if (screenState == 8) {
                    Main.gameCanvas.addCommand(GameCanvas.playCommand);
                }
                Main.gameCanvas.addCommand(GameCanvas.backCommand);
                timers.setPaused(true);
            }
        }

        public void dispose() {}

        public void onCommand(Command command) {
            if (command == GameCanvas.pauseCommand) {
                screenState = 8;
            } else if (command == GameCanvas.playCommand) {
                screenState = 6;
            } else if (command == GameCanvas.backCommand) {
                screenState = 2;
            }
        }

        public void onTick(int tick) {
            if (shownState == 6) {
                board.tick(tick);
                blockDropper.update(tick);
            }
        }

        public void render(Graphics graphics) {
            if (shownState == 6) {
                board.paint(graphics);
                if (board.needsPaint) {
                    board.paintCursor(graphics);
                }
                blockDropper.paint(graphics);
            } else {
                board.paintBackground(graphics, 0, 0, GameUtils.screenWidth, PuzzleBoard.areaHeight + 1);
                GameUtils.drawMessage(shownState == 7 ? timeUpMessage : pausedMessage, false, 0, graphics);
            }
        }
    }
}
