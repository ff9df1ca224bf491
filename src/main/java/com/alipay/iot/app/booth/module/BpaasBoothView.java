/*
 * Turns an ordinary Android View into a placeholder whose lifecycle drives remote BPaaS booth
 * commands. Attaching to a window writes CREATE into the shared params map and starts the main
 * service through a BoothServiceTransactionTask. Detaching writes DESTROY, and each layout change
 * writes the new bounds and screen position. Both of these go through a BoothInvokeTransactionTask
 * to the local service code. Every task gets the same map instance, and later events keep
 * overwriting it. An IPC listener is added on attach and removed on detach, and it reports
 * disconnection to an optional BpaasBoothViewListener.
 */
package com.alipay.iot.app.booth.module;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.view.View;

import com.alipay.iot.bpaas.api.InnerApi;
import com.alipay.iot.bpaas.api.asynctask.AsyncTaskExecutor;
import com.alipay.iot.bpaas.api.ipc.IpcChannel;
import com.alipay.iot.bpaas.api.ipc.IpcListener;
import com.alipay.iot.bpaas.api.service.BPaaSCallback;
import com.alipay.iot.bpaas.api.service.IBPaaSApi;
import com.alipay.zoloz.smile2pay.logger.Log;

import java.util.Map;

public class BpaasBoothView extends View implements View.OnAttachStateChangeListener, View.OnLayoutChangeListener {

    /**
     * Keys for entries in the shared params map sent with each command.
     */
    public static final String KEY_COMMAND_CODE = "commandCode";
    public static final String KEY_BOOTH_TOKEN = "boothToken";
    public static final String KEY_PACKAGE_NAME = "packageName";
    public static final String KEY_LAYOUT = "layout";
    public static final String KEY_OLD_LAYOUT = "oldLayout";
    public static final String KEY_LAYOUT_LEFT = "layoutLeft";
    public static final String KEY_LAYOUT_TOP = "layoutTop";
    public static final String KEY_LAYOUT_RIGHT = "layoutRight";
    public static final String KEY_LAYOUT_BOTTOM = "layoutBottom";
    public static final String KEY_LOCATION_ON_SCREEN = "locationOnScreen";
    public static final String KEY_LOCATION_ON_SCREEN_X = "locationOnScreenX";
    public static final String KEY_LOCATION_ON_SCREEN_Y = "locationOnScreenY";
    public static final String KEY_DISPLAY_INDEX = "displayIndex";
    public static final String KEY_IS_DOUBLE_DISPLAY = "isDoubleDisplay";
    public static final String KEY_TYPE = "type";
    public static final String KEY_EXT = "ext";

    /**
     * Values stored under KEY_COMMAND_CODE; this class sends CREATE on attach, DESTROY on detach
     * and ON_LAYOUT_CHANGED on layout.
     */
    public static final int BOOTH_COMMAND_CREATE = 0;
    public static final int BOOTH_COMMAND_RESUME = 1;
    public static final int BOOTH_COMMAND_PAUSE = 2;
    public static final int BOOTH_COMMAND_DESTROY = 3;
    public static final int BOOTH_COMMAND_TERMINAL = -1;
    public static final int BOOTH_COMMAND_ON_VIEW_ATTACHED_TO_WINDOW = 1000;
    public static final int BOOTH_COMMAND_ON_VIEW_DETACHED_FROM_WINDOW = 1001;
    public static final int BOOTH_COMMAND_ON_LAYOUT_CHANGED = 2000;

    private final String TAG = this.getClass().getSimpleName();


    /**
     * Target for the layout-change and destroy commands, while create goes to the caller's
     * mServiceCode.
     */
    private String mLocalServiceCode = "_BoothLocalService";

    private Map<String, Object> mParams;
    private IBPaaSApi mBPaaSApiImpl;
    private String mAppId;
    private String mServiceCode;
    private BPaaSCallback mBPaaSCallback;
    private BpaasBoothViewListener mBpaasBoothViewListener;
    private IpcListener mIpcListener;
    /**
     * Static cache shared by all instances; null means not yet computed, so only the first full
     * construction queries the package manager.
     */
    private static Boolean isDebuggable = null;


    /**
     * Registers no listeners and leaves mParams null, so attach, detach and layout events send
     * nothing.
     */
    public BpaasBoothView(Context context){
        super(context);
    }

