package com.quareto.battery_alarm.feature.thuan

/** The demo's alarm service is [com.quareto.battery_alarm.feature.MainService], whose notification opens the demo. */
typealias StatusService = com.quareto.battery_alarm.feature.MainService
