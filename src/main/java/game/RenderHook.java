package game;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * Per-screen callbacks. onTick gets the game time of the frame in ms (Main.elapsedTime).
 */
public interface RenderHook {
    void initialize();
    void dispose();
    void onCommand(Command command);
    void onTick(int tick);
    void render(Graphics graphics);
}
