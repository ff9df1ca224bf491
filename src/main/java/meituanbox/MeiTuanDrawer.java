package meituanbox;

import com.sankuai.mtcashboxsdk.CashBox;

/** Holds the one Meituan cash box of the app. */
public class MeiTuanDrawer {
    public static CashBox instance;

    public static void init() {
        instance = new CashBox();
    }

    public static void open() {
        instance.openCashBox();
    }
}
