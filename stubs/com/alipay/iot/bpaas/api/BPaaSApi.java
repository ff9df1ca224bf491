// Stand-in for the Alipay IoT BPaaS SDK's BPaaSApi and the BPaaS service behind it: records each call, answers
// from the device state (success codes) or with what a test scripted (failure, cancel, another result).
package com.alipay.iot.bpaas.api;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.alipay.iot.bpaas.api.app.AppInfo;
import com.alipay.iot.bpaas.api.ipc.IpcChannel;
import com.alipay.iot.bpaas.api.ipc.IpcListener;
import com.alipay.iot.bpaas.api.ipc.impl.IpcCaller;
import com.alipay.iot.bpaas.api.service.BPaaSCallback;
import com.alipay.iot.bpaas.api.service.BPaaSResponse;
import com.alipay.iot.bpaas.api.service.IBPaaSApi;

import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

public class BPaaSApi implements IBPaaSApi {
    public static final String TAG = "BPaaSApi";
    private static final BPaaSApi INSTANCE = new BPaaSApi();

    /** One request received: service "init", an IPC method, or a service code, with its bundle. */
    public static final class Call {
        public final String appId;
        public final String service;
        public final Bundle params;

        Call(String appId, String service, Bundle params) {
            this.appId = appId;
            this.service = service;
            this.params = params;
        }
    }

    public final List<Call> calls = new CopyOnWriteArrayList<>();
    /** Device state: init answers onFail(initFailure) while set. */
    public volatile String initFailure;
    /** Device state: the code the customer presents (NFC cashier, face verify) and the code the scanner reads. */
    public volatile String barCode;
    public volatile String qrCode;
    /** Device state: id of the built-in printer. */
    public volatile int printerId = 1;
    private volatile boolean connected = true;
    private volatile String initedAppId;
    private final Map<String, Queue<BPaaSResponse>> scripted = new ConcurrentHashMap<>();
    private final List<IpcListener> ipcListeners = new CopyOnWriteArrayList<>();
    private final List<AppInitListener> initListeners = new CopyOnWriteArrayList<>();

    public static BPaaSApi getInstance() {
        return INSTANCE;
    }

    /** Puts the BPaaS service on the device, fresh: nothing received, nothing scripted, connected, no app inited. */
    public static BPaaSApi install(Application app) {
        INSTANCE.calls.clear();
        INSTANCE.scripted.clear();
        INSTANCE.initFailure = INSTANCE.barCode = INSTANCE.qrCode = INSTANCE.initedAppId = null;
        INSTANCE.printerId = 1;
        INSTANCE.connected = true;
        return INSTANCE;
    }

    /** The next request for service (a service code or an IPC method) gets this response. */
    public void respond(String service, BPaaSResponse response) {
        scripted.computeIfAbsent(service, k -> new ConcurrentLinkedQueue<>()).add(response);
    }

    /** A started-service response (outer 1000) whose "result" bundle holds code and the string pairs. */
    public static BPaaSResponse result(int code, String... keyValues) {
        Bundle inner = new Bundle();
        inner.putInt("code", code);
        for (int i = 0; i + 1 < keyValues.length; i += 2) inner.putString(keyValues[i], keyValues[i + 1]);
        Bundle outer = new Bundle();
        outer.putBundle("result", inner);
        return new BPaaSResponse(1000, outer, null);
    }

    /** Connects or disconnects the IPC channel, telling the listeners. */
    public void setConnected(boolean on) {
        connected = on;
        IpcChannel channel = new IpcChannel(TAG);
        for (IpcListener l : ipcListeners) {
            if (on) l.onConnected(channel);
            else l.onDisconnected(channel);
        }
    }

    public void init(Context context, String appId, String scope, Bundle params, BPaaSInitCallback callback) {
        calls.add(new Call(appId, "init", params));
        String failure = initFailure;
        if (failure != null) {
            callback.onFail(failure);
            return;
        }
        initedAppId = appId;
        callback.onSuccess();
        for (AppInitListener l : initListeners) l.onInited(new AppInfo(appId));
    }

    public void startBPaaSService(String appId, String serviceCode, Bundle params, BPaaSCallback callback) {
        calls.add(new Call(appId, serviceCode, params));
        BPaaSResponse r = next(serviceCode);
        callback.onResponse(r != null ? r : answer(serviceCode, params));
    }

    private BPaaSResponse next(String service) {
        Queue<BPaaSResponse> q = scripted.get(service);
        return q == null ? null : q.poll();
    }

    private BPaaSResponse answer(String serviceCode, Bundle params) {
        switch (serviceCode) {
            case "BPaaSNfcCashier":
                return result(1000, "extInfo", barCode == null ? "{}" : "{\"barCode\":\"" + barCode + "\"}");
            case "BPaaSNfcScanCode":
                return result(1000, "qrCode", qrCode);
            case "BPaaSSmileVerifyNonInitV1":
                return result(1000, "barCode", barCode);
            case "BPaaSPrinter":
                // queryPrinter lists the printers; printing and status answer inner 0 when done
                return "queryPrinter".equals(params.getString("operateType"))
                        ? result(1000, "extInfo", "[{\"id\":" + printerId + "}]") : result(0);
            default:
                return result(1000);
        }
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    @Override
    public String getInitedAppId() {
        return initedAppId;
    }

    @Override
    public void call(String appId, IpcCaller caller, Bundle bundle, BPaaSCallback callback) {
        Call[] got = new Call[1];
        Bundle reply = caller.sendWithoutThrow(request -> {
            got[0] = new Call(appId, request.getString("__method__"), request);
            calls.add(got[0]);
            return new Bundle();
        });
        BPaaSResponse r = got[0] == null ? null : next(got[0].service);
        callback.onResponse(r != null ? r : new BPaaSResponse(1000, reply, null));
    }

    @Override
    public void addIpcListener(IpcListener listener) {
        ipcListeners.add(listener);
    }

    @Override
    public void removeIpcListener(IpcListener listener) {
        ipcListeners.remove(listener);
    }

    @Override
    public void addAppInitedListener(AppInitListener listener) {
        initListeners.add(listener);
    }

    @Override
    public void removeAppInitedListener(AppInitListener listener) {
        initListeners.remove(listener);
    }

    @Override
    public void startService(String appId, String serviceCode, Bundle params, BPaaSCallback callback) {
        startBPaaSService(appId, serviceCode, params, callback);
    }
}
