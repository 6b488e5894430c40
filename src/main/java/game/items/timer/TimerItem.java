package game.items.timer;

import game.items.GameContext;
import game.items.PuzzleBoard;
import game.utility.GameUtils;

import javax.microedition.lcdui.Graphics;

public class TimerItem extends TimedItem
{
  /**
   * Overwritten in render by the buffer that formatNumber returns.
   */
  private char[] timeChars = {'T', ' ', '0', '0', '0'};
  private int timeLength = timeChars.length;

  private final int width = 35;
  private final int layer = 1;

  // Attributes - used for floating countdown
  private int countdown = 0;
  private int floatingSeconds = 0;

  // Flags
  private boolean warned;

  public TimerItem()
  {
    super();
    visible = true;
    floatingSeconds = 0;
  }

  // Adds time, rolls countdown if appropriate
  public void start(int time, boolean silent)
  {
    // Add time
    if (time == 0) return;
    super.addTime(time);

    // Start floating seconds countdown?
    if (silent)
      floatingSeconds = 0;
    else
    {
      countdown = 1000;
      // Whole seconds, truncated: 2500 ms shows "+2". Under 1000 ms this gives 0, so no floating
      // value is shown.
      floatingSeconds = time / 1000;
      if (visible) dirty = true;
    }

    // Sanity cap
    if (this.time > 999000) setTime(999000);
  }

  protected void onExpired()
  {
    GameContext.active.screenState = 7;
  }

  public void update(int gameTime)
  {
    // Update remaining time
    super.update(gameTime);

    // Detect low time
    if (seconds > 10)
      warned = false;
    else if (!warned && seconds > 0)
    {
      // Warn the player
      GameContext.board.playEffect(3, 0x13000000, true);
      // Stays set until seconds climb above 10 again, so the effect plays once each time the last
      // ten seconds are entered.
      warned = true;
    }

    // Update floating countdown
    if (floatingSeconds != 0)
    {
      countdown -= gameTime;
      if (countdown <= 0)
      {
        // Kill countdown
        floatingSeconds = 0;
        // Forces a redraw so the plain remaining seconds replace the floating value.
        dirty = true;
      }
    }
  }

  public void render(Graphics g)
  {
    // Paint background
    GameContext.board.paintBackground(g, 1, PuzzleBoard.areaHeight + 1, width, 11);

    int mode;
    if (floatingSeconds == 0)
    {
      // Remaining seconds
      timeChars = GameUtils.formatNumber(seconds, false);
      mode = 0;
    }
    else
    {
      // Signed floating countdown
      timeChars = GameUtils.formatNumber(floatingSeconds, true);
      mode = 1;
    }

    // Put the timer glyph just before the number
    int index = GameUtils.numberOffset - 1;
    // The glyph is written into the shared buffer just before the number. For 7 seconds the offset
    // is 5, 'T' goes to index 4 and two characters, "T7", are drawn.
    timeChars[index] = 'T';
    GameUtils.drawChars(timeChars, index, GameUtils.numberLength + 1, 1, PuzzleBoard.areaHeight + 4, mode, false, g);
  }

}
