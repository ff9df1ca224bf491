/*
 * Defines the printer channel types: three records that cross the channel as positional lists, the
 * host interface the background queue calls, and a Flutter API the native side uses to ask the
 * Dart side for a value. The single CODEC serves both directions, so every record passed either
 * way must be registered in it.
 */
package com.fenvetix.cashier.hardware.channel.pigeon;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.flutter.plugin.common.BinaryMessenger;

import java.util.ArrayList;
import java.util.List;

/** Pigeon classes of the printer API (channels dev.flutter.pigeon.hardware_channel_plugin.NativePrinter*). */
public class NativePrinterGenerated {
    /**
     * Each record class is paired with its fromList; bindNativeDevice and printRowList receive
     * lists whose elements only decode as records because they are listed here.
     */
    static final Pigeon.Codec CODEC = new Pigeon.Codec().add(NativeApiResult.class, NativeApiResult::fromList)
            .add(PrinterChannelEntry.class, PrinterChannelEntry::fromList)
            .add(TicketOriginRowContentEntry.class, TicketOriginRowContentEntry::fromList);

    /**
     * Carries the Dart side's answer to a Flutter API call, either the value or the error raised
     * by the send.
     */
    public interface Result<T> {
        void success(@NonNull T result);

        void error(@NonNull Throwable error);
    }

    /** A printer as the Dart side knows it; bindNativeDevice fills in the native fields. */
    public static final class PrinterChannelEntry implements Pigeon.Data {
        /**
         * Required fields are flutterPrinterInfoUUId, nativeDeviceId, vendorId, productId and
         * printProtocol; deviceSn, usbPath and barcodeType may be null.
         */
        private String flutterPrinterInfoUUId, deviceSn, usbPath, nativeDeviceId, vendorId, productId;
        private Long printProtocol, barcodeType;

        PrinterChannelEntry() {
        }

        public @NonNull String getFlutterPrinterInfoUUId() { return flutterPrinterInfoUUId; }
        /**
         * Required setters route through Pigeon.nonNull with the field name, so fromList and
         * native code apply the same rule.
         */
        public void setFlutterPrinterInfoUUId(@NonNull String v) { flutterPrinterInfoUUId = Pigeon.nonNull(v, "flutterPrinterInfoUUId"); }
        public @Nullable String getDeviceSn() { return deviceSn; }
        public void setDeviceSn(@Nullable String v) { deviceSn = v; }
        public @Nullable String getUsbPath() { return usbPath; }
        public void setUsbPath(@Nullable String v) { usbPath = v; }
        public @NonNull String getNativeDeviceId() { return nativeDeviceId; }
        public void setNativeDeviceId(@NonNull String v) { nativeDeviceId = Pigeon.nonNull(v, "nativeDeviceId"); }
        public @NonNull String getVendorId() { return vendorId; }
        public void setVendorId(@NonNull String v) { vendorId = Pigeon.nonNull(v, "vendorId"); }
        public @NonNull String getProductId() { return productId; }
        public void setProductId(@NonNull String v) { productId = Pigeon.nonNull(v, "productId"); }
        public @NonNull Long getPrintProtocol() { return printProtocol; }
        public void setPrintProtocol(@NonNull Long v) { printProtocol = Pigeon.nonNull(v, "printProtocol"); }
        public @Nullable Long getBarcodeType() { return barcodeType; }
        public void setBarcodeType(@Nullable Long v) { barcodeType = v; }

        @Override
        public @NonNull ArrayList<Object> toList() {
            return Pigeon.list(flutterPrinterInfoUUId, deviceSn, usbPath, nativeDeviceId, vendorId, productId, printProtocol, barcodeType);
        }

        /**
         * Decodes through the setters, so the same required-field checks apply to decoded entries
         * as to native updates.
         */
        static @NonNull PrinterChannelEntry fromList(@NonNull List<Object> l) {
            PrinterChannelEntry e = new PrinterChannelEntry();
            e.setFlutterPrinterInfoUUId((String) l.get(0));
            e.setDeviceSn((String) l.get(1));
            e.setUsbPath((String) l.get(2));
            e.setNativeDeviceId((String) l.get(3));
            e.setVendorId((String) l.get(4));
            e.setProductId((String) l.get(5));
            // Indexes 6 and 7 hold printProtocol and barcodeType, both converted with
            // Pigeon.toLong since the codec may hand over an Integer.
            e.setPrintProtocol(Pigeon.toLong(l.get(6)));
            e.setBarcodeType(Pigeon.toLong(l.get(7)));
            return e;
        }
    }

    /** One ticket row: type 0 text, 1 image (Base64 in text), 2 barcode, 3 QR, 100 feed. */
    public static final class TicketOriginRowContentEntry implements Pigeon.Data {
        /**
         * Only type is required; the other seven may be null.
         */
        private Long type, widthNum, heightNum, feedNum, imgWidth;
        private String text, align;
        private Boolean bold;

        TicketOriginRowContentEntry() {
        }

