package game.utility;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

public class ResourceReaderTest {

    private static boolean error(ResourceReader reader) throws Exception {
        Field field = ResourceReader.class.getDeclaredField("error");
        field.setAccessible(true);
        return field.getBoolean(reader);
    }

    @Test
    public void readsBigEndianValuesSkipsAndLines() throws Exception {
        ResourceReader reader = new ResourceReader();
        assertTrue(reader.open("/reader.dat"));
        assertEquals(7, reader.readShort());
        assertEquals(0x12345678, reader.readInt());
        assertArrayEquals(new int[] {1, -2}, reader.readInts(2, 2));
        reader.skip(1);
        assertArrayEquals("AB".toCharArray(), reader.readLine());
        assertFalse(error(reader));
        // the last line has no ending: its characters come back and the flag is set
        assertArrayEquals("CD".toCharArray(), reader.readLine());
        assertTrue(error(reader));
        assertTrue(reader.close());
    }

    @Test
    public void missingOrShortResourceSetsTheFlagAndGivesFallbackValues() throws Exception {
        ResourceReader reader = new ResourceReader();
        reader.open("/resources/none.dat");
        assertFalse(error(reader));
        assertEquals(-1, reader.readShort());
        assertTrue(error(reader));
        assertEquals(-1, reader.readInt());
        assertEquals(0, reader.readByte());
        assertNull(reader.readInts(0, 1));
        assertEquals(0, reader.readLine().length);

        // only the next open clears the flag
        reader.open("/reader.dat");
        assertFalse(error(reader));
        assertNull("ints past the end are all dropped", reader.readInts(0, 6));
        assertTrue(error(reader));
        reader.open("/reader.dat");
        reader.skip(100);
        assertEquals(-1, reader.readInt());
        assertTrue(error(reader));
    }
}
