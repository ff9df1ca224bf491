package app.device

/**
 * Device-identifier switches read by DeviceIdentifier, and the device brand set at start.
 * Bits: 1 = serial properties and Build.SERIAL, 2 = wlan0 MAC, 4 = ANDROID_ID; all on by default.
 */
object FeatureFlags {
    private var brand: String? = null
    private var mask: Int = 7

    fun setBrand(brand: String?) {
        this.brand = brand
    }

    fun isEnabled(flag: Int): Boolean = (mask and flag) != 0
}
