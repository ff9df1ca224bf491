/*
 * Drives a built-in handset printer through the BPaaS printer service rather than through direct
 * device calls. syncGetPrinter fetches an app id from the Flutter side, initialises BPaaS with it,
 * queries the printer list and builds an instance from the first printer's id. Each of those
 * stages waits on a queue with a short timeout, and any failure yields null. Every print and every
 * status check is a separate startBPaaSService request keyed by that app id and printer id.
 * startPrint turns the ticket rows into a JSON array of named commands built by printCmd, sends
 * them in one request and blocks until the response arrives or ten seconds pass.
 */
package com.fenvetix.cashier.hardware.channel.devices.printer.impl.builtin.handset;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.alipay.iot.bpaas.api.BPaaSApi;
import com.alipay.iot.bpaas.api.BPaaSInitCallback;
import com.alipay.iot.bpaas.api.service.BPaaSCallback;
import com.alipay.iot.bpaas.api.service.BPaaSResponse;
import com.fenvetix.cashier.hardware.channel.HardwareChannelPlugin;
import com.fenvetix.cashier.hardware.channel.devices.printer.AbsPrinter;
import com.fenvetix.cashier.hardware.channel.devices.printer.PrinterConnectType;
import com.fenvetix.cashier.hardware.channel.devices.printer.PrinterManager;
import com.fenvetix.cashier.hardware.channel.devices.printer.PrinterProtocol;
import com.fenvetix.cashier.hardware.channel.pigeon.NativePrinterGenerated;
import com.fenvetix.cashier.hardware.channel.utils.BitmapUtil;
import com.fenvetix.cashier.hardware.channel.utils.LogUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AliHandsetAbcpPrinter extends AbsPrinter<AbsPrinter.CustomParseTicketContent> {
    /**
     * Both ids come from syncGetPrinter: the app id that BPaaS was initialised with, and the first
     * queried printer's id as a string. Every request sends them as the app id and the target.
     */
    @NonNull
    private final String aliAppId;

    @NonNull
    private final String printerId;

    public AliHandsetAbcpPrinter(@NonNull String aliAppId,@NonNull String printerId) {
        super(PrinterConnectType.BUILTIN, PrinterProtocol.CUSTOMPARSE);
        this.aliAppId = aliAppId;
        this.printerId = printerId;
    }

    @Override
    protected boolean preprocess(@Nullable CustomParseTicketContent ticketContent) {
        // Each print attempt first costs a status round trip of up to one second.
        return healthyCheck();
    }

    @NonNull
    @Override
    protected String deviceName() {
        return "碰一碰内置打印机";
    }

    @Override
    public boolean isEqual(NativePrinterGenerated.PrinterChannelEntry entry) {
        return deviceId().equals(entry.getNativeDeviceId());
    }

    @Override
    protected boolean isExist() {
        // Presence is never probed here; whether a print can go ahead rests entirely on
        // healthyCheck.
        return true;
    }

    @Override
    public void openCashBox(String cashBoxName) {
        //内置钱箱的型号都不支持
    }

    @Override
    protected void release() {
        // Only the base cleanup runs; the BPaaS session and the printer id are left untouched.
        super.release();
        LogUtil.logI(LogTag, "不支持release！");
    }

    @Override
    public final void setPrinterProtocol(@NonNull PrinterProtocol printerProtocol) {
        //do nothing!
    }

    @Override
    protected boolean healthyCheck() {
        // The BPaaS callback hands its verdict to this thread through the queue, and the first
        // value to arrive within one second is returned.
        LinkedBlockingQueue<Boolean> resultBlock = new LinkedBlockingQueue<>();
        Bundle params = new Bundle();
        String operateType = "queryPrinterStatus";
        params.putString("operateType", operateType);
        params.putString("target", printerId);
        BPaaSApi.getInstance().startBPaaSService(aliAppId, "BPaaSPrinter", params, new BPaaSCallback() {
            @Override
            public void onResponse(BPaaSResponse bPaaSResponse) {
                boolean isOk = false;
                if (bPaaSResponse != null && bPaaSResponse.getCode() == 1000) {
                    Bundle result = bPaaSResponse.getResult();
                    Bundle mapR = result.getBundle("result");
                    if (mapR != null && mapR.getInt("code") != 1000) {
                        isOk = true;
                    }
                }
                resultBlock.offer(isOk);
            }

            @Override
            public void onEvent(String s, String s1, Bundle bundle) {

            }
        });

        try {
            // A timeout or an interrupt ends the wait and returns false.
            Boolean poll = resultBlock.poll(1, TimeUnit.SECONDS);
            if (poll != null) {
                return poll;
            }
        } catch (InterruptedException ignore) {
            //ignore
        }
        return false;
    }

    @Override
    protected boolean startPrint(CustomParseTicketContent ticketContent) {
        try {
            JSONArray cmdArr = new JSONArray();
            // Commands accumulate in one JSON array in row order and go out in a single request.
            // An image row whose bitmap cannot be built adds nothing, and a null row type throws
            // and fails the whole print.
            for (NativePrinterGenerated.TicketOriginRowContentEntry row : ticketContent.ticketRows) {
                switch (row.getType().intValue()) {
                    case 0:
                        addText(cmdArr, row);
                        break;
                    case 1:
                        addImage(cmdArr, row);
                        break;

                    case 2:
                        addBarCode(cmdArr, row);
                        break;

                    case 3:
                        addQRCode(cmdArr, row);
                        break;
                    case 100:
                        // A feed count that is null, zero or negative adds nothing. For example, a
                        // count of 3 becomes addPrintAndFeedLines with args ["3"].
                        if (row.getFeedNum() == null || row.getFeedNum() <= 0) {
                            continue;
                        }
                        cmdArr.put(printCmd("addPrintAndFeedLines", SingleObjectListHelper.wrapInList(row.getFeedNum().toString())));
                        break;

                }
            }
            final LinkedBlockingQueue<Integer> block = new LinkedBlockingQueue<>();
            Bundle params = new Bundle();
            String operateType = "printer";
            params.putString("operateType", operateType);
            params.putString("target", printerId);
            // The whole command list travels as a single JSON string, for example
            // [{"cmd":"addText","args":["Total"]}].
            params.putString("cmds", cmdArr.toString());
            BPaaSApi.getInstance().startBPaaSService(aliAppId, "BPaaSPrinter", params, new BPaaSCallback() {
                @Override
                public void onResponse(BPaaSResponse bPaaSResponse) {
                    boolean isOk = false;
                    if (bPaaSResponse != null && bPaaSResponse.getCode() == 1000) {
                        Bundle result = bPaaSResponse.getResult();
                        Bundle mapR = result.getBundle("result");
                        if (mapR != null && mapR.getInt("code") != 1000) {
                            isOk = true;
                        } else {
                            //封装错误信息
                            String mapInfo = mapR == null ? "result is null2" : "code = " + mapR.getInt("code") + ", subCode = " + mapR.getString("subCode") + ", subMessage = " + mapR.getString("subMessage");
                            LogUtil.logI(LogTag, "\n打印失败: " + mapInfo);
                        }
                    } else {
                        LogUtil.logI(LogTag, "\n打印失败: " + (bPaaSResponse == null ? "未知原因!" :
                                "错误码：" + bPaaSResponse.getCode()));
                    }
                    // The verdict is mapped to 0 or -1 so the waiting thread can tell either
                    // answer apart from a timeout, which yields null.
                    block.offer(isOk ? 0 : -1);
                }

                @Override
                public void onEvent(String s, String s1, Bundle bundle) {

                }
            });
            // This waits until onResponse fires, at most 10 s; no answer counts as failed.
            Integer take = block.poll(10, TimeUnit.SECONDS);
            return take != null && take == 0;
        } catch (Exception e) {
            LogUtil.logE(LogTag, "打印失败:" + e);
            return false;
        }
    }

    /**
     * Each text row emits three commands in order: print modes, justification, then the text.
     * Because of this, every row resets the modes left over from the previous row.
     */
    private void addText(JSONArray cmdArr, NativePrinterGenerated.TicketOriginRowContentEntry originRow) {
        String boldStatus = "OFF";
        String heightStatus = "OFF";
        String widthStatus = "OFF";
        String fontStatus = "OFF";
        String align = "LEFT";

        if (originRow.getBold() != null && originRow.getBold()) {
            boldStatus = "ON";
        }
        if (originRow.getWidthNum() != null && 3L == originRow.getWidthNum()) {
            widthStatus = "ON";
        }
        if (originRow.getHeightNum() != null && 3L == originRow.getHeightNum()) {
            heightStatus = "ON";
        }
        if (originRow.getAlign() != null) {
            // The alignment is only upper-cased, never checked. For example, "center" becomes
            // "CENTER", and a null alignment keeps LEFT.
            align = originRow.getAlign().toUpperCase();
        }
        // The mode flags go in a fixed order: bold, height, width, font, and font is always OFF.
        // For example, a bold row with widthNum 3 gives [ON, OFF, ON, OFF].
        List<String> argsStr = Arrays.asList(boldStatus, heightStatus, widthStatus, fontStatus);
        cmdArr.put(printCmd("addSelectPrintModes", argsStr));
        cmdArr.put(printCmd("addSelectJustification", TextAlignList.singletonList(align)));
        cmdArr.put(printCmd("addText", TextContentList.singletonList(originRow.getText())));
    }

    private void addQRCode(JSONArray cmdArr, NativePrinterGenerated.TicketOriginRowContentEntry originRow) {
        String align = "LEFT";
        if (originRow.getAlign() != null) {
            align = originRow.getAlign().toUpperCase();
        }
        // Line feeds before and after put the QR code on lines of its own, and the data is sent
        // through the GB18030 store command.
        cmdArr.put(printCmd("addPrintAndLineFeed", new ArrayList<>()));
        cmdArr.put(printCmd("addSelectJustification", QrCodeAlignList.singletonList(align)));
        cmdArr.put(printCmd("addStoreQRCodeDataGB18030", QrCodeContentList.singletonList(originRow.getText())));
        cmdArr.put(printCmd("addPrintAndLineFeed", new ArrayList<>()));
    }

    private void addImage(JSONArray cmdArr, NativePrinterGenerated.TicketOriginRowContentEntry originRow) {
        Bitmap bitmap = BitmapUtil.getBitmap(originRow);
        // If no bitmap can be built, the image row emits nothing, not even its justification
        // command.
        if (bitmap != null) {
            String align = "LEFT";
            if (originRow.getAlign() != null) {
                align = originRow.getAlign().toUpperCase();
            }
            cmdArr.put(printCmd("addSelectJustification", ImageAlignList.singletonList(align)));
            // The bitmap is sent as a Base64 string produced by BitmapUtil, as the single argument
            // of the raster image command.
            cmdArr.put(printCmd("addRastBitImage", ImageDataList.singletonList(BitmapUtil.bitmapToBase64(bitmap))));
        }
    }

    private void addBarCode(JSONArray cmdArr, NativePrinterGenerated.TicketOriginRowContentEntry originRow) {
        String align = "LEFT";
        if (originRow.getAlign() != null) {
            align = originRow.getAlign().toUpperCase();
        }
        // The barcode is sent as CODE128 with the row text and is framed by line feeds, the same
        // way as the QR code.
        cmdArr.put(printCmd("addPrintAndLineFeed", new ArrayList<>()));
        cmdArr.put(printCmd("addSelectJustification", SingleObjectListFactory.wrapInList(align)));
        cmdArr.put(printCmd("addCODE128General", SingleObjectListBuilder.wrapInList(originRow.getText())));
        cmdArr.put(printCmd("addPrintAndLineFeed", new ArrayList<>()));
    }

    @NonNull
    private JSONObject printCmd(String cmd, List<String> args) {
        // This builds {"cmd": cmd, "args": [...]} with the arguments kept as strings in list
        // order; an empty list gives "args": []. A JSONException leaves a partly filled object
        // instead of failing the print.
        JSONObject result = new JSONObject();
        try {
            JSONArray argsJsonArray = new JSONArray();
            for (String str : args) {
                argsJsonArray.put(str);
            }
            result.put("cmd", cmd);
            result.put("args", argsJsonArray);
        } catch (JSONException ignore) {
            //ignore
        }
        return result;
    }

    @Nullable
    public static synchronized AbsPrinter<CustomParseTicketContent> syncGetPrinter(@Nullable Context context) {
        if (context == null) {
            return null;
        }
        long startTime = System.currentTimeMillis();

        AbsPrinter<CustomParseTicketContent> result = null;
        try {
            PrinterManager printerManager = HardwareChannelPlugin.getManager(PrinterManager.class);
            if (printerManager != null) {
                NativePrinterGenerated.NativePrinterFlutterApi api = printerManager.getPrinterFlutterApi();
                if (api != null) {
                    final LinkedBlockingQueue<String> appIdGetter = new LinkedBlockingQueue<>();
                    // The app id request is posted to the main looper. error offers nothing, so a
                    // failure shows up only as the one-second timeout below.
                    new Handler(Looper.getMainLooper()).post(() -> api.getAliAbcpAppId(new NativePrinterGenerated.Result<String>() {

                        @Override
                        public void success(@NonNull String aliAbcpAppId) {
                            appIdGetter.offer(aliAbcpAppId);
                        }

                        @Override
                        public void error(@NonNull Throwable error) {

                        }
                    }));
                    // An interrupt here throws into the outer catch, so the method logs it and
                    // returns null.
                    final String appId = appIdGetter.poll(1, TimeUnit.SECONDS);
                    if (!TextUtils.isEmpty(appId)) {
                        Bundle initParams = new Bundle();
                        initParams.putLong("timeout", 72000L);
                        // The same queue is reused for the init result. It is empty once the app
                        // id has been taken, so onFail offers "" and onSuccess offers the app id;
                        // the check below treats "" and a two-second timeout alike as failure.
                        BPaaSApi.getInstance().init(context, appId, "*", initParams, new BPaaSInitCallback() {
                            @Override
                            public void onFail(String s) {
                                appIdGetter.offer("");
                                LogUtil.logI(AliHandsetAbcpPrinter.class.getSimpleName(), "init exception:" + s);
                            }

                            @Override
                            public void onSuccess() {
                                LogUtil.logI(AliHandsetAbcpPrinter.class.getSimpleName(), "init Success！");
                                appIdGetter.offer(appId);
                            }
                        });
                        if (!TextUtils.isEmpty(appIdGetter.poll(2, TimeUnit.SECONDS))) {
                            Bundle params = new Bundle();
                            // queryPrinter is sent without a target, since no printer id is known
                            // yet.
                            String operateType = "queryPrinter";
                            params.putString("operateType", operateType);
                            LinkedBlockingQueue<Pair<Boolean, AbsPrinter<CustomParseTicketContent>>> blockingDeque = new LinkedBlockingQueue<>();
                            BPaaSApi.getInstance().startBPaaSService(appId, "BPaaSPrinter", params, new BPaaSCallback() {
                                @Override
                                public void onResponse(BPaaSResponse bPaaSResponse) {

                                    int responseCode = -1;
                                    // A null response leaves responseCode at -1, so it fails the
                                    // check below.
                                    if (null != bPaaSResponse) {
                                        responseCode = bPaaSResponse.getCode();
                                    }
                                    LogUtil.logI(AliHandsetAbcpPrinter.class.getSimpleName(), "queryPrinter : " + (1000 == responseCode));
                                    if (1000 == responseCode) {
                                        Bundle result = bPaaSResponse.getResult();
                                        Bundle mapR = result.getBundle("result");
                                        // The query succeeds only if the nested code equals 1000
                                        // and extInfo holds a non-empty JSON array of printers.
                                        if (mapR != null && mapR.getInt("code") == 1000) {
                                            String intent = mapR.getString("extInfo");
                                            if (!TextUtils.isEmpty(intent)) {
                                                JSONArray retArr;
                                                try {
                                                    retArr = new JSONArray(intent);
                                                    if (retArr.length() > 0) {
                                                        // Only the first entry is used, and its integer id
                                                        // becomes the printer id. For example, extInfo
                                                        // [{"id":7},{"id":9}] yields printer "7". An empty
                                                        // array, invalid JSON or a missing id offers
                                                        // nothing.
                                                        int id = retArr.getJSONObject(0).getInt("id");
                                                        blockingDeque.offer(new Pair<>(true, new AliHandsetAbcpPrinter(appId, id + "")));
                                                    }
                                                } catch (JSONException ignore) {

                                                }
                                            }
                                        }
                                    }
                                }

                                @Override
                                public void onEvent(String s, String s1, Bundle bundle) {

                                }
                            });
                            try {
                                // Nothing is offered on a failed query, so each failure costs the
                                // full two-second wait before null is returned.
                                Pair<Boolean, AbsPrinter<CustomParseTicketContent>> res = blockingDeque.poll(2, TimeUnit.SECONDS);
                                if (res != null && res.first) {
                                    if (res.second != null) {
                                        result = res.second;
                                    }
                                }
                            } catch (InterruptedException ignore) {

                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // An exception at any stage ends the lookup with null instead of propagating.
            LogUtil.logI(AliHandsetAbcpPrinter.class.getSimpleName(), "syncInit exception: " + e);
        }
        LogUtil.logI(AliHandsetAbcpPrinter.class.getSimpleName(), "syncInit end: " + (result != null) + "  " + "t:" +
                (System.currentTimeMillis() - startTime));
        return result;
    }
}
