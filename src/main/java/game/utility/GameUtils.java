package game.utility;

import game.GameCanvas;
import game.Main;

import java.util.Random;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Container for general utilities
public final class GameUtils
{
  private static boolean soundOn = false;

  public static KeyState keyState;
  private static Random random;

  // Font list
  private static char[] charset = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789'\"%*-=+#,.@?:[]".toCharArray();
  /**
   * Glyphs are found by their index in charset, so its order must match the layout of the font
   * image.
   */
  private static Image fontImage;
  public static int scanPos;

  // Set when the canvas has painted a frame; the game loop in Main waits for it
  public static volatile boolean frameFinished;

  // Glyph coordinates
  private static int[] glyphX, glyphY;

  // Number formatter
  public final static char[] digits = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9'};
  private static char[] numberBuffer;
  public static int numberWidth;
  public static int numberOffset, numberLength;
  public final static int digitCount = "000000".length();

  // GUI helpers
  public static int screenWidth, screenHeight;
  public static int centerX, centerY;

  // Flags
  public static boolean manyColors;
  public static boolean reducedMode;

  // Temporary blinking message
  public static char[][] messageLines;
  private static int messageTimer;

  public static void setScreenSize(GameCanvas gc)
  {
    // Save screen size and center
    screenWidth = gc.getWidth();
    screenHeight = gc.getHeight();
    centerX = screenWidth / 2;
    centerY = screenHeight / 2;
  }

  public static void init(boolean colorMode, int colorCount, GameCanvas gc)
  {
    setScreenSize(gc);

    // Load the font
    try
    {
      // If loading fails, fontImage stays null and every text drawing call returns without
      // drawing.
      fontImage = Image.createImage("/images/quadFont.png");
    }
    catch (Exception ignored)
    {
    }

    //  Setup display properties
    manyColors = colorCount >= 8;
    reducedMode = !colorMode;

    // Initialize random-number generator and key state
    random = new Random(System.currentTimeMillis());
    keyState = new KeyState(gc);

    // Generate glyph coordinates for each font letter
    int charCount = charset.length;
    glyphX = new int[charCount];
    glyphY = new int[charCount];
    int x = 0, y = 0;
    // Glyphs sit on a 6 px grid, 17 per row because x wraps at 102. Index 17 lands at (0, 6) and
    // index 26 at (54, 6).
    for (int i = 0; i < charCount; i++)
    {
      glyphX[i] = x;
      glyphY[i] = y;
      x += 6;
      if (x >= 102)
      {
        x = 0;
        y += 6;
      }
    }

    // Allocate number format buffer
    numberBuffer = "000000".toCharArray();
    // Seven pixels per character, so 42 px for six digits.
    numberWidth = 7 * digitCount;
  }

  public static void shutdown()
  {
    // Free memory used by utilities
    keyState = null;
    random = null;
    numberBuffer = null;
  }

  public static int randomInt(int max)
  {
    // Generate positive random values
    int v = random.nextInt() & 0x7FFFFFFF;
    // Result lies in 0..max inclusive, so max must be at least 0. For example, randomInt(6) - 3
    // spans -3..3.
    return v % (max + 1);
  }

