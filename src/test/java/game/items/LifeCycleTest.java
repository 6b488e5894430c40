/*
 * Drives the game through its life cycle in the emulator: the pause, play and back soft keys
 * during a level, host pauses and resumes from play and from the menu, and destroy followed by a
 * fresh start. Each test begins at the menu with the random source fixed, so the first piece lies
 * at known cells. It checks state through GameContext's statics and the canvas's command list.
 */
package game.items;

import static game.items.Emulator.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import game.GameCanvas;
import game.Main;

import java.util.Arrays;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

public class LifeCycleTest extends FromTheMenu {

    @Before
    public void fixTheRandomSource() throws Exception {
        // A new FixedRandom has next 0, so each draw gives 0 and the first piece of the second
        // level lies at cells 43 to 46, row 4 from column 3 to column 6.
        fixRandom();
    }

    /** The host pauses and resumes the MIDlet, which comes back in state with commands. */
    private static void hostPauseAndResume(int state, Command... commands) throws Exception {
        GameCanvas canvas = Main.gameCanvas;
        // pauseApp is expected to release the images and drop the canvas. On startApp, runNext
        // sees imagesLoaded false, reloads the images and sets shownState to 0, so the screen that
        // screenState names is initialized again and sets resumeState and the commands checked
        // here.
        midlet().pauseApp();
        assertFalse(PuzzleBoard.imagesLoaded);
        assertNull(Main.gameCanvas);
        midlet().startApp();
        assertNotSame(canvas, Main.gameCanvas);
        waitFor("state " + state, () -> PuzzleBoard.imagesLoaded && GameContext.active.resumeState == state
                && commands().equals(Arrays.asList(commands)));
    }

    @Test
    public void pauseStopsTheClockPlayResumesWithAFullRedrawBackLeavesForTheMenu() throws Exception {
        startLevel(1);
        command(GameCanvas.pauseCommand);
        waitFor("pause", () -> GameContext.active.resumeState == 8);
        // PlayScreen.initialize in state 8 adds play and then back, in that order, and pauses the
        // timers.
        assertEquals(Arrays.asList(GameCanvas.playCommand, GameCanvas.backCommand), commands());
        int time = GameContext.scoreboard.getTime();
        // Keys do nothing to the piece while paused, because PlayScreen.onTick only moves the
        // board and dropper when shownState is 6.
        tap(DOWN);
        Thread.sleep(300);
        assertEquals("the clock stands", time, GameContext.scoreboard.getTime());
        assertEquals("the piece stands", Arrays.asList(43, 44, 45, 46), pieceCells());

        command(GameCanvas.playCommand);
        // PlayScreen.initialize in state 6 sets redrawRequested. The next runNext that finds no
        // paint pending copies it into all three flags and clears it, so they drop back after one
        // painted frame.
        waitFor("a full redraw", () -> GameContext.repaint && GameContext.forceRepaint && GameContext.forcePaint);
        waitFor("its end", () -> !GameContext.repaint);
        assertEquals(6, GameContext.active.resumeState);
        assertEquals(Arrays.asList(GameCanvas.pauseCommand), commands());
        Thread.sleep(300);
        assertTrue("the clock runs on", GameContext.scoreboard.getTime() < time);

        command(GameCanvas.pauseCommand);
        waitFor("pause", () -> GameContext.active.resumeState == 8);
        command(GameCanvas.backCommand);
        waitForMenu();
        // MenuScreen.initialize clears the level's timers and puts select and quit on the canvas.
        assertEquals(Arrays.asList(GameCanvas.selectCommand, GameCanvas.quitCommand), commands());
    }

    @Test
    public void hostPauseInPlayComesBackPausedAndInTheMenuAsTheMenu() throws Exception {
        startLevel(1);
        int time = GameContext.scoreboard.getTime();
        for (int i = 0; i < 3; i++) {
            // A host pause during play is expected to come back paused, not playing, three times
            // in a row, with the clock no further on.
            hostPauseAndResume(8, GameCanvas.playCommand, GameCanvas.backCommand);
        }
        command(GameCanvas.playCommand);
        waitFor("play", () -> GameContext.active.resumeState == 6);
        assertTrue(GameContext.scoreboard.getTime() <= time);
        tap(LEFT);
        // One tap left after resuming moves the piece from cells 43 to 46 over to 42 to 45.
        assertEquals("the piece plays on", Arrays.asList(42, 43, 44, 45), pieceCells());

        toMenu();
        GameContext.menu.list.selectRow(0);
        for (int i = 0; i < 3; i++) {
            // runNext builds a new MenuScreen only while screenState is 1, so the same menu and
            // its selected row survive each resume, and one tap down then reaches LEVEL 2.
            hostPauseAndResume(2, GameCanvas.selectCommand, GameCanvas.quitCommand);
        }
        tap(DOWN);
        assertEquals("LEVEL 2", new String(GameContext.menu.list.getSelectedRow()));

        // images released: a canvas without double buffering shows the loading frame it draws
        midlet().pauseApp();
        GameCanvas canvas = new GameCanvas() {
            public boolean isDoubleBuffered() {
                return false;
            }
        };
        canvas.createBuffer();
        Image screen = Image.createImage(canvas.getWidth(), canvas.getHeight());
        Main.running = true;
        canvas.paint(screen.getGraphics());
        assertEquals("cleared to black", 0, pixel(screen, 0, 0));
        midlet().startApp();
        waitForMenu();
    }

    @Test
    public void destroyClosesTheContextAndANewStartBuildsAFreshOneEvenIfPausedAtOnce() throws Exception {
        GameContext old = GameContext.active;
        midlet().destroyApp(true);
        assertNull(GameContext.active);
        assertNull(Main.gameThread);
        // the host starts the MIDlet anew
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        // a host pause before the first tick comes back to start-up
        midlet().pauseApp();
        // The constructor sets resumeState to 1, so a resume before any tick still leads to
        // start-up, where runNext builds the menu and moves to state 2.
        midlet().startApp();
        waitForMenu();
        assertNotSame(old, GameContext.active);
        fixRandom();
        startLevel(1);
        // The rebuilt context gives the same first piece, row 4 from column 3 to column 6, as
        // before destroy.
        assertEquals(Arrays.asList(43, 44, 45, 46), pieceCells());
    }
}
