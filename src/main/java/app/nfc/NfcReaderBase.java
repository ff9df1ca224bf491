/*
 * Holds the state shared by the NFC readers behind the generated NfcApi: the activity, a timeout
 * in milliseconds, and the card handler installed for the current read. It also builds every
 * response, and leaves dispatch, intent handling, cancellation and closing to subclasses.
 */
package app.nfc;

import app.card.CardHandler;

import android.app.Activity;
import android.content.Intent;

import com.lklbox.hardware.device.nfc.hardware_device_nfc.pigeon.NfcGenerated;

public abstract class NfcReaderBase implements NfcGenerated.NfcApi {
    /**
     * Uses the runtime subclass's simple name, so log lines name the concrete reader.
     */
    public String tag = getClass().getSimpleName();


    private final Activity activity;
    private final int timeout;
    /**
     * Replaced by each read and null before the first one, in which case
     * ForegroundNfcReader.handleIntent ignores intents.
     */
    private CardHandler currentHandler;
    NfcReaderBase(Activity activity, int timeout) {
        this.activity = activity;
        this.timeout=timeout;
    }

    public Activity getActivity() {
        return activity;
    }

    public CardHandler getHandler() {
        return currentHandler;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setHandler(CardHandler handler) {
        this.currentHandler = handler;
    }

    /**
     * The int code is widened to long, and data becomes the response details.
     */
    public static NfcGenerated.NfcResponse buildResult(int code, String data, String message) {
        return new NfcGenerated.NfcResponse.NfcResponseBuilder().setCode((long) code).setDetails(data).setMessage(message).build();
    }

    /**
     * 检测读卡器是否存在或者可用
     */
    abstract public boolean isAvailable();

    /**
     * 关闭读卡器,结束所有流程
     */
    abstract public void close();

    public abstract void cancelRead();

    abstract public void stopListening();

    abstract public boolean enableDispatch();

    abstract public boolean handleIntent(Intent intent);
}
