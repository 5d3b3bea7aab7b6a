/*
 * Lets the user add a new app to a team, or edit or delete an existing one. The arguments choose
 * the mode: in add mode the delete button is hidden, and in edit mode the form is filled from the
 * given app. Any text change in the three inputs re-checks whether the save menu item is enabled,
 * and a nested radio dialog picks the platform and writes it back into the form. Save or delete
 * disables the form, shows the progress bar and calls the team or app API. The callbacks then
 * either open the team's app list or show the error and re-enable the form.
 */
package com.valtenor.bcreveal;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.InjectView;
import butterknife.OnClick;
import butterknife.OnTextChanged;

import com.valtenor.bcreveal.utils.AppUtils;
import com.valtenor.bcreveal.utils.TeamCallbackAdapter;
import com.valtenor.sdk.BCApp;
import com.valtenor.sdk.BCAppCallback;
import com.valtenor.sdk.BCAppInsights;
import com.valtenor.sdk.BCBeacon;
import com.valtenor.sdk.BCError;
import com.valtenor.sdk.BCPlatformType;
import com.valtenor.sdk.BCSite;
import com.valtenor.sdk.BCTeam;

import java.util.List;

public class AppAddEditFragment extends BaseFragment {
	private static String TAG = "AppAddEditFragment";

	@InjectView(R.id.pb) View pb;
	@InjectView(R.id.et_name) EditText et_name;
	@InjectView(R.id.tv_platform) TextView tv_platform;
	@InjectView(R.id.b_delete) View b_delete;
	@InjectView(R.id.et_pkgname) EditText et_pkgname;

	/**
	 * Team the app belongs to, read from the arguments; it is used to create or delete apps and is
	 * passed on to the app list shown after success.
	 */
	BCTeam team;
	/**
	 * App being edited; set only in edit mode, so it stays null when adding, and the platform
	 * dialog uses that to choose its default.
	 */
	BCApp app;

	/**
	 * Becomes "Edit App" in edit mode and is shown together with appName through setTitles.
	 */
	private String title = "Add App";
	private String appName = null;



	/**
	 * Holds BCRevealApp.fromValueAddKey or fromValueEditKey from the arguments and picks the
	 * branch taken on save.
	 */
	String mode = null;

	/**
	 * Null until onPrepareOptionsMenu runs; updateSaveEnabled does nothing while it is null.
	 */
	MenuItem saveMenuItem;



	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate()");
		super.onCreate(savedInstanceState);
		// Needed so that onCreateOptionsMenu and onPrepareOptionsMenu are called for this fragment
		// and the cancel/save menu appears.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView()");

		View view = inflater.inflate(R.layout.frag_app_add_edit, container, false);
		// Views must be injected before the form is filled or b_delete is hidden below.
		injectViews(view);

		Bundle b = this.getArguments();
		Log.i(TAG,"b="+b);
		if (b != null) {
			mode = b.getString(BCRevealApp.modeKey);
			// The subtitle starts as the team name; in edit mode it is replaced by the app's name.
			if (b.getParcelable(BCRevealApp.fromTeamKey) != null) {
				team = (BCTeam) b.get(BCRevealApp.fromTeamKey);
				appName = team.getName();
			}

		}

		if (mode.equals(BCRevealApp.fromValueEditKey)) {
			app = (BCApp) b.get(BCRevealApp.itemKey);
			this.title = "Edit App";
			appName = app.getName();
			// Setting the texts here fires the text watchers, but saveMenuItem is still null at
			// this point, so the enable check is applied later in onPrepareOptionsMenu.
			populateForm(app);

		} else {
			b_delete.setVisibility(View.GONE);
		}

		setTitles(title, appName);


