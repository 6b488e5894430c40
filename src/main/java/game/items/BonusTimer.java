/*
 * Runs the bonus phase after a lock finds connected runs. For 650 ms the board is paused and cells
 * swap between types 0x4000000 and 0x5000000 every 100 ms. Then the run count, bonus hits,
 * finished cell effects and board completion are turned into points and a scoreboard bonus.
 * Afterwards it either rechecks runs, chaining another bonus, or schedules the restart.
 */
package game.items;

import game.items.timer.TimedItem;

class BonusTimer extends TimedItem {
   private boolean blinking;
   private int blinkCountdown;
   private final BlockDropper dropper;

   private BonusTimer(BlockDropper dropper) {
      this.dropper = dropper;
   }

   public void start() {
      this.setTime(650);
      this.blinking = true;
      this.blinkCountdown = 100;
      BlockDropper.boardOf(this.dropper).paused = true;
      GameContext.scoreboard.stop();
      super.start();
   }

   public void stop() {
      super.stop();
      BlockDropper.boardOf(this.dropper).paused = false;
   }

   public void update(int elapsed) {
      super.update(elapsed);
      // super.update may already have expired and stopped the timer, so toggling stops with it.
      if (this.running) {
         this.blinkCountdown -= elapsed;
         if (this.blinkCountdown <= 0) {
            this.blinking = !this.blinking;
            if (this.blinking) {
               BlockDropper.boardOf(this.dropper).replaceType(0x4000000, 0x5000000);
            } else {
               BlockDropper.boardOf(this.dropper).replaceType(0x5000000, 0x4000000);
            }

            // Adding rather than resetting keeps the 100 ms rhythm when an update overshoots.
            this.blinkCountdown += 100;
         }
      }
   }

   protected void onExpired() {
      // Restores the base type so no cell stays in the blink state.
      BlockDropper.boardOf(this.dropper).replaceType(0x5000000, 0x4000000);
      BlockDropper.boardOf(this.dropper).advanceFlows();
      int delay = 500;
      // For example, runCount 3 gives 300 points and a 25000 bonus. A count of 6 or more gets
      // 90000.
      int points = 100 * BlockDropper.runCountOf(this.dropper);
      int bonus = BlockDropper.runCountOf(this.dropper) < BlockDropper.comboBonuses().length
         ? BlockDropper.comboBonuses()[BlockDropper.runCountOf(this.dropper)]
         : BlockDropper.comboBonuses()[BlockDropper.comboBonuses().length - 1];
      if (this.dropper.bonusHit) {
         delay = 500;
         BlockDropper.boardOf(this.dropper).playEffect(6, 0x14000000, true);
         points += 500;
         bonus += 20000;
      }

      if (GameContext.cellEffects.finishedCount > 0) {
         points += 1000 * GameContext.cellEffects.finishedCount;
      }

      // A complete board doubles both: runCount 2 gives 200 points and 10000, so 400 and 20000,
      // with a 1500 ms delay.
      if (BlockDropper.boardOf(this.dropper).complete) {
         points *= 2;
         bonus *= 2;
      }

      this.dropper.addScore(points, false);
      GameContext.scoreboard.start(bonus, false);
      if (BlockDropper.runCountOf(this.dropper) > 1) {
         GameContext.board.playEffect(BlockDropper.boardOf(this.dropper).complete ? 4 : 1, 0x13000000, true);
         delay = BlockDropper.boardOf(this.dropper).complete ? 1500 : 750;
      }

      // While flashes run, FlashTask schedules the restart itself; a new run instead restarts this
      // timer.
      if (!BlockDropper.effectsOf(this.dropper).isAnimating() && !BlockDropper.clearLines(this.dropper)) {
         this.dropper.scheduleRestart(delay);
      }
   }

   BonusTimer(BlockDropper dropper, BlockDropperAccess access) {
      this(dropper);
   }
}
