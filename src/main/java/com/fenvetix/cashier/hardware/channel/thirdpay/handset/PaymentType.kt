/*
 * Resolves the payment label string sent from Flutter to a PaymentType; UPCARDORDER and FCARDORDER
 * both resolve to BANK_CARD_PAY, so of never returns BANK_CARD_PAY_ALIAS, and an unknown label
 * gives null.
 */
package com.fenvetix.cashier.hardware.channel.thirdpay.handset

enum class PaymentType(private val paymentLabel: String) {
    // 银行卡支付
    BANK_CARD_PAY("UPCARDORDER"),

    // 银行卡支付的别名，解析为 BANK_CARD_PAY
    BANK_CARD_PAY_ALIAS("FCARDORDER"),

    NM_CARD_PAY("NM-UPCARD-ORDER"),

    // 阿里碰一碰
    ALI_ABCP("ALI_ABCP");

    companion object {
        fun of(paymentLabel: String): PaymentType? {
            return when (paymentLabel) {
                BANK_CARD_PAY.paymentLabel, BANK_CARD_PAY_ALIAS.paymentLabel -> BANK_CARD_PAY
                NM_CARD_PAY.paymentLabel -> NM_CARD_PAY
                ALI_ABCP.paymentLabel -> ALI_ABCP
                else -> null
            }
        }
    }
}
