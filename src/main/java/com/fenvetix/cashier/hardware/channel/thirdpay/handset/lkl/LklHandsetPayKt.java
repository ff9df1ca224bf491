/*
 * Holds two package-visible integer codes for LKL handset requests.
 */
package com.fenvetix.cashier.hardware.channel.thirdpay.handset.lkl;

public final class LklHandsetPayKt {
    static final int LKL_HANDSET_GET_POS_INFO_CODE = 258;
    static final int LKL_HANDSET_PAY_CODE = 257;
}
