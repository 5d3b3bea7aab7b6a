package com.valtenor.bcreveal;

import android.app.Fragment;
import android.view.View;

import butterknife.ButterKnife;

/**
 * Base of the app's screens: binds their views, sets the action bar's title, and tells callbacks
 * whether the screen is still showing (resumed).
 */
public class BaseFragment extends Fragment {

    /** Shows each view it is applied to. */
    public static final ButterKnife.Action<View> VISIBLE_ACTION = new ButterKnife.Action<View>() {
        @Override
        public void apply(View view, int index) {
            view.setVisibility(View.VISIBLE);
        }
    };

    /** Hides each view it is applied to, taking no room. */
    public static final ButterKnife.Action<View> HIDDEN_ACTION = new ButterKnife.Action<View>() {
        @Override
        public void apply(View view, int index) {
            view.setVisibility(View.GONE);
        }
    };

    /** Enables or disables each view it is applied to. */
    public static class EnabledAction implements ButterKnife.Action<View> {

        private final boolean enabled;

        public EnabledAction(boolean enabled) {
            this.enabled = enabled;
        }

        @Override
        public void apply(View view, int index) {
            view.setEnabled(enabled);
        }
    }

    /**
     * This is true only between onResume and onPause. A late callback can check it before touching
     * views.
     */
    protected boolean resumed;

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
    }

    @Override
    public void onPause() {
        // It is cleared before super.onPause, so nothing that runs during the pause sees the
        // screen as showing.
        resumed = false;
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // Unbinding sets the injected fields back to null. They stay null until injectViews runs
        // on a new view.
        ButterKnife.reset(this);
        super.onDestroyView();
    }

    /**
     * Throws ClassCastException under any other activity. Returns null once the fragment is
     * detached.
     */
    public MainActivity getMainActivity() {
        return (MainActivity) getActivity();
    }

    public void injectViews(View view) {
        ButterKnife.inject(this, view);
    }

    public void injectViewsWithTitles(View view, String title, String subtitle) {
        injectViews(view);
        setTitles(title, subtitle);
    }

    /**
     * Needs the fragment attached to a MainActivity.
     */
    public void setTitles(String title, String subtitle) {
        getMainActivity().setActionBarText(title, subtitle);
    }
}
