/*
 * Checks GameUtils helpers on their own: password decoding, number formatting into a fixed buffer,
 * and text wrapping that reports where drawing stopped. The emulator is started once so the
 * classes and resources the helpers read are in place.
 */
package game.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import game.items.Emulator;

import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class GameUtilsTest {

    @BeforeClass
    public static void startGame() throws Exception {
        Emulator.start();
    }

    @Test
    public void passwordsAreFiftyCodesOfSixAsWritten() throws Exception {
        byte[] stored = new byte[300];
        new DataInputStream(getClass().getResourceAsStream("/resources/passwords.dat")).readFully(stored);
        char[][] passwords = GameUtils.loadPasswords();
        assertEquals(50, passwords.length);
        for (int i = 0; i < 50; i++) {
            assertEquals(6, passwords[i].length);
            for (int j = 0; j < 6; j++) {
                // Each password character is its stored byte less 12, read in order, six bytes per
                // password.
                assertEquals(stored[i * 6 + j] - 12, passwords[i][j]);
                assertTrue(Character.isLetterOrDigit(passwords[i][j]));
            }
        }
    }

    private static String format(int value, boolean plus) {
        char[] chars = GameUtils.formatNumber(value, plus);
        // formatNumber fills a six-character buffer, right-aligned, and sets numberOffset and
        // numberLength to the span that holds the sign and digits.
        return new String(chars, GameUtils.numberOffset, GameUtils.numberLength);
    }

    @Test
    public void formatNumberRightAlignsAndGivesTheDrawnPart() {
        assertEquals("    42", new String(GameUtils.formatNumber(42, false)));
        assertEquals(4, GameUtils.numberOffset);
        assertEquals(2, GameUtils.numberLength);
        assertEquals("   +42", new String(GameUtils.formatNumber(42, true)));
        assertEquals(3, GameUtils.numberOffset);
        assertEquals(3, GameUtils.numberLength);

        assertEquals("7", format(7, false));
        // Zero takes no sign even when a plus is asked for, and 123456 fills all six places.
        assertEquals("0", format(0, true));
        assertEquals("-5", format(-5, true));
        assertEquals("+999", format(999, true));
        assertEquals("-1000", format(-1000, true));
        assertEquals("+65432", format(65432, true));
        assertEquals("123456", format(123456, false));
    }

    private static int stop(String text, int width, int height) {
        GameUtils.drawWrapped(text.toCharArray(), 0, width, height, 0, -1, false, null);
        // scanPos is the index where drawing stopped, for the next call to start from.
        return GameUtils.scanPos;
    }

    @Test
    public void drawWrappedBreaksAtWordsAndBarsAndTellsWhereItStopped() {
        // one 9 px line fits in 17 px; 70 px holds 10 characters
        assertEquals("the second word starts the next line", 6, stop("HELLO WORLD", 70, 17));
        assertEquals("exactly 11 characters wide: one line", 12, stop("HELLO WORLD", 77, 17));
        assertTrue("all of it fits", stop("HELLO WORLD", 70, 100) >= 11);
        assertEquals("a bar breaks the line", 3, stop("AB|CD", 70, 17));
        assertTrue(stop("AB|CD", 70, 26) >= 5);
        // 26 px holds two 9 px lines: AB, then the empty line made by the second bar, so drawing
        // stops at index 4.
        assertEquals("a second bar adds an empty line", 4, stop("AB||CD", 70, 26));

        // from index 2, six characters a line, one line high
        Image image = GameUtils.createTextImage("A SHORT TEXT".toCharArray(), 2, 42, 10, 0, 0x123456, true);
        assertEquals(42, image.getWidth());
        assertEquals(10, image.getHeight());
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, 41, 9, 1, 1);
        assertEquals(0x123456, pixel[0] & 0xffffff);
        // 42 px at 7 px a character gives six characters a line; from index 2, SHORT and its space
        // fill the only line, so TEXT starts at index 8.
        assertEquals("TEXT is left for the next image", 8, GameUtils.scanPos);
    }
}
