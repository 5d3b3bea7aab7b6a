/*
 * Shows one app's name, platform and package name, and fetches its app token on demand. Tapping
 * the show button disables it and the menu, shows the progress bar and asks the app for its token.
 * The callback restores the controls and either shows the token, which a tap then copies to the
 * clipboard, or shows an error toast. The edit menu item opens AppAddEditFragment in edit mode
 * with this app and team.
 */
package com.valtenor.bcreveal;

import android.app.Fragment;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.InjectView;
import butterknife.OnClick;

import com.valtenor.sdk.BCApp;
import com.valtenor.sdk.BCAppCallback;
import com.valtenor.sdk.BCAppInsights;
import com.valtenor.sdk.BCBeacon;
import com.valtenor.sdk.BCError;
import com.valtenor.sdk.BCSite;
import com.valtenor.sdk.BCTeam;

import java.util.List;

public class AppFragment extends BaseFragment {
    private static String TAG = "AppFragment";

	@InjectView(R.id.pb) ProgressBar pb;

	@InjectView(R.id.tv_app_name) TextView tv_app_name;
	@InjectView(R.id.tv_platform) TextView tv_platform;
	@InjectView(R.id.tv_app_token) TextView tv_app_token;
	@InjectView(R.id.rl_pkgname) View rl_pkgname;
	@InjectView(R.id.tv_pkgname) TextView tv_pkgname;
	@InjectView(R.id.v_pkgname_seperator) View v_pkgname_seperator;

	@InjectView(R.id.b_show) View b_show;

	private String title = "App";

	private BCApp app;
	private BCTeam team;
	/**
	 * Null until a non-empty token arrives; copyAppToken does nothing while it is null.
	 */
	private String appToken;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate()");
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}



	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceStateEvents) {


		View view = inflater.inflate(R.layout.frag_app, container, false);



		//pass parameters to the fragment through the Bundle
		Bundle b = this.getArguments();
		if (b != null) {
			team = b.getParcelable(BCRevealApp.fromTeamKey);
			app = (BCApp) b.get(BCRevealApp.itemKey);



			// Views are injected and filled only when arguments are present; the title is fixed
			// and there is no subtitle.
			injectViewsWithTitles(view, title, null);

			tv_app_name.setText(app.getName());
			// This screen shows the platform's getName(), not the display name the edit form uses.
			tv_platform.setText(app.getPlatformType().getName());

			// TextUtils.isEmpty treats null and "" alike, so a missing package name hides both the
			// row and its separator.
			if (TextUtils.isEmpty(app.getPackageName())) {
				rl_pkgname.setVisibility(View.GONE);
				v_pkgname_seperator.setVisibility(View.GONE);
			} else {
				rl_pkgname.setVisibility(View.VISIBLE);
				v_pkgname_seperator.setVisibility(View.VISIBLE);
				tv_pkgname.setText(app.getPackageName());
			}


		}

		return view;
	}

	//////////////////
	//
	//  UI Events
	//
	//////////////////

	@OnClick(R.id.tv_app_token)
	protected void copyAppToken() {

		// After an empty token the label reads "No App Token", and tapping it copies nothing.
		if (appToken != null) {
			ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
			// The clipboard gets the bare token, without the "(Tap to copy)" suffix shown on
			// screen.
			ClipData clip = ClipData.newPlainText("app_token", appToken );

			Toast.makeText(getActivity(), "App token has copied to clipboard.", Toast.LENGTH_LONG).show();

			clipboard.setPrimaryClip(clip);

		}
	}

	@OnClick(R.id.b_show)
	protected void b_show() {
		pb.setVisibility(View.VISIBLE);
		b_show.setEnabled(false);
		// The result comes back through appCallback, which re-enables the button and the menu.
		app.getAppToken(null, null, appCallback);
		// Hides the edit menu until the request finishes.
		setHasOptionsMenu(false);
	}

	//////////////////
	//
	//  Menu
	//
	//////////////////

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.menu_edit, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {


		if (item.getItemId() == R.id.menuitem_edit) {


			Fragment mainFragment = new AppAddEditFragment();
			//pass parameters to the fragment through the Bundle
			Bundle bundle = new Bundle();
			// The edit form reads the mode, app and team from these keys.
			bundle.putString(BCRevealApp.modeKey, BCRevealApp.fromValueEditKey);
			bundle.putParcelable(BCRevealApp.itemKey, app);
			bundle.putParcelable(BCRevealApp.fromTeamKey, team);
			mainFragment.setArguments(bundle);

			((MainActivity) getActivity()).switchFragment(mainFragment, false);
		}

		return super.onOptionsItemSelected(item);
	}



	//////////////////
	//
	//  App Callbacks
	//
	//////////////////

	protected BCAppCallback appCallback = new BCAppCallback() {

		@Override
		public void onDidGetAppToken(final String token) {
			// Ignored unless the fragment is resumed and attached; view changes run on the UI
			// thread.
			if (resumed && getActivity() != null) {
				getActivity().runOnUiThread(new Runnable() {
					public void run() {
						pb.setVisibility(View.GONE);
						b_show.setEnabled(true);
						setHasOptionsMenu(true);
						tv_app_token.setVisibility(View.VISIBLE);
						// For example, token "" sets appToken to null and the label to "No App
						// Token", while token "abc" sets appToken to "abc" and the label to
						// "abc(Tap to copy)".
						if (TextUtils.isEmpty(token)) {
							appToken = null;
							tv_app_token.setText("No App Token");
						} else {
							appToken = token;
							tv_app_token.setText(token + "(Tap to copy)");
						}
					}
				});
			}
		}

		@Override
		public void onDidFailWithError(final BCError error) {

			if (resumed && getActivity() != null) {
				getActivity().runOnUiThread(new Runnable() {
					public void run() {

						// On error the menu is restored, the progress bar is hidden and b_show
						// is enabled again, so the request can be retried from here.
						pb.setVisibility(View.GONE);
						b_show.setEnabled(true);
						setHasOptionsMenu(true);
						Toast.makeText(getActivity(), "Error: " + error.getMessage(), Toast.LENGTH_LONG).show();
					}
				});
			}
		}

		// The other events of this callback are not used here.
		@Override
		public void onDidUpdateApp() {

		}

		@Override
		public void onDidLoadSites(List<BCSite> list) {

		}

		@Override
		public void onDidLoadBeacons(List<BCBeacon> list) {

		}

		@Override
		public void onDidLoadAppInsights(BCAppInsights bcAppInsights) {

		}

	};
}
