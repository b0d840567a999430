/*
 * A package-private lifecycle observer. Its annotated methods are called when the observed owner
 * reaches ON_CREATE (connectListener) and ON_DESTROY (disconnectListener).
 */
package com.quareto.battery_alarm.utils;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.OnLifecycleEvent;

import androidx.lifecycle.LifecycleObserver;

final class KeyboardDetector$ActivityObserver implements LifecycleObserver {

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    public final void connectListener() {
        throw null;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public final void disconnectListener() {
        throw null;
    }
}
