/*
 * Stand-in for support-v4's GravityCompat, which the served support-v4 r7 lacks.
 */
package android.support.v4.view;

import android.view.Gravity;

public class GravityCompat {
    public static final int START = Gravity.START;
}