        /**
         * No setters or builder exist, so rows are only created by decoding a channel message.
         */
        public @NonNull Long getType() { return type; }
        public @Nullable String getText() { return text; }
        public @Nullable String getAlign() { return align; }
        public @Nullable Boolean getBold() { return bold; }
        public @Nullable Long getWidthNum() { return widthNum; }
        public @Nullable Long getHeightNum() { return heightNum; }
        public @Nullable Long getFeedNum() { return feedNum; }
        public @Nullable Long getImgWidth() { return imgWidth; }

        @Override
        public @NonNull ArrayList<Object> toList() {
            // Travels as type, text, align, bold, widthNum, heightNum, feedNum, imgWidth, which
            // differs from the declaration order; fromList must read the same positions.
            return Pigeon.list(type, text, align, bold, widthNum, heightNum, feedNum, imgWidth);
        }

        static @NonNull TicketOriginRowContentEntry fromList(@NonNull List<Object> l) {
            TicketOriginRowContentEntry e = new TicketOriginRowContentEntry();
            // Only type passes through Pigeon.nonNull; the five number slots all use
            // Pigeon.toLong.
            e.type = Pigeon.nonNull(Pigeon.toLong(l.get(0)), "type");
            e.text = (String) l.get(1);
            e.align = (String) l.get(2);
            e.bold = (Boolean) l.get(3);
            e.widthNum = Pigeon.toLong(l.get(4));
            e.heightNum = Pigeon.toLong(l.get(5));
            e.feedNum = Pigeon.toLong(l.get(6));
            e.imgWidth = Pigeon.toLong(l.get(7));
            return e;
        }
    }

    /** A printer call's answer: code 0 success, 2 failure, -1 printer not found. */
    public static final class NativeApiResult implements Pigeon.Data {
        /**
         * Declared as nativeDeviceId, message, code but sent as nativeDeviceId, code, message.
         */
        private String nativeDeviceId, message;
        private Long code;

        NativeApiResult() {
        }

        public static final class Builder {
            private final List<Object> fields = Pigeon.list(null, null, null);

            public @NonNull Builder setNativeDeviceId(@NonNull String v) { fields.set(0, v); return this; }
            public @NonNull Builder setCode(@NonNull Long v) { fields.set(1, v); return this; }
            public @NonNull Builder setMessage(@NonNull String v) { fields.set(2, v); return this; }
            /**
             * All three slots start null, so build through fromList requires every setter to have
             * been called.
             */
            public @NonNull NativeApiResult build() { return fromList(fields); }
        }

        @Override
        public @NonNull ArrayList<Object> toList() {
            return Pigeon.list(nativeDeviceId, code, message);
        }

        /**
         * Positions match toList: 0 nativeDeviceId, 1 code, 2 message; all three must be present.
         */
        static @NonNull NativeApiResult fromList(@NonNull List<Object> l) {
            NativeApiResult r = new NativeApiResult();
            r.nativeDeviceId = Pigeon.nonNull((String) l.get(0), "nativeDeviceId");
            r.code = Pigeon.nonNull(Pigeon.toLong(l.get(1)), "code");
            r.message = Pigeon.nonNull((String) l.get(2), "message");
            return r;
        }
    }

    /** Host API (on a background task queue, see NativePrinterApiSetup). */
    public interface NativePrinterExecuteApi {
        /**
         * Returns entries rather than a status, so the Dart side receives the native fields filled
         * in for each printer it sent.
         */
        @NonNull
        List<PrinterChannelEntry> bindNativeDevice(@NonNull List<PrinterChannelEntry> printSyncInfoList, @NonNull String traceWithLog);

        /**
         * Each call after binding takes the entry it targets plus a trace string, and answers with
         * a NativeApiResult whose code reports the outcome.
         */
        @NonNull
        NativeApiResult health(@NonNull PrinterChannelEntry printPort, @NonNull String traceWithLog);

        @NonNull
        NativeApiResult printRaw(@NonNull PrinterChannelEntry printPort, @NonNull byte[] rawData, @NonNull String traceWithLog);

        /**
         * The row list is decoded element by element by CODEC before reaching this method.
         */
        @NonNull
        NativeApiResult printRowList(@NonNull PrinterChannelEntry printPort, @NonNull List<TicketOriginRowContentEntry> printContent,
                                     @NonNull String traceWithLog);
    }

    /** Flutter API: the Dart side answers the Ali app id. */
    public static class NativePrinterFlutterApi {
        private final BinaryMessenger messenger;

        public NativePrinterFlutterApi(@NonNull BinaryMessenger messenger) {
            this.messenger = messenger;
        }

        public void getAliAbcpAppId(@NonNull Result<String> result) {
            // Sends no arguments; a reply error goes to result.error, otherwise the reply is cast
            // to String for result.success.
            Pigeon.send(messenger, CODEC, "NativePrinterFlutterApi.getAliAbcpAppId", null,
                    (value, error) -> { if (error != null) result.error(error); else result.success((String) value); });
        }
    }
}
