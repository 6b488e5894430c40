/*
 * Checks that KeyState reports the newest key still held as the action and keeps a bit mask of
 * every held key, and that a lock blanks both until all keys are up. Emulator.start runs once
 * before the tests, which turn game actions into key codes through Main.gameCanvas. Each test
 * builds a fresh KeyState in the shared field.
 */
package game.utility;

import static org.junit.Assert.assertEquals;

import game.Main;
import game.items.Emulator;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

public class KeyStateTest {

    /**
     * Static so the static press and release helpers can reach it; reassigning it in each test
     * keeps key state from carrying over.
     */
    private static KeyState keys;

    @BeforeClass
    public static void startGame() throws Exception {
        Emulator.start();
    }

    private static void press(int action) {
        keys.pressKey(Main.gameCanvas.getKeyCode(action));
    }

    private static void release(int action) {
        keys.releaseKey(Main.gameCanvas.getKeyCode(action));
    }

    @Test
    public void newestKeyWinsAndTheMaskHoldsEveryKeyDown() {
        keys = new KeyState(Main.gameCanvas);
        press(Canvas.UP);
        press(Canvas.RIGHT);
        press(Canvas.DOWN);
        assertEquals(Canvas.DOWN, keys.getAction());
        // The mask bits seen here are UP 1, RIGHT 2 and DOWN 4, with LEFT 8 and FIRE 16 below, so
        // three held keys give 7.
        assertEquals(1 | 2 | 4, keys.getKeyMask());

        release(Canvas.RIGHT);
        assertEquals(Canvas.DOWN, keys.getAction());
        assertEquals(1 | 4, keys.getKeyMask());
        release(Canvas.DOWN);
        // Once DOWN is up, the action falls back to UP, the newest key still held, and skips
        // RIGHT, which was already released.
        assertEquals(Canvas.UP, keys.getAction());
        assertEquals(1, keys.getKeyMask());

        press(Canvas.FIRE);
        press(Canvas.UP);
        assertEquals("a key pressed again is the newest", Canvas.UP, keys.getAction());
        release(Canvas.UP);
        assertEquals(Canvas.FIRE, keys.getAction());
        assertEquals(16, keys.getKeyMask());
        release(Canvas.FIRE);
        assertEquals(0, keys.getAction());
        assertEquals(0, keys.getKeyMask());

        // rolling between two keys, each pressed again before the other is let go
        press(Canvas.LEFT);
        // After 25 overlapping re-presses only LEFT is held, so the action and mask must show LEFT
        // alone, with no left-over entry for RIGHT.
        for (int i = 0; i < 25; i++) {
            press(Canvas.RIGHT);
            release(Canvas.LEFT);
            press(Canvas.LEFT);
            release(Canvas.RIGHT);
        }
        assertEquals(Canvas.LEFT, keys.getAction());
        assertEquals(8, keys.getKeyMask());
    }

    @Test
    public void lockHoldsUntilEveryKeyIsReleased() {
        keys = new KeyState(Main.gameCanvas);
        // Locking with no key down has no effect, so LEFT reads normally.
        keys.setLocked(true);
        press(Canvas.LEFT);
        assertEquals("no lock without a key down", Canvas.LEFT, keys.getAction());

        // Locking while LEFT is held zeroes both values, and FIRE pressed under the lock keeps
        // them at zero until both keys are up.
        keys.setLocked(true);
        assertEquals(0, keys.getAction());
        assertEquals(0, keys.getKeyMask());
        press(Canvas.FIRE);
        release(Canvas.LEFT);
        assertEquals("still one key down", 0, keys.getKeyMask());
        release(Canvas.FIRE);
        press(Canvas.RIGHT);
        assertEquals(Canvas.RIGHT, keys.getAction());
        assertEquals(2, keys.getKeyMask());
    }
}
