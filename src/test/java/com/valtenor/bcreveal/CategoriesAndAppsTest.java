/*
 * Drives the team's category and app screens through their list, detail and add/edit fragments by
 * clicking views and stepping the host, then checks both the widgets on screen and the JSON the
 * api object returns. The category test renames a category, replaces its custom value, adds and
 * deletes a second category, and finally opens the category list from a site. The app test reads
 * the listed app, reveals its token, renames it, adds an iOS app and then deletes it. The helpers
 * find a category row by name and wait until the container shows a category list that holds that
 * row.
 */
package com.valtenor.bcreveal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.valtenor.sdk.BCApp;
import com.valtenor.sdk.BCCategory;

import org.junit.Test;

public class CategoriesAndAppsTest extends AppTestBase {

    /**
     * Clicks the view with that id inside the fragment's layout, then steps the host once so the
     * click's handlers run before the next check.
     */
    private void tap(android.app.Fragment screen, int id) {
        screen.getView().findViewById(id).performClick();
        host.step();
    }

    /** The row of the category list that shows the category of that name. */
    private View categoryRow(CatsFragment cats, String name) {
        // Walks every adapter entry and matches only a ListItem whose value is a BCCategory with
        // exactly that name, so entries of other kinds are skipped.
        for (int i = 0; i < cats.lv_cats.getAdapter().getCount(); i++) {
            Object item = cats.lv_cats.getAdapter().getItem(i);
            if (item instanceof ListItem && ((ListItem<?>) item).value instanceof BCCategory
                    && name.equals(((BCCategory) ((ListItem<?>) item).value).getName())) {
                // Builds a fresh row view without a recycled one; callers click it, or treat null
                // as meaning the category is not listed.
                return cats.lv_cats.getAdapter().getView(i, null, cats.lv_cats);
            }
        }
        return null;
    }

    private CatsFragment waitForCategory(MainActivity main, String name) {
        // The condition holds only when the container fragment is a CatsFragment whose adapter is
        // set and holds the named row; if the wait ends false, the test fails with the category
        // name in the message.
        assertTrue("expected category " + name, host.waitFor(() -> {
            Object f = main.getFragmentManager().findFragmentById(R.id.container);
            return f instanceof CatsFragment && ((CatsFragment) f).lv_cats.getAdapter() != null
                    && categoryRow((CatsFragment) f, name) != null;
        }, WAIT));
        // Reads the container again after the wait, so the returned fragment is the one that
        // passed the check.
        return (CatsFragment) main.getFragmentManager().findFragmentById(R.id.container);
    }

    @Test
    public void categoriesAreAddedRenamedGivenCustomValuesAndDeletedAndASiteListsThemAsStored() {
        MainActivity main = logInToMain();
        tap(openTeam(main), R.id.rl_cat);
        CatsFragment cats = waitForCategory(main, "Entrance");
        // Typing a filter and then clearing it exercises the search, and the row count checked
        // after returning guards against duplicated rows.
        cats.et_search.setText("ent");
        cats.et_search.setText("");
        host.step();

        categoryRow(cats, "Entrance").performClick();
        host.step();
        CatFragment cat = waitForScreen(main, CatFragment.class);
        assertEquals("Entrance", cat.tv_cat_name.getText().toString());
        // The stored category starts with one custom value.
        assertEquals(1, cat.rl_custemvalues.getChildCount());
        host.back();
        cats = waitForCategory(main, "Entrance");
        settle();
        // After coming back from the detail screen, the list must still hold a single entry.
        assertEquals("each row once after a search was cleared", 1, cats.lv_cats.getAdapter().getCount());
        categoryRow(cats, "Entrance").performClick();
        host.step();
        waitForScreen(main, CatFragment.class);

        tapMenu(main, R.id.menuitem_edit);
        CatAddEditFragment edit = waitForScreen(main, CatAddEditFragment.class);
        edit.et_name.setText("Front Door");
        tap(edit, R.id.rl_customvalues);
        CustomValueEditFragment value = waitForScreen(main, CustomValueEditFragment.class);
        value.et_key.setText("colour");
        value.et_value.setText("red");
        tapMenu(main, R.id.menuitem_save);
        edit = waitForScreen(main, CatAddEditFragment.class);
        // The new key/value pair joins the existing one, giving two rows.
        assertEquals(2, edit.ll_customvalues.getChildCount());

        // Deleting the first row removes the original value and leaves the new colour value, which
        // the stored JSON is then checked for.
        edit.ll_customvalues.getChildAt(0).performClick();
        host.step();
        waitForScreen(main, CustomValueEditFragment.class).b_delete.performClick();
        host.step();
        edit = waitForScreen(main, CatAddEditFragment.class);
        assertEquals(1, edit.ll_customvalues.getChildCount());
        tapMenu(main, R.id.menuitem_save);
        waitForCategory(main, "Front Door");
        JsonObject stored = api.category("Front Door");
        assertEquals(1, stored.getAsJsonArray("customValues").size());
        assertEquals("colour", stored.getAsJsonArray("customValues").get(0).getAsJsonObject().get("key").getAsString());

        tapMenu(main, R.id.menuitem_add);
        CatAddEditFragment add = waitForScreen(main, CatAddEditFragment.class);
        // Save starts disabled while the name field is empty.
        assertFalse("an empty name cannot be saved", menu(main).findItem(R.id.menuitem_save).isEnabled());
        add.et_name.setText("Checkout");
        tap(add, R.id.rl_customvalues);
        CustomValueEditFragment newValue = waitForScreen(main, CustomValueEditFragment.class);
        newValue.et_key.setText("till");
        newValue.et_value.setText("1");
        tapMenu(main, R.id.menuitem_save);
        add = waitForScreen(main, CatAddEditFragment.class);
        // The value just added is deleted again, so Checkout is saved with no custom values.
        add.ll_customvalues.getChildAt(0).performClick();
        host.step();
        waitForScreen(main, CustomValueEditFragment.class).b_delete.performClick();
        host.step();
        assertEquals(0, waitForScreen(main, CatAddEditFragment.class).ll_customvalues.getChildCount());
        tapMenu(main, R.id.menuitem_save);
        cats = waitForCategory(main, "Checkout");

        categoryRow(cats, "Checkout").performClick();
        host.step();
        waitForScreen(main, CatFragment.class);
        tapMenu(main, R.id.menuitem_edit);
        // Deleting from the edit form leads back to the category list, and the api then reports no
        // category under that name.
        waitForScreen(main, CatAddEditFragment.class).b_delete.performClick();
        host.step();
        waitForCategory(main, "Front Door");
        assertEquals(null, api.category("Checkout"));

        tap(openTeam(main), R.id.rl_sites);
        SitesFragment sites = waitForList(main, SitesFragment.class, f -> f.lv_sites, 2);
        tapRow(sites.lv_sites, 1);
        SiteFragment site = waitForScreen(main, SiteFragment.class);
        // The site's categoriesLoaded flag is awaited before its category list is opened; that
        // list must show the renamed category and nothing under the old name.
        assertTrue(host.waitFor(() -> site.categoriesLoaded, WAIT));
        tap(site, R.id.rl_cat);
        cats = waitForCategory(main, "Front Door");
        assertEquals(null, categoryRow(cats, "Entrance"));
    }

