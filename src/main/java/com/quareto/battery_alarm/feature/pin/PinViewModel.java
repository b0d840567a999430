/*
 * Exposes BatteryRepository's battery info flow. It forwards max percent, min percent and timer
 * values to BatterySettingsRepository, and each save passes its argument through unchanged, with
 * no range check here.
 */
package com.quareto.battery_alarm.feature.pin;

import com.quareto.battery_alarm.model.entity.BatteryInfo;

import unnamed.BaseViewModel;
import unnamed.BatteryRepository;
import unnamed.BatterySettingsRepository;
import kotlinx.coroutines.flow.Flow;

public final class PinViewModel extends BaseViewModel {

    public final BatterySettingsRepository useCase;

    public final BatteryRepository repository;

    public final Flow<BatteryInfo> batteryInfo;

    public PinViewModel(BatteryRepository repository, BatterySettingsRepository useCase) {
        super();
        this.repository = repository;
        this.useCase = useCase;
        // Taken once when the view model is built, so it is the same flow for the view model's
        // whole life.
        this.batteryInfo = this.repository.getBatteryInfo();
    }

    public final void saveMaxPercent(int percent) {
        this.useCase.saveMaxPercent(percent);
    }

    public final void saveMinPercent(int percent) {
        this.useCase.saveMinPercent(percent);
    }

    public final void saveTimer(int seconds) {
        this.useCase.saveTimer(seconds);
    }
}