  // Formats a number right-aligned into a six-character buffer
  // Leading positions are filled with spaces
  // Also indicates offset for text drawing where spaces become invisible
  public static char[] formatNumber(int value, boolean plus)
  {
    // Prefix symbol
    int symbol;

    // Check sign
    if (!plus || value == 0)
      symbol = 32;
    else if (value < 0)
    {
      symbol = 45;  //'-'
      // Only the signed path takes the absolute value, so unsigned values must not be negative.
      value = Math.abs(value);
    }
    else
      symbol = 43;  // '+'

    // Format number
    if (value < 10)
    {
      // 0 - 9
      numberOffset = 4;
      numberBuffer[0] = ' ';
      numberBuffer[1] = ' ';
      numberBuffer[2] = ' ';
      numberBuffer[3] = ' ';
      numberBuffer[4] = (char)symbol;
      numberBuffer[5] = digits[value];
    }
    else if (value < 100)
    {
      // 10 - 99
      numberOffset = 3;
      numberBuffer[0] = ' ';
      numberBuffer[1] = ' ';
      numberBuffer[2] = ' ';
      numberBuffer[3] = (char)symbol;
      numberBuffer[4] = digits[value / 10];
      numberBuffer[5] = digits[value % 10];
    }
    else if (value < 1000)
    {
      // 100 - 999
      numberOffset = 2;
      numberBuffer[0] = ' ';
      numberBuffer[1] = ' ';
      numberBuffer[2] = (char)symbol;
      numberBuffer[3] = digits[value / 100];
      value = value % 100;
      numberBuffer[4] = digits[value / 10];
      numberBuffer[5] = digits[value % 10];
    }
    else if (value < 10000)
    {
      // 1000 - 9999
      numberOffset = 1;
      numberBuffer[0] = ' ';
      numberBuffer[1] = (char)symbol;
      numberBuffer[2] = digits[value / 1000];
      value = value % 1000;
      numberBuffer[3] = digits[value / 100];
      value = value % 100;
      numberBuffer[4] = digits[value / 10];
      numberBuffer[5] = digits[value % 10];
    }
    else if (value < 100000)
    {
      // 10000 - 99999
      numberOffset = 0;
      numberBuffer[0] = (char)symbol;
      numberBuffer[1] = digits[value / 10000];
      value = value % 10000;
      numberBuffer[2] = digits[value / 1000];
      value = value % 1000;
      numberBuffer[3] = digits[value / 100];
      value = value % 100;
      numberBuffer[4] = digits[value / 10];
      numberBuffer[5] = digits[value % 10];
    }
    else
    {
      // 100000+
      // Possibly overflows
      numberOffset = 0;
      numberBuffer[0] = digits[value / 100000];
      value = value % 100000;
      numberBuffer[1] = digits[value / 10000];
      value = value % 10000;
      numberBuffer[2] = digits[value / 1000];
      value = value % 1000;
      numberBuffer[3] = digits[value / 100];
      value = value % 100;
      numberBuffer[4] = digits[value / 10];
      numberBuffer[5] = digits[value % 10];
    }

    // If symbol is space, increase offset
    if (symbol == 32 && numberOffset > 0) numberOffset++;

    // Set length
    numberLength = numberBuffer.length - numberOffset;

    // Returns the shared buffer, which the next call overwrites. 42 signed gives "   +42" with
    // offset 3 and length 3. Unsigned it gives offset 4 and length 2.
    return numberBuffer;
  }

  public static void playAlert(AlertType alert)
  {
    // Check sound flag
    if (soundOn) alert.playSound(Main.display);
  }

  public static void clearScreen(Graphics g)
  {
    // Blanks the screen
    g.setColor(0);
    g.fillRect(0, 0, screenWidth, screenHeight);
  }

  public static char[][] loadPasswords()
  {
    // Allocate table
    char[][] passwords = new char[50][6];

    // Open file
    ResourceReader reader = new ResourceReader();
    // Expects 50 passwords of 6 bytes each. Each stored byte is 12 above the character it yields.
    reader.open("/resources/passwords.dat");

    // Read data from resource
    for(int i = 0; i < 50; i++)
      for(int j = 0; j < 6; j ++)
        passwords[i][j] = (char) (reader.readByte() - 12);

    reader.close();
    return passwords;
  }

  // Generates an image with text
  public static Image createTextImage(char[] text, int first, int width, int height, int effect, int color, boolean wrapped)
  {
    // Create an image and prepare to paint
    Image image = Image.createImage(width, height);
    Graphics g = image.getGraphics();

    // Fill image with color
    g.setColor(color);
    g.fillRect(0, 0, width, height);

    // Paint text over image
    drawWrapped(text, first, width, height, 0, effect, wrapped, g);

    return image;
  }

  // Draws text wrapped at word boundaries; '|' forces a line break
  public static void drawWrapped(char[] text, int first, int width, int height, int startY, int effectNumber, boolean center, Graphics g)
  {
    // Use default font
    if (fontImage == null) return;

    // On return, scanPos holds the index where the next undrawn line starts, or n or more once the
    // text is used up, so callers can continue from there.
    scanPos = first;

    int letterHeight = 7;
    int wordStart;
    int pos = scanPos;
    int wordWidth, lineWidth;
    int lineChars;

    // With effectNumber -1 or a null Graphics this only measures: lines and scanPos advance but
    // nothing is drawn.
    int y = startY, x;  // text Y and X coords

    int n = text.length;
    int blank = 32, pipe = 124;  // ascii value for space and pipe

    // Scan lines/words
    while (true)
    {
      // Scan word
      wordStart = scanPos;
      while (scanPos < n && text[scanPos] != blank && text[scanPos] != pipe) scanPos ++;
      wordWidth = scanPos - wordStart;
      // Measured at 7 px per character from the line start, including the current word. A width of
      // 70 fits 10 characters.
      lineWidth = (scanPos - pos) * letterHeight;

      // Current word fits, so skip one space and continue
      if (lineWidth <= width && scanPos < n && text[scanPos] != pipe)
      {
        if (text[scanPos] == blank) scanPos ++;
        continue;
      }

      // Characters before the current word
      lineChars = wordStart - pos;

      // Include the last word when it fits
      if (scanPos >= n && lineWidth <= width) lineChars += wordWidth;
      if (scanPos < n && text[scanPos] == pipe && lineWidth <= width) lineChars += wordWidth;

      // Drop the trailing space of a wrapped line
      if ((scanPos >= n || text[scanPos] == blank || text[scanPos] == pipe) && lineWidth > width) lineChars --;

      // Continue scanning right after the printed line
      scanPos = pos + lineChars + 1;
      // A centered line is aimed at the middle of width, and drawChars then shifts it left by half
      // its length.
      x = center ? width / 2 : 0;

      // Print the line at y; text at and after pos, lineChars characters
      if (effectNumber != -1 && g != null)
        drawChars(text, pos, lineChars, x, y, effectNumber, center, g);

      // Return to new line
      y += letterHeight + 2;

      // Each further pipe adds an empty line
      while (scanPos < n && text[scanPos] == pipe)
      {
        scanPos++;
        // Each extra pipe adds a blank line of 9 px.
        y += letterHeight + 2;
      }

      // Finish paragraph
      if (scanPos >= n) return;

      // If new line cannot fit on space, abort
      if (y + letterHeight + 2 > height) return;

      // Skip leading spaces of the next line
      while (scanPos < n && text[scanPos] == blank)
      {
        scanPos++;
      }
      pos = scanPos;
    }
  }

