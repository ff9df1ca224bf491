/*
 * Keeps a process-wide registry of topic subscriptions, delivers pushed events to their callbacks,
 * and mirrors the registry to the remote service. subscribe adds entries and unsubscribe only
 * flags them; both then call syncSubscribeInfo. The sync also runs when the IPC channel connects
 * or an app finishes init. It sends one "subscribe" request per executor with the current topic
 * list and purges flagged entries. Nothing is sent until setBPaaSApi supplies an API that is
 * connected and has an inited appId.
 */
package com.alipay.iot.bpaas.api.manager;

import android.os.Bundle;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.JSON;
import com.alipay.iot.bpaas.api.BPaaSApi;
import com.alipay.iot.bpaas.api.app.AppInfo;
import com.alipay.iot.bpaas.api.ipc.IpcChannel;
import com.alipay.iot.bpaas.api.ipc.IpcListener;
import com.alipay.iot.bpaas.api.ipc.impl.CallType;
import com.alipay.iot.bpaas.api.ipc.impl.IpcCaller;
import com.alipay.iot.bpaas.api.log.Log;
import com.alipay.iot.bpaas.api.service.BPaaSCallback;
import com.alipay.iot.bpaas.api.service.BPaaSResponse;
import com.alipay.iot.bpaas.api.service.EventCallback;
import com.alipay.iot.bpaas.api.service.IBPaaSApi;
import com.alipay.iot.bpaas.api.service.ISubscriberManager;
import com.alipay.iot.bpaas.api.utils.BPaaSUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * bpaas推送功能管理类
 */

public final class SubscriberManager implements ISubscriberManager, IpcListener, IBPaaSApi.AppInitListener {

    private static final String TAG = BPaaSApi.TAG + ":SubscriberManager";
    private static final SubscriberManager SUBSCRIBER_MANAGER = new SubscriberManager();
    /**
     * Maps each topic to its subscriptions, possibly several per topic and per app. Its own
     * monitor guards it and is taken by push, subscribe, unsubscribe and sync.
     */
    private final Map<String, List<SubscribeInfo>> mSubscriberMap = new HashMap<>();
    /**
     * Set only through setBPaaSApi; while null, sync and connect handling do nothing beyond
     * logging.
     */
    private IBPaaSApi mBPaaSApi;

    private SubscriberManager() {
    }

    public static ISubscriberManager getInstance() {
        return SUBSCRIBER_MANAGER;
    }

