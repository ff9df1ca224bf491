package contextutil;

import android.content.Context;

import contextinfo.ContextInfo;

public abstract class AppContextUtil {
   
   /**
    * Delegates to ContextInfo.fromContext; the returned string comes entirely from there.
    */
   public static String resolveContext(final Context context) {
      return ContextInfo.fromContext(context);
   }
}
