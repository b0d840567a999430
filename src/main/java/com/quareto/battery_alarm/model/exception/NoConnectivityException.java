/*
 * A checked IOException whose only constructor always sets the same fixed message.
 */
package com.quareto.battery_alarm.model.exception;

import java.io.IOException;

public final class NoConnectivityException extends IOException {

    public NoConnectivityException() {
        super("No Internet Connected!");
    }
}
