/*
 * Exercises pieces of the BPaaS client layer under Robolectric against a BPaaSApi installed on the
 * test application, which records each outgoing call with its service name and params bundle and
 * lets a test toggle the connection or preset a service's response. Tests cover subscription
 * syncing and push delivery in the subscriber manager, how IpcCaller builds its bundle, the booth
 * transaction tasks and booth view lifecycle, two logging facades, GeneralResponse parceling and
 * the service SDK version gate. Several parts are singletons, so some tests put their state back
 * in finally blocks.
 */
package com.alipay.iot.bpaas.api.ipc.impl;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Parcel;
import android.os.RemoteException;
import android.widget.FrameLayout;


import com.alibaba.fastjson.JSON;
import com.alipay.iot.app.booth.content.ContentServiceTransactionTask;
import com.alipay.iot.app.booth.module.BoothServiceTransactionTask;
import com.alipay.iot.app.booth.module.BpaasBoothView;
import com.alipay.iot.bpaas.api.BPaaSApi;
import com.alipay.iot.bpaas.api.asynctask.AsyncTaskExecutor;
import com.alipay.iot.bpaas.api.component.ComponentFactory;
import com.alipay.iot.bpaas.api.log.Log;
import com.alipay.iot.bpaas.api.log.Logger;
import com.alipay.iot.bpaas.api.manager.SubscriberManager;
import com.alipay.iot.bpaas.api.service.BPaaSCallback;
import com.alipay.iot.bpaas.api.service.BPaaSResponse;
import com.alipay.iot.bpaas.api.service.ISubscriberManager;
import com.alipay.zoloz.smile2pay.general.GeneralCallback;
import com.alipay.zoloz.smile2pay.general.GeneralResponse;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

