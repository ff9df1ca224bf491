// Installs the device-side stand-ins (vendor services, in-process vendor SDK state) into a Robolectric application.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.IBinder;

import com.hoho.android.usbserial.driver.UsbSerialProber;
import com.sunmi.printerx.PrinterSdk;

import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPackageManager;

import host.devices.AbcDeviceService;
import host.devices.DraleroK9Service;
import host.devices.DraleroQ7PrinterService;
import host.devices.IminPrinterService;
import host.devices.IminScaleService;
import host.devices.LklPrinterService;
import host.devices.MeituanHardwareService;
import host.devices.ShadowCashBox;
import host.devices.ShadowTelrinixSDK;
import host.devices.SunmiScaleService;
import iminbox.IminDrawer;

/**
 * Each service below records what it got and takes scripted failures through its public fields
 * (e.g. {@code Devices.meituan.failureCode = 5}); the in-process SDK stand-ins keep their state in
 * static fields ({@code PrinterSdk}, {@code IminDrawer}, {@code UsbSerialProber},
 * {@code ShadowCashBox}, {@code ShadowTelrinixSDK}).
 */
public final class Devices {
    public static final String IMIN = "com.galvedex.peripherservice";
    public static final String MEITUAN = "com.sankuai.hardware.mthardwareservice";
    public static final String DRALERO_Q7 = "com.dralero.nt";
    public static final String LKL = "com.lkl.cloudpos.mdxservice";
    public static final String DRALERO_K9 = "com.dralero.smartposservice";
    public static final String ABC = "com.alleno.deviceservice";
    public static final String SUNMI_SCALE = "com.sunmi.electronicscaleservice";

    public static IminPrinterService iminPrinter;
    public static IminScaleService iminScale;
    public static MeituanHardwareService meituan;
    public static DraleroQ7PrinterService draleroQ7;
    public static LklPrinterService lkl;
    public static DraleroK9Service draleroK9;
    public static AbcDeviceService abc;
    public static SunmiScaleService sunmiScale;

    private Devices() {
    }

    public static void installAll(Application app) {
        PrinterSdk.reset();
        UsbSerialProber.reset();
        IminDrawer.opens = 0;
        ShadowCashBox.reset();
        ShadowTelrinixSDK.reset();
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false); // as on Android

        install(app, IMIN, "com.galvedex.printer.INeoPrinterService", iminPrinter = new IminPrinterService());
        install(app, IMIN, "com.galvedex.e_scaleservice", iminScale = new IminScaleService());
        install(app, MEITUAN, "com.sankuai.hardware.mthardwareservice.HARDWARE_MANAGER", meituan = new MeituanHardwareService());
        install(app, DRALERO_Q7, "com.dralero.nt.printservice", draleroQ7 = new DraleroQ7PrinterService());
        install(app, LKL, "lkl_cloudpos_mdx_service", lkl = new LklPrinterService());
        install(app, DRALERO_K9, "com.dralero.smartpos.service.MANAGER_SERVICE", draleroK9 = new DraleroK9Service());
        install(app, ABC, "com.alleno.device_service", abc = new AbcDeviceService());
        install(app, SUNMI_SCALE, "com.sunmi.scaleservice", sunmiScale = new SunmiScaleService());
        com.alipay.iot.bpaas.api.BPaaSApi.install(app);
        com.reader.service.ReaderAIDL.install(app);
    }

    /**
     * Installs package {@code pkg} with a service answering {@code action}: queryIntentServices finds
     * it (one resolve info) and bindService, with the implicit or the resolved explicit intent, hands
     * out {@code binder}.
     */
    public static void install(Application app, String pkg, String action, IBinder binder) {
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        try {
            app.getPackageManager().getPackageInfo(pkg, 0);
        } catch (PackageManager.NameNotFoundException e) {
            PackageInfo info = new PackageInfo();
            info.packageName = pkg;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = pkg;
            pm.installPackage(info);
        }
        ComponentName component = component(pkg, action);
        pm.addServiceIfNotPresent(component);
        pm.addIntentFilterForService(component, new IntentFilter(action));
        ShadowApplication shadowApp = shadowOf(app);
        Intent implicit = new Intent(action).setPackage(pkg);
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(implicit, component, binder);
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(new Intent(implicit).setComponent(component), component, binder);
    }

    /** Takes a vendor service off the device (e.g. to leave one handset kind): not found, not bindable. */
    public static void uninstall(Application app, String pkg, String... actions) {
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        for (String action : actions) {
            pm.clearIntentFilterForService(component(pkg, action));
            pm.removeService(component(pkg, action));
            shadowOf(app).declareActionUnbindable(action);
        }
        pm.removePackage(pkg);
    }

    private static ComponentName component(String pkg, String action) {
        return new ComponentName(pkg, pkg + ".Service_" + action.replaceAll("\\W", "_"));
    }
}
