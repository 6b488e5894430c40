package game.utility;

import javax.microedition.lcdui.Canvas;

public class KeyState
{
  private int[] keyStack;
  private int stackTop;
  private boolean disabled;
  private int pressedKey;
  private int keyMask;
  private int actionMask;

  private Canvas canvas;
  private int[] keyToMask;

  public KeyState(Canvas canvas)
  {
    disabled = false;
    pressedKey = 0;
    keyMask = 0;
    actionMask = 0;

    this.canvas = canvas;
    reset();
    keyToMask = new int[100];

    // Map number keys to mask bits
    keyToMask[Canvas.KEY_NUM2] = 1;
    keyToMask[Canvas.KEY_NUM6] = 2;
    keyToMask[Canvas.KEY_NUM8] = 4;
    keyToMask[Canvas.KEY_NUM4] = 8;
    keyToMask[Canvas.KEY_NUM5] = 16;

    // Map game actions to mask bits
    keyToMask[Canvas.UP] = 1;
    keyToMask[Canvas.RIGHT] = 2;
    keyToMask[Canvas.DOWN] = 4;
    keyToMask[Canvas.LEFT] = 8;
    keyToMask[Canvas.FIRE] = 16;
  }

  public void pressKey(int key)
  {
    // Add the key
    removeKey(key);
    // Removing first moves a re-pressed key to the top instead of stacking it twice.
    keyStack[++stackTop] = key;

    // Update action and masks
    updateAction();
    // Order matters: the action mask is derived from the pressedKey set just above.
    updateActionMask();
    updateMask();
  }

  public void releaseKey(int key)
  {
    // Remove the key
    removeKey(key);
    // A lock lasts until every key has been released.
    resetDisabledIfEmpty();

    // Update action and masks
    updateAction();
    updateActionMask();
    updateMask();
  }

  public void setLocked(boolean disable)
  {
    // Disable only if keys are down
    if (disable && actionMask == 0 && pressedKey == 0) return;

    // Set key disabled
    this.disabled = disable;
    pressedKey = 0;
  }

  public void reset()
  {
    keyStack = new int[20];
    stackTop = -1;
    disabled = false;
    pressedKey = 0;
    actionMask = 0;
    keyMask = 0;
  }

  public int getAction()
  {
    if (pressedKey == 0)
      // No key
      return 0;
    else
      // Return key if enabled
      return disabled ? 0 : canvas.getGameAction(pressedKey);
  }

  public int getKeyMask()
  {
    return disabled ? 0 : keyMask;
  }

  private void updateAction()
  {
    pressedKey = 0;

    // Check key disabled
    if (disabled) return;

    // Find latest key pressed
    if (stackTop < 0) return;
    int i;
    // After any removal the top slot is nonzero, so this loop stops at stackTop at once.
    for (i = stackTop; keyStack[i] == 0; i--);

    // Set action to latest key
    if (i >= 0) pressedKey = keyStack[i];
  }

  private void updateMask()
  {
    // Check each key state
    keyMask = 0;
    for (int i = 0; i <= stackTop; i++)
    {
      int key = keyStack[i];
      if (key != 0) keyMask = maskOf(key, keyMask);
    }
  }

  private void updateActionMask()
  {
    if (pressedKey != 0)
      // Set action mask
      actionMask = maskOf(pressedKey, 0);
    else
      // No action
      actionMask = 0;
  }

  private void resetDisabledIfEmpty()
  {
    if (disabled && stackTop < 0)
    {
      disabled = false;
    }
  }

  private void removeKey(int key)
  {
    // Remove key from stack
    if (stackTop < 0) return;
    int i;
    for (i = stackTop; i >= 0 && keyStack[i] != key; i--);
    if (i < 0) return;         // key not found
    // The keys above a released lower key move down one slot, so no hole is left behind.
    System.arraycopy(keyStack, i + 1, keyStack, i, stackTop - i);
    keyStack[stackTop] = 0;    // clear up dead slots

    // Shrink the stack past empty slots
    while (stackTop >= 0 && keyStack[stackTop] == 0) stackTop--;
  }

  private int maskOf(int key, int mask)
  {
    try
    {
      // Calculate key mask
      int gameAction = canvas.getGameAction(key);
      mask = mask | keyToMask[gameAction];
    }
    catch (Exception ignored)
    {
    }

    return mask;
  }

}
