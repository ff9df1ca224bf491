/*
 * Base class for printer callbacks passed to PrinterHelper's print and register methods.
 */
package com.galvedex.printer;

public abstract  class PrinterCallbackAdapter extends PrinterCallback.PrinterCallbackStub {
}
