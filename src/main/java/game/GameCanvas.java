/*
 * Draws each game frame for the loop in Main and passes key and command input to the active
 * screen. paint runs the active RenderHook's tick and render steps and draws either straight to
 * the platform Graphics, when the device double-buffers, or into an off-screen image that is then
 * copied to the screen with one drawImage. Key presses and releases go into GameUtils.keyState,
 * and commands go to the active hook's onCommand. Every path through paint ends by setting
 * GameUtils.frameFinished, which Main's loop polls after serviceRepaints; a return that skipped it
 * would leave the loop waiting. On devices that do not double-buffer, createBuffer must run before
 * paint can draw anything, because until then bufferGraphics is null.
 */
package game;

import game.items.GameContext;
import game.items.PuzzleBoard;
import game.utility.GameUtils;
import game.utility.KeyState;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements CommandListener {

    public static final Command quitCommand = new Command("Quit", Command.OK, 0);
    public static final Command backCommand = new Command("Back", Command.OK, 0);
    public static final Command pauseCommand = new Command("Pause", Command.EXIT, 0);
    public static final Command selectCommand = new Command("Select", Command.EXIT, 0);
    public static final Command playCommand = new Command("Play", Command.EXIT, 0);

    /**
     * When set, a frame drawn while key mask bit 0x10 is down sends selectCommand to the active
     * hook; removeCommands clears it.
     */
    public boolean fireSelect;

    /**
     * Read once at construction; it decides whether createBuffer allocates an image and which
     * Graphics paint draws into.
     */
    private final boolean doubleBuffered = isDoubleBuffered();
    private Image buffer;
    private Graphics bufferGraphics;

    public GameCanvas() {
        setCommandListener(this);
    }

    public void createBuffer() {
        if (!doubleBuffered) {
            buffer = Image.createImage(getWidth(), getHeight());
            bufferGraphics = buffer.getGraphics();
        }
    }

    public void release() {
        removeCommands();
    }

    public void paint(Graphics g) {
        if (!Main.running) {
            GameUtils.frameFinished = true;
            return;
        }
        // A clear request takes the whole frame: the hook is neither ticked nor rendered, and the
        // flag is consumed so the next frame draws normally.
        if (GameContext.clearRequested) {
            GameUtils.clearScreen(g);
            GameContext.clearRequested = false;
            GameUtils.frameFinished = true;
            return;
        }
        if ((doubleBuffered || bufferGraphics != null)) {
            int tickMs = (int) Main.elapsedTime();
            // Until PuzzleBoard images are loaded, timers are neither updated nor drawn and
            // repaintPending is left as it is.
            if (!PuzzleBoard.imagesLoaded) {
                GameContext.active.getRenderHook().onTick(tickMs);
                if (!doubleBuffered) {
                    GameContext.active.getRenderHook().render(bufferGraphics);
                    g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
                } else {
                    GameContext.active.getRenderHook().render(g);
                }
            } else {
                // Timers advance before the hook's tick and draw after the hook renders, so they
                // appear over the screen.
                GameContext.timers.update(tickMs);
                GameContext.active.getRenderHook().onTick(tickMs);
                Graphics out = doubleBuffered ? g : bufferGraphics;

                GameContext.active.getRenderHook().render(out);
                GameContext.timers.draw(out);

                if (!doubleBuffered) {
                    g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
                }

                int keyMask = GameUtils.keyState.getKeyMask();
                // The Select command is raised from inside paint, after the frame is on screen,
                // with a null Displayable.
                if (fireSelect && (keyMask & 0x10) != 0) {
                    commandAction(selectCommand, null);
                }
                // Once this is cleared, the loop draws another frame only after something sets it
                // again.
                GameContext.repaintPending = false;
            }
        }
        GameUtils.frameFinished = true;
    }

    public void keyPressed(int keyCode) {
        KeyState keyState = GameUtils.keyState;
        if (keyState != null) {
            keyState.pressKey(keyCode);
        }
    }

    public void keyReleased(int keyCode) {
        KeyState keyState = GameUtils.keyState;
        if (keyState != null) {
            keyState.releaseKey(keyCode);
        }
    }

    /**
     * Commands that arrive while no context is active are dropped.
     */
    public void commandAction(Command command, Displayable displayable) {
        if (GameContext.active != null) {
            GameContext.active.getRenderHook().onCommand(command);
        }
    }

    /**
     * Removes all five shared commands by identity and turns off the key-driven Select.
     */
    public void removeCommands() {
        removeCommand(quitCommand);
        removeCommand(backCommand);
        removeCommand(pauseCommand);
        removeCommand(selectCommand);
        removeCommand(playCommand);
        fireSelect = false;
    }
}
