// Stand-in for the LKL cloud POS printer text item.
package com.lkl.cloudpos.mdx.aidl.printer;

public class PrintItemObj {
    public enum ALIGN { LEFT, CENTER, RIGHT }

    private final String text;
    private final int fontSize;
    private final boolean isBold;
    private final ALIGN align;

    public PrintItemObj(String text, int fontSize, boolean isBold, ALIGN align) {
        this.text = text;
        this.fontSize = fontSize;
        this.isBold = isBold;
        this.align = align;
    }

    public String getText() { return text; }

    public int getFontSize() { return fontSize; }

    public boolean isBold() { return isBold; }

    public ALIGN getAlign() { return align; }

    @Override
    public String toString() {
        return "PrintItemObj{" + text + "," + fontSize + "," + isBold + "," + align + "}";
    }
}
