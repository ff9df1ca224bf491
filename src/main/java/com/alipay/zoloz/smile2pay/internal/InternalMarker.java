/*
 * Declares an empty abstract class that carries no fields or methods.
 */
package com.alipay.zoloz.smile2pay.internal;

public abstract class InternalMarker {
}