  // Draw the specified message with given size
  public static void drawMessage(char[][] messages, boolean color, int letterType, Graphics g)
  {  
    drawMessageAt(messages, color, letterType, g, centerY);
  }

  // Draw the specified message with given size & location
  public static void drawMessageAt(char[][] messages, boolean color, int letterType, Graphics g, int centerY)
  {
    // Update shake time activity
    int elapsedTime = (int)Main.elapsedTime();

    // Reset shake timer when new message is drawn
    if (messages != null && messages != messageLines)
    {
      // Set shake timer and message
      messageTimer = 250;
      // The shake restarts only for a different array object. Redrawing the same array continues
      // the running timer.
      messageLines = messages;
      // The frame that starts a message deducts no time, so the full 250 ms shake is kept.
      elapsedTime = 0;
    }

    // Check paint movement
    int xOffset = 0, yOffset = 0;

    if (messageTimer > 0)
    {
      // Deduct timing
      messageTimer -= elapsedTime;

      // Jitter message while in effect
      if (messageTimer > 0)
      {
        xOffset = GameUtils.randomInt(6) - 3;
        yOffset = GameUtils.randomInt(6) - 3;
      }
    }

    // Get the number of lines
    int lineCount = messages == null ? 0 : messages.length;

    // Tweak text lines for multi-line messages
    int length = lineCount <= 1 ? 9 : 9 * lineCount;
    // Each line takes 9 px and the block is centered on centerY. Three lines span 27 px, starting
    // 13 px above.
    int y = centerY - (length / 2);

    // Check line count
    if (lineCount == 0) return;

    // Apply vertical shake offset
    y += yOffset;

    for (int i = 0; i < lineCount; i ++)
    {
      // Display paragraph text
      drawText(messages[i], centerX + xOffset, y, letterType, true, g);

      // Space down to next line
      y += 9;
    }
  }

  // Set coordinates and draw characters
  public static void drawText(char[] text, int x, int y, int effectRow, boolean center, Graphics g)
  {
    if (text == null) return;
    drawChars(text, 0, text.length, x, y, effectRow, center, g);
  }

  // Draw the given string of characters
  public static void drawChars(char[] text, int start, int count, int x, int y, int effectNumber, boolean center, Graphics g)
  {
    // Nothing to draw without font or text
    if (fontImage == null || text == null) return;

    int letterHeight = 7;
    int vertical;

    // With many colours each effect selects a glyph band 30 px lower in the image, so effect 2
    // starts 60 px down. With few colours the effect is ignored.
    if (manyColors)
    {
      // Glyph row of the chosen effect
      vertical = effectNumber * (letterHeight + 23);
    }
    else
      vertical = 0;

    // Set up painting coordinates
    int end = start + count;
    // Centers on x: 5 characters span 35 px, so drawing starts 17 px to the left.
    if (center) x = x - (letterHeight * count) / 2;

    // Search each location in text, copy font from alphabet
    int alphaLength = charset.length, pos;
    for (int i = start; i < end; i++)
    {
      // Characters missing from charset, such as space, draw nothing but still advance 7 px.
      for (pos = alphaLength - 1; pos != -1; pos--)
        if (charset[pos] == text[i]) break;

      // If printable character found, draw the letter
      if (pos != -1)
      {
        // Each glyph is clipped to its 6×6 cell of the font image. The clip is reset to the full
        // screen afterwards, discarding any clip the caller had set.
        g.setClip(x, y, 6, 6);
        g.drawImage(fontImage, x - glyphX[pos], y - vertical - glyphY[pos], Graphics.TOP | Graphics.LEFT);
      }

      // Move to next letter location
      x += letterHeight;
    }

    // Reset clipping region
    g.setClip(0, 0, screenWidth, screenHeight);
  }

}
