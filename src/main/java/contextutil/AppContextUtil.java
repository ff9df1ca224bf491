package contextutil;

import android.content.Context;

import contextinfo.ContextInfo;

public abstract class AppContextUtil {
   
   /**
    * Delegates to ContextInfo.newDeviceId; the returned string comes entirely from there.
    */
   public static String newDeviceId(final Context context) {
      return ContextInfo.newDeviceId(context);
   }
}
