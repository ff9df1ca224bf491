/*
 * Java front end to the native library "aclasandroidsdk". Public calls turn a dotted address
 * string into an int through IpAddressUtils and pass it with the other arguments to the matching
 * native method. A null or empty address raises InvalidParameterException before any native call.
 */
package com.telrinix.aclassdk;

import java.security.InvalidParameterException;

import net.DeviceChannel;
import app.net.IpAddressUtils;

public class TelrinixSDK {
    static {
        // Runs once, when the class is first initialized; if the library cannot be found, class
        // loading fails with UnsatisfiedLinkError.
        System.loadLibrary("aclasandroidsdk");
    }

    private DeviceChannel channel;

    public TelrinixSDK() {
    }

    /**
     * Rejects null and "" alike, so no native method receives an address built from empty input.
     */
    private int parseAddress(String addr) {
        if (addr != null && addr.length()!=0){
            return IpAddressUtils.toIpInt(addr);

        }else
            throw new InvalidParameterException("addr is empty");
    }

    public long executeTask(String dst, int tasktype,
                            int intparam1,
                            int intparam2,
                            int intparam3,
                            String strparam1,
                            int outstringLen) {

        // Arguments pass through unchanged except the address, and the native long result is
        // returned as is.
        return execTaskA(parseAddress(dst),tasktype,
                intparam1,
                intparam2,
                intparam3,
                strparam1,
                outstringLen);

    }

    /**
     * 获取设备信息
     */
    public int queryDeviceInfo(String addr, TASSDKDeviceInfo deviceInfo) {
        // deviceInfo is checked before the address is parsed, and the native call gets zeros for
        // its two int parameters.
        if(deviceInfo != null){
            return getDevicesInfo(parseAddress(addr),0,0, deviceInfo);

        }else
            throw new InvalidParameterException("deviceInfo is empty");
    }

    public void setChannel(DeviceChannel channel) {
        this.channel = channel;
    }

    private native long execTaskA(  int dst,
                                    int tasktype,
                                    int intparam1,
                                    int intparam2,
                                    int intparam3,
                                    String strparam1,
                                    int outstringLen
    );

    /**
     * Native lifecycle entry points that take no arguments and return nothing.
     */
    public native void TelrinixSDK_Initialize();

    public native void TelrinixSDK_Finalize();

    private native int getDevicesInfo(
            int dst,
            int intparam1,
            int intparam2,
            TASSDKDeviceInfo outdeviceInfo
    );


}
