/*
 * Checks that ResourceReader reads big-endian shorts, ints, int arrays and lines from a classpath
 * resource. It also checks the error flag, which stays set once a read fails and is cleared only
 * by the next open. Reads that fail give fallback values.
 */
package game.utility;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ResourceReaderTest {

    @Test
    public void readsBigEndianValuesSkipsAndLines() throws Exception {
        ResourceReader reader = new ResourceReader();
        assertTrue(reader.open("/reader.dat"));
        assertEquals(7, reader.readShort());
        assertEquals(0x12345678, reader.readInt());
        assertArrayEquals(new int[] {1, -2}, reader.readInts(2, 2));
        // The skip passes over one unit of data so that readLine starts at the text.
        reader.skip(1);
        assertArrayEquals("AB".toCharArray(), reader.readLine());
        assertFalse(reader.hasError());
        // the last line has no ending: its characters come back and the flag is set
        assertArrayEquals("CD".toCharArray(), reader.readLine());
        assertTrue(reader.hasError());
        assertTrue(reader.close());
    }

    @Test
    public void missingOrShortResourceSetsTheFlagAndGivesFallbackValues() throws Exception {
        ResourceReader reader = new ResourceReader();
        // A missing resource makes open return false without setting the flag. The first read sets
        // it: shorts and ints then give -1, bytes 0, int arrays null and lines an empty array.
        assertFalse("a missing resource does not open", reader.open("/resources/none.dat"));
        assertFalse(reader.hasError());
        assertEquals(-1, reader.readShort());
        assertTrue(reader.hasError());
        assertEquals(-1, reader.readInt());
        assertEquals(0, reader.readByte());
        assertNull(reader.readInts(0, 1));
        assertEquals(0, reader.readLine().length);

        // only the next open clears the flag
        reader.open("/reader.dat");
        assertFalse(reader.hasError());
        // A readInts call that runs past the end returns null and does not return a partial array.
        assertNull("ints past the end are all dropped", reader.readInts(0, 6));
        assertTrue(reader.hasError());
        reader.open("/reader.dat");
        // Skipping beyond the end leaves nothing, so the next readInt fails with -1.
        reader.skip(100);
        assertEquals(-1, reader.readInt());
        assertTrue(reader.hasError());
    }
}
