/*
 * Gives beacon-list screens two helpers for their action bar SearchView: one paints its internal
 * plate white and swaps the search icon, and the other folds the view back to an icon. Both ignore
 * null.
 */
package com.valtenor.bcreveal;

import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.SearchView;

/**
 * A screen that lists beacons with a search field in its action bar.
 */
public class BaseBeaconFragment extends BaseFragment {

    public void styleSearchView(SearchView return_searchView){
        if(return_searchView !=null){
            // The platform's internal ids are resolved by name at run time, and each step is
            // skipped if its view is not found.
            View searchPlate = (View)  return_searchView.findViewById(return_searchView.getContext().getResources().getIdentifier("android:id/search_plate", null, null));
            if(searchPlate !=null) {
                searchPlate.setBackgroundColor(Color.WHITE);
            }
            ImageView searchButton = (ImageView)  return_searchView.findViewById(return_searchView.getContext().getResources().getIdentifier("android:id/search_button", null, null));
            if(searchButton !=null){
                searchButton.setImageResource(R.drawable.ic_menu_search_holo_dark);
            }
        }
    }

    public void collapseSearch(SearchView return_searchView) {
        if (return_searchView != null) {
            // With text in the field, setIconified(true) only clears the query, so the second call
            // is the one that collapses the view.
            return_searchView.setIconified(true);
            return_searchView.clearFocus();
            return_searchView.setIconified(true);
        }
    }
}
