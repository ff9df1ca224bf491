/*
 * Completes the scroller by forwarding computeScrollOffset to the inherited OverScroller, adding
 * no behaviour of its own.
 */
package scroller;

import android.content.Context;

public class DefaultScroller extends BaseScroller {
   
   public DefaultScroller(final Context ctx) {
      super(ctx);
   }
   
   @Override
   public boolean computeScrollOffset() {
      return scroller.computeScrollOffset();
   }
}
