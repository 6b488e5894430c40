package game;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * Per-screen callbacks. onTick gets the smoothed frame time in ms.
 */
public interface RenderHook {
    void initialize();
    void dispose();
    void onCommand(Command command);
    void onTick(int tick);
    void render(Graphics graphics);
}
