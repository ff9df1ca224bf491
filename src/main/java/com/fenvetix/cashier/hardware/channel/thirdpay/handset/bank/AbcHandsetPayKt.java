/*
 * Holds one package-visible integer code for ABC handset payment.
 */
package com.fenvetix.cashier.hardware.channel.thirdpay.handset.bank;

public final class AbcHandsetPayKt {
    static final int ABC_HANDSET_PAY_CODE = 257;
}
