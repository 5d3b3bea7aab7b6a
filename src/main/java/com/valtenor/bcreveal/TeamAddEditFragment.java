/*
 * Lets the current person add a team, or rename or delete an existing one, chosen by a mode string
 * in the fragment arguments. In edit mode the team also comes from the arguments and fills the
 * name field; in add mode the delete button is hidden. Save stays disabled while the name is
 * blank. Save or delete shows progress, locks the form and sends the request through the person or
 * team object. Success callbacks return to the teams list on the UI thread, and failure callbacks
 * unlock the form and show the error message.
 */
package com.valtenor.bcreveal;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import butterknife.InjectView;
import butterknife.OnClick;
import butterknife.OnTextChanged;

import com.valtenor.bcreveal.utils.AppUtils;
import com.valtenor.bcreveal.utils.PersonCallbackAdapter;
import com.valtenor.bcreveal.utils.TeamCallbackAdapter;
import com.valtenor.sdk.BCError;
import com.valtenor.sdk.BCPerson;
import com.valtenor.sdk.BCTeam;

public class TeamAddEditFragment extends BaseFragment {
    private static String TAG = "TeamAddFragment";

    /**
     * Taken from BCRevealApp.currentPerson in onCreateView; while it is null, save and delete send
     * nothing.
     */
    BCPerson person;
    /**
     * Set only in edit mode; add mode builds a separate local BCTeam instead.
     */
    BCTeam team;

    @InjectView(R.id.pb) View pb;

    @InjectView(R.id.et_name) EditText et_name;
    @InjectView(R.id.b_delete) Button b_delete;

    /**
     * Captured in onPrepareOptionsMenu; until then updateSaveEnabled has nothing to change.
     */
    MenuItem saveMenuItem;
    String title = "Add Team";
    String teamName = null;

    /**
     * Compared against BCRevealApp's add and edit values to decide whether onCreateView loads a
     * team and which request save sends.
     */
    String mode = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers the cancel/save menu; setFormEnabled later toggles this same flag to hide or
        // show it around a request.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.frag_team_add_edit, container, false);
        injectViews(v);

        Bundle b = getArguments();
        Log.i(TAG, "b="+b);
        if (b != null) {
            mode = b.getString(BCRevealApp.modeKey);
        }

        // Any mode other than the edit value, including the add value, takes the else branch and
        // hides delete.
        if (mode.equals(BCRevealApp.fromValueEditKey)) {
            team = (BCTeam) b.get(BCRevealApp.itemKey);
            title = "Edit Team";
            teamName = team.getName();
            et_name.setText(team.getName());
        } else {
            b_delete.setVisibility(View.GONE);
        }

        // teamName stays null in add mode, so only the title carries a value there.
        setTitles(title, teamName);