    @Test
    public void appsAreListedShowTheirTokenAndAreAddedEditedAndDeleted() {
        MainActivity main = logInToMain();
        tap(openTeam(main), R.id.rl_apps);
        // The team starts with one app, named Reveal, on the Android platform.
        AppsFragment apps = waitForList(main, AppsFragment.class, f -> f.lv, 1);
        assertEquals("Reveal", ((BCApp) apps.lv.getAdapter().getItem(0)).getName());

        tapRow(apps.lv, 0);
        AppFragment app = waitForScreen(main, AppFragment.class);
        assertEquals("Reveal", app.tv_app_name.getText().toString());
        assertEquals("Android", app.tv_platform.getText().toString());
        // The token text is polled until it starts with the expected prefix, rather than read
        // right after the click.
        app.b_show.performClick();
        assertTrue(host.waitFor(() -> app.tv_app_token.getText().toString().startsWith("reveal-app-token"), WAIT));

        tapMenu(main, R.id.menuitem_edit);
        AppAddEditFragment edit = waitForScreen(main, AppAddEditFragment.class);
        edit.et_name.setText("Reveal Beta");
        tapMenu(main, R.id.menuitem_save);
        apps = waitForList(main, AppsFragment.class, f -> f.lv, 1);
        assertEquals("Reveal Beta", ((BCApp) apps.lv.getAdapter().getItem(0)).getName());

        tapMenu(main, R.id.menuitem_add);
        AppAddEditFragment add = waitForScreen(main, AppAddEditFragment.class);
        add.et_name.setText("Kiosk");
        add.et_pkgname.setText("com.example.kiosk");
        tap(add, R.id.rl_platform);
        // Choosing the iOS radio button in the dialog updates the platform label on the form.
        chooseInDialog(R.id.rb_ios);
        assertEquals("iOS", add.tv_platform.getText().toString());
        tapMenu(main, R.id.menuitem_save);
        apps = waitForList(main, AppsFragment.class, f -> f.lv, 2);

        // The test does not assume a list order; it taps whichever of the two rows carries the
        // name Kiosk.
        int kiosk = "Kiosk".equals(((BCApp) apps.lv.getAdapter().getItem(0)).getName()) ? 0 : 1;
        tapRow(apps.lv, kiosk);
        waitForScreen(main, AppFragment.class);
        tapMenu(main, R.id.menuitem_edit);
        // Deleting the new app brings the list back to its single entry.
        waitForScreen(main, AppAddEditFragment.class).b_delete.performClick();
        host.step();
        waitForList(main, AppsFragment.class, f -> f.lv, 1);
    }
}
