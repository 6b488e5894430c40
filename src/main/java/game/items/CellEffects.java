/*
 * Keeps up to 32 registered board cells cycling through an 18-step type sequence and animates
 * their state changes. addCell registers cells, markCell turns cells into type 0xa000000 and
 * counts them as pending, and updateCells finishes each registered cell found in that type by
 * starting a FlashTask on it. BlinkTask swaps every 0xa000000 cell with 0xb000000 for a short
 * blink. A finished FlashTask recolors its cell, sets board.ready once no cells are pending, and
 * schedules a restart. initEffects must run before the tasks are used, since it creates them.
 */
package game.items;

import game.items.timer.TimedItem;
import game.utility.GameUtils;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Graphics;

final class CellEffects {
   private int pendingCells;
   public int finishedCount;
   public int activeCount;
   private PuzzleBoard board;
   private BlinkTask blinkTask;
   private FlashTask[] cellTasks;
   private int[] cellHandles;
   /**
    * Twelve repeats of the first type followed by six others; at one step per 100 ms period, a
    * full cycle takes 1800 ms.
    */
   private int[] colorCycle;
   /**
    * Set whenever the color index steps; BlockDropper.newGame also sets it.
    */
   public boolean advanced;
   private int colorIndex;
   private int colorAccumulator;
   private int colorPeriod;
   private int colorCount;

   public CellEffects() {
      this.colorIndex = 0;
      this.colorPeriod = 100;
      this.colorCycle = new int[] {
         0xc000000,
         0xc000000,
         0xc000000,
         0xc000000,
         0xc000000,
         0xc000000,
         0xc000000,
         0xc000000,
         0xc000000,
         0xc000000,
         0xc000000,
         0xc000000,
         0xd000000,
         0xe000000,
         0xf000000,
         0xf000000,
         0xe000000,
         0xd000000
      };
      this.colorCount = this.colorCycle.length;
      this.board = GameContext.board;
      this.cellHandles = new int[32];
      this.activeCount = 0;
   }

   /**
    * Every call counts one more pending cell, even for a cell already marked; finishCell counts it
    * off.
    */
   public void markCell(int x, int y, boolean direct) {
      if (direct) {
         this.board.setCell(x, y, 0xa000000);
      } else {
         this.board.setCellRaw(x, y, 0xa000000);
      }

      ++this.pendingCells;
   }

   public void addCell(int x, int y) {
      // Requests past 32 cells or on a cell not of type 0x1000000 are ignored; an accepted cell
      // starts at the current cycle type.
      if (this.activeCount < 32) {
         if (this.board.getCellType(x, y) == 0x1000000) {
            // x in the low 12 bits, y above it
            this.cellHandles[this.activeCount++] = x + (y << 12);
            this.board.setCellRaw(x, y, this.colorCycle[this.colorIndex]);
            return;
         }
      }
   }

   public void initEffects() {
      this.pendingCells = 0;
      this.blinkTask = new BlinkTask();
      GameContext.timers.add(this.blinkTask);
      this.cellTasks = new FlashTask[32];

      for (int i = 0; i < 32; ++i) {
         this.cellTasks[i] = new FlashTask();
         GameContext.timers.add(this.cellTasks[i]);
      }
   }

   public boolean isAnimating() {
      for (int i = 0; i < 32; ++i) {
         if (this.cellTasks[i].running) {
            return true;
         }
      }

      return false;
   }

   private void finishCell(int x, int y) {
      // Acts only on a cell still of type 0xa000000, which startFlash then changes, so each cell
      // is counted and flashed once.
      if (this.board.getCellType(x, y) == 0xa000000) {
         --this.pendingCells;
         this.startFlash(x, y);
         ++this.finishedCount;
      }
   }

   public void updateCells() {
      // Reset on each pass, so BonusTimer sees only the cells finished by the latest call.
      this.finishedCount = 0;

      for (int i = 0; i < this.activeCount; ++i) {
         int handle = this.cellHandles[i];
         int x = handle & 0xfff;
         int y = (handle & 0xfff000) >> 12;
         switch (this.board.getCellType(x, y)) {
            case 0xa000000:
               this.finishCell(x, y);
               break;
            // Type 0x12000000 gets the current cycle type and flags a bonus hit for the dropper's
            // scoring.
            case 0x12000000:
               this.board.setCell(x, y, this.colorCycle[this.colorIndex]);
               GameContext.blockDropper.bonusHit = true;
         }
      }
   }

