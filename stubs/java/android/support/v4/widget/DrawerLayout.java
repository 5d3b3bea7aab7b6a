/*
 * Stand-in for support-v4's DrawerLayout, which the served support-v4 r7 lacks. A layout whose
 * drawer child (the one with layout_gravity start) opens and closes over the content; only what
 * the app calls.
 */
package android.support.v4.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

public class DrawerLayout extends FrameLayout {

    public interface DrawerListener {
        void onDrawerSlide(View drawerView, float slideOffset);

        void onDrawerOpened(View drawerView);

        void onDrawerClosed(View drawerView);

        void onDrawerStateChanged(int newState);
    }

    private DrawerListener listener;

    public DrawerLayout(Context context) {
        super(context);
    }

    public DrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DrawerLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        if (isDrawer(child)) {
            child.setVisibility(GONE);
        }
    }

    private boolean isDrawer(View child) {
        int gravity = ((LayoutParams) child.getLayoutParams()).gravity;
        // Only a start drawer counts here; support-v4 also takes one with end gravity.
        return gravity != -1 && (Gravity.getAbsoluteGravity(gravity, getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.LEFT;
    }

    /** The drawer child, or null when there is none. */
    public View findDrawer() {
        for (int i = 0; i < getChildCount(); i++) {
            if (isDrawer(getChildAt(i))) {
                return getChildAt(i);
            }
        }
        return null;
    }

    public void setDrawerListener(DrawerListener listener) {
        this.listener = listener;
    }

    public void setDrawerShadow(int shadowDrawable, int gravity) {
        View drawer = findDrawer();
        if (drawer != null) {
            drawer.setElevation(16 * getResources().getDisplayMetrics().density);
        }
    }

    public boolean isDrawerOpen(View drawerView) {
        return drawerView != null && drawerView.getVisibility() == VISIBLE;
    }

    /** Shows the drawer; the listener hears of it once the move is done, as with a slide. */
    public void openDrawer(View drawerView) {
        // It shows at once, with no slide, and onDrawerSlide and onDrawerStateChanged never run,
        // unlike support-v4.
        drawerView.setVisibility(VISIBLE);
        drawerView.bringToFront();
        post(() -> {
            if (listener != null) {
                listener.onDrawerOpened(drawerView);
            }
        });
    }

    public void closeDrawer(View drawerView) {
        drawerView.setVisibility(GONE);
        post(() -> {
            if (listener != null) {
                listener.onDrawerClosed(drawerView);
            }
        });
    }
}
