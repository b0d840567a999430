package com.quareto.battery_alarm.utils;

import unnamed.BaseGlideModule;

/**
 * App-level Glide module. It adds nothing beyond BaseGlideModule.
 */
public final class AppGlideModule extends BaseGlideModule {
}
