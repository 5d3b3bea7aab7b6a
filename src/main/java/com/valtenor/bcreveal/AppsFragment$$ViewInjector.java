/*
 * Copies the views with ids pb and lv from the source into AppsFragment's pb and lv fields, and
 * reset sets both fields back to null.
 */
package com.valtenor.bcreveal;

import android.widget.ListView;

import butterknife.ButterKnife;

public class AppsFragment$$ViewInjector
{
  public static void inject(ButterKnife.Finder finder, final AppsFragment target, Object source)
  {
    target.pb = finder.findRequiredView(source, R.id.pb, "field 'pb'");
    target.lv = ((ListView)finder.findRequiredView(source, R.id.lv, "field 'lv'"));
  }
  
  public static void reset(AppsFragment target)
  {
    target.pb = null;
    target.lv = null;
  }
}