    private void syncSubscribeInfo() {
        // The field is read once into a local, so the checks and the calls below all use the same
        // API even if setBPaaSApi replaces it meanwhile.
        IBPaaSApi bPaaSApi = mBPaaSApi;
        if (bPaaSApi == null) {
            Log.w(TAG, "syncSubscribeInfo fail, api null");
            return;
        }
        if (!bPaaSApi.isConnected()) {
            Log.w(TAG, "syncSubscribeInfo fail, not connect");
            return;
        }
        String appId = bPaaSApi.getInitedAppId();
        if (appId == null) {
            Log.w(TAG, "syncSubscribeInfo fail, appId null");
            return;
        }
        // Entries are deduplicated by topic, executor and removal flag, and the last one wins.
        // Example: apps A and B both subscribing "t" with no executor share the key "t::false", so
        // a single object for "t" is sent, carrying B's extra.
        Map<String, SubscribeInfo> infoMap = new HashMap<>(mSubscriberMap.size());
        synchronized (mSubscriberMap) {
            Collection<List<SubscribeInfo>> lists = mSubscriberMap.values();
            for (List<SubscribeInfo> list : lists) {
                if (list == null) {
                    continue;
                }
                for (Iterator<SubscribeInfo> iterator = list.iterator(); iterator.hasNext(); ) {
                    SubscribeInfo item = iterator.next();
                    if (item == null) {
                        Log.w(TAG, "syncSubscribeInfo remove null");
                        iterator.remove();
                        continue;
                    }
                    String keyS = item.topic + ":" + item.executor + ":" + item.markRemove;
                    if (infoMap.containsKey(keyS)) {
                        Log.i(TAG, "syncSubscribeInfo has same " + item);
                    }
                    infoMap.put(keyS, item);
                    // Flagged entries are purged from the live list here. They were put in infoMap
                    // first, so their executor still gets a request below.
                    if (item.markRemove) {
                        Log.i(TAG, "syncSubscribeInfo markRemove " + item);
                        iterator.remove();
                    }
                }
            }
        }

        Map<String, JSONArray> executorArray = new HashMap<>(2);
        Collection<SubscribeInfo> infoList = infoMap.values();
        for (SubscribeInfo info : infoList) {
            // A null executor is grouped and sent as "".
            String executor = info.executor == null ? "" : info.executor;
            JSONArray array = executorArray.get(executor);
            // The executor's array is created before the removal check. An executor whose only
            // entries were flagged therefore still gets a request, carrying an empty list.
            if (array == null) {
                array = new JSONArray();
                executorArray.put(executor, array);
            }
            if (info.markRemove) {
                continue;
            }
            try {
                // Each subscription's extra Bundle is converted to JSON and sent as a string under
                // "extInfo". A conversion failure drops only that entry from the array.
                JSON json = BPaaSUtils.bundle2Json(info.extra);
                JSONObject object = new JSONObject();
                object.put("topic", info.topic);
                object.put("executor", executor);
                if (json != null) {
                    object.put("extInfo", json.toJSONString());
                }
                array.add(object);
            } catch (Throwable e) {
                Log.w(TAG, "json format error", e);
            }
        }
        Set<String> executors = executorArray.keySet();
        for (final String executor : executors) {
            JSONArray array = executorArray.get(executor);
            if (array == null) {
                continue;
            }
            String subscribeInfo = array.toJSONString();
            Log.i(TAG, "start syncSubscribeInfo executor=" + executor + "; appId=" + appId + "; size=" + array.size() + "; subscribeInfo=" + subscribeInfo);
            Bundle bundle = new Bundle();
            bundle.putString("subscribeInfo", subscribeInfo);
            bundle.putString("executor", executor);
            // The same bundle goes both into the request's "__extra__" entry and as the separate
            // bundle argument of call.
            IpcCaller build = IpcCaller.Builder.create(CallType.TYPE_REQUEST, "subscribe")
                    .setAppId(appId)
                    .setExtra(bundle)
                    .build();
            // The response code is only logged; nothing here retries a failed sync, so the next
            // trigger re-sends the whole registry.
            bPaaSApi.call(appId, build, bundle, new BPaaSCallback() {
                @Override
                public void onEvent(String s, String s1, Bundle bundle) {
                }

                @Override
                public void onResponse(BPaaSResponse bPaaSResponse) {
                    Log.i(TAG, "syncSubscribeInfo end appId=" + appId + "; code=" + bPaaSResponse.getCode());
                }
            });
        }
    }

    @Override
    public void onConnected(IpcChannel channel) {
        // Before any app is inited there is no appId to sync under, so a connect only logs;
        // onInited runs the sync later.
        if (mBPaaSApi == null || mBPaaSApi.getInitedAppId() == null) {
            Log.i(TAG, "onConnected channel ignore sync subscribe info " + channel);
        } else {
            Log.i(TAG, "onConnected channel " + channel);
            syncSubscribeInfo();
        }
    }

    /**
     * Failure and disconnect need no action here; the next onConnected re-sends every current
     * subscription.
     */
    @Override
    public void onConnectionFailed(IpcChannel channel) {

    }

    @Override
    public void onDisconnected(IpcChannel channel) {

    }

    @Override
    public void onInited(AppInfo appInfo) {
        Log.i(TAG, "onInited appId=" + (appInfo != null ? appInfo.appId : null));
        syncSubscribeInfo();
    }

    @Override
    public void push(final String topic, final String executor, final Bundle data) {
        // Pushes with an empty topic are dropped before the lock is taken.
        if (TextUtils.isEmpty(topic)) {
            Log.w(TAG, "receive push fail, topic is empty");
            return;
        }
        // Callbacks run on the pushing thread while the map lock is held. A slow callback
        // therefore delays subscribe, unsubscribe and sync. The loop walks a copy, so a callback
        // may subscribe or unsubscribe; entries flagged for removal get no more events.
        synchronized (mSubscriberMap) {
            final List<SubscribeInfo> list = mSubscriberMap.get(topic);
            if (list != null) {
                for (SubscribeInfo info : new ArrayList<>(list)) {
                    EventCallback callback = info.callback;
                    if (callback != null && !info.markRemove) {
                        callback.onEvent(topic, executor, data);
                    }
                }
                // The logged size also counts flagged entries that have not yet been purged by a
                // sync.
                Log.w(TAG, "receive push end, size " + list.size());
            } else {
                Log.w(TAG, "receive push fail, no subscriber");
            }
        }
    }