@RunWith(RobolectricTestRunner.class)
public class AlipaySdkPartsTest {
    private Application app;
    /**
     * Installed again in setUp before every test; its calls list, in send order, is what most
     * assertions read.
     */
    private BPaaSApi bpaas;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        bpaas = BPaaSApi.install(app);
    }

    /**
     * Service names of the recorded calls in send order, so a whole sequence can be compared at
     * once.
     */
    private List<String> services() {
        List<String> s = new ArrayList<>();
        for (BPaaSApi.Call c : bpaas.calls) s.add(c.service);
        return s;
    }

    /**
     * Reads the JSON text that a subscribe sync carries under its extra bundle.
     */
    private static String subscribeInfo(BPaaSApi.Call c) {
        return c.params.getBundle("__extra__").getString("subscribeInfo");
    }

    /**
     * Subscriptions are held locally until an app is inited and the API is connected; connecting
     * then sends one subscribe request that lists the current subscriptions as a JSON array, and
     * removing the last one resends the list empty.
     */
    @Test
    public void subscriberManagerSyncsSubscriptionsOverIpc() {
        ISubscriberManager m = SubscriberManager.getInstance();
        m.setBPaaSApi(bpaas);
        LinkedBlockingQueue<String> pushed = new LinkedBlockingQueue<>();
        Bundle info = new Bundle();
        // The executor from the info bundle comes back twice: as the request's extra "executor"
        // and inside the entry's extInfo JSON.
        info.putString("bpaasExecutor", "x");
        bpaas.setConnected(false);
        m.subscribe("A", "t", info, (topic, executor, data) -> pushed.add(topic + executor + data.getString("k")));
        assertTrue(bpaas.calls.isEmpty()); // not connected, no app inited: nothing sent
        bpaas.init(app, "A", "*", new Bundle(), new com.alipay.iot.bpaas.api.BPaaSInitCallback() {
            public void onSuccess() { }
            public void onFail(String m) { }
        });
        assertEquals(Collections.singletonList("init"), services()); // inited, still not connected
        bpaas.setConnected(true);
        // Index 1 because the init call is index 0; connecting is what sends it.
        BPaaSApi.Call sync = bpaas.calls.get(1);
        assertEquals("subscribe", sync.service);
        assertEquals("A", sync.params.getString("__appId__"));
        assertEquals(CallType.TYPE_REQUEST.getValue(), sync.params.getInt("__type__"));
        assertEquals("x", sync.params.getBundle("__extra__").getString("executor"));
        Map<?, ?> entry = (Map<?, ?>) JSON.parseArray(subscribeInfo(sync)).get(0);
        assertEquals("t", entry.get("topic"));
        assertEquals("x", JSON.parseObject((String) entry.get("extInfo")).getString("bpaasExecutor"));

        Bundle data = new Bundle();
        data.putString("k", "v");
        // The callback joins topic, executor and data "k", so topic "t", executor "x" and "v" give
        // "txv".
        m.push("t", "x", data);
        assertEquals("txv", pushed.poll());
        m.unsubscribe("B", "t"); // another app's subscription: nothing flagged, no sync
        assertEquals(2, bpaas.calls.size());
        // A's only subscription goes, so a third call follows whose list is empty.
        m.unsubscribe("A", "t");
        assertEquals("[]", subscribeInfo(bpaas.calls.get(2)));
        // With no subscriber left, nothing is queued and poll answers null.
        m.push("t", "x", data);
        assertNull(pushed.poll());
    }

    /**
     * The expected list shows that a subscriber added during a push is not called by that same
     * push, while the next push calls C and then D once.
     */
    @Test
    public void aPushedCallbackMaySubscribeToItsTopic() {
        ISubscriberManager m = SubscriberManager.getInstance();
        List<String> got = new ArrayList<>();
        m.subscribe("C", "t2", null, (topic, executor, data) -> {
            got.add("C");
            m.subscribe("D", "t2", null, (t, e, d) -> got.add("D"));
        });
        try {
            m.push("t2", "", new Bundle());
            m.push("t2", "", new Bundle());
            assertEquals(Arrays.asList("C", "C", "D"), got);
        } finally {
            ((Map<?, ?>) ReflectionHelpers.getField(m, "mSubscriberMap")).clear();
        }
    }

    /**
     * The built bundle carries the call type's value, the method, the app id, the extra bundle,
     * the put values and a start timestamp, and is handed to the sender, whose return value send
     * passes back.
     */
    @Test
    public void ipcCallerBuildsAndSends() throws Throwable {
        Bundle extra = new Bundle();
        IpcCaller caller = IpcCaller.Builder.create(CallType.TYPE_REQUEST, "m").setAppId("a").setExtra(extra)
                .put("__method__", "mine").put("k", "v").build();
        List<Bundle> got = new ArrayList<>();
        Bundle reply = new Bundle();
        // assertSame shows send returns the sender's own bundle.
        assertSame(reply, caller.send(b -> { got.add(b); return reply; }));
        Bundle b = got.get(0);
        assertEquals(CallType.TYPE_REQUEST.getValue(), b.getInt("__type__"));
        assertEquals("m", b.getString("__method__")); // reserved keys win over put()
        assertEquals("a", b.getString("__appId__"));
        // The extra bundle is stored as the same object.
        assertSame(extra, b.getBundle("__extra__"));
        assertEquals("v", b.getString("k"));
        // Only checked to be positive, since the exact value depends on the clock.
        assertTrue(b.getLong("bpaasStartTimestamp") > 0);
        // A RemoteException from the sender becomes a null answer here.
        assertNull(caller.sendWithoutThrow(x -> { throw new RemoteException("gone"); }));
        Bundle bare = new Bundle();
        // Null type and method still build: the type becomes TYPE_UNKNOWN's value and the method
        // and app id keys are left out.
        IpcCaller.Builder.create(null, null).build().send(x -> { bare.putAll(x); return x; });
        assertEquals(CallType.TYPE_UNKNOWN.getValue(), bare.getInt("__type__"));
        assertFalse(bare.containsKey("__method__") || bare.containsKey("__appId__"));
    }

    /**
     * The booth task sends its service call with the given params and answers 1000 through the
     * callback; the content task with stage "destory" passes a preset failure's sub message
     * through, removes the AdContent component and leaves no transaction behind.
     */
    @Test
    public void boothTasksStartTheirServiceAndCloseTheTransaction() {
        LinkedBlockingQueue<BPaaSResponse> answers = new LinkedBlockingQueue<>();
        BPaaSCallback cb = new BPaaSCallback() {
            public void onResponse(BPaaSResponse r) { answers.add(r); }
            public void onEvent(String e, String p, Bundle x) { }
        };
        Map<String, Object> params = new HashMap<>();
        params.put("n", 1);
        new BoothServiceTransactionTask(app, bpaas, "A", "svc", params, cb).doTransaction();
        // idle drains the main looper before polling, so answers posted there have arrived.
        assertEquals(1000, idle(answers).poll().getCode());
        assertEquals(1, bpaas.calls.get(0).params.getInt("n"));
        params.put("stage", "destory");
        // Presets the reply for the "content" service before its task runs, so that task gets code
        // 2000 and sub message "no".
        bpaas.respond("content", new BPaaSResponse(2000, null, "no"));
        new ContentServiceTransactionTask(bpaas, "A", "content", params, cb).doTransaction();
        assertEquals("no", idle(answers).poll().getSubMsg());
        assertEquals(Collections.singletonList("AdContent"), ComponentFactory.getInstance().removed);
        assertTrue(AsyncTaskExecutor.getInstance().transactions.isEmpty());
    }

    /**
     * Runs pending main-looper tasks and returns its argument, so it can wrap an expression
     * inline.
     */
    private static <T> T idle(T t) {
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        return t;
    }

    /**
     * Drains the looper first, then reads the call at that send index.
     */
    private BPaaSApi.Call awaitCall(int index) {
        return idle(bpaas).calls.get(index);
    }

    /**
     * Attaching the view sends a create call to its own service and a layout command to
     * "_BoothLocalService"; a lost connection reaches the listener while attached, and detaching
     * sends a destroy command and drops the listener.
     */
    @Test
    public void boothViewReportsAttachLayoutAndDetach() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        Map<String, Object> params = new HashMap<>();
        BpaasBoothView view = new BpaasBoothView(activity, bpaas, "A", "booth", params, null);
        boolean[] lost = {false};
        view.setBpaasBoothViewListener(() -> lost[0] = true);
        root.addView(view);
        BPaaSApi.Call create = awaitCall(0);
        assertEquals("booth", create.service);
        // the tasks share the view's params map: create runs after the first layout set its command code
        assertEquals(BpaasBoothView.BOOTH_COMMAND_ON_LAYOUT_CHANGED, create.params.getInt(BpaasBoothView.KEY_COMMAND_CODE));
        BPaaSApi.Call layout = awaitCall(1);
        assertEquals("_BoothLocalService", layout.service);
        // Dropping the connection is what the view passes on to its listener.
        bpaas.setConnected(false);
        assertTrue(lost[0]);
        root.removeView(view);
        BPaaSApi.Call destroy = awaitCall(2);
        assertEquals("_BoothLocalService", destroy.service);
        assertEquals(BpaasBoothView.BOOTH_COMMAND_DESTROY, destroy.params.getInt(BpaasBoothView.KEY_COMMAND_CODE));
        // Cleared first so the next assertion shows nothing fires after the view left.
        lost[0] = false;
        bpaas.setConnected(false);
        assertFalse(lost[0]); // the listener left with the window
    }

    /**
     * The BPaaS facade prefixes tags with "BpaaS_" and drops levels below the one set; the Zoloz
     * facade uses "Zoloz" alone or "Zoloz_" before a tag and logs a throwable as its text.
     */
    @Test
    public void logFacadesForwardByLevel() {
        List<String> lines = new ArrayList<>();
        Log.setLogger(new Logger() {
            public int debug(String c, String m) { return lines.add("d " + c + " " + m) ? 1 : 0; }
            // Only the first line of an error message is kept, so whatever the facade adds on
            // later lines does not enter the comparison.
            public int error(String c, String m) { return lines.add("e " + c + " " + m.split("\n")[0]) ? 1 : 0; }
            public int info(String c, String m) { return lines.add("i " + c + " " + m) ? 1 : 0; }
            public int verbose(String c, String m) { return lines.add("v " + c + " " + m) ? 1 : 0; }
            public int warn(String c, String m) { return lines.add("w " + c + " " + m) ? 1 : 0; }
        });
        try {
            Log.i("X", "m");
            Log.setLogLevel(android.util.Log.WARN);
            // Debug sits below WARN, so this line never reaches the logger.
            Log.d("dropped");
            Log.e("X", "bad", new IllegalStateException());
            assertEquals(List.of("i BpaaS_X m", "e BpaaS_X bad"), lines);
            // 1 lies below android.util.Log.VERBOSE (2), and the facade rejects it with a
            // RuntimeException.
            assertThrows(RuntimeException.class, () -> Log.setLogLevel(1));
        } finally {
            // Level and logger are static, so both go back to defaults even if an assertion
            // failed.
            Log.setLogLevel(android.util.Log.VERBOSE);
            Log.setLogger(null);
        }
        lines.clear();
        com.alipay.zoloz.smile2pay.logger.Log.setLogger(new com.alipay.zoloz.smile2pay.logger.Logger() {
            public int debug(String t, String m) { return lines.add("d " + t + " " + m) ? 1 : 0; }
            public int error(String t, String m) { return lines.add("e " + t + " " + m.split("\n")[0]) ? 1 : 0; }
            public int info(String t, String m) { return lines.add("i " + t + " " + m) ? 1 : 0; }
            public int verbose(String t, String m) { return lines.add("v " + t + " " + m) ? 1 : 0; }
            public int warn(String t, String m) { return lines.add("w " + t + " " + m) ? 1 : 0; }
        });
        com.alipay.zoloz.smile2pay.logger.Log.i("m");
        com.alipay.zoloz.smile2pay.logger.Log.v("T", "m");
        // The throwable's text, "java.lang.IllegalStateException: x", stands in for a message.
        com.alipay.zoloz.smile2pay.logger.Log.e("T", new IllegalStateException("x"));
        assertEquals(List.of("i Zoloz m", "v Zoloz_T m", "e Zoloz_T java.lang.IllegalStateException: x"), lines);
    }

    /**
     * A response written to a parcel and read back keeps success, sub code, sub message and ext
     * map; the callback's response method calls onResponse once and does not let its exception
     * escape.
     */
    @Test
    public void generalResponseParcelsAndCallbackSwallowsErrors() {
        Map<String, Object> ext = new HashMap<>();
        ext.put("k", "v");
        Parcel p = Parcel.obtain();
        new GeneralResponse(true, "c", "m", ext).writeToParcel(p, 0);
        // The parcel must be rewound before it is read back.
        p.setDataPosition(0);
        GeneralResponse back = GeneralResponse.CREATOR.createFromParcel(p);
        assertTrue(back.isSuccess());
        assertEquals("c", back.getSubCode());
        assertEquals("m", back.getSubMsg());
        assertEquals(ext, back.getExtInfo());
        List<GeneralResponse> got = new ArrayList<>();
        new GeneralCallback() {
            public void onResponse(GeneralResponse r) { got.add(r); throw new IllegalStateException(); }
        }.response(back);
        assertEquals(List.of(back), got);
    }

    /**
     * The bpaas_sdk_version metadata of the service package decides isSupportCaller: "3.0.1"
     * allows the caller, while "3.0.0" or no value does not.
     */
    @Test
    public void callerNeedsServiceSdk301() {
        PackageInfo svc = new PackageInfo();
        svc.packageName = "bpaas.service";
        svc.applicationInfo = new android.content.pm.ApplicationInfo();
        svc.applicationInfo.packageName = svc.packageName;
        svc.applicationInfo.metaData = new Bundle();
        Shadows.shadowOf(app.getPackageManager()).installPackage(svc);
        String[][] cases = {{"3.0.1", "true"}, {"3.0.0", "false"}, {null, "false"}};
        for (String[] c : cases) {
            svc.applicationInfo.metaData.putString("bpaas_sdk_version", c[0]);
            // Each case installs the package again and calls updateVersion, which reads the
            // version the check uses.
            Shadows.shadowOf(app.getPackageManager()).installPackage(svc);
            BPaaSSdkVersion.updateVersion(app, "bpaas.service");
            // The case's version is the assertion message, so a failure names it.
            assertEquals(c[0], Boolean.parseBoolean(c[1]), BPaaSSdkVersion.isSupportCaller());
        }
    }
}
