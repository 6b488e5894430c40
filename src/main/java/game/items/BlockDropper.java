/*
 * Drives the player's 4x4 piece on the shared PuzzleBoard. Shape masks and packed bounds are read
 * once from a resource, and each filled cell of the piece becomes a board sprite. update turns key
 * bits into moves, tap rotations, long-press shape swaps and held-key locking. A lock retags the
 * cells, scores them, and hands off to BonusTimer when the board reports connected runs; otherwise
 * it goes to GameOverTimer or straight to the next piece. startTimers must run before newGame,
 * which stops the three timers it creates, and the package timers reach private state only through
 * the static accessors at the end.
 */
package game.items;

import game.items.timer.ItemList;
import game.utility.GameUtils;
import game.utility.ResourceReader;

import javax.microedition.lcdui.Graphics;

public final class BlockDropper {
   public static final int hudWidth = GameUtils.numberWidth;
   public static final int hudX;
   public static final int screenEdge;
   /**
    * Indexed by runCount; counts past the last entry use the last value.
    */
   private static final int[] comboBonus;
   /**
    * Occupied extent of the current shape and rotation inside its 4x4 box, unpacked by
    * loadShapeBounds and used by clampPosition.
    */
   private int shapeLeft;
   private int shapeTop;
   private int shapeRight;
   private int shapeBottom;
   private int shapeIndex;
   /**
    * Shown by the preview and promoted to shapeIndex by newGame.
    */
   private int nextShapeIndex;
   private int rotation;
   /**
    * Number of valid handles in cellSprites; zero means no piece is live, so update ignores all
    * input.
    */
   private int cellCount;
   /**
    * Time the action key (bit 16) has been held, counted up to the previous update, so on the
    * release update it still holds the full press length for cycleRotation.
    */
   private int downHoldTime;
   private int repeatDelay = 0;
   private int lastKeys;
   private int pieceX;
   private int pieceY;
   private int score;
   /**
    * Points gained since the last quiet second; while nonzero, paint shows it instead of the
    * total.
    */
   private int comboScore;
   private int comboTimer;
   private int runCount;
   /**
    * True only when every cell sprite is on a flowing cell, as checked by updateCanMove; it
    * decides whether a long press locks or swaps.
    */
   private boolean canMove;
   private boolean sliding;
   /**
    * Set by a lock and cleared on release, so one long press locks at most once.
    */
   private boolean lockPending;
   /**
    * Set by a swap and cleared on release, so one press swaps at most once and cannot also lock.
    */
   private boolean shapeSwapped;
   private boolean keyHeld;
   private boolean redraw;
   private boolean needsRefresh;
   public boolean flowHit;
   public boolean bonusHit;
   /**
    * Board sprite handles in the same row-major order as the mask's set bits.
    */
   private int[] cellSprites;
   private GameOverTimer gameOverTimer;
   private RedrawTimer redrawTimer;
   private BonusTimer bonusTimer;
   private static int shapeCount;
   /**
    * Each mask is a 4x4 grid packed into 16 bits, read row by row from bit 0x8000 down.
    */
   private static int[][] shapeMasks;
   /**
    * Per shape and rotation, the packed extent word read beside each mask.
    */
   private static int[][] shapeBounds;
   /**
    * Taken from GameContext when the object is built, so the board, timers and cell effects must
    * exist before a BlockDropper is created.
    */
   private PuzzleBoard board = GameContext.board;
   private ItemList scheduler = GameContext.timers;
   private CellEffects effects = GameContext.cellEffects;

   public void resetScore() {
      this.setScore(0);
      this.comboScore = 0;
   }

   /**
    * Creates and registers the three timers, clears any cells and picks the first next shape.
    */
   public void startTimers() {
      this.redrawTimer = new RedrawTimer(this, null);
      this.scheduler.add(this.redrawTimer);
      this.bonusTimer = new BonusTimer(this, null);
      this.scheduler.add(this.bonusTimer);
      this.gameOverTimer = new GameOverTimer(this, null);
      this.scheduler.add(this.gameOverTimer);
      this.redraw = true;
      this.removeCells();
      this.pickNextShape();
   }