        person = BCRevealApp.currentPerson;
        return v;
    }

    /**
     * Save is enabled exactly when AppUtils.isBlank reports the name not blank. For example,
     * typing one letter into an empty field enables it, and clearing the field disables it again.
     */
    private void updateSaveEnabled() {
            if (saveMenuItem != null) {
                boolean enabled = true;

                Log.i(TAG, "validate et_name="+AppUtils.isBlank(et_name.getText().toString()));
                if (AppUtils.isBlank(et_name.getText().toString())) {
                    enabled = false;
                }

                Log.i(TAG, "final enabled="+enabled);
                saveMenuItem.setEnabled(enabled);
            }
    }

    /**
     * The injector calls this on every edit of the name field, so save enablement follows each
     * keystroke.
     */
    @OnTextChanged(R.id.et_name) void onTextChanged(CharSequence text) {
        updateSaveEnabled();
    }

    @OnClick(R.id.b_delete) protected void b_delete() {
        Log.i(TAG, "clicked b_delete");
        if (person != null) {
            pb.setVisibility(View.VISIBLE);
            person.deleteTeam(team, createDeleteCallback);
            // The form stays locked until a callback leaves the screen or reports an error.
            setFormEnabled(false);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Taken each time the menu is prepared, so updateSaveEnabled always works on the current
        // save item.
        saveMenuItem =  menu.findItem(R.id.menuitem_save);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_cancel_save, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.i(TAG, "item="+item);

        // hide keyboard
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden for any menu item, before the person check, so even a tap that
        // sends nothing dismisses it.
        imm.hideSoftInputFromWindow(et_name.getWindowToken(), 0);

        if (person == null) return super.onOptionsItemSelected(item);

        if (item.getItemId() == R.id.menuitem_save) {
            Log.i(TAG, "Done");

            String s = et_name.getText().toString();
            Log.i(TAG, "s="+s);
            pb.setVisibility(View.VISIBLE);
            if (!AppUtils.isBlank(et_name.getText().toString())) {
                if (mode.equals(BCRevealApp.fromValueAddKey)) {
                    Log.i(TAG, "mode ADD");
                    // This local team shadows the field, so add mode never stores the new team on
                    // the fragment.
                    BCTeam team = new BCTeam();
                    team.setName(et_name.getText().toString());
                    person.createTeam(team, createDeleteCallback);

                } else if (mode.equals(BCRevealApp.fromValueEditKey)) {
                    Log.i(TAG, "mode EDIT");
                    team.setName(et_name.getText().toString());
                    // The field team is renamed in place before the request, so the object holds
                    // the new name whether or not the update succeeds.
                    team.updateTeam(team, updateCallback);
                }
                // Reached for both add and edit; it locks the form and hides the menu until a
                // callback resolves the request.
                setFormEnabled(false);
            }
        } else if (item.getItemId() == R.id.menuitem_cancel)  {
            // Pops synchronously, so this screen leaves the back stack before the method returns.
            getActivity().getFragmentManager().popBackStackImmediate();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * One adapter serves both create and delete results, since both end by returning to the teams
     * list.
     */
    private PersonCallbackAdapter createDeleteCallback = new PersonCallbackAdapter() {
        @Override
        public void onDidCreateTeam(BCTeam team) {
            Log.i(TAG, "onDidCreateTeam()");
            // Success is acted on only while the activity is attached and resumed is set;
            // otherwise the result is only logged.
            if (getActivity() != null && resumed) {
                // View changes and navigation are posted to the UI thread instead of running on
                // the callback's own thread.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        pb.setVisibility(View.GONE);
                        ((MainActivity)getActivity()).showFragmentWithPop(new TeamsFragment(), true, true);
                    }
                });
            }
        }

        @Override
        public void onDidDeleteTeam() {
            Log.i(TAG, "onDidDeleteTeam()");
            if (getActivity() != null && resumed) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        pb.setVisibility(View.GONE);
                        ((MainActivity) getActivity()).showFragmentWithPop(new TeamsFragment(), true, true);
                    }
                });
            }
        }

        // generic error catcher
        @Override
        public void onDidFailWithError(final BCError error) {
            // Errors are shown only while the screen is attached, and the progress bar and
            // form are reset so the request can be retried.
            if (getActivity() == null) return;
            getMainActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    pb.setVisibility(View.GONE);
                    setFormEnabled(true);
                    Toast.makeText(getActivity(), error.getMessage(), Toast.LENGTH_LONG).show();
                }
            });
        }
    };

    /**
     * Used only for edits; it mirrors the create/delete adapter's success and error handling for
     * the update result.
     */
    private TeamCallbackAdapter updateCallback = new TeamCallbackAdapter() {
        @Override
        public void onDidUpdateTeam() {
            Log.i(TAG, "onDidUpdateTeam()");
            if (getActivity() != null && resumed) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        pb.setVisibility(View.GONE);
                        ((MainActivity)getActivity()).showFragmentWithPop(new TeamsFragment(), true, true);
                    }
                });
            }
        }

        // generic error catcher
        @Override
        public void onDidFailWithError(final BCError error) {
            // Unlike the success path, this checks only that the activity is attached, not
            // resumed.
            if (getActivity() == null) return;
            getMainActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    pb.setVisibility(View.GONE);
                    setFormEnabled(true);
                    Toast.makeText(getActivity(), error.getMessage(), Toast.LENGTH_LONG).show();
                }
            });
        }
    };

    /**
     * false disables the name field and delete button and removes the menu, so save and cancel
     * can't be tapped mid-request; true restores all three.
     */
    public void setFormEnabled(boolean enabled) {
        et_name.setEnabled(enabled);
        b_delete.setEnabled(enabled);
        setHasOptionsMenu(enabled);
    }

}
