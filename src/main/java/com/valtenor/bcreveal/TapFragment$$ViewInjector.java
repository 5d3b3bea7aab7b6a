/*
 * Looks up the required circle image for TapFragment on inject, and sets that field back to null
 * on reset.
 */
package com.valtenor.bcreveal;

import android.widget.ImageView;

import butterknife.ButterKnife;

public class TapFragment$$ViewInjector {
    public static void inject(ButterKnife.Finder finder, final TapFragment target, Object source) {
        target.iv_circle = (ImageView) finder.findRequiredView(source, R.id.iv_circle, "field 'iv_circle'");
    }

    public static void reset(TapFragment target) {
        target.iv_circle = null;
    }
}