   /**
    * Readies the next piece: promotes the previewed shape at rotation 0, places it, spawns its
    * sprites and rechecks canMove. setPaused(true) restarts the redraw timer after the stop above,
    * so the piece unpauses itself after 500 ms unless a move does it first.
    */
   public void newGame() {
      this.redrawTimer.stop();
      this.bonusTimer.stop();
      this.gameOverTimer.stop();
      this.lastKeys = 0;
      this.setPaused(true);
      this.shapeIndex = this.nextShapeIndex;
      this.rotation = 0;
      this.loadShapeBounds();
      this.pickNextShape();
      this.needsRefresh = true;
      // Centre 5 minus 2 gives origin 3,3, so the 4x4 box spans cells 3 to 6 before clamping.
      int offset = 2;
      int center = 10 / 2;
      this.pieceX = center - offset;
      this.pieceY = center - offset;
      this.clampPosition();
      this.board.blinkTimer = 250;
      this.board.blinkOn = true;
      this.spawnCells();
      this.updateCanMove();
      this.flowHit = false;
      this.bonusHit = false;
      GameContext.cellEffects.advanced = true;
   }

   public void paint(Graphics graphics) {
      if (this.redraw || GameContext.forceRepaint) {
         this.redraw = false;
         this.board.paintBackground(graphics, hudX, PuzzleBoard.areaHeight + 1, hudWidth, 11);
         char[] digits;
         int style;
         // The combo total is drawn in style 1 while it lasts; otherwise the running score is
         // drawn in style 0.
         if (this.comboScore == 0) {
            digits = GameUtils.formatNumber(this.score, false);
            style = 0;
         } else {
            digits = GameUtils.formatNumber(this.comboScore, true);
            style = 1;
         }

         GameUtils.drawChars(
            digits,
            GameUtils.numberOffset,
            GameUtils.numberLength,
            GameUtils.screenWidth - 7 * GameUtils.numberLength - 1,
            PuzzleBoard.areaHeight + 4,
            style,
            false,
            graphics
         );
      }

      if (this.needsRefresh || GameContext.forceRepaint) {
         this.needsRefresh = false;
         this.drawNextPreview(graphics);
      }
   }

   /**
    * Ages the combo display. Then, only while a piece has cells, it tracks the action key and runs
    * the swap, lock and rotation checks before the repeat-limited movement. Swap runs before
    * landing, so a swapped piece is marked shapeSwapped and cannot lock in the same press.
    */
   public void update(int elapsed) {
      if (this.comboScore != 0) {
         this.comboTimer -= elapsed;
         if (this.comboTimer <= 0) {
            this.comboScore = 0;
            this.redraw = true;
         }
      }

      if (this.cellCount != 0) {
         int keys = GameUtils.keyState.getKeyMask();
         // Accumulating before keyHeld is refreshed leaves the time at 0 on the first update of a
         // press, and the release update still adds the last interval.
         if (this.keyHeld) {
            this.downHoldTime += elapsed;
         } else {
            this.downHoldTime = 0;
         }

         this.keyHeld = (keys & 16) != 0;
         this.handleSwap();
         this.handleLanding(keys);
         this.cycleRotation();
         // key repeat: act at once on a change, then every 160 ms while held
         if (this.lastKeys != keys) {
            this.repeatDelay = 0;
            this.lastKeys = keys;
         } else {
            // Leftover time carries over: with 160 pending and 170 elapsed, the delay becomes -10,
            // the move fires, and adding 160 leaves 150 until the next move.
            this.repeatDelay -= elapsed;
            if (this.repeatDelay > 0) {
               return;
            }
         }

         this.handleInput(keys);
         this.repeatDelay += 160;
      }
   }