   public void advanceColor(int elapsed) {
      this.colorAccumulator += elapsed;
      if (this.colorAccumulator >= this.colorPeriod) {
         // Subtracting keeps the remainder: 130 ms elapsed steps once and leaves 30.
         this.colorAccumulator -= this.colorPeriod;
         this.advanced = true;
         if (++this.colorIndex == this.colorCount) {
            this.colorIndex = 0;
         }
      }
   }

   public void recolorCells() {
      for (int i = 0; i < this.activeCount; ++i) {
         int handle = this.cellHandles[i];
         int x = handle & 0xfff;
         int y = (handle & 0xfff000) >> 12;
         int type = this.board.getCellType(x, y);
         // Cells in these four types keep their type and only get their sprite refreshed; every
         // other registered cell takes the current cycle type.
         if (type == 0x4000000
            || type == 0x5000000
            || type == 0x3000000
            || type == 0xa000000) {
            if (type != 0) {
               this.board.refreshSprite(x, y);
            }
         } else {
            this.board.setCell(x, y, this.colorCycle[this.colorIndex]);
         }
      }
   }

   public void paint(Graphics graphics) {}

   /**
    * Uses the first idle task of the 32; when all are busy, the request is dropped.
    */
   public void startFlash(int x, int y) {
      int index = 0;

      while(true) {
         if (!this.cellTasks[index].running) {
            this.cellTasks[index].flash(x, y);
            return;
         }

         if (++index >= 32) {
            return;
         }
      }
   }

   public void startBlink() {
      this.blinkTask.resetBlink();
      this.blinkTask.start();
   }

   public void stopBlink() {
      if (this.blinkTask.running) {
         this.blinkTask.stop();
      }
   }

   private final class BlinkTask extends TimedItem {
      private boolean lit;
      private int blinkCount;
      private final CellEffects owner;

      {
         this.owner = CellEffects.this;
      }

      public void resetBlink() {
         this.lit = true;
         this.blinkCount = 0;
      }

      public void stop() {
         super.stop();
         // A stop while unlit restores type 0xa000000, so no cell is left in the blink type.
         if (!this.lit) {
            this.owner.board.replaceType(0xb000000, 0xa000000);
         }
      }

      public void onExpired() {
         // Eight toggles at 60 ms spacing start and end lit, then the task stops.
         if (this.blinkCount < 8) {
            this.lit = !this.lit;
            if (this.lit) {
               this.owner.board.replaceType(0xb000000, 0xa000000);
            } else {
               this.owner.board.replaceType(0xa000000, 0xb000000);
            }

            this.addTime(60);
            this.start();
            ++this.blinkCount;
         } else {
            this.stop();
         }
      }
   }

   private final class FlashTask extends TimedItem {
      private boolean lit;
      private int flashCount;
      private int cellX;
      private int cellY;
      private final CellEffects owner;

      {
         this.owner = CellEffects.this;
      }

      public void flash(int x, int y) {
         this.cellX = x;
         this.cellY = y;
         this.lit = true;
         this.flashCount = 0;
         GameContext.scoreboard.stop();
         this.start();
      }

      public void onExpired() {
         // Eight toggles at 120 ms between 0xa000000 and 0x3000000, after which the cell takes the
         // current cycle type.
         if (this.flashCount < 8) {
            this.lit = !this.lit;
            if (this.lit) {
               GameContext.board.setCell(this.cellX, this.cellY, 0xa000000);
            } else {
               GameContext.board.setCell(this.cellX, this.cellY, 0x3000000);
            }

            this.addTime(120);
            this.start();
            ++this.flashCount;
         } else {
            this.stop();
            int color = this.owner.colorCycle[this.owner.colorIndex];
            GameContext.board.setCell(this.cellX, this.cellY, color);
            // Once no marked cells are pending, the board is flagged ready, which GameOverTimer
            // reads to reset the menu instead of spawning a piece.
            if (this.owner.pendingCells == 0) {
               GameContext.board.ready = true;
            }

            GameUtils.playAlert(AlertType.CONFIRMATION);
            GameContext.board.playEffect(2, 0x14000000, true);
            GameContext.blockDropper.scheduleRestart(1250);
         }
      }
   }
}