		return view;
	}



	/**
	 * One handler serves all three inputs, because the save state depends on all of them together.
	 */
	@OnTextChanged({
			R.id.et_name,
			R.id.tv_platform,
			R.id.et_pkgname
	})
	void onTextChanged(CharSequence s) {
		updateSaveEnabled();
	}

	private void updateSaveEnabled() {
		if (saveMenuItem != null) {

			Log.i(TAG,"validate et_name="+AppUtils.isBlank(et_name.getText().toString()));
			Log.i(TAG,"validate tv_access="+AppUtils.isBlank(tv_platform.getText().toString()));

			// Save is enabled only when name, platform and package name are all non-blank; for
			// example, a name and a platform with an empty package name leave it disabled.
			boolean validate_name = !AppUtils.isBlank(et_name.getText().toString());
			boolean validate_npdiem = !AppUtils.isBlank(tv_platform.getText().toString());
			boolean enabled = validate_name && validate_npdiem;
			enabled = enabled && !AppUtils.isBlank(et_pkgname.getText().toString());
			Log.i(TAG,"final enabled="+enabled);
			saveMenuItem.setEnabled(enabled);
		}
	}

	@OnClick(R.id.b_delete)
	protected void b_delete() {
		Log.i(TAG, "clicked b_delete team=" + team + " app=" + app);


		pb.setVisibility(View.VISIBLE);

		// Disabling the form first keeps delete, the platform picker and the menu from starting a
		// second request while this one runs.
		disableInputs();
		team.deleteApp(app, appCallback);
	}

	@OnClick(R.id.rl_platform)
	protected void rl_platform() {

		// disableInputs disables tv_platform while a request is in flight, so the picker cannot be
		// opened then.
		if (tv_platform.isEnabled()) {
			Log.i(TAG, "clicked rl_access");
			DialogFragment fragment = PlatformDialogFragment.newInstance(R.string.dialog_platform_title, team, this);
			fragment.show(getFragmentManager(), "dialog");
		}
	}



	/**
	 * Radio picker that writes the chosen platform's display name back into the owner's
	 * tv_platform. owner is also kept as the target fragment, so a dialog rebuilt by the system
	 * finds it again.
	 */
	public static class PlatformDialogFragment extends DialogFragment {

		/**
		 * Set by the radio group listener; it stays null if nothing gets checked, and then OK
		 * changes nothing.
		 */
		BCPlatformType.BCPlatform selectedPlatform;

		AppAddEditFragment owner;

		public static PlatformDialogFragment newInstance(int title, BCTeam team, AppAddEditFragment fragment) {
			PlatformDialogFragment fragment1 = new PlatformDialogFragment();
			Bundle args = new Bundle();
			args.putInt("title", title);
			args.putParcelable(BCRevealApp.itemKey, team);

			fragment1.setArguments(args);
			fragment1.owner = fragment;
			fragment1.setTargetFragment(fragment, 0);
			return fragment1;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			int title = getArguments().getInt("title");
			owner = (AppAddEditFragment) getTargetFragment();

			View v = getActivity().getLayoutInflater().inflate(R.layout.dialog_platform, null);
			RadioGroup rg_signal = (RadioGroup) v.findViewById(R.id.rg_period);
			// The listener is set before the preselection below so that check() also sets
			// selectedPlatform; any id other than the two buttons falls back to Android.
			rg_signal.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					Log.i(TAG, "cid=" + checkedId);
					switch (checkedId) {
						case R.id.rb_android:
							Log.i(TAG, "android");
							selectedPlatform = BCPlatformType.BCPlatform.BC_PLATFORM_ANDROID;
							break;
						case R.id.rb_ios:
							Log.i(TAG, "ios");
							selectedPlatform = BCPlatformType.BCPlatform.BC_PLATFORM_IOS;
							break;
						default:
							selectedPlatform = BCPlatformType.BCPlatform.BC_PLATFORM_ANDROID;

					}
				}
			});

			// In edit mode the button matching the app's current platform display name is checked;
			// if the name matches neither string, nothing is checked and selectedPlatform stays
			// null.
			if (owner.app != null) {
				BCPlatformType t = owner.app.getPlatformType();
				Log.i(TAG, "t=" + t);
				if (t.getDisplayName().equals(getResources().getString(R.string.platform_android))) {
					rg_signal.check(R.id.rb_android);
				} else if (t.getDisplayName().equals(getResources().getString(R.string.platform_ios))) {
					rg_signal.check(R.id.rb_ios);
				}

			} else {
				//default check is Android
				rg_signal.check(R.id.rb_android);
			}

			return new AlertDialog.Builder(getActivity())
					.setIcon(R.drawable.ic_drawer)
					.setTitle(title)
					.setView(v)
					.setPositiveButton(R.string.alert_dialog_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									if (selectedPlatform != null) {
										// Setting the text fires the owner's text watcher, which
										// re-evaluates the save item.
										owner.tv_platform.setText(selectedPlatform.getDisplayName());
									}
								}
							}
					)
					.setNegativeButton(R.string.alert_dialog_cancel,
							new DialogInterface.OnClickListener() {
								// Cancel leaves tv_platform unchanged.
								public void onClick(DialogInterface dialog, int whichButton) {
								}
							}
					)
					.create();

		}

	}



	////////////////////
	//
	//  Save
	//
	//////////////////

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// The save item exists only from this point, so it is captured here and the enable state
		// is applied at once, covering text set earlier by populateForm.
		saveMenuItem = menu.findItem(R.id.menuitem_save);
		updateSaveEnabled();

		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.menu_cancel_save, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Log.i(TAG, "item=" + item);

		// The keyboard is hidden for any menu item before the item is acted on.
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(et_name.getWindowToken(), 0);

		if (item.getItemId() == R.id.menuitem_save) {
			Log.i(TAG, "Save");
			pb.setVisibility(View.VISIBLE);
			disableInputs();


			// In add mode a fresh app goes to team.createApp. In edit mode the form values are
			// written onto the existing app, and that same object is passed to updateApp. Results
			// arrive in appCallback or updateCallback.
			if (mode.equals(BCRevealApp.fromValueAddKey)) {
				Log.i(TAG, "mode ADD");
				BCApp newApp = buildApp(null);

				team.createApp(newApp, appCallback);

			} else if (mode.equals(BCRevealApp.fromValueEditKey)) {
				Log.i(TAG, "mode EDIT");
				BCApp newApp = buildApp(app);
				app.updateApp(newApp, updateCallback);
			}

		} else if (item.getItemId() == R.id.menuitem_cancel) {
			// Cancel returns to the previous screen without saving.
			getActivity().getFragmentManager().popBackStackImmediate();

		}

		return super.onOptionsItemSelected(item);
	}


	/**
	 * Given null, a new BCApp is created; otherwise the given app is changed in place and
	 * returned.
	 */
	BCApp buildApp(BCApp app) {
		if (app == null) {
			app = new BCApp();
		}

		app.setName(et_name.getText().toString());

		//Save platformType
		Log.i(TAG, "tv_platform.getText()=" + tv_platform.getText());
		// The platform text is matched against the two enums' display names; if it matches
		// neither, the platform type is left as it was, which means unset for a new app.
		if (BCPlatformType.BCPlatform.BC_PLATFORM_ANDROID.getDisplayName().equals(tv_platform.getText().toString())) {
			BCPlatformType tands = new BCPlatformType(BCPlatformType.BCPlatform.BC_PLATFORM_ANDROID.getValue());
			Log.i(TAG, "tands=" + tands);
			app.setPlatformType(tands);

		} else if (BCPlatformType.BCPlatform.BC_PLATFORM_IOS.getDisplayName().equals(tv_platform.getText().toString())) {
			BCPlatformType tios = new BCPlatformType(BCPlatformType.BCPlatform.BC_PLATFORM_IOS.getValue());
			Log.i(TAG, "tios=" + tios);
			app.setPlatformType(tios);
		}
		Log.i(TAG, "newApp.getName()=" + app.getName());
		Log.i(TAG, "newApp.getPlatformType()=" + app.getPlatformType());

		app.setPackageName(et_pkgname.getText().toString());
		return app;
	}

	/**
	 * The app's platform type must be non-null, since its display name is read.
	 */
	void populateForm(BCApp app) {
		et_name.setText(app.getName());

		tv_platform.setText(app.getPlatformType().getDisplayName());
		et_pkgname.setText(app.getPackageName());
	}

	// Disable Inputs
	private void disableInputs() {
		// Removing the options menu blocks save and cancel while a request runs; enableInputs puts
		// it back.
		setHasOptionsMenu(false);
		b_delete.setEnabled(false);
		et_name.setEnabled(false);
		tv_platform.setEnabled(false);
		et_pkgname.setEnabled(false);
	}

	// Enable Inputs
	private void enableInputs() {
		setHasOptionsMenu(true);
		b_delete.setEnabled(true);
		et_name.setEnabled(true);
		tv_platform.setEnabled(true);
		et_pkgname.setEnabled(true);
	}

	//////////////////
	//
	//  App Callbacks
	//
	//////////////////

	private TeamCallbackAdapter appCallback = new TeamCallbackAdapter() {

		// Shared by createApp and deleteApp; on success, the progress bar is hidden and a new
		// AppsFragment for the same team is shown.
		@Override
		public void onDidCreateApp(BCApp createdApp) {
			Log.i(TAG, "onDidCreateApp() app=" + createdApp);
			// Results are ignored when the fragment is detached or the resumed flag is not set,
			// and views are touched only inside runOnUiThread.
			if (getActivity() != null && resumed) {
				getActivity().runOnUiThread(new Runnable() {
					public void run() {
						pb.setVisibility(View.GONE);

						Fragment tosBeaconsFragment = new AppsFragment();
						//pass parameters to the fragment through the Bundle
						Bundle bundle = new Bundle();
						tosBeaconsFragment.setArguments(bundle);
						bundle.putParcelable(BCRevealApp.fromTeamKey,team);

						MainActivity mainActivity = ((MainActivity) getActivity());
						mainActivity.showFragmentWithPop(tosBeaconsFragment, false, true);

					}
				});
			}
		}

		@Override
		public void onDidDeleteApp() {
			Log.i(TAG, "onDidDeleteApp()");
			if (getActivity() != null && resumed) {
				getActivity().runOnUiThread(new Runnable() {
					public void run() {
						pb.setVisibility(View.GONE);

						Fragment tosBeaconsFragment = new AppsFragment();
						//pass parameters to the fragment through the Bundle
						Bundle bundle = new Bundle();
						tosBeaconsFragment.setArguments(bundle);
						bundle.putParcelable(BCRevealApp.fromTeamKey,team);

						MainActivity mainActivity = ((MainActivity) getActivity());
						mainActivity.showFragmentWithPop(tosBeaconsFragment, false, true);
					}
				});
			}
		}

		@Override
		public void onDidFailWithError(final BCError error) {
			// On failure a toast shows, the progress bar hides and the inputs are enabled again.
			if (getActivity() != null && resumed) {
				getMainActivity().runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(getActivity(), error.getMessage(), Toast.LENGTH_LONG).show();
						pb.setVisibility(View.GONE);
						enableInputs();
					}
				});
			}
		}
	};

	/**
	 * Receives the result of app.updateApp; only the update success and failure events do
	 * anything.
	 */
	private BCAppCallback updateCallback = new BCAppCallback() {

		@Override
		public void onDidUpdateApp() {
			Log.i(TAG, "onDidUpdateApp()");
			// Same guard as the team callbacks: the fragment must be attached and resumed, and
			// view work runs on the UI thread.
			if (getActivity() != null && resumed) {
				getActivity().runOnUiThread(new Runnable() {
					public void run() {
						pb.setVisibility(View.GONE);
						Fragment tosBeaconsFragment = new AppsFragment();
						//pass parameters to the fragment through the Bundle
						Bundle bundle = new Bundle();
						tosBeaconsFragment.setArguments(bundle);
						bundle.putParcelable(BCRevealApp.fromTeamKey,team);

						MainActivity mainActivity = ((MainActivity) getActivity());
						mainActivity.showFragmentWithPop(tosBeaconsFragment, false, true);
					}
				});
			}
		}

		@Override
		public void onDidFailWithError(BCError error) {
			if (getActivity() != null && resumed) {

				// Copied into a final local so the Runnable can use it.
				final BCError finalError = error;
				getActivity().runOnUiThread(new Runnable() {
					public void run() {

						Toast.makeText(getActivity(), finalError.getMessage(), Toast.LENGTH_LONG).show();
						// An update error hides the progress bar and enables the inputs again.
						pb.setVisibility(View.INVISIBLE);
						enableInputs();
					}
				});
			}
		}

		// The load, token and insights events are not used by this screen.
		@Override
		public void onDidLoadSites(List<BCSite> list) {

		}

		@Override
		public void onDidLoadBeacons(List<BCBeacon> list) {

		}

		@Override
		public void onDidGetAppToken(String appToken) {

		}

		@Override
		public void onDidLoadAppInsights(BCAppInsights bcAppInsights) {

		}
	};

}
