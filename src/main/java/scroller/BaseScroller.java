/*
 * Implements ScrollerProxy by forwarding fling, forceFinished, the current X and Y and the
 * finished check to an OverScroller built from the given Context. computeScrollOffset is not
 * defined here; DefaultScroller supplies it by forwarding to the same OverScroller.
 */
package scroller;

import android.content.Context;
import android.widget.OverScroller;

public abstract class BaseScroller extends ScrollerProxy {
   /**
    * Protected so subclasses advance the same scroller that fling starts and getCurrX and getCurrY
    * read.
    */
   protected final OverScroller scroller;
   private boolean active = false;
   
   public BaseScroller(final Context ctx) {
      this.scroller = new OverScroller(ctx);
   }
   
   @Override
   public void fling(final int startX, final int startY, final int velocityX,
                     final int velocityY, final int minX, final int maxX,
                     final int minY, final int maxY, final int overX, final int overY) {
      scroller.fling(startX, startY, velocityX, velocityY,
              minX, maxX, minY, maxY, overX, overY);
   }
   
   @Override
   public void forceFinished(final boolean finished) {
      scroller.forceFinished(finished);
   }
   
   @Override
   public int getCurrX() {
      return scroller.getCurrX();
   }
   
   @Override
   public int getCurrY() {
      return scroller.getCurrY();
   }
   
   @Override
   public boolean isFinished() {
      return scroller.isFinished();
   }
   
}
