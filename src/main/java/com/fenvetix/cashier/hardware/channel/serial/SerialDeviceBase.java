/*
 * Declares an empty abstract base type with no members or behavior.
 */
package com.fenvetix.cashier.hardware.channel.serial;

public abstract class SerialDeviceBase {

}
