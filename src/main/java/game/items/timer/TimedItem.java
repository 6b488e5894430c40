package game.items.timer;

import game.items.GameContext;

import javax.microedition.lcdui.Graphics;

public abstract class TimedItem
{
  // Flags
  public boolean running = false;
  public boolean dead;
  public boolean visible;
  protected boolean dirty = true;

  // Attributes
  protected int time = 0;
  protected int seconds;
  /**
   * -1 matches no real value, so the first computation always counts as a change and marks the
   * item dirty.
   */
  protected int lastSeconds = -1;

  public void start()
  {
    running = true;
  }

  public void stop()
  {
    running = false;
  }

  public void kill()
  {
    dead = true;
    running = false;
  }

  public int getTime()
  {
    return this.time;
  }

  // Add time for timing item
  public void addTime(int ms)
  {
    setTime(time + ms);
  }

  // Set time of item
  public void setTime(int ms)
  {
    // Set remaining time
    if (dead) return;
    time = (ms >= 0) ? ms : 0;
    updateSeconds();

    // Detect end of time
    if (time == 0 && running)
    {
      // Stopping first means a later zero time no longer triggers expiry, so onExpired runs once
      // per run.
      stop();
      onExpired();
    }
  }

  // Get seconds of remaining time
  public int getSeconds()
  {
    // Update refreshes seconds only for visible items, so hidden ones recompute here.
    if (!visible) updateSeconds();
    return seconds;
  }

  // Update seconds of remaining time
  private void updateSeconds()
  {
    // Round up the seconds
    seconds = time / 1000;
    // Rounds up: 1001 ms gives 2, 1000 gives 1, 0 gives 0.
    if (time % 1000 > 0) seconds++;

    // Did seconds change?
    if (seconds != lastSeconds)
    {
      lastSeconds = seconds;
      if (visible) dirty = true;
    }
  }

  public void update(int gameTime)
  {
    // Deduct from remaining time
    time -= gameTime;
    // time is not clamped here and may stay negative after expiry.
    if (time > 0)
    {
      if (visible) updateSeconds();
    }
    else
    {
      // Time is up
      stop();
      seconds = 0;
      dirty = true;
      onExpired();
    }
  }

  public void paint(Graphics g)
  {
    // Update only if painting is dirty
    if (dirty || GameContext.forcePaint)
    {
      // Update internal painting
      render(g);
      dirty = false;
    }
  }

  public void render(Graphics g)
  {
    // Internal paint method
  }

  protected void onExpired()
  {
    // Time is up for the item
  }

}
