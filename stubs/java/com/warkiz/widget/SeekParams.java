/*
 * Stand-in for the IndicatorSeekBar library (com.warkiz.widget), which no registry here serves:
 * the values reported with a progress change.
 */
package com.warkiz.widget;

public class SeekParams {

    public final IndicatorSeekBar seekBar;
    public final int progress;
    public final float progressFloat;
    public final boolean fromUser;

    public SeekParams(IndicatorSeekBar seekBar, int progress, boolean fromUser) {
        this.seekBar = seekBar;
        this.progress = progress;
        // Whole numbers only, unlike the library's fractional progress.
        this.progressFloat = progress;
        this.fromUser = fromUser;
    }
}
