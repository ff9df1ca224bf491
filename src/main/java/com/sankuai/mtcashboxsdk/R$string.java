/*
 * Holds a resource ID for the app name and cannot be instantiated.
 */
package com.sankuai.mtcashboxsdk;

public final class R$string {
    public static int app_name = 2131689500;

    private R$string() {
    }
}
