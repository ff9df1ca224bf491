/*
 * Builds a request Bundle for the remote IBPaaSService2 and sends it. Builder writes free-form
 * string and binder entries straight into one Bundle. build() then adds the reserved type, method,
 * appId, extra and timestamp keys and wraps that Bundle in a caller. send or sendWithoutThrow
 * hands it to service.call.
 */
package com.alipay.iot.bpaas.api.ipc.impl;

import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.alipay.iot.bpaas.api.IBPaaSService2;
import com.alipay.iot.bpaas.api.log.Log;

public final class IpcCaller {
    private static final String TAG = "IpcCaller";
    private final Bundle mBundle;

    /**
     * Send request to remote IBPaaSService2
     *
     * @param service IBPaaSService2
     * @return response
     * @throws Throwable error
     */
    public Bundle send(IBPaaSService2 service) throws Throwable {
        return service.call(mBundle);
    }

    /**
     * Send request to remote IBPaaSService2 without throw; if error occurs, return value is null.
     *
     * @param service IBPaaSService2
     * @return response
     */
    public Bundle sendWithoutThrow(IBPaaSService2 service) {
        // Only RemoteException is caught and logged; any other exception thrown by call still
        // propagates to the caller.
        try {
            return service.call(mBundle);
        } catch (RemoteException e) {
            Log.e(TAG, e);
        }
        return null;
    }

    private IpcCaller(Bundle bundle) {
        mBundle = bundle;
    }

    public static final class Builder {
        private final Bundle bundle = new Bundle();

        private String method;
        private String appId;
        private Bundle extra;
        private CallType type;

        /**
         * Returns a builder already holding the call type and method; appId and extra stay null
         * until set, and then are simply left out of the request.
         */
        public static Builder create(CallType type, String method) {
            Builder builder = new Builder();
            return builder.setType(type).setMethod(method);
        }

        public IpcCaller build() {
            // Reserved keys are written after the put() entries, so a put with key "__method__" is
            // overwritten when a method is set; a null type is sent as TYPE_UNKNOWN's value.
            bundle.putInt("__type__", type == null ? CallType.TYPE_UNKNOWN.getValue() : type.getValue());
            if (method != null) {
                this.bundle.putString("__method__", method);
            }
            if (appId != null) {
                this.bundle.putString("__appId__", appId);
            }
            if (extra != null) {
                this.bundle.putBundle("__extra__", extra);
            }
            // The timestamp records when build() ran, not when the request is sent.
            this.bundle.putLong("bpaasStartTimestamp", System.currentTimeMillis());
            // The caller keeps the Builder's own Bundle, so building twice from one Builder yields
            // two callers backed by the same Bundle.
            return new IpcCaller(this.bundle);
        }

        /**
         * A null key is ignored; a null value is stored as is.
         */
        public Builder put(String key, String value) {
            if (key != null) {
                bundle.putString(key, value);
            }
            return this;
        }

        public Builder setAppId(String appId) {
            this.appId = appId;
            return this;
        }

        public Builder setExtra(Bundle extra) {
            this.extra = extra;
            return this;
        }

        public Builder setMethod(String method) {
            this.method = method;
            return this;
        }

        public Builder setType(CallType type) {
            this.type = type;
            return this;
        }

        public Builder put(String key, IBinder binder) {
            if (key != null) {
                bundle.putBinder(key, binder);
            }
            return this;
        }
    }
}
