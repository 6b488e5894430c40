package game.utility;

import java.io.DataInputStream;
import java.io.InputStream;

// Utilty class for files in resource
public final class ResourceReader
{
  private DataInputStream stream;
  private boolean error;

  public boolean open(String fileName)
  {
    // Open for read
    try
    {
      InputStream in = getClass().getResourceAsStream(fileName);
      stream = new DataInputStream(in);
      // error is cleared only here, so a failed read keeps it set until the next open.
      error = false;
      // A missing resource gives no stream
      if (in == null) return false;
    }
    catch (Exception e)
    {
      return false;
    }

    return true;
  }

  // Set by a read that failed since the last open
  public boolean hasError()
  {
    return error;
  }

  public boolean close()
  {
    // Close stream
    try
    {
      if (stream != null) stream.close();
    }
    catch (Exception e)
    {
      return false;
    }

    return true;
  }

  public void skip(int n)
  {
    // Skip bytes
    try
    {
      stream.skipBytes(n);
    }
    catch (Exception e)
    {
      error = true;
    }
  }

  public byte readByte()
  {
    try
    {
      return stream.readByte();
    }
    catch (Exception e)
    {
      error = true;
      // On failure readByte returns 0 and readShort and readInt return -1. These look like real
      // data, so check hasError.
      return 0;
    }
  }

  public short readShort()
  {
    try
    {
      return stream.readShort();
    }
    catch (Exception e)
    {
      error = true;
      return -1;
    }
  }

  public int readInt()
  {
    try
    {
      return stream.readInt();
    }
    catch (Exception e)
    {
      error = true;
      return -1;
    }
  }

  public int[] readInts(int skip, int count)
  {
    try
    {
      stream.skipBytes(skip);
      int[] values = new int[count];
      for (int k = 0; k < count; k++) values[k] = stream.readInt();
      return values;
    }
    catch (Exception e)
    {
      error = true;
      // A failure returns null and drops any ints already read.
      return null;
    }
  }

  // Read a line of text
  public char[] readLine()
  {
    char[] line = new char[1000];
    int p = 0;

    try
    {
      byte b;

      // Read stream
      while (true)
      {
        b = stream.readByte();
        // Either CR or LF ends the line. One more byte is then consumed, assuming a two-byte line
        // ending.
        if (b == 10 || b == 13) break;
        line[p++] = (char)b;
      }

      stream.readByte();
    }
    catch (Exception e)
    {
      // At end of stream the characters read so far are still returned.
      error = true;
    }

    // Trim line size
    char[] trimmedLine = new char[p];
    System.arraycopy(line, 0, trimmedLine, 0, p);

    return trimmedLine;
  }

}
