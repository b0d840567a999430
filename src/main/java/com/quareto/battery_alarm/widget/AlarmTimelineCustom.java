/*
 * A compound view that pairs a seek bar with a percent label and a title. The constructor inflates
 * its layout, looks up each required child and throws, naming the first one missing. It then reads
 * the title attribute and listens to the bar. Every progress change rewrites the label, for
 * example as 42%, and passes the raw value to the optional onPercentChangeValue callback.
 * setProgress moves the bar, which in turn fires that listener.
 */
package com.quareto.battery_alarm.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;

import com.quareto.battery_alarm.R$styleable;
import com.quareto.batteryhealth.R;

import kotlin.Unit;
import kotlin.jvm.JvmOverloads;
import kotlin.jvm.functions.Function1;

import unnamed.AlarmTimelineBinding;

public final class AlarmTimelineCustom extends ConstraintLayout {

    /**
     * Last text given to setPercent, starting as the empty string. The seek bar listener keeps it
     * in step with the bar.
     */
    public String percent;
    /**
     * May be null. Progress changes then still update the label but notify nobody.
     */
    public Function1<? super Integer, Unit> onPercentChangeValue;
    /**
     * Written only by setProgress and by the constructor, which sets 50. Dragging the bar updates
     * the label but does not change this field.
     */
    public int progress;
    /**
     * Assigned only after every required child has been found. If any child is missing, the
     * constructor throws before this is set.
     */
    public final AlarmTimelineBinding binding;

    public final String getPercent() {
        return this.percent;
    }

    public final void setPercent(String value) {
        this.percent = value;
        this.binding.tvPercent.setText(value);
    }

    public final int getProgress() {
        return this.progress;
    }

    public final void setProgress(int value) {
        this.progress = value;
        // When the value actually changes, the bar fires onProgressChanged, so this call also
        // rewrites the label and invokes the callback.
        this.binding.seekBar.setProgress(value);
    }

    public final Function1<Integer, Unit> getOnPercentChangeValue() {
        // The stored callback takes Integer or a supertype of it, so it accepts every Integer that
        // callers pass.
        return (Function1<Integer, Unit>) this.onPercentChangeValue;
    }

    public final void setOnPercentChangeValue(Function1<? super Integer, Unit> function1) {
        this.onPercentChangeValue = function1;
    }

    @JvmOverloads
    public AlarmTimelineCustom(Context context, AttributeSet attrs) {
        // A defStyleAttr of 0 means no default style attribute is applied.
        this(context, attrs, 0);
    }

    @JvmOverloads
    public AlarmTimelineCustom(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Passing this as the parent with attach set to false returns the inflated root itself,
        // with layout params from this view; addView then attaches it.
        View v = LayoutInflater.from(context).inflate(R.layout.layout_seekbar_alarm, this, false);
        this.addView(v);
        // missingId tracks the view being looked up so a failed lookup can be reported by name
        int missingId = R.id.seekBar;
        // Each lookup runs only if the previous one succeeded. For example, if seekBar is found
        // but tvPercent is not, missingId stays at tvPercent and the throw below names it.
        SeekBar seekBar = ViewBindings.findChildViewById(v, R.id.seekBar);
        if (seekBar != null) {
            missingId = R.id.tvPercent;
            AppCompatTextView tvPercent = ViewBindings.findChildViewById(v, R.id.tvPercent);
            if (tvPercent != null) {
                missingId = R.id.tvPercentTimeline;
                // tvPercentTimeline is only checked for presence and is not kept in the binding.
                if (ViewBindings.findChildViewById(v, R.id.tvPercentTimeline) != null) {
                    missingId = R.id.tvTitle;
                    AppCompatTextView tvTitle = ViewBindings.findChildViewById(v, R.id.tvTitle);
                    if (tvTitle != null) {
                        this.binding = new AlarmTimelineBinding((ConstraintLayout) v, seekBar, tvPercent, tvTitle);
                        this.percent = "";
                        this.progress = 50;
                        // An unset title attribute gives null, which is shown as an empty title.
                        final TypedArray a = context.obtainStyledAttributes(attrs, R$styleable.AlarmTimelineCustom);
                        String title = a.getString(R.styleable.AlarmTimelineCustom_title);
                        tvTitle.setText(title != null ? title : "");
                        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                // Runs for both drags and setProgress calls, because fromUser is
                                // ignored. A progress of 42 becomes the label "42%".
                                AlarmTimelineCustom.this.setPercent(progress + "%");
                                Function1<Integer, Unit> function1 = AlarmTimelineCustom.this.getOnPercentChangeValue();
                                if (function1 != null) {
                                    // Receives the raw progress integer, not the label text.
                                    function1.invoke(progress);
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }
                        });
                        // Nothing above keeps a reference to the TypedArray, so it can be returned
                        // for reuse once the title has been read.
                        a.recycle();
                        return;
                    }
                }
            }
        }
        // Reached only when a lookup failed. getResourceName turns the ID into its full resource
        // name for the message.
        String resourceName = v.getResources().getResourceName(missingId);
        throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }
}
