/*
 * Printer command protocols, each exchanged with Flutter as an integer code from one to six.
 */
package com.fenvetix.cashier.hardware.channel.devices.printer;

public enum PrinterProtocol {
    ESC(1),
    TSCL(2),
    CPCL(3),
    PPLB(4),
    ZPL(5),
    //自定义小票表格格式，将指令转换为一定格式的小票格式
    CUSTOMPARSE(6);

    int code;
    PrinterProtocol(int code) {
        this.code = code;
    }

    public static PrinterProtocol ofCode(int code) {
        for (PrinterProtocol printerProtocol: PrinterProtocol.values()) {
            if (printerProtocol.code == code) {
                return printerProtocol;
            }
        }
        // Unknown codes, such as 0 or 7, fall back to ESC instead of failing.
        return ESC;
    }

    public int getCode() {
        return code;
    }
}
