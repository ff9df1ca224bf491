/*
 * Lists the supported scale brands, each with a display name, a brandId string and a modelId.
 * Brand arguments are matched against brandId, as the data sync manager does with telrinix's
 * "telrinix".
 */
package com.fenvetix.cashier.hardware.channel.devices.electronicscale;

public enum ElectronicScaleBrand {
    qihua("七华", "qihua", ""),
    cas("凯士", "cas",""),
    telrinix("顶尖", "telrinix", ""),
    dahua("大华", "dahua",""),
    dahuaB("大华地磅称", "dahua_b", ""),
    wintec("中科英泰", "wintec",""),
    entoam("映拓", "entoam",""),
    rongta("容大", "rongta",""),
    ysscale("有声","ysscale",""),
    mettlerToledo("托利多","mettlerToledo","");

    public final String brandName;
    public final String brandId;
    public final String modelId;

    ElectronicScaleBrand(String brandName,String brandId, String modelId) {
        this.brandName = brandName;
        this.brandId = brandId;
        this.modelId = modelId;
    }
}
