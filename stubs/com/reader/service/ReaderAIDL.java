// Stand-in for the Telpo reader SDK's ReaderAIDL and the reader service behind it: binds to the service,
// polls for the card a test placed, records the APDUs and closes, answering the card's scripted reply.
package com.reader.service;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;

import host.Devices;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReaderAIDL {
    public static final String PACKAGE = "com.reader.service";
    public static final String ACTION = "com.reader.service.action";

    public static ReaderAIDL INSTANCE = new ReaderAIDL();

    /** Scripts: bind refused while false; a card on the reader while cardPresent; the card's answer in hex. */
    public volatile boolean bindOk = true;
    public volatile boolean cardPresent;
    public volatile String cardReply = "";
    /** Recorded: APDUs sent, polls made, closes. */
    public final List<byte[]> commands = new CopyOnWriteArrayList<>();
    public volatile int polls;
    public volatile int closes;

    /** Puts the reader service on the device (one service for the action), fresh: no card, nothing recorded. */
    public static ReaderAIDL install(Application app) {
        Devices.install(app, PACKAGE, ACTION, new Binder());
        return INSTANCE = new ReaderAIDL();
    }

    public void register(Context context, IReaderSdkListener listener) {
        boolean bound = bindOk && context.bindService(new Intent(ACTION).setPackage(PACKAGE), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                listener.onBindResult(true);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        if (!bound) {
            listener.onBindResult(false);
        }
    }

    /** {"code":0} when a card is on the reader, else {"code":1} after the timeout. */
    public String nfc_PollOnMifareCard(int timeoutMs) {
        polls++;
        if (!cardPresent) {
            try {
                Thread.sleep(timeoutMs);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return cardPresent ? "{\"code\":0}" : "{\"code\":1}";
    }

    public String nfc_sendPdu(byte[] apdu) {
        commands.add(apdu);
        return cardReply;
    }

    public void nfc_Close() {
        closes++;
    }
}
