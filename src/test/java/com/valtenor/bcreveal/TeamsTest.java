/*
 * Walks the team screens as a user does: drawer items, menu taps and row taps move between
 * fragments. Each step waits for the expected fragment or row count before it reads any views. The
 * seeded data holds one team, and every test starts from it. The first test adds, renames and
 * deletes a second team, and checks the request log that api keeps to show that an empty name
 * sends nothing.
 */
package com.valtenor.bcreveal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.valtenor.sdk.BCTeam;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class TeamsTest extends AppTestBase {

    /**
     * Drawer position 2 opens the teams list; the fragment returned is the one now in the
     * container.
     */
    private TeamsFragment openTeams(MainActivity main) {
        openDrawerItem(main, 2);
        return waitForScreen(main, TeamsFragment.class);
    }

    private BCTeam teamAt(TeamsFragment teams, int position) {
        return (BCTeam) teams.lv_teams.getAdapter().getItem(position);
    }

    /**
     * Scans the adapter in order and fails the test with an AssertionError naming the team, rather
     * than returning -1, when no row has that name.
     */
    private int rowOf(TeamsFragment teams, String name) {
        for (int i = 0; i < teams.lv_teams.getAdapter().getCount(); i++) {
            if (name.equals(teamAt(teams, i).getName())) {
                return i;
            }
        }
        throw new AssertionError("no team " + name);
    }

    @Test
    public void createRenameAndDeleteATeam() {
        MainActivity main = logInToMain();
        TeamsFragment teams = openTeams(main);
        waitForRows(teams.lv_teams, 1);
        assertEquals("Demo Team", teamAt(teams, 0).getName());

        tapMenu(main, R.id.menuitem_add);
        TeamAddEditFragment add = waitForScreen(main, TeamAddEditFragment.class);
        // Saving while the name field is still empty must not reach the server; only the request
        // log is checked, not any message shown.
        tapMenu(main, R.id.menuitem_save);
        assertFalse("an empty name is not sent", api.requests.contains("POST /teams"));
        add.et_name.setText("Night Shift");
        tapMenu(main, R.id.menuitem_save);
        // Saving returns to the list, which reloads; a second row shows the new team was created.
        teams = waitForScreen(main, TeamsFragment.class);
        waitForRows(teams.lv_teams, 2);

        tapRow(teams.lv_teams, rowOf(teams, "Night Shift"));
        waitForScreen(main, TeamFragment.class);
        tapMenu(main, R.id.menuitem_edit);
        TeamAddEditFragment edit = waitForScreen(main, TeamAddEditFragment.class);
        assertEquals("Night Shift", edit.et_name.getText().toString());
        edit.et_name.setText("Day Shift");
        tapMenu(main, R.id.menuitem_save);
        teams = waitForScreen(main, TeamsFragment.class);
        waitForRows(teams.lv_teams, 2);
        tapRow(teams.lv_teams, rowOf(teams, "Day Shift"));
        waitForScreen(main, TeamFragment.class);
        tapMenu(main, R.id.menuitem_edit);
        // Delete sits on the edit screen, so the test goes through edit to reach it.
        waitForScreen(main, TeamAddEditFragment.class).b_delete.performClick();
        teams = waitForScreen(main, TeamsFragment.class);
        waitForRows(teams.lv_teams, 1);
        assertEquals("Demo Team", teamAt(teams, 0).getName());
    }

    @Test
    public void teamOverviewShowsOwnerRoleAndCountsAndBackShowsTheTeamsAgain() {
        MainActivity main = logInToMain();
        TeamFragment team = openTeam(main);
        assertEquals("Demo Team", team.tv_header.getText().toString());
        assertEquals("Dana Demo", team.tv_owner.getText().toString());
        assertEquals("Owner", team.tv_role.getText().toString());
        // The badges show the seeded team's counts of sites, apps, beacons, beacon regions,
        // categories and teammates, each compared as text.
        assertEquals("1", team.tv_sites_badge.getText().toString());
        assertEquals("1", team.tv_apps_badge.getText().toString());
        assertEquals("2", team.tv_beacons_badge.getText().toString());
        assertEquals("1", team.tv_beacon_region_badge.getText().toString());
        assertEquals("1", team.tv_cat_badge.getText().toString());
        assertEquals("1", team.tv_tm_badge.getText().toString());

        // The host's BackButton shadow pops the fragment back stack before it would finish the
        // activity, so the teams list shows again.
        host.back();
        waitForRows(waitForScreen(main, TeamsFragment.class).lv_teams, 1);
    }

    @Test
    public void teammatesListOpensATeammatesProfile() {
        MainActivity main = logInToMain();
        openTeam(main).getView().findViewById(R.id.rl_tm).performClick();
        // The click only asks for the next screen; a step runs the main thread's queue so that
        // screen is shown before waiting.
        host.step();
        TeammatesFragment mates = waitForScreen(main, TeammatesFragment.class);
        ListView list = mates.lv_teammates;
        waitForRows(list, 1);
        tapRow(list, 0);
        ProfileFragment profile = waitForScreen(main, ProfileFragment.class);
        assertEquals("demo@example.com", profile.tv_email.getText().toString());
        assertEquals("demo", profile.tv_username.getText().toString());
    }

    @Test
    public void profileShowsTheLoggedInPersonAndTheInvitesAddressedToThem() {
        // The invite is added to the server data before login, so the profile's invite list loads
        // it.
        api.addInvite("2c9e7a54-8b1d-4f3a-b6e2-5a7d9c0f1b22", "Demo Team", "demo@example.com");
        MainActivity main = logInToMain();
        openDrawerItem(main, 3);
        ProfileFragment profile = waitForScreen(main, ProfileFragment.class);
        assertEquals("Dana Demo", profile.tv_owner.getText().toString());
        assertEquals("demo@example.com", profile.tv_email.getText().toString());

        profile.rl_invites.performClick();
        host.step();
        InvitesFragment invites = waitForScreen(main, InvitesFragment.class);
        waitForRows(invites.lv, 1);
        // In this list the row's tv_email view holds the team name, so the team name is what gets
        // compared.
        assertEquals("Demo Team", ((TextView) invites.lv.getAdapter().getView(0, null, invites.lv).findViewById(R.id.tv_email)).getText().toString());
        // The progress bar is hidden once the list has loaded.
        assertEquals(View.GONE, invites.pb.getVisibility());
    }

    @Test
    public void aTeamsInvitesAreListedFromItsTeammatesAndAnInviteIsSentToATypedAddress() {
        MainActivity main = logInToMain();
        openTeam(main).getView().findViewById(R.id.rl_tm).performClick();
        host.step();
        waitForRows(waitForScreen(main, TeammatesFragment.class).lv_teammates, 1);
        tapMenu(main, R.id.menuitem_invites);
        // Zero rows: the seeded team has no invites yet.
        waitForRows(waitForScreen(main, InvitesFragment.class).lv, 0);
        tapMenu(main, R.id.menuitem_add);
        InviteFragment invite = waitForScreen(main, InviteFragment.class);

        // Text without an @ is refused with a toast on sending.
        invite.et_email.setText("sam at example");
        tapMenu(main, R.id.menuitem_send);
        assertEquals("Invalid email address.", ShadowToast.getTextOfLatestToast());

        invite.et_email.setText("sam@example.com");
        tapMenu(main, R.id.menuitem_send);
        // Sending returns to the invites list, which must now hold the new invite.
        InvitesFragment invites = waitForList(main, InvitesFragment.class, f -> f.lv, 1);
        assertTrue(api.requests.contains("POST /teaminvites"));
        assertEquals("Demo Team", ((TextView) invites.lv.getAdapter().getView(0, null, invites.lv).findViewById(R.id.tv_email)).getText().toString());
    }
}
