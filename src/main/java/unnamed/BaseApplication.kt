/*
 * Creates the battery and settings repositories in onCreate. The alarm and pokemon repositories
 * are made lazily on first use. The factory builds each view model from these shared objects, and
 * inject copies them into the fields of activities, fragments and services. Anything that reads
 * the lateinit repositories before onCreate ends gets an UninitializedPropertyAccessException, so
 * the lazy repositories must also be first touched after it.
 */
package unnamed

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.quareto.battery_alarm.base.viewmodel.EmptyViewModel
import com.quareto.battery_alarm.data.service.BatteryStatusService
import com.quareto.battery_alarm.feature.MainActivity
import com.quareto.battery_alarm.feature.MainService
import com.quareto.battery_alarm.feature.MainViewModel
import com.quareto.battery_alarm.feature.home.HomeViewModel
import com.quareto.battery_alarm.feature.pin.PinViewModel
import com.quareto.battery_alarm.feature.search.SearchViewModel
import com.quareto.battery_alarm.feature.splash.SplashViewModel
import com.quareto.battery_alarm.feature.thuan.DemoActivity
import com.quareto.batteryhealth.R
import kotlinx.coroutines.Dispatchers

/**
 * Holds the app's shared objects and builds every view model with its constructor arguments.
 * [inject] sets the `@Inject` and `lateinit` fields of the screens and services; their base
 * classes call it before those fields are read.
 */
open class BaseApplication : Application() {
    lateinit var batteryRepository: BatteryRepository
    lateinit var settingsStore: BatterySettingsRepository
    /**
     * Built on first access from the two repositories above, so they must already be set.
     */
    val alarmRepository by lazy { AlarmRepository(settingsStore, batteryRepository) }
    /**
     * The base URL comes from a string resource, which needs a usable Context.
     */
    val pokemonRepository by lazy { PokemonRepository(getString(R.string.pokemon_base_url)) }

    val viewModelFactory = object : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = when (modelClass) {
            MainViewModel::class.java -> MainViewModel(batteryRepository, settingsStore)
            PinViewModel::class.java -> PinViewModel(batteryRepository, settingsStore)
            SplashViewModel::class.java -> SplashViewModel()
            EmptyViewModel::class.java -> EmptyViewModel()
            // The IO dispatcher is passed in rather than chosen inside the view model.
            SearchViewModel::class.java -> SearchViewModel(pokemonRepository, Dispatchers.IO)
            HomeViewModel::class.java -> HomeViewModel(pokemonRepository)
            else -> throw IllegalArgumentException("Unknown view model $modelClass")
        } as T
    }

    override fun onCreate() {
        super.onCreate()
        // Set after super.onCreate, before any activity or service is created.
        batteryRepository = BatteryRepository(this)
        settingsStore = BatterySettingsRepository(this)
    }

    fun inject(target: Any) {
        // The first matching type wins; targets of any other type are left untouched without
        // error.
        when (target) {
            is BatteryStatusService -> {
                target.repository = batteryRepository
                target.settingsRepository = settingsStore
            }
            is BatteryPinFragment -> target.repository = settingsStore
            is SettingFragment -> target.settingsRepository = settingsStore
            is MainActivity -> target.settingsRepository = settingsStore
            is DemoActivity -> target.repository = alarmRepository
            is MainService -> target.alarmRepository = alarmRepository
        }
    }
}
