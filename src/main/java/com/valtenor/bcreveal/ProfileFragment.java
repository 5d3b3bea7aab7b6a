/*
 * Shows a person's profile: name, email, username, account age, a Gravatar avatar and version
 * text. onCreateView inflates frag_profile, reads the person and an origin key from the arguments,
 * and may hide the advanced section before filling the views. The person field is then shared by
 * populateViews and the two click handlers. Those handlers pass the person on to TeamsFragment or
 * InvitesFragment through MainActivity.
 */
package com.valtenor.bcreveal;

import android.app.Fragment;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.InjectView;
import butterknife.OnClick;

import com.valtenor.bcreveal.utils.AppUtils;
import com.valtenor.sdk.BCPerson;
import com.squareup.picasso.Picasso;

import fr.tkeunebr.gravatar.Gravatar;

public class ProfileFragment extends BaseFragment {
    private static String TAG = "ProfileFragment";

    @InjectView(R.id.iv_owner)
    ImageView iv_owner;
    @InjectView(R.id.tv_owner)
    TextView tv_owner;
    @InjectView(R.id.tv_email)
    TextView tv_email;
    @InjectView(R.id.tv_username)
    TextView tv_username;
    @InjectView(R.id.tv_joined)
    TextView tv_joined;
    @InjectView(R.id.rl_teams)
    View rl_teams;
    @InjectView(R.id.rl_invites)
    View rl_invites;
    @InjectView(R.id.ll_profile_advanced)
    View ll_profile_advanced;
    @InjectView(R.id.tv_sdk)
    TextView tv_sdk;

    private String title = "Profile";

    /**
     * Null until onCreateView reads it from the arguments; the click handlers put it into their
     * bundles as it stands, even if still null.
     */
    private BCPerson person;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.frag_profile, container, false);

        injectViewsWithTitles(v, title, null);

        Bundle b = getArguments();
        if (b != null) {
            person = b.getParcelable(BCRevealApp.fromPersonKey);
            // Names the screen that opened this one; it may be absent, hence the null check below.
            String fromKey = b.getString(BCRevealApp.fromKey);

            if (person != null) {
                // Hidden when opened from a team or teammates screen, or when the person is
                // someone else; e.g. the current person opened from teamKey is hidden, while the
                // current person with no fromKey keeps it visible.
                if ((fromKey != null && (fromKey.equals(BCRevealApp.teamKey) || fromKey.equals(BCRevealApp.teammatesKey))) || !person.equals(BCRevealApp.currentPerson))
                    ll_profile_advanced.setVisibility(View.GONE);

                // Only runs with a person, so with no arguments or no person the views keep their
                // layout defaults.
                populateViews();
            }
        }

        return v;
    }

    private void populateViews() {
        tv_owner.setText(person.getName());
        tv_email.setText(person.getEmail());
        tv_username.setText(person.getUserName());
        tv_joined.setText(AppUtils.describeAge(person.getCreatedAt()));
        // The view's size in pixels is requested from Gravatar so the fetched image matches the
        // avatar view.
        int imageSize = getActivity().getResources().getDimensionPixelSize(R.dimen.avatar_image_view_size);
        // force404 makes Gravatar answer 404 when the email has no avatar, which lets Picasso fall
        // back to the error drawable.
        String url = Gravatar.init().with(person.getEmail()).force404().size(imageSize).build();
        // The same drawable serves while loading and on failure.
        Picasso.with(getActivity()).load(url).placeholder(R.drawable.gravatar_white).error(R.drawable.gravatar_white).into(iv_owner);

        // Kept when the package lookup throws.
        String version = "00";
        try {
            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // The SDK version is a fixed string; only the app version comes from the package info.
        String verStr = String.format("Version:\n\tValtenor SDK v%s\n\tValtenor Reveal v%s", "2.0.0-rc-2", version);
        tv_sdk.setText(verStr);
    }

    @OnClick(R.id.rl_teams)
    public void rl_teams() {
        Fragment f = new TeamsFragment();
        Bundle b = new Bundle();
        b.putParcelable(BCRevealApp.fromPersonKey, person);
        f.setArguments(b);

        ((MainActivity) getActivity()).showFragment(f);
    }

    @OnClick(R.id.rl_invites)
    public void rl_invites() {
        Fragment f = new InvitesFragment();
        Bundle b = new Bundle();
        b.putParcelable(BCRevealApp.fromPersonKey, person);
        f.setArguments(b);

        ((MainActivity) getActivity()).showFragment(f);
    }
}
