/*
 * Runs the plugin's payment methods over the Dart-side method channel against a real MainActivity.
 * The bank and LKL terminal apps are registered as activities, and the BPaaSApi instance records
 * each call and replays responses queued with respond. Every test calls init first, because
 * isPaymentEnable and each provider depend on what initNativePaymentWithArgument found; only an
 * appId turns on ALI_ABCP. Card payments start another app for a result, so invoke hands back a
 * holder that stays empty until answer feeds a result through the activity. ALI_ABCP and plain
 * queries reply at once through call, and every reply is a map of code, message and data.
 */
package com.fenvetix.cashier.hardware.channel.thirdpay.handset;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.alipay.iot.bpaas.api.BPaaSApi;
import com.alipay.iot.bpaas.api.service.BPaaSResponse;
import com.fenvetix.cashier.pda.MainActivity;

import host.Devices;
import host.Launcher;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/** hardware_channel_plugin's pay jobs from the Dart side: the bank and LKL apps answer through onActivityResult, Ali runs on the BPaaS stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ThirdUnityPayTest {
    private static final String CHANNEL = "hardware_channel_plugin";
    private static final ComponentName ABC = new ComponentName("com.abc.smartpos.bankpay", "com.abc.smartpos.bankpay.ui.MainActivity");
    private static final ComponentName LKL = new ComponentName("com.lkl.cloudpos.payment", "com.lkl.cloudpos.payment.activity.MainMenuActivity");
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity activity;
    private FlutterEngine engine;
    /**
     * The shared BPaaSApi instance, whose calls list and queued responses carry over from init to
     * later payments within a test.
     */
    private BPaaSApi bpaas;

    @Before
    public void setUp() {
        // Installed before the activity starts, because discovery during init looks for these
        // services.
        Devices.installAll(app); // the LKL service is among them
        bpaas = BPaaSApi.getInstance();
        // Both terminal apps must resolve as activities for their payments to count as enabled
        // after init.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(ABC);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(LKL);
        start();
    }

    private void start() {
        // Builds a new activity and takes its engine. Running this again after changing installed
        // apps gives a fresh engine whose init sees the new set.
        activity = Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get();
        engine = activity.getFlutterEngine();
    }

    private Object call(String method, Object arguments) {
        return Launcher.call(engine, CHANNEL, method, arguments);
    }

    /** A call whose reply comes later (after the other app answers); null until then. */
    private AtomicReference<Object> invoke(String method, Object arguments) {
        AtomicReference<Object> reply = new AtomicReference<>();
        // Sends with a callback, so the reply may arrive after this method returns. Errors become
        // "error <code>" strings so they compare like any other reply.
        new MethodChannel(engine.getDartExecutor().getDartSide(), CHANNEL).invokeMethod(method, arguments, new MethodChannel.Result() {
            public void success(Object result) { reply.set(result); }
            public void error(String code, String message, Object details) { reply.set("error " + code); }
            public void notImplemented() { reply.set(Launcher.NOT_IMPLEMENTED); }
        });
        // Runs what the call posted; for card payments that starts the terminal app, but the reply
        // waits for answer.
        shadowOf(Looper.getMainLooper()).idle();
        return reply;
    }

    /** The app started for a result answers it with the result code and string extras, as the system hands it back. */
    private IntentForResult answer(int resultCode, String... extras) {
        // Needs a pending start-for-result: it takes the oldest one and returns it so the test can
        // inspect the request that was sent.
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        Intent data = new Intent();
        // Extras are key, value pairs, so ("resultMsg", "m") sets resultMsg to m.
        for (int i = 0; i < extras.length; i += 2) data.putExtra(extras[i], extras[i + 1]);
        shadowOf(activity).receiveResult(started.intent, resultCode, data);
        shadowOf(Looper.getMainLooper()).idle();
        return started;
    }

    private void init(String aliAppId) {
        HashMap<String, Object> args = new HashMap<>();
        // Without an appId the ali-abcp-api key is left out, so ALI_ABCP stays off; the call still
        // returns true.
        if (aliAppId != null) args.put("ali-abcp-api", Map.of("appId", aliAppId));
        assertEquals(true, call("initNativePaymentWithArgument", args));
    }

    private static Map<String, Object> pay(String payment, String... params) {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < params.length; i += 2) map.put(params[i], params[i + 1]);
        // Params are key, value pairs, so pay("X") carries an empty payParams map.
        return Map.of("payment", payment, "payParams", map);
    }

    private static Map<String, Object> result(int code, String message, Object data) {
        return Map.of("code", code, "message", message, "data", data);
    }

    /**
     * Answers in the fixed order NM-UPCARD-ORDER, UPCARDORDER, FCARDORDER, ALI_ABCP.
     */
    private List<Object> enabled() {
        return Arrays.asList(call("isPaymentEnable", "NM-UPCARD-ORDER"), call("isPaymentEnable", "UPCARDORDER"),
                call("isPaymentEnable", "FCARDORDER"), call("isPaymentEnable", "ALI_ABCP"));
    }

    private BPaaSApi.Call lastBPaaS() {
        return bpaas.calls.get(bpaas.calls.size() - 1);
    }

    @Test
    public void discoversEachProviderOnlyWhenItIsThere() {
        assertEquals(Arrays.asList(false, false, false, false), enabled());
        init("A");
        assertEquals(Arrays.asList(true, true, true, true), enabled());
        assertEquals("init", bpaas.calls.get(0).service);
        // The first BPaaS call is init, with its timeout stored as a long in the Bundle.
        assertEquals(72000L, bpaas.calls.get(0).params.getLong("timeout"));

        // a device without the bank app and the LKL service, where BPaaS init fails: only the 1-s fallback answers
        shadowOf(app.getPackageManager()).removeActivity(ABC);
        Devices.uninstall(app, Devices.LKL, "lkl_cloudpos_mdx_service");
        bpaas.initFailure = "no";
        start();
        AtomicReference<Object> reply = invoke("initNativePaymentWithArgument", Map.of("ali-abcp-api", Map.of("appId", "A")));
        // Nothing answers at first. Only after the main looper's clock moves 1 second does the
        // fallback reply true, even though no provider was found.
        assertNull(reply.get());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(true, reply.get());
        assertEquals(Arrays.asList(false, false, false, false), enabled());
    }

    @Test
    public void abcPaysThroughTheBankApp() throws Exception {
        init(null);
        AtomicReference<Object> reply = invoke("startPay", pay("NM-UPCARD-ORDER", "amt", "4.99", "pay_order_no", "A123", "discountCode", "D"));
        IntentForResult sent = answer(RESULT_OK, "transData", "T");
        assertEquals(ABC, sent.intent.getComponent());
        // 0x101 is 257, the same request code the UPCARDORDER payment uses.
        assertEquals(0x101, sent.requestCode);
        assertEquals("云闪付被扫国补", sent.intent.getStringExtra("transId"));
        JSONObject transData = new JSONObject(sent.intent.getStringExtra("transData"));
        // amt "4.99" becomes 499 cents padded to 12 digits, 000000000499, and "A123" is
        // left-padded with 28 zeros to 32 characters.
        assertEquals("000000000499", transData.getString("amt"));
        assertEquals("0".repeat(28) + "A123", transData.getString("transOrderNo"));
        assertEquals("D", transData.getString("discountCode"));
        // RESULT_OK with transData "T" gives code 0 with "T" as data.
        assertEquals(result(0, "支付成功", "T"), reply.get());
        // another result, though the bank app's resultCode is "0", still answers the call
        reply = invoke("startPay", pay("NM-UPCARD-ORDER", "amt", "1", "discountCode", "D"));
        // Result code 2 is neither OK nor canceled, so the reply is code 4 with resultMsg as the
        // message and empty data.
        answer(2, "resultCode", "0", "resultMsg", "m");
        assertEquals(result(4, "m", ""), reply.get());
    }

    @Test
    public void lklPaysAndReadsTheTerminalInfo() {
        init(null);
        AtomicReference<Object> reply = invoke("startPay", pay("UPCARDORDER", "proc_cd", "000000", "amt", "1"));
        IntentForResult sent = answer(RESULT_OK);
        assertEquals(LKL, sent.intent.getComponent());
        assertEquals(257, sent.requestCode);
        // The LKL request carries the payParams as separate string extras.
        assertEquals("1", sent.intent.getStringExtra("amt"));
        assertEquals(result(0, "支付成功", ""), reply.get());

        // proc_cd 100000 sends FCARDORDER with request code 258. The reply gathers four terminal
        // extras, and each missing one becomes an empty string.
        reply = invoke("startPay", pay("FCARDORDER", "proc_cd", "100000"));
        sent = answer(RESULT_OK, "merchant_no", "M");
        assertEquals(258, sent.requestCode);
        assertEquals(result(0, "终端信息", Map.of("merchant_no", "M", "bank_term_no", "", "code_term_no", "", "fbank_term_no", "")),
                reply.get());
    }

    @Test
    public void aliPaysWithTheBarCode() throws Exception {
        init("A");
        bpaas.barCode = "B";
        assertEquals(result(0, "", "B"), call("startPay", pay("ALI_ABCP", "amt", "1.00")));
        BPaaSApi.Call sent = lastBPaaS();
        assertEquals(Arrays.asList("A", "BPaaSNfcCashier", "show", "nfc", 240000L),
                Arrays.asList(sent.appId, sent.service, sent.params.getString("operateType"), sent.params.getString("page"),
                        sent.params.getLong("__bpaas_ipc_timeout__")));
        assertEquals("1.00", new JSONObject(sent.params.getString("params")).getString("amount"));
    }

    @Test
    public void cancelPaymentRefundsAtTheBankAndLklButNotAli() throws Exception {
        init("A");
        AtomicReference<Object> reply = invoke("cancelPayment", pay("NM-UPCARD-ORDER", "amt", "1.5", "pay_order_no", "P"));
        IntentForResult sent = answer(RESULT_CANCELED);
        assertEquals(Arrays.asList(ABC, 0x101, "云闪付退款"),
                Arrays.asList(sent.intent.getComponent(), sent.requestCode, sent.intent.getStringExtra("transId")));
        JSONObject transData = new JSONObject(sent.intent.getStringExtra("transData"));
        // amt "1.5" becomes 000000000150, and pay_order_no is sent as orgOrderNo. A canceled
        // refund gives code 1 with its own message.
        assertEquals("000000000150", transData.getString("amt"));
        assertEquals("P", transData.getString("orgOrderNo"));
        assertEquals(result(1, "取消退款", ""), reply.get());

        // The LKL refund goes out as request 257 with proc_cd passed through, and RESULT_OK
        // reports code 0.
        reply = invoke("cancelPayment", pay("UPCARDORDER", "proc_cd", "200000"));
        sent = answer(RESULT_OK);
        assertEquals(Arrays.asList(LKL, 257, "200000"),
                Arrays.asList(sent.intent.getComponent(), sent.requestCode, sent.intent.getStringExtra("proc_cd")));
        assertEquals(result(0, "支付成功", ""), reply.get());

        assertEquals(result(2, "暂不支持该支付撤销", ""), call("cancelPayment", pay("ALI_ABCP", "amt", "1")));
        assertEquals(1, bpaas.calls.size()); // only init
    }

    @Test
    public void aliVoiceBroadcastIsPlayedWhenAliIsThere() throws Exception {
        init(null);
        // Without an appId the broadcast still answers code 0 but makes no BPaaS call.
        assertEquals(result(0, "", ""), call("playAudioOfAliPayResult", Map.of("isAlipay", "true", "amt", "1.00")));
        assertTrue(bpaas.calls.isEmpty());
        init("A");
        assertEquals(result(0, "", ""), call("playAudioOfAliPayResult", Map.of("isAlipay", "true", "amt", "1.00")));
        Bundle sent = lastBPaaS().params;
        assertEquals(Arrays.asList("BPaaSVoicePlayV2", "ZFBDZ", "1.00", "handNfcDevice"), Arrays.asList(lastBPaaS().service,
                sent.getString("voiceEventId"), sent.getString("moneyAmount"),
                new JSONObject(sent.getString("extInfo")).getString("industryBizType")));
        // isAlipay is a string; "false" selects the voice event ZFDZ instead of ZFBDZ.
        call("playAudioOfAliPayResult", Map.of("isAlipay", "false", "amt", "1.00"));
        assertEquals("ZFDZ", lastBPaaS().params.getString("voiceEventId"));
    }

    @Test
    public void aliScanAnswersTheQrCode() throws Exception {
        init(null);
        // Without an appId the scan is refused with code 2.
        assertEquals(result(2, "非阿里碰一碰设备", ""), call("openAliBoxScan", null));
        init("A");
        bpaas.qrCode = "Q";
        assertEquals(result(0, "", "Q"), call("openAliBoxScan", null));
        assertEquals("BPaaSNfcScanCode", lastBPaaS().service);
        assertEquals("请扫码", new JSONObject(lastBPaaS().params.getString("params")).getString("scanInfo"));
    }

    @Test
    public void abcAmountBoundsAndOrderNumberPadding() throws Exception {
        init(null);
        // order numbers cut to 32; 12 digits at most
        invoke("startPay", pay("NM-UPCARD-ORDER", "amt", "1", "pay_order_no", "1".repeat(40), "discountCode", "D"));
        assertEquals("1".repeat(32), new JSONObject(answer(RESULT_CANCELED).intent.getStringExtra("transData")).getString("transOrderNo"));
        // amt 10000000000 is 1000000000000 cents, which is 13 digits and one more than the
        // 12-digit field. Both pay and refund are therefore refused with code 3.
        assertEquals(result(3, "支付金额过大！", ""), call("startPay", pay("NM-UPCARD-ORDER", "amt", "10000000000", "discountCode", "D")));
        assertEquals(result(3, "退款金额过大！", ""), call("cancelPayment", pay("NM-UPCARD-ORDER", "amt", "10000000000")));
        // A bank payment without discountCode is refused, and a non-numeric amount is an argument
        // error. The final check shows that none of these four calls started an app.
        assertEquals(result(3, "不支持非国补支付！", ""), call("startPay", pay("NM-UPCARD-ORDER", "amt", "1")));
        assertEquals(result(3, "入参错误", ""), call("startPay", pay("NM-UPCARD-ORDER", "amt", "x", "discountCode", "D")));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void unknownPaymentsAndBadArguments() {
        init(null);
        // An unknown payment name and ALI_ABCP without an appId both answer code 2. A payParams
        // value that is not a map gives code 3.
        assertEquals(result(2, "未找到指定支付方式！", ""), call("startPay", pay("X")));
        assertEquals(result(2, "未找到指定支付方式！", ""), call("cancelPayment", pay("ALI_ABCP")));
        assertEquals(result(3, "入参错误", ""), call("startPay", Map.of("payment", "UPCARDORDER", "payParams", 5)));
    }

    @Test
    public void bankAppResultCodes() {
        init(null);
        AtomicReference<Object> reply = invoke("startPay", pay("NM-UPCARD-ORDER", "amt", "1", "discountCode", "D"));
        // For the bank app, canceled gives code 1 and any other non-OK code gives 4 with
        // resultMsg. LKL takes its message from reason instead.
        answer(RESULT_CANCELED);
        assertEquals(result(1, "取消支付", ""), reply.get());
        reply = invoke("startPay", pay("NM-UPCARD-ORDER", "amt", "1", "discountCode", "D"));
        answer(5, "resultMsg", "m");
        assertEquals(result(4, "m", ""), reply.get());

        reply = invoke("startPay", pay("UPCARDORDER", "amt", "1"));
        answer(RESULT_CANCELED);
        assertEquals(result(1, "取消支付", ""), reply.get());
        reply = invoke("startPay", pay("UPCARDORDER", "amt", "1"));
        answer(5, "reason", "r");
        assertEquals(result(4, "r", ""), reply.get());
        reply = invoke("startPay", pay("UPCARDORDER", "proc_cd", "100000"));
        // For the FCARDORDER query even a canceled result is code 4 with the reason, not a cancel.
        answer(RESULT_CANCELED, "reason", "t");
        assertEquals(result(4, "t", ""), reply.get());
    }

    @Test
    public void aliResultCodes() {
        init("A");
        // Queued responses are used in order, one per call. 1001 cancels, 2000 fails with its
        // message, 1002 fails with subMsg, and 1000 without extInfo counts as a bad callback.
        bpaas.respond("BPaaSNfcCashier", BPaaSApi.result(1001));
        bpaas.respond("BPaaSNfcCashier", new BPaaSResponse(2000, null, "s"));
        bpaas.respond("BPaaSNfcCashier", BPaaSApi.result(1002, "subMsg", "m"));
        bpaas.respond("BPaaSNfcCashier", BPaaSApi.result(1000)); // no extInfo
        for (Object expected : Arrays.asList(result(1, "取消支付", ""), result(4, "s", ""), result(4, "m", ""),
                result(3, "支付宝碰一碰回调参数错误", ""))) {
            assertEquals(expected, call("startPay", pay("ALI_ABCP", "amt", "1")));
        }
        // The scan service has its own queue. 1001 cancels the scan, code 7 is a bad callback, and
        // 2000 fails with its message.
        bpaas.respond("BPaaSNfcScanCode", BPaaSApi.result(1001));
        bpaas.respond("BPaaSNfcScanCode", BPaaSApi.result(7));
        bpaas.respond("BPaaSNfcScanCode", new BPaaSResponse(2000, null, "s"));
        for (Object expected : Arrays.asList(result(1, "取消扫码", ""), result(3, "支付宝扫码回调参数错误", ""), result(4, "s", ""))) {
            assertEquals(expected, call("openAliBoxScan", null));
        }
    }
}
