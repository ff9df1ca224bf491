/*
 * Reads an NFC card through Android foreground dispatch. A read method installs a card handler,
 * posts dispatch enabling to the main thread, then blocks on a one-slot queue until a response is
 * offered or the timeout expires. A response comes from handleIntent, from cancelRead, or from a
 * failed dispatch setup. handleIntent passes the delivered intent to the installed handler and
 * offers what it returns. close posts to the main thread to disable dispatch and clear the queue.
 * The read methods must run off the main thread, because they block while the main thread enables
 * dispatch.
 */
package app.nfc;

import app.card.CardHandler;
import app.card.CardReadCommand;
import app.card.IntentCardHandler;

import app.apdu.IntentApduParser;

import app.settings.CardReadSettings;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.tech.IsoDep;
import android.os.Handler;
import android.os.Looper;

import app.device.Logger;

import com.example.flutter_scaffold.LogLevel;
import com.lklbox.hardware.device.nfc.hardware_device_nfc.pigeon.NfcGenerated;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class ForegroundNfcReader extends NfcReaderBase {


    /**
     * Capacity one: the first response offered wins, and later offers return false and are
     * dropped. For example, a cancelRead after a card result is ignored.
     */
    private final BlockingQueue resultQueue = new LinkedBlockingQueue(1);

    /**
     * Nothing here resets this flag, so after the first pay-code read, every later dispatch from
     * this instance matches only IsoDep tags.
     */
    private boolean readStarted = false;


    public ForegroundNfcReader(Activity activity, int timeout) {
        super(activity, timeout);
    }


    @Override
    public NfcGenerated.NfcResponse getECnyHardWalletPayCode(Long number, String code, String cardId) {
        // Set before the post, because the posted failReadIfUnavailable reads it through
        // enableDispatch on the main thread.
        readStarted = true;
        //将currentHandler设置为CardReadCommand
        setHandler(new CardReadCommand(number, code));
        //开始转发流程,失败则返回错误
        new Handler(Looper.getMainLooper()).post(this::failReadIfUnavailable);
        // Returned as is if the wait is interrupted; the interrupt is only logged.
        NfcGenerated.NfcResponse response = buildResult(-1, null, "未识别的刷卡机器！");
        try {
            // Waits up to getTimeout() milliseconds; null means nothing was offered in time.
            response = (NfcGenerated.NfcResponse) resultQueue.poll(getTimeout(), TimeUnit.MILLISECONDS);
            if (null == response) {
                response = buildResult(-1, null, "数据获取超时！");
            }
        } catch (InterruptedException e) {
            Logger.log(LogLevel.i, tag, "数据获取超时");
        }
        // close only posts the release, so the queue is cleared later on the main thread, after
        // this response has been taken.
        close();
        return response;
    }

    @Override
    public NfcGenerated.NfcResponse getIcIdCardNumber(String deviceName) {
        //将currentHandler设置为IntentCardHandler
        setHandler(new IntentCardHandler());
        //开始转发流程,失败则返回错误
        new Handler(Looper.getMainLooper()).post(this::failPollIfUnavailable);
        // Same wait, timeout and interrupt handling as the pay-code read, but the tech list stays
        // unrestricted unless a pay-code read has run before.
        NfcGenerated.NfcResponse response = buildResult(-1, null, "未识别的刷卡机器！");
        try {
            response = (NfcGenerated.NfcResponse) resultQueue.poll(getTimeout(), TimeUnit.MILLISECONDS);
            if (null == response) {
                response = buildResult(-1, null, "数据获取超时！");
            }
        } catch (InterruptedException e) {
            Logger.log(LogLevel.i, tag, "数据获取超时");
        }
        close();
        return response;
    }
    @Override
    public void close() {
        // Posted because foreground dispatch has to be toggled on the main thread.
        new Handler(Looper.getMainLooper()).post(this::releaseDispatch);
    }

    private void releaseDispatch() {
        stopListening();
        // Drops any response that arrived after the read returned, so the next read cannot pick up
        // a stale one.
        resultQueue.clear();
        Logger.log(LogLevel.i, tag, "close!");
    }

    private void failReadIfUnavailable() {
        // Fails when there is no adapter or the filter cannot be built. The error is then offered
        // so the waiting read returns at once instead of timing out.
        if (!enableDispatch()) {
            resultQueue.offer(buildResult(-1, null, "未识别的刷卡机器！"));
        }
    }

    private void failPollIfUnavailable() {
        if (!enableDispatch()) {
            resultQueue.offer(buildResult(-1, null, "未识别的刷卡机器！"));
        }
    }

    @Override
    public boolean isAvailable() {
        NfcAdapter adapter = getNfcAdapter();
        if (adapter == null) {
            return false;
        }
        // An adapter that is present but switched off counts as unavailable.
        return adapter.isEnabled();
    }

    private NfcAdapter getNfcAdapter() {
        return NfcAdapter.getDefaultAdapter(getActivity());
    }

    @Override
    public void cancelRead() {
        // Code -2 marks a cancellation, apart from the -1 errors. It is ignored if a response is
        // already queued.
        resultQueue.offer(buildResult(-2, null, "取消读取！"));
        close();
    }

    @Override
    public void stopListening() {
        NfcAdapter adapter = getNfcAdapter();
        if (adapter != null) {
            Logger.log(LogLevel.i, tag, "disableForegroundDispatch!");
            adapter.disableForegroundDispatch(getActivity());
            return;
        }
    }

    @Override
    public boolean enableDispatch() {
        return enableForegroundDispatch(readStarted);
    }

    @Override
    public boolean handleIntent(Intent intent) {
        // 处理Android的NFC intent, 输出处理结果
        CardHandler handler = getHandler();
        // With no handler installed, false is returned and the intent is left to the caller.
        if (handler != null) {
            NfcGenerated.NfcResponse response = buildResult(-1, null, "未识别的刷卡机器！");
            // An IntentCardHandler reads straight from the intent, with fresh default settings on
            // every call.
            if (handler instanceof IntentCardHandler) {
                IntentCardHandler intentCardHandler = (IntentCardHandler) handler;
                //设置读卡配置
                CardReadSettings settings = new CardReadSettings();
                intentCardHandler.setSettings(settings);
                response = handler.readFromIntent(intent);
            } else if (handler instanceof CardReadCommand) {
                // Parse or read failures are logged and the default -1 response is still offered,
                // so the waiting read gets an error instead of a timeout.
                try {
                    IntentApduParser parser = new IntentApduParser(intent);
                    parser.setTimeout(getTimeout());
                    response = handler.readCard(parser);
                    parser.close();
                } catch (Exception e) {
                    Logger.log(LogLevel.e, tag, "数据解析失败：" + e);
                }
            }
            //输出处理结果
            resultQueue.offer(response);
            return true;
        }
        return false;
    }
    private boolean enableForegroundDispatch(boolean useIsoDep) {
        //获取NfcAdapter
        NfcAdapter adapter = getNfcAdapter();
        if (null == adapter) {
            return false;
        }
        //创建PendingIntent
        Intent realSelfActivityIntent = new Intent(getActivity(), getActivity().getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // FLAG_MUTABLE lets the system add the tag extras to this intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(getActivity(), 0, realSelfActivityIntent, PendingIntent.FLAG_MUTABLE);

        //创建filter
        IntentFilter filter = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
        //设置filter
        filter.addCategory("android.intent.category.DEFAULT");
        try {
            // Matches NDEF messages of any MIME type; a rejected type aborts setup with false.
            filter.addDataType("*/*");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            Logger.log(LogLevel.i, tag, "filter exception");
            return false;
        }
        IntentFilter[] intentFilters = new IntentFilter[]{
                filter,
                new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED),
                new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED)
        };
        // 读卡时只匹配IsoDep
        String[][] techLists = useIsoDep ? new String[][]{{IsoDep.class.getName()}} : null;
        adapter.enableForegroundDispatch(getActivity(), pendingIntent, intentFilters, techLists);
        return true;
    }

}
