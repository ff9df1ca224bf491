/*
 * Opens a cash drawer either by writing 1 to a sysfs GPIO node through a shell or by calling
 * native code from the CashBoxJNI library. openCashBox reads two system properties by reflection
 * on android.os.SystemProperties and picks the path from them. The library loads once at class
 * initialization, and a load failure is only printed.
 */
package com.sankuai.mtcashboxsdk;

import android.util.Log;

import java.io.IOException;
import java.lang.reflect.Method;

public class CashBox {

    static {
        try {
            System.loadLibrary("CashBoxJNI");
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public static native int openCashBoxNative();

    private void runShell(String cmd[]) {
        Runtime runtime = Runtime.getRuntime();
        try {
            // Waits for the shell to end; destroy then closes its pipes, so none are left behind.
            Process process = runtime.exec(cmd);
            process.waitFor();
            process.destroy();
            Log.d("CashBox", "cmd(" + cmd + ")exect successfully!");
        } catch (IOException | InterruptedException e) {
            Log.d("CashBox", "cmd(" + cmd + ")exect failed!");
        }
    }

    private String getCashBoxApi() {
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", new Class<?>[]{String.class});
            // Because get is static, the object passed to invoke as receiver is ignored.
            String api = (String) (get.invoke(c, new Object[]{"ro.cashbox.api"}));
            // An empty value becomes null, so callers need only a null check for an unset
            // property.
            if (api != null && api.length() == 0)
                return null;
            return api;
        } catch (Exception e) {
            // Any reflection failure, such as the class being absent, yields null.
            e.printStackTrace();
        }
        return null;
    }

    private String getDeviceModel() {
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", new Class<?>[]{String.class});
            String model = (String) (get.invoke(c, new Object[]{"ro.product.model"}));
            if (model != null && model.length() == 0)
                return null;
            return model;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public void openCashBox() {
        String model = getDeviceModel();
        String api = getCashBoxApi();
        // With no api property, the model decides: the one hard-coded model gets the sysfs write,
        // and any other or unknown model gets the native call.
        if (api == null) {
            if (model != null && model.equals("MT-A4")) {
                String kickCashBox[] = {"sh", "-c", "echo 1 >/sys/class/neostra_gpioctl/dev/gpioctl"};
                runShell(kickCashBox);
            } else {
                openCashBoxNative();
            }
        } else if (api.equals("mtsysnode")) {
            String kickCashBox[] = {"sh", "-c", "echo 1 >/sys/class/neostra_gpioctl/dev/gpioctl"};
            runShell(kickCashBox);
        } else if (api.equals("mtdevnode")) {
            openCashBoxNative();
        }
    }
}
