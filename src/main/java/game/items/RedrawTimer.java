/*
 * Fires 500 ms after BlockDropper pauses and calls redrawPiece, which leaves edit mode and
 * restamps the piece.
 */
package game.items;

import game.items.timer.TimedItem;

class RedrawTimer extends TimedItem {
   private final BlockDropper dropper;

   private RedrawTimer(BlockDropper dropper) {
      this.dropper = dropper;
   }

   protected void onExpired() {
      BlockDropper.redrawPieceOf(this.dropper);
   }

   RedrawTimer(BlockDropper dropper, BlockDropperAccess access) {
      this(dropper);
   }
}