   /**
    * Bit 8 moves left, 2 right, 1 up and 4 down, one cell per call; opposite bits cancel. Only a
    * real change after clamping restamps the piece and unpauses the board.
    */
   private void handleInput(int keys) {
      int oldX = this.pieceX;
      int oldY = this.pieceY;
      if ((keys & 8) != 0) {
         --this.pieceX;
      }

      if ((keys & 2) != 0) {
         ++this.pieceX;
      }

      if ((keys & 1) != 0) {
         --this.pieceY;
      }

      if ((keys & 4) != 0) {
         ++this.pieceY;
      }

      this.clampPosition();
      if (this.pieceX != oldX || this.pieceY != oldY) {
         this.redrawPiece();
      }
   }

   private void cycleRotation() {
      // a short press of the action key rotates the piece
      boolean tapped = !this.keyHeld && this.downHoldTime > 0 && this.downHoldTime < 350;
      // The tap is seen only on the release update, because the next update resets downHoldTime to
      // 0; a hold of 350 ms or more locks instead.
      if (!tapped) {
         this.sliding = false;
      } else {
         this.sliding = true;
         if (++this.rotation > 3) {
            this.rotation = 0;
         }

         // Bounds change with rotation, and reloading them also clamps the piece back inside the
         // board.
         this.loadShapeBounds();
         this.redrawPiece();
      }
   }

   private void handleSwap() {
      if (this.cellCount != 0) {
         // a long press on a blocked piece swaps it for another shape at a score cost
         boolean longPress = !this.canMove && !this.lockPending && !this.shapeSwapped && this.downHoldTime >= 500;
         if (longPress) {
            this.shapeSwapped = true;
            int previousShape = this.shapeIndex;

            // Keeps drawing until the shape differs from the blocked one; each newGame also
            // consumes a next shape and respawns the sprites.
            do {
               this.newGame();
            } while (this.shapeIndex == previousShape);

            GameContext.scoreboard.start(-10000, false);
         } else if (!this.keyHeld) {
            this.shapeSwapped = false;
         }
      }
   }

   /**
    * Holding the action key for 350 ms on a piece that can move locks it. With no connected run, a
    * piece that hit a flow cell stops the scoreboard and schedules the restart in 1000 ms;
    * otherwise the next piece spawns at once. A run leaves the follow-up to BonusTimer.
    */
   private void handleLanding(int keys) {
      if (!this.keyHeld) {
         this.lockPending = false;
      } else if (this.canMove && !this.shapeSwapped && !this.lockPending && this.keyHeld && this.downHoldTime >= 350) {
         this.lockPending = true;
         this.effects.stopBlink();
         this.lockPiece();
         if (!this.checkClearedLines()) {
            if (this.flowHit) {
               GameContext.scoreboard.stop();
               this.scheduleRestart(1000);
            } else {
               this.newGame();
            }
         }
      }
   }

   private void loadShapeBounds() {
      // four 4-bit values: left, top, right and bottom extent
      int bounds = shapeBounds[this.shapeIndex][this.rotation];
      // Example: 0x3210 gives left 0, top 1, right 2 and bottom 3.
      this.shapeLeft = bounds & 0xf;
      this.shapeTop = (bounds & 0xf0) >> 4;
      this.shapeRight = (bounds & 0xf00) >> 8;
      this.shapeBottom = (bounds & 0xf000) >> 12;
      this.clampPosition();
   }

   /**
    * Bounds are offsets inside the 4x4 box. The origin may leave the board while the occupied
    * columns pieceX+shapeLeft to pieceX+shapeRight, and the rows likewise, stay within minX..maxX
    * and minY..maxY. With minX 0 and shapeLeft 1, pieceX can go down to -1.
    */
   private void clampPosition() {
      int minX = this.board.minX;
      int minY = this.board.minY;
      int maxX = this.board.maxX;
      int maxY = this.board.maxY;
      if (this.pieceX < minX - this.shapeLeft) {
         this.pieceX = minX - this.shapeLeft;
      }

      if (this.pieceX > maxX - this.shapeRight) {
         this.pieceX = maxX - this.shapeRight;
      }

      if (this.pieceY < minY - this.shapeTop) {
         this.pieceY = minY - this.shapeTop;
      }

      if (this.pieceY > maxY - this.shapeBottom) {
         this.pieceY = maxY - this.shapeBottom;
      }
   }

