/*
 * Handles a scheduled restart. A ready board resets the menu with an alarm; otherwise a fresh
 * connected run hands control to BonusTimer, and failing that, the next piece spawns and the
 * scoreboard restarts.
 */
package game.items;

import game.items.timer.TimedItem;
import game.utility.GameUtils;

import javax.microedition.lcdui.AlertType;

class GameOverTimer extends TimedItem {
   private final BlockDropper dropper;

   private GameOverTimer(BlockDropper dropper) {
      this.dropper = dropper;
   }

   protected void onExpired() {
      if (GameContext.board.ready) {
         GameContext.menu.reset();
         GameUtils.playAlert(AlertType.ALARM);
      } else {
         if (BlockDropper.clearLines(this.dropper)) {
            return;
         }

         this.dropper.newGame();
         GameContext.scoreboard.start();
      }
   }

   GameOverTimer(BlockDropper dropper, BlockDropperAccess access) {
      this(dropper);
   }
}
