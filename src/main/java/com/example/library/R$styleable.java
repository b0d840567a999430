/*
 * Indexes into the WaveLoadingView array. Each WaveLoadingView_ constant gives the position of the
 * matching R$attr identifier in that array, so values read through the array can be fetched by
 * these indices. The indices run from 0 to 16 with no gaps.
 */
package com.example.library;

public final class R$styleable {
    public static final int WaveLoadingView_wl_borderColor = 0;
    public static final int WaveLoadingView_wl_borderWidth = 1;
    public static final int WaveLoadingView_wl_process = 2;
    public static final int WaveLoadingView_wl_shape = 3;
    public static final int WaveLoadingView_wl_shapeCorner = 4;
    public static final int WaveLoadingView_wl_text = 5;
    public static final int WaveLoadingView_wl_textBold = 6;
    public static final int WaveLoadingView_wl_textColor = 7;
    public static final int WaveLoadingView_wl_textLocation = 8;
    public static final int WaveLoadingView_wl_textSize = 9;
    public static final int WaveLoadingView_wl_textStrokeColor = 10;
    public static final int WaveLoadingView_wl_textStrokeWidth = 11;
    public static final int WaveLoadingView_wl_textWave = 12;
    public static final int WaveLoadingView_wl_waveAmplitude = 13;
    public static final int WaveLoadingView_wl_waveBackgroundColor = 14;
    public static final int WaveLoadingView_wl_waveColor = 15;
    public static final int WaveLoadingView_wl_waveVelocity = 16;
    /**
     * Holds R$attr's seventeen values in the same order. Reordering the array without renumbering
     * the index constants above would make every index read the wrong attribute.
     */
    public static final int[] WaveLoadingView = {
        0x7f0304c0, 0x7f0304c1, 0x7f0304c2, 0x7f0304c3, 0x7f0304c4, 0x7f0304c5,
        0x7f0304c6, 0x7f0304c7, 0x7f0304c8, 0x7f0304c9, 0x7f0304ca, 0x7f0304cb,
        0x7f0304cc, 0x7f0304cd, 0x7f0304ce, 0x7f0304cf, 0x7f0304d0
    };
}
