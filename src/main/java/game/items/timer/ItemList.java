package game.items.timer;

import game.items.GameContext;

import javax.microedition.lcdui.Graphics;

// Manager for timed items
public class ItemList
{
  private TimedItem[] items;
  public int count;
  private boolean paused;

  public void clear()
  {
    // Must run before add. The capacity of 50 matches the check in add.
    items = new TimedItem[50];
    count = 0;
  }

  public boolean add(TimedItem item)
  {
    if (count >= 50)
      // Fail
      return false;
    else
    {
      // Add timed item
      items[count++] = item;
      return true;
    }
  }

  private boolean remove(TimedItem item)
  {
    for (int i = 0; i < count; i++)
    {
      // Find specified item
      if (items[i] == item)
      {
        // Remove item
        if (count == 1)
        {
          items[0] = null;
          count = 0;
        }
        else
        {
          // Swap with last object
          items[i] = items[count - 1];
          items[count - 1] = null;
          count--;
        }
        return true;
      }
    }

    // Fail
    return false;
  }

  public void update(int gameTime)
  {
    // Ignore if paused
    if (paused) return;

    // Update all active items
    for (int i = 0; i < count; i++)
    {
      TimedItem item = items[i];
      if (item.running && !item.dead) item.update(gameTime);
    }

    // Purge dead items
    for (int i = 0, n = count; i < n; i++)
    {
      if (items[i].dead)
      {
        remove(items[i]);
        // The swapped-in item now sits at i, so it is checked again. n follows the smaller count.
        i--;
        n--;
      }
    }
  }

  public void draw(Graphics g)
  {
    // Ignore if paused
    if (paused  && !GameContext.forcePaint) return;

    // Draw all visible items
    for (int i = 0; i < count; i++)
      if (items[i].visible) items[i].paint(g);
  }

  public void setPaused(boolean paused)
  {
    this.paused = paused;
  }

  /**
   * Only indices below count hold items. Slots emptied by remove are null.
   */
  public TimedItem get(int index)
  {
    return items[index];
  }

}
