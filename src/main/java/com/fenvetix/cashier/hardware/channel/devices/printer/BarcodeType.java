/*
 * Barcode symbologies a printer can support, each with an integer code; ofCode maps a code back to
 * its symbology and falls back to ean13 for unknown codes.
 */
package com.fenvetix.cashier.hardware.channel.devices.printer;

public enum BarcodeType {
    ean8(0),
    ean13(1),
    code39(2),
    code128(3),
    itf(4),
    codabar(5);

    int code;

    BarcodeType(int code) {
        this.code = code;
    }

    static BarcodeType ofCode(int code) {
        for (BarcodeType value : values()) {
            if (value.code == code) return value;
        }
        return ean13;
    }
}
