// Stand-in for the Alipay IoT BPaaS SDK's BPaaSUtils: map to Bundle, Bundle to JSON.
package com.alipay.iot.bpaas.api.utils;

import android.os.Bundle;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

public final class BPaaSUtils {
    private BPaaSUtils() {
    }

    public static Bundle map2Bundle(Map<String, Object> map) {
        Bundle bundle = new Bundle();
        if (map == null) return bundle;
        for (Map.Entry<String, Object> e : map.entrySet()) {
            Object v = e.getValue();
            if (v instanceof Integer) bundle.putInt(e.getKey(), (Integer) v);
            else if (v instanceof Long) bundle.putLong(e.getKey(), (Long) v);
            else if (v instanceof Boolean) bundle.putBoolean(e.getKey(), (Boolean) v);
            else if (v instanceof Double) bundle.putDouble(e.getKey(), (Double) v);
            else if (v instanceof Bundle) bundle.putBundle(e.getKey(), (Bundle) v);
            else bundle.putString(e.getKey(), v == null ? null : v.toString());
        }
        return bundle;
    }

    public static JSON bundle2Json(Bundle bundle) {
        if (bundle == null) return null;
        JSONObject json = new JSONObject();
        for (String key : bundle.keySet()) {
            Object v = bundle.get(key);
            json.put(key, v instanceof Bundle ? bundle2Json((Bundle) v) : v);
        }
        return json;
    }
}
