/*
 * Runs the MIDlet lifecycle and the game loop. startApp makes a new display and canvas and
 * initialises GameUtils. It builds the GameContext only on the first start after construction or
 * destroyApp, then starts a thread. Each frame, that thread runs GameContext.tickCount steps of
 * the active context, repaints when repaintPending is set, waits until paint sets frameFinished,
 * and sleeps out the rest of a 100 ms frame. pauseApp and destroyApp stop the thread by clearing
 * gameThread and joining it, then free images, the canvas and GameUtils. lastFrameTime, a smoothed
 * frame cost, reaches GameCanvas through elapsedTime.
 */
package game;

import game.items.GameContext;
import game.items.PuzzleBoard;
import game.utility.GameUtils;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Main extends MIDlet {

    /**
     * Stays true when reading the platform property throws; platformName then stays null.
     */
    public static boolean platformPending;
    public static String platformName;
    public static boolean running;

    private boolean initialized;
    public static Thread gameThread;
    public static Display display;
    public static GameCanvas gameCanvas;
    /**
     * Smoothed cost of a frame in ms, written only by the loop thread: 3/8 of the latest
     * measurement plus 7/8 of the previous value.
     */
    public static long lastFrameTime;

    public Main() {
        platformPending = true;
        try {
            platformName = System.getProperty("microedition.platform");
            platformPending = false;
        } catch (Exception e) {
        }
    }

    /**
     * The game time one frame stands for. lastFrameTime is only the work of a frame; the loop
     * sleeps the rest of its 100 ms.
     */
    public static long elapsedTime() {
        // A smoothed cost of 42 gives 100; a cost of 250 gives 250.
        return Math.max(100, lastFrameTime);
    }

    public void startApp() throws MIDletStateChangeException {
        // A fresh canvas is made on every start because releaseResources drops the old one on
        // pause.
        display = Display.getDisplay(this);
        gameCanvas = new GameCanvas();
        display.setCurrent(gameCanvas);

        GameUtils.init(display.isColor(), display.numColors(), gameCanvas);

        // initialized survives pause and resume, so the context and its screenState 1 are set up
        // only once; destroyApp clears it.
        if (!initialized) {
            initialized = true;
            new GameContext(this);
            GameContext.active.screenState = 1;
        }
        running = true;

        synchronized (this) {
            // A thread object is created only when none exists; stopThread sets gameThread to null
            // on pause, so each resume gets a new one.
            if (gameThread == null) {
                // Game loop: runs the pending ticks, repaints and paces frames to about 100 ms
                gameThread = new Thread() {
                    public void run() {
                        // The loop ends once stopThread swaps gameThread out or running turns
                        // false, after the current iteration completes.
                        while (gameThread == Thread.currentThread() && running) {
                            long startTime = System.currentTimeMillis();
                            // tickCount was set at the end of the previous frame, so a slow frame
                            // is followed by extra steps of game logic.
                            for (int tick = GameContext.tickCount; tick > 0; tick--) {
                                GameContext.active.runNext();
                            }

                            if (GameContext.repaintPending) {
                                // frameFinished is reset before the repaint. It is then polled
                                // every millisecond, with serviceRepaints pushing the pending
                                // paint, until GameCanvas.paint sets it.
                                GameUtils.frameFinished = false;
                                gameCanvas.repaint();
                                do {
                                    gameCanvas.serviceRepaints();
                                    try {
                                        Thread.sleep(1L);
                                    } catch (Exception e) {
                                    }
                                } while ((!GameUtils.frameFinished));
                            }
                            // Only work is measured, because the sleep below comes after this
                            // point. With lastFrameTime 40 and a frame that took 20 ms: (60 + 280)
                            // >> 3 = 42.
                            long frameTime = (System.currentTimeMillis() - startTime) * 3 + lastFrameTime * 7 >> 3;
                            lastFrameTime = frameTime;
                            // Under 100 ms, one step runs next frame and the loop sleeps the rest
                            // of the frame: 58 ms for a cost of 42.
                            if (frameTime < 100) {
                                GameContext.tickCount = 1;
                                try {
                                    Thread.sleep(100 - frameTime);
                                } catch (InterruptedException e) {
                                }
                            } else {
                                // Rounds up: 250 ms gives (250 + 99) / 100 = 3 steps next frame.
                                GameContext.tickCount = (int) ((frameTime + 99) / 100);
                            }
                        }
                    }
                };
            }
        }
        gameThread.start();
    }

    /**
     * Stopping the thread first keeps the loop from ticking or painting while resources are freed.
     * On resume, screenState takes resumeState, with 6 replaced by 8.
     */
    public void pauseApp() {
        stopThread();
        if (GameContext.active != null) {
            int resumeState = GameContext.active.resumeState;
            if (resumeState == 6) {
                resumeState = 8;
            }
            GameContext.active.screenState = resumeState;
        }
        releaseResources();
        running = false;
    }

    /**
     * Also closes the active context and clears initialized, so a later startApp builds a new one.
     */
    public void destroyApp(boolean forced) throws MIDletStateChangeException {
        stopThread();
        releaseResources();
        if (GameContext.active != null) {
            GameContext.active.close();
        }
        running = false;
        initialized = false;
    }

    /**
     * Images are freed only if they were loaded; the canvas loses its commands and is dropped, and
     * the display reference is cleared.
     */
    private void releaseResources() {
        if (PuzzleBoard.imagesLoaded) {
            PuzzleBoard.releaseImages();
        }
        if (gameCanvas != null) {
            gameCanvas.release();
            gameCanvas = null;
        }
        display = null;
        GameUtils.shutdown();
    }

    private void stopThread() {
        if (gameThread != null) {
            // Clearing the field first is what makes the loop's condition fail; join then waits
            // for that iteration to end. An interrupt during the join is ignored.
            Thread previous = gameThread;
            gameThread = null;
            try {
                previous.join();
            } catch (InterruptedException e) {
            }
        }
    }
}
