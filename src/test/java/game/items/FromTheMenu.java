package game.items;

import org.junit.Before;
import org.junit.BeforeClass;

/**
 * Starts the game once for a test class, and every test from its menu.
 */
public abstract class FromTheMenu {

    @BeforeClass
    public static void startGame() throws Exception {
        Emulator.start();
    }

    @Before
    public void fromTheMenu() throws Exception {
        Emulator.toMenu();
    }
}