   /**
    * Called on every move or rotation and by RedrawTimer: leaves edit mode, moves the sprites and
    * rechecks canMove.
    */
   private void redrawPiece() {
      this.setPaused(false);
      this.stampPiece();
      this.updateCanMove();
   }

   /**
    * Walks the mask in the same row-major order as spawnCells, so the n-th set bit moves the n-th
    * sprite; the two loops must stay in step.
    */
   public void stampPiece() {
      if (this.cellCount != 0) {
         int mask = 0x8000;
         int shape = shapeMasks[this.shapeIndex][this.rotation];
         int endX = this.pieceX + 4;
         int endY = this.pieceY + 4;
         int index = 0;

         for (int row = this.pieceY; row < endY; ++row) {
            for (int col = this.pieceX; col < endX; ++col) {
               if ((shape & mask) != 0) {
                  this.board.moveSprite(this.cellSprites[index++], col, row);
               }

               mask >>>= 1;
            }
         }
      }
   }

   /**
    * Replaces the old sprites with one per set bit, tagged 0x6000000, at the piece's current
    * origin.
    */
   private void spawnCells() {
      this.removeCells();
      int mask = 0x8000;
      int shape = shapeMasks[this.shapeIndex][this.rotation];
      int columns = 4;
      int rows = 4;

      for (int row = 0; row < rows; ++row) {
         for (int col = 0; col < columns; ++col) {
            if ((shape & mask) != 0) {
               int sprite = this.board.addSprite(col + this.pieceX, row + this.pieceY, 0x6000000);
               this.cellSprites[this.cellCount++] = sprite;
            }

            mask >>>= 1;
         }
      }
   }

   private void removeCells() {
      for (int i = 0; i < this.cellCount; ++i) {
         this.board.removeSprite(this.cellSprites[i]);
      }

      this.cellCount = 0;
   }

   /**
    * Becomes false as soon as any sprite's cell is not flowing; with no cells the result is true.
    */
   private void updateCanMove() {
      for (int i = 0; i < this.cellCount; ++i) {
         if (!this.board.isFlowing(this.cellSprites[i])) {
            this.canMove = false;
            return;
         }
      }

      this.canMove = true;
   }

   /**
    * Each cell over type 0x10000000 or 0x11000000 awards 500 points and a scoreboard start, once
    * per such cell, and sets flowHit; every cell is then retagged 0x3000000. Removing the sprites
    * sets cellCount to 0, so update ignores input until newGame spawns the next piece.
    */
   private void lockPiece() {
      for (int i = 0; i < this.cellCount; ++i) {
         int type = this.board.cellTypeOfSprite(this.cellSprites[i]);
         if (type == 0x10000000 || type == 0x11000000) {
            this.addScore(500, false);
            GameContext.scoreboard.start(20000, false);
            this.flowHit = true;
            this.board.playEffect(5, 0x14000000, true);
         }

         this.board.setSpriteTag(this.cellSprites[i], 0x3000000);
      }

      this.removeCells();
   }

   /**
    * Stores the board's connected count in runCount, which BonusTimer reads for its score; a
    * positive count starts BonusTimer.
    */
   private boolean checkClearedLines() {
      this.runCount = this.board.countConnected();
      if (this.runCount > 0) {
         this.bonusTimer.start();
         return true;
      } else {
         return false;
      }
   }

   /**
    * Arms GameOverTimer, which either resets the menu or spawns the next piece.
    */
   public void scheduleRestart(int delay) {
      this.gameOverTimer.setTime(delay);
      this.gameOverTimer.start();
   }

   private void pickNextShape() {
      this.nextShapeIndex = GameUtils.randomInt(shapeCount) - 1;
      // A result of -1 is folded to 0, so the index is never negative.
      if (this.nextShapeIndex == -1) {
         this.nextShapeIndex = 0;
      }
   }

