/*
 * Mutable holder for a device's status and type codes.
 */
package com.telrinix.aclassdk;

public class TASSDKDeviceInfo {

    /**
     * 设备的状态
     */
    public int status;


    /**
     *设备类型
     */
    public int type;

}
