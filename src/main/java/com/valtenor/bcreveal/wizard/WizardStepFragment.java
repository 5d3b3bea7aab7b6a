/*
 * Base for one step of a wizard nested in a WizardRootFragment: onCreate keeps the parent as
 * rootFragment, injectViews binds annotated views and caches screen density, and onDestroyView
 * unbinds them.
 */
package com.valtenor.bcreveal.wizard;

import android.app.Fragment;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;

import butterknife.ButterKnife;

public abstract class WizardStepFragment extends Fragment {
    WizardRootFragment rootFragment;
    int wizardStep;
    float density;
    abstract public boolean isNextEnabled();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The cast throws ClassCastException unless this fragment is nested in a
        // WizardRootFragment.
        rootFragment = (WizardRootFragment)getParentFragment();
    }

    public void injectViews(View v) {
        ButterKnife.inject(this, v);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        density = dm.density;
    }

    @Override
    public void onDestroyView() {
        ButterKnife.reset(this);
        super.onDestroyView();
    }
}
