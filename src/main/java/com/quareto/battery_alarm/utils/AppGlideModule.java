/*
 * A Glide module with no overrides, so the base class's defaults apply.
 */
package com.quareto.battery_alarm.utils;

public final class AppGlideModule extends com.bumptech.glide.module.AppGlideModule {
}
