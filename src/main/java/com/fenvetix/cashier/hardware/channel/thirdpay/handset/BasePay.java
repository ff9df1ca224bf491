/*
 * Contract for handset payment: start or cancel a payment from string parameters, answering
 * through a Flutter MethodChannel result.
 */
package com.fenvetix.cashier.hardware.channel.thirdpay.handset;

import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;

import org.json.JSONException;

public interface BasePay {

    public void startPay(HashMap<String, String> map, MethodChannel.Result result) throws JSONException;

    public void cancelPayment(HashMap<String, String> map, MethodChannel.Result result);
}
