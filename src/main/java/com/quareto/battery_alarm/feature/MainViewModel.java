/*
 * Holds the battery and settings repositories and exposes BatteryRepository's battery info flow as
 * batteryInfo for observers.
 */
package com.quareto.battery_alarm.feature;

import com.quareto.battery_alarm.model.entity.BatteryInfo;

import unnamed.BaseViewModel;
import unnamed.BatteryRepository;
import unnamed.BatterySettingsRepository;
import kotlinx.coroutines.flow.Flow;

public final class MainViewModel extends BaseViewModel {

    public final BatterySettingsRepository useCase;

    public final BatteryRepository repository;

    public final Flow<BatteryInfo> batteryInfo;

    public MainViewModel(BatteryRepository repository, BatterySettingsRepository useCase) {
        super();
        this.repository = repository;
        this.useCase = useCase;
        // Read once at construction, so every reader of batteryInfo shares this one flow object.
        this.batteryInfo = this.repository.getBatteryInfo();
    }
}
