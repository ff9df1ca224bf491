/*
 * Carries a payment outcome code, message and optional data, and flattens it into a map for the
 * Flutter channel, where msg goes under "message" and null data becomes an empty string.
 */
package com.fenvetix.cashier.hardware.channel.thirdpay.handset

class NativePayResult(
    var code: Int = CODE_SUCCESS,
    var msg: String = "",
    var data: Any? = null
) {
    companion object {
        const val CODE_SUCCESS = 0
        const val CODE_CANCEL = 1
        const val CODE_PAYMENT_NOT_FIND = 2
        const val CODE_ILLEGAL_ARGUMENT = 3
        const val CODE_THIRD_PAY_ERROR = 4
        const val CODE_UNKNOWN_ERROR = 5
    }

    fun toMap(): Map<String, Any> {
        return mapOf("code" to code, "message" to msg, "data" to (data ?: ""))
    }
}
