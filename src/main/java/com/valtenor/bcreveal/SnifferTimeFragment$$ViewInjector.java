/*
 * Binds the plot view from the source into SnifferTimeFragment's plot field by resource id, and
 * reset nulls that field.
 */
package com.valtenor.bcreveal;

import butterknife.ButterKnife;

public class SnifferTimeFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.valtenor.bcreveal.SnifferTimeFragment target, Object source) {
    target.plot = (com.androidplot.xy.XYPlot) finder.findRequiredView(source, R.id.plot, "field 'plot'");
  }

  public static void reset(com.valtenor.bcreveal.SnifferTimeFragment target) {
    target.plot = null;
  }
}
