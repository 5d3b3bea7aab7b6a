/*
 * Maps a side-menu position to the fragment to show, with sideMenuTitles giving the label for each
 * position from 0 to 4. For the profile entry with nobody signed in, and for the logout entry, it
 * acts through the activity and returns null, so callers must handle a null fragment.
 */
package com.valtenor.bcreveal;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;

public class SideMenuFragmentFactory {

    /**
     * Each index matches the createFragment case with the same sectionNumber.
     */
    public static int[] sideMenuTitles = {
            R.string.title_sidemenu_sniffer,
            R.string.title_sidemenu_tap,
            R.string.title_sidemenu_teams,
            R.string.title_sidemenu_profile,
            R.string.title_sidemenu_logout
    };

    public static Fragment createFragment(MainActivity context, int sectionNumber) {
        Fragment fragment = null;
        switch (sectionNumber) {
            case 0:
                fragment = new SnifferAdvanceFragment();
                break;
            case 1:
                fragment = new TapFragment();
                break;
            case 2:
                fragment = new TeamsFragment();
                break;
            case 3:
                if (BCRevealApp.currentPerson == null) {
                    context.startActivity(new Intent(context, LoginActivity.class));
                } else {
                    fragment = new ProfileFragment();
                    Bundle b = new Bundle();
                    b.putParcelable(BCRevealApp.fromPersonKey, BCRevealApp.currentPerson);
                    fragment.setArguments(b);
                }
                break;
            case 4:
                context.logOut();
                break;
            default:
                // Any other position gets a placeholder numbered one higher; for example, 5 gives
                // 6.
                fragment = MainActivity.PlaceholderFragment.newInstance(sectionNumber + 1);
        }
        return fragment;
    }
}
