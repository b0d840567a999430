/*
 * A SwitchCompat that applies a fixed thumb and track look and caps its stored switch width. Both
 * constructors set a 36 dp cap and apply the style. After each normal measurement, onMeasure finds
 * the mSwitchWidth field reflectively by walking up from SwitchCompat through FieldFinder, then
 * lowers that field to the cap converted to pixels. Any reflection failure is printed, and the
 * width stays as the superclass measured it.
 */
package com.quareto.battery_alarm.widget;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

import com.quareto.batteryhealth.R;

import java.lang.reflect.Field;

import kotlin.ranges.RangesKt;

public final class DSToggleSwitch extends SwitchCompat {

    /**
     * Width cap in dp. A value of zero or below turns capping off.
     */
    public int maxWidthDp;

    public static final DSToggleSwitch.FieldFinder fieldFinder;

    public final void applyStyle(Context context) {
        // Zero minimums leave the size to the thumb and track drawables.
        this.setMinWidth(0);
        this.setMinHeight(0);
        this.setThumbResource(R.drawable.ds_ic_toggle_switch_thumb_s);
        this.setTrackResource(R.drawable.ds_ic_toggle_switch_track_s);
        this.setThumbTintList(ContextCompat.getColorStateList(context, R.color.thumb_selector));
        this.setTrackTintList(ContextCompat.getColorStateList(context, R.color.track_selector));
    }

    // Caps the switch's private width field at maxWidthDp via reflection
    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        try {
            DSToggleSwitch.FieldFinder finder = fieldFinder;
            Field field;
            try {
                // This subclass declares no such field, so the lookup throws and the search
                // continues in the superclass.
                field = DSToggleSwitch.class.getDeclaredField("mSwitchWidth");
            } catch (NoSuchFieldException e) {
                Class superclass = DSToggleSwitch.class.getSuperclass();
                if (superclass == null) {
                    throw e;
                }
                field = finder.findField(superclass);
            }
            // Lifts access checks so the field can be read and written from this class.
            field.setAccessible(true);
            // SwitchCompat's width field is an int.
            int switchWidth = field.getInt(this);
            if (this.maxWidthDp > 0) {
                Resources resources = this.getResources();
                // With the default 36 dp and a density of 2.0, the cap is 72 px: a width of 90
                // becomes 72, while 60 stays 60. The float product is truncated toward zero before
                // the comparison.
                field.setInt(this, RangesKt.coerceAtMost(switchWidth, (int) (this.maxWidthDp * resources.getDisplayMetrics().density)));
            }
        } catch (Exception e) {
            // Any failure, including the field not being found anywhere up the class chain, is
            // only logged, so measurement never fails here.
            e.printStackTrace();
        }
    }

    public DSToggleSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.maxWidthDp = 36;
        this.applyStyle(context);
    }

    public DSToggleSwitch(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.maxWidthDp = 36;
        this.applyStyle(context);
    }

    static {
        fieldFinder = new DSToggleSwitch.FieldFinder();
    }

    /**
     * Holds no state. The single instance made in the static initializer serves every onMeasure
     * call.
     */
    public static final class FieldFinder {

        // Walks up the class hierarchy until the switch width field is found
        public final Field findField(Class klass) throws NoSuchFieldException {
            Field field;
            try {
                field = klass.getDeclaredField("mSwitchWidth");
            } catch (NoSuchFieldException e) {
                Class superclass = klass.getSuperclass();
                if (superclass == null) {
                    throw e;
                }
                // Recursion stops at the topmost class, whose null superclass makes the search
                // rethrow the NoSuchFieldException. Starting from SwitchCompat, the search climbs
                // through each ancestor up to Object.
                field = this.findField(superclass);
            }
            return field;
        }
    }
}