    public BpaasBoothView(Context context,
                          IBPaaSApi bPaaSApi,
                          String appId,
                          String serviceCode,
                          Map<String, Object> params,
                          BPaaSCallback bPaaSCallback) {
        super(context);
        this.mBPaaSApiImpl = bPaaSApi;
        this.mAppId = appId;
        this.mServiceCode = serviceCode;
        this.mParams = params;
        this.mBPaaSCallback = bPaaSCallback;

        if (isDebuggable == null) {
            String packageName = context.getPackageName();
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo;
            try {
                packageInfo = packageManager.getPackageInfo(packageName, 0);
            } catch (Throwable t) {
                // Wrapping the failure makes construction fail instead of leaving the debug flag
                // unset.
                throw new RuntimeException("Failed to getPackageInfo(" + packageName + ", 0)", t);
            }
            // True only when the FLAG_DEBUGGABLE bit is set in the application's flags.
            isDebuggable = (0 != (packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE));
        }
        Log.w(TAG, "new BoothView() : context=" + context + ", isDebuggable=" + isDebuggable);
        // Light gray marks the booth area in debuggable builds; release builds leave it
        // see-through.
        if (isDebuggable) {
            setBackgroundColor(Color.LTGRAY);
        } else {
            setBackgroundColor(Color.TRANSPARENT);
        }

        // The view listens to its own events, which is how its lifecycle becomes commands.
        addOnAttachStateChangeListener(this);
        addOnLayoutChangeListener(this);


        // Seeds zero bounds so the keys exist before the first layout; the handlers below write to
        // mParams without a null check and need a non-null map.
        if (mParams != null) {
            mParams.put(KEY_LAYOUT_LEFT, 0);
            mParams.put(KEY_LAYOUT_TOP, 0);
            mParams.put(KEY_LAYOUT_BOTTOM, 0);
            mParams.put(KEY_LAYOUT_RIGHT, 0);
            mParams.put(KEY_LOCATION_ON_SCREEN_X, 0);
            mParams.put(KEY_LOCATION_ON_SCREEN_Y, 0);
        }

        mIpcListener = new IpcListener() {
            public void onConnected(IpcChannel ipcChannel) {
                Log.w(TAG, "[onConnected] : channel=" + ipcChannel);


            }

            public void onConnectionFailed(IpcChannel ipcChannel) {
                Log.w(TAG, "[onConnectionFailed] : channel=" + ipcChannel);
            }

            // Of the three channel events, only disconnection is passed on, and only when a
            // listener has been set.
            public void onDisconnected(IpcChannel ipcChannel) {
                Log.w(TAG, "[onDisconnected] : channel=" + ipcChannel);
                if (mBpaasBoothViewListener != null) {
                    mBpaasBoothViewListener.onDisconnected();
                }

            }
        };
    }

    /**
     * layout变化时，将新的位置与尺寸通过本地服务下发。
     */
    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {

        int[] location = new int[2];
        // Fills location with the view's absolute x and y on screen.
        v.getLocationOnScreen(location);
        Log.w(TAG, "onLayoutChange() : view=" + v + ", [left=" + left + ", top=" + top + ", right=" + right + ", bottom=" + bottom
                + "], [oldLeft=" + oldLeft + ", oldTop=" + oldTop + ", oldRight=" + oldRight + ", oldBottom=" + oldBottom + "]"
                + ", [location.x=" + location[0] + ", location.y=" + location[1] + "]");

        // The display is null when the view is not attached, and then the previous displayIndex
        // entry is kept.
        if (v.getDisplay() != null) {
            mParams.put(KEY_DISPLAY_INDEX, v.getDisplay().getDisplayId());
        }
        mParams.put(KEY_LAYOUT_LEFT, left);
        mParams.put(KEY_LAYOUT_TOP, top);
        mParams.put(KEY_LAYOUT_RIGHT, right);
        mParams.put(KEY_LAYOUT_BOTTOM, bottom);
        mParams.put(KEY_LOCATION_ON_SCREEN_X, location[0]);
        mParams.put(KEY_LOCATION_ON_SCREEN_Y, location[1]);
        // For example, a move to left=10, top=20 sends layoutLeft=10, layoutTop=20, the screen x
        // and y, and command code 2000 together.
        mParams.put(KEY_COMMAND_CODE, BOOTH_COMMAND_ON_LAYOUT_CHANGED);

        // A new task is created for every layout change, and all of them share the same params
        // map.
        BoothInvokeTransactionTask transactionTask = new BoothInvokeTransactionTask(getContext(),
                mBPaaSApiImpl, mAppId, mLocalServiceCode, mParams, mBPaaSCallback);
        transactionTask.doTransaction();
    }

    @Override
    public void onViewAttachedToWindow(View v) {
        Log.w(TAG, "[onViewAttachedToWindow] view=" + v);

        // CREATE is written into the map before the task is built, so the task's params carry
        // command 0.
        mParams.put(KEY_COMMAND_CODE, BOOTH_COMMAND_CREATE);
        BoothServiceTransactionTask transactionTask = new BoothServiceTransactionTask(getContext(),
                mBPaaSApiImpl, mAppId, mServiceCode, mParams, mBPaaSCallback);
        AsyncTaskExecutor.getInstance().clearTransactions("");
        transactionTask.doTransaction();
        // The IPC listener is added only after the create transaction is registered.
        InnerApi.addIpcListener(mIpcListener);

    }

    @Override
    public void onViewDetachedFromWindow(View v) {
        Log.w(TAG, "[onViewDetachedFromWindow] view=" + v);

        // Overwrites the shared command code, so the map now carries DESTROY (3) for this task.
        mParams.put(KEY_COMMAND_CODE, BOOTH_COMMAND_DESTROY);
        BoothInvokeTransactionTask transactionTask = new BoothInvokeTransactionTask(getContext(),
                mBPaaSApiImpl, mAppId, mLocalServiceCode, mParams, mBPaaSCallback);
        transactionTask.doTransaction();
        // Removing the listener here pairs with the add in onViewAttachedToWindow.
        InnerApi.removeIpcListener(mIpcListener);

    }

    /**
     * Optional; without it IPC disconnections are only logged.
     */
    public void setBpaasBoothViewListener(BpaasBoothViewListener bpaasBoothViewListener) {
        this.mBpaasBoothViewListener = bpaasBoothViewListener;
    }


}
