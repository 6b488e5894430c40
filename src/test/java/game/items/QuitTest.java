/*
 * Quits from the menu, in a class of its own that does not return to the menu, and checks that the
 * MIDlet shuts down and the host takes over.
 */
package game.items;

import static game.items.Emulator.*;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;

import game.GameCanvas;
import game.Main;

import org.junit.Test;
import org.microemu.MIDletAccess;

public class QuitTest {

    @Test
    public void quitEndsTheMidlet() throws Exception {
        start();
        MIDletAccess game = midlet();
        // The quit thread calls destroyApp, which closes the context, and then notifyDestroyed.
        command(GameCanvas.quitCommand);
        waitFor("the end of the MIDlet", () -> GameContext.active == null && Main.gameThread == null);
        assertFalse(Main.running);
        // The host has taken the MIDlet down and shows its launcher
        waitFor("the launcher", () -> midlet() != game);
        assertNotSame(game.midlet, midlet().midlet);
    }
}
