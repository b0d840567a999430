/*
 * An Application subclass whose onCreate only defers to BaseApplication.
 */
package com.quareto.battery_alarm.app;

import unnamed.BaseApplication;

public final class App extends BaseApplication {
    @Override
    public final void onCreate() {
        super.onCreate();
    }
}
