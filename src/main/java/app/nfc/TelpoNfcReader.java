/*
 * Reads pay codes through an external reader service instead of Android intent dispatch. Each read
 * clears cancellation and binds the service: it starts the service, registers a listener 200 ms
 * later on the main thread, and waits up to 4 s for the callback. It then polls for a card in 1200
 * ms slices and runs a CardReadCommand whose APDUs go through transceiveApdu. isAvailable has to
 * succeed first, because it is what assigns readerService. ID reads, dispatch and intents are not
 * supported.
 */
package app.nfc;

import app.apdu.ReaderSessionHandler;
import app.card.CardReadCommand;
import app.util.HexCodec;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import app.device.Logger;

import com.example.flutter_scaffold.LogLevel;
import com.lklbox.hardware.device.nfc.hardware_device_nfc.pigeon.NfcGenerated;
import com.reader.service.ReaderAIDL;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class TelpoNfcReader extends NfcReaderBase {

    /**
     * Null until isAvailable finds the service; binding, closing and APDU exchange use it without
     * a null check.
     */
    ReaderAIDL readerService;
    /**
     * Volatile because cancelRead sets it from another thread while pollMifareCard loops.
     */
    volatile boolean cancelled = false;

    public TelpoNfcReader(Activity activity, int timeout) {
        super(activity, timeout);
    }

    private void registerListener(BlockingQueue resultQueue) {
        readerService.register(getActivity(), new ReaderSdkListener(this, resultQueue));
    }

    private void bindService(BlockingQueue resultQueue) {
        Intent intent = new Intent();
        intent.setAction("com.reader.service.action");
        intent.setPackage("com.reader.service");
        getActivity().startService(intent);
        // Registration runs on the main thread, 200 ms after startService.
        new Handler(Looper.getMainLooper()).postDelayed(() -> registerListener(resultQueue), 200);
    }

    public boolean bindReader() {
        //创建结果队列
        BlockingQueue resultQueue = new LinkedBlockingQueue(1);
        new Handler(Looper.getMainLooper()).post(() -> bindService(resultQueue));
        try {
            //等待4秒
            Boolean bindResult = (Boolean) resultQueue.poll(4L, TimeUnit.SECONDS);
            if (bindResult != null) {
                logOnMainThread(LogLevel.i, "TelpoK80Nfc", "绑定是否成功：" + bindResult);
                return bindResult;
            }
            logOnMainThread(LogLevel.i, "TelpoK80Nfc", "绑定超时!");
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return false;
    }


    private static void logDirect(LogLevel logLevel, String tag, String message) {
        Logger.log(logLevel, tag, message);
    }

    private void logOnMainThread(LogLevel logLevel, String tag, String message) {
        new Handler(Looper.getMainLooper()).post(() -> logDirect(logLevel, tag, message));
    }

    private static void sleepExactly(int mills) {
        try {
            Thread.sleep(mills);
        } catch (InterruptedException e) {
            // Interruption is rethrown unchecked, which aborts the read that called it.
            throw new RuntimeException(e);
        }
    }

    public byte[] transceiveApdu(byte[] apduCommand) {
        String sendPduResult = readerService.nfc_sendPdu(apduCommand);
        logOnMainThread(LogLevel.i, "TelpoK80Nfc", "send apdu:" + HexCodec.toHex(apduCommand) + "   resp:" + sendPduResult);
        byte[] respData;
        // A null or empty reply becomes an empty array instead of a parse of nothing.
        if (TextUtils.isEmpty(sendPduResult)) {
            respData = new byte[0];
        } else {
            respData = HexCodec.fromHex(sendPduResult);
        }
        return respData;
    }

    private boolean pollMifareCard(int timeout) {
        // Counts requested slices, not elapsed time. For example, with a timeout of 5000 polls
        // start at 0, 1200, 2400, 3600 and 4800, so five polls can take up to 6000 ms.
        // Cancellation is checked only between polls.
        int deadLine = 0;
        boolean cardPiccStatus = false;
        while (deadLine < timeout && !cancelled) {
            int thisTimeout = 1200;
            deadLine += thisTimeout;
            String pollResult = readerService.nfc_PollOnMifareCard(thisTimeout);
            try {
                JSONObject jsonObject = new JSONObject(pollResult);
                int nRet = jsonObject.getInt("code");
                if (nRet == 0) {
                    cardPiccStatus = true;
                } else {
                    cardPiccStatus = false;
                }
            } catch (JSONException ignore) {
            }
            if (cardPiccStatus) {
                break;
            }
        }
        return cardPiccStatus;
    }

    @Override
    public NfcGenerated.NfcResponse getECnyHardWalletPayCode(Long deviceType,
                                                             String deviceCode,
                                                             String extraConfig) {
        NfcGenerated.NfcResponse result = buildResult(-1, null, "未识别的刷卡机器！");
        // Cleared at the start so that a cancel aimed at an earlier read does not stop this one.
        cancelled = false;
        long bindStartTime = System.currentTimeMillis();
        boolean bindResult = bindReader();
        long bindCost = System.currentTimeMillis() - bindStartTime;
        logOnMainThread(LogLevel.i, tag, "绑定状态：" + bindResult + "   绑定耗时：" + (bindCost));

        if (bindResult) {
            // Bind time is taken out of the budget; a budget of zero or less falls back to 10000
            // ms. For example, a timeout of 3000 with a bind taking 3500 gives -500, so 10000 is
            // used.
            int realTimeOut = (int) (getTimeout() - bindCost);
            realTimeOut = realTimeOut > 0 ? realTimeOut : 10000;
            boolean findCard = pollMifareCard(realTimeOut);
            if (findCard) {
                // Waits 200 ms after detection before the first APDU.
                sleepExactly(200);
                result = new CardReadCommand(deviceType, deviceCode).readCard(new ReaderSessionHandler(this));
            } else {
                logOnMainThread(LogLevel.i, tag, "查卡超时！");
            }
        }
        // Runs whether or not binding or polling succeeded.
        close();
        return result;
    }


    @Override
    public NfcGenerated.NfcResponse getIcIdCardNumber(String nfcName) {
        return buildResult(-1, null, "暂不支持id获取");
    }


    @Override
    public void close() {
        readerService.nfc_Close();
        logOnMainThread(LogLevel.i, tag, "nfc close!");
    }


    @Override
    public boolean isAvailable() {
        boolean available = false;
        try {
            Intent intent = new Intent();
            intent.setAction("com.reader.service.action");
            intent.setPackage("com.reader.service");
            List<ResolveInfo> rList = getActivity().getPackageManager().queryIntentServices(intent, 0);
            // Exactly one matching service must exist; none or several means unavailable.
            available = rList.size() == 1;
        } catch (Exception ignored) {
        }
        logOnMainThread(LogLevel.i, tag, "是否找到天波nfc-aidl:" + available);
        if (available) {
            try {
                // SDK不可用时获取单例会抛出Error
                readerService = ReaderAIDL.INSTANCE;
            } catch (Error e) {
                // Catching Error, not Exception, is what covers the singleton failure.
                available = false;
            }
        }
        return available;
    }

    @Override
    public void cancelRead() {
        // cancelled is cleared when the next pay-code read starts, so only the running read stops.
        cancelled = true;
        // close is called from the cancelling thread and may run while the read thread is still
        // polling or exchanging APDUs.
        close();
    }

    /**
     * No dispatch is used, so there is nothing to stop, enableDispatch reports false, and
     * handleIntent never consumes an intent.
     */
    @Override
    public void stopListening() {
    }

    @Override
    public boolean enableDispatch() {
        return false;
    }

    @Override
    public boolean handleIntent(Intent intent) {
        return false;
    }
}
