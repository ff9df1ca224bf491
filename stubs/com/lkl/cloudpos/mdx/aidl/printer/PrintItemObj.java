// Stand-in for the LKL cloud POS printer text item.
package com.lkl.cloudpos.mdx.aidl.printer;

public class PrintItemObj {
    public enum ALIGN { LEFT, CENTER, RIGHT }

    public final String text;
    public final int fontSize;
    public final boolean isBold;
    public final ALIGN align;

    public PrintItemObj(String text, int fontSize, boolean isBold, ALIGN align) {
        this.text = text;
        this.fontSize = fontSize;
        this.isBold = isBold;
        this.align = align;
    }
}