    @Override
    public synchronized void setBPaaSApi(IBPaaSApi bPaaSApi) {
        // Setting the same API again is a no-op, so listeners are never registered twice on it.
        // Switching moves both listeners from the old API to the new one.
        if (mBPaaSApi == bPaaSApi) {
            return;
        }
        if (mBPaaSApi != null) {
            mBPaaSApi.removeIpcListener(this);
            mBPaaSApi.removeAppInitedListener(this);
        }
        this.mBPaaSApi = bPaaSApi;
        if (bPaaSApi != null) {
            bPaaSApi.addIpcListener(this);
            bPaaSApi.addAppInitedListener(this);
        }
    }

    @Override
    public void subscribe(String appId, String topic, Bundle subInfo, EventCallback callback) {
        if (TextUtils.isEmpty(appId)) {
            Log.w(TAG, "subscribe fail, appId is empty");
            return;
        }
        if (TextUtils.isEmpty(topic)) {
            Log.w(TAG, "subscribe fail, topic is empty");
            return;
        }
        if (callback == null) {
            Log.w(TAG, "subscribe fail, callback is null");
            return;
        }
        // The executor is the "bpaasExecutor" string in subInfo; a null subInfo, a missing key or
        // a read error all give "".
        String bpaasExecutor = null;
        try {
            bpaasExecutor = subInfo == null ? null : subInfo.getString("bpaasExecutor");
        } catch (Throwable e) {
            Log.w(TAG, "subscribe get executor error", e);
        }
        bpaasExecutor = bpaasExecutor == null ? "" : bpaasExecutor;
        synchronized (mSubscriberMap) {
            List<SubscribeInfo> list = mSubscriberMap.get(topic);
            // Subscribe calls are not merged here. Each call appends another entry, and each of
            // those entries' callbacks receives every push for the topic.
            if (list == null) {
                list = new ArrayList<>();
                mSubscriberMap.put(topic, list);
            }
            SubscribeInfo subscribeInfo = new SubscribeInfo(topic, appId, bpaasExecutor, subInfo, callback);
            list.add(subscribeInfo);
        }
        Log.i(TAG, "subscribe appId=" + appId + "; topic=" + topic + "; executor=" + bpaasExecutor);
        // Every subscribe triggers a full sync of all topics, not only the new one.
        syncSubscribeInfo();
    }

    @Override
    public void unsubscribe(String appId, String topic) {
        if (TextUtils.isEmpty(appId)) {
            Log.w(TAG, "unsubscribe fail, appId is empty");
            return;
        }
        if (TextUtils.isEmpty(topic)) {
            Log.w(TAG, "unsubscribe fail, topic is empty");
            return;
        }
        boolean ret = false;
        synchronized (mSubscriberMap) {
            List<SubscribeInfo> list = mSubscriberMap.get(topic);
            if (list != null) {
                // Only the first unflagged entry for this appId is flagged per call, so an app
                // that subscribed twice needs two unsubscribes. The entry stays in the list until
                // the next sync purges it, and push skips it meanwhile.
                for (SubscribeInfo info : list) {
                    if (TextUtils.equals(info.appId, appId) && !info.markRemove) {
                        info.markRemove = true;
                        ret = true;
                        break;
                    }
                }
            }
            // The topic key is removed only when its list holds no entries, which happens only
            // after earlier syncs have purged every one.
            if (list == null || list.isEmpty()) {
                mSubscriberMap.remove(topic);
            }
        }
        Log.i(TAG, "unsubscribe appId=" + appId + "; topic=" + topic + "; ret=" + ret);
        // When nothing matched there is nothing new to tell the remote side, so no sync is sent.
        if (ret) {
            syncSubscribeInfo();
        }
    }

    /**
     * One registration. markRemove is its only mutable field and is read and written under the
     * map's lock.
     */
    private static class SubscribeInfo {
        final String topic;
        final String appId;
        final Bundle extra;
        final EventCallback callback;
        final String executor;
        boolean markRemove;

        SubscribeInfo(String topic, String appId, String executor, Bundle extra, EventCallback callback) {
            this.topic = topic;
            this.appId = appId;
            this.extra = extra;
            this.callback = callback;
            this.executor = executor;
        }

        @Override
        public String toString() {
            // The text omits extra and callback and is used only in log lines.
            return "SubscribeInfo{" +
                    "topic='" + topic + '\'' +
                    ", appId='" + appId + '\'' +
                    ", executor='" + executor + '\'' +
                    '}';
        }
    }
}
