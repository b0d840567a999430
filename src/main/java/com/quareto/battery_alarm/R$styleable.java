/*
 * Re-exports the AlarmTimelineCustom attribute array from the app's resource class under this
 * package.
 */
package com.quareto.battery_alarm;

/**
 * Styleable arrays of the app's own widgets, as declared in res/values/attrs.xml.
 */
public final class R$styleable {
    public static final int[] AlarmTimelineCustom = com.quareto.batteryhealth.R.styleable.AlarmTimelineCustom;
}
