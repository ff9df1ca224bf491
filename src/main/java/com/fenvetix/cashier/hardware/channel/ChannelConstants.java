/*
 * Non-instantiable holder with a private constructor and no members.
 */
package com.fenvetix.cashier.hardware.channel;

public final class ChannelConstants {
    private ChannelConstants() {
    }

}
