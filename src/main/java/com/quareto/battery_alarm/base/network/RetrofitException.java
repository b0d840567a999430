/*
 * An unchecked exception type with no added fields or constructors.
 */
package com.quareto.battery_alarm.base.network;

public final class RetrofitException extends RuntimeException {
}
