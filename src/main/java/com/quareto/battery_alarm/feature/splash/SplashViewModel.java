/*
 * A view model adding nothing to BaseViewModel beyond a no-argument constructor.
 */
package com.quareto.battery_alarm.feature.splash;

import unnamed.BaseViewModel;

public final class SplashViewModel extends BaseViewModel {
    public SplashViewModel() {
        super();
    }
}
