// Stand-in for the Sunmi printerx SDK entry point: one in-process device printer that records what it is sent.
package com.sunmi.printerx;

import android.content.Context;

import com.sunmi.printerx.api.CashDrawerApi;
import com.sunmi.printerx.api.CommandApi;
import com.sunmi.printerx.api.QueryApi;
import com.sunmi.printerx.enums.Status;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PrinterSdk {
    private static final PrinterSdk INSTANCE = new PrinterSdk();

    /** Device state a test reads or scripts. */
    public static final List<byte[]> escSent = new CopyOnWriteArrayList<>();
    public static final List<byte[]> tsplSent = new CopyOnWriteArrayList<>();
    public static volatile int drawerOpens;
    public static volatile int destroys;
    public static volatile Status status = Status.READY;
    /** When set, getPrinter throws it (no printer on this device). */
    public static volatile SdkException failure;
    /** Code the drawer answers with (0 = opened). */
    public static volatile int drawerCode;

    public static void reset() {
        escSent.clear();
        tsplSent.clear();
        drawerOpens = 0;
        destroys = 0;
        status = Status.READY;
        failure = null;
        drawerCode = 0;
    }

    public static PrinterSdk getInstance() {
        return INSTANCE;
    }

    public void getPrinter(Context context, PrinterListen listen) throws SdkException {
        if (failure != null) throw failure;
        listen.onDefPrinter(new Printer());
    }

    public void destroy() {
        destroys++;
    }

    public interface PrinterListen {
        void onDefPrinter(Printer printer);

        void onPrinters(List<Printer> printers);
    }

    public static class Printer {
        public CommandApi commandApi() throws SdkException {
            return new CommandApi();
        }

        public QueryApi queryApi() throws SdkException {
            return new QueryApi();
        }

        public CashDrawerApi cashDrawerApi() throws SdkException {
            return new CashDrawerApi();
        }
    }
}
