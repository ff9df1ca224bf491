// Stand-in for the Yingeo AI SDK's goods record.
package com.yingeo.ai.sdk.aidl;

public class AiGoodsBean {
    public final String code;

    public AiGoodsBean(String code, String name, double price, String unit) {
        this.code = code;
    }
}