   /**
    * Pausing puts the board in edit mode and arms the 500 ms redraw timer; unpausing stops that
    * timer if it is still running.
    */
   private void setPaused(boolean paused) {
      this.board.setEditMode(paused);
      if (paused) {
         this.redrawTimer.setTime(500);
         this.redrawTimer.start();
      } else if (this.redrawTimer.running) {
         this.redrawTimer.stop();
      }
   }

   public int getScore() {
      return this.score;
   }

   public void setScore(int score) {
      this.score = score;
      this.redraw = true;
   }

   /**
    * Caps the total at 999999, and reaching the cap forces silent so nothing is added to the
    * combo. Otherwise a non-silent amount adds to comboScore and restarts its 1000 ms display.
    * Example: 999800 plus 500 sets 999999 and leaves the combo unchanged.
    */
   public void addScore(int amount, boolean silent) {
      if (amount != 0) {
         if (this.score + amount > 999999) {
            this.setScore(999999);
            silent = true;
         } else {
            this.setScore(this.score + amount);
         }

         if (!silent) {
            this.comboTimer = 1000;
            this.comboScore += amount;
            this.redraw = true;
         }
      }
   }

   /**
    * Draws rotation 0 of the next shape as 5-pixel cells, each a black square with a 3-pixel fill,
    * in a 20-pixel box whose left edge is centerX minus 14. The fill is white when manyColors is
    * false.
    */
   private void drawNextPreview(Graphics graphics) {
      int mask = 0x8000;
      int shape = shapeMasks[this.nextShapeIndex][0];
      int cellSize = 5;
      int left = GameUtils.centerX - 4 * cellSize / 2 - 4;
      int top = GameUtils.screenHeight - 3 * cellSize;
      int size = 4;
      this.board.paintBackground(graphics, left, PuzzleBoard.areaHeight + 1, size * cellSize, 11);
      int color = 16765567;
      if (!GameUtils.manyColors) {
         color = 16777215;
      }

      for (int row = 0; row < size; ++row) {
         for (int col = 0; col < size; ++col) {
            if ((shape & mask) != 0) {
               graphics.setColor(0);
               graphics.fillRect(left + col * cellSize, top + row * cellSize, cellSize, cellSize);
               graphics.setColor(color);
               graphics.fillRect(left + col * cellSize + 1, top + row * cellSize + 1, cellSize - 2, cellSize - 2);
            }

            mask >>>= 1;
         }
      }
   }

   static {
      // Runs before any instance exists. The HUD sits flush with the right screen edge. shapes.dat
      // supplies a short count, then a mask and bounds pair for each of the four rotations of each
      // shape, in that interleaved order.
      hudX = GameUtils.screenWidth - 1 - hudWidth;
      screenEdge = GameUtils.screenWidth - 1;
      comboBonus = new int[]{0, 0, 10000, 25000, 60000, 90000};
      ResourceReader reader = new ResourceReader();
      reader.open("/resources/shapes.dat");
      shapeCount = reader.readShort();
      shapeMasks = new int[shapeCount][4];
      shapeBounds = new int[shapeCount][4];

      for (int shape = 0; shape < shapeCount; ++shape) {
         for (int rot = 0; rot < 4; ++rot) {
            shapeMasks[shape][rot] = reader.readShort();
            shapeBounds[shape][rot] = reader.readShort();
         }
      }

      reader.close();
   }

   public BlockDropper() {
      // Sixteen handles, the most that a 4x4 mask can set.
      this.cellSprites = new int[16];
   }

   // access for the timer classes of this package
   static boolean clearLines(BlockDropper dropper) {
      // Lets the timers rerun the run check, which can start BonusTimer again and so chain
      // bonuses.
      return dropper.checkClearedLines();
   }

   static PuzzleBoard boardOf(BlockDropper dropper) {
      return dropper.board;
   }

   static int runCountOf(BlockDropper dropper) {
      return dropper.runCount;
   }

   static int[] comboBonuses() {
      return comboBonus;
   }

   static CellEffects effectsOf(BlockDropper dropper) {
      return dropper.effects;
   }

   static void redrawPieceOf(BlockDropper dropper) {
      dropper.redrawPiece();
   }
}
