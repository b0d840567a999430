/*
 * A view model with no state or behaviour beyond BaseViewModel.
 */
package com.quareto.battery_alarm.base.viewmodel;

import unnamed.BaseViewModel;

public final class EmptyViewModel extends BaseViewModel {
    public EmptyViewModel() {
    }
}
