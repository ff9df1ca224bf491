/*
 * Abstract scrolling API with OverScroller's fling and position methods, so code can start, stop
 * and query a fling through this type without depending on a concrete scroller.
 */
package scroller;

/**
 * Scrolling contract that BaseScroller forwards to an OverScroller.
 */
public abstract class ScrollerProxy {
   public abstract boolean computeScrollOffset();

   /**
    * overX and overY are the distances the fling may go past its min and max bounds.
    */
   public abstract void fling(int startX, int startY, int velocityX, int velocityY, int minX, int maxX,
                              int minY, int maxY, int overX, int overY);

   public abstract void forceFinished(boolean finished);

   public abstract boolean isFinished();

   public abstract int getCurrX();

   public abstract int getCurrY();
}
