/*
 * Seventeen int attribute identifiers for a wave loading view. Their values rise by one from
 * 0x7f0304c0 to 0x7f0304d0, in alphabetical order of name.
 */
package com.example.library;

public final class R$attr {
    /**
     * R$styleable.WaveLoadingView lists these same values in this same order, so each attribute's
     * index there equals its offset from this first value.
     */
    public static final int wl_borderColor = 0x7f0304c0;
    public static final int wl_borderWidth = 0x7f0304c1;
    public static final int wl_process = 0x7f0304c2;
    public static final int wl_shape = 0x7f0304c3;
    public static final int wl_shapeCorner = 0x7f0304c4;
    public static final int wl_text = 0x7f0304c5;
    public static final int wl_textBold = 0x7f0304c6;
    public static final int wl_textColor = 0x7f0304c7;
    public static final int wl_textLocation = 0x7f0304c8;
    public static final int wl_textSize = 0x7f0304c9;
    public static final int wl_textStrokeColor = 0x7f0304ca;
    public static final int wl_textStrokeWidth = 0x7f0304cb;
    public static final int wl_textWave = 0x7f0304cc;
    public static final int wl_waveAmplitude = 0x7f0304cd;
    public static final int wl_waveBackgroundColor = 0x7f0304ce;
    public static final int wl_waveColor = 0x7f0304cf;
    public static final int wl_waveVelocity = 0x7f0304d0;
}
