// Stand-in for the iMin cash drawer SDK: counts the opens.
package iminbox;

import android.content.Context;

public class IminDrawer {
    public static volatile int opens;

    public static void open(Context context) {
        opens++;
    }
}
