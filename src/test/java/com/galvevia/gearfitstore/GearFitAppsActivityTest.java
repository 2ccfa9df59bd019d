/*
 * Drives GearFitAppsActivity under Robolectric, covering tabs kept in step with the pager, the
 * hidden ad banner, the free-only menu, launching a tapped app and reloading lists on update. Each
 * test binds FetchDataService through AppHost before opening the activity. Tests seed rows
 * directly into DatabaseHelper and read each tab back as "name | developer - price" strings. The
 * static app factory also builds the records used by the other test classes.
 */
package com.galvevia.gearfitstore;

import static com.galvevia.gearfitstore.AppHost.bindService;
import static com.galvevia.gearfitstore.AppHost.list;
import static com.galvevia.gearfitstore.AppHost.open;
import static com.galvevia.gearfitstore.AppHost.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.galvevia.gearfitstore.adapter.TabsPagerAdapter;
import com.galvevia.gearfitstore.db.DatabaseHelper;
import com.galvevia.gearfitstore.model.AppObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class GearFitAppsActivityTest {

    /**
     * Shared by the other test classes. The image source and description stay null and installed
     * stays false, while exist is set so the row counts as found.
     */
    public static AppObject app(String packageName, String name, String developer, String price, int type) {
        AppObject app = new AppObject();
        app.setPackage(packageName);
        app.setName(name);
        app.setDeveloper(developer);
        app.setPrice(price);
        app.setType(type);
        app.setExist(true);
        return app;
    }

    @Test
    public void mainScreenHasTabsInOrderFollowingThePagerAndHidesTheAd() {
        bindService();
        GearFitAppsActivity activity = open();
        ActionBar actionBar = activity.getActionBar();
        ViewPager pager = activity.findViewById(R.id.viewPager);

        // Exactly three tabs, in the same order the fragment's index reads them.
        assertEquals(3, actionBar.getTabCount());
        assertEquals("APPS", actionBar.getTabAt(0).getText());
        assertEquals("CLOCKS", actionBar.getTabAt(1).getText());
        assertEquals("OTHERS", actionBar.getTabAt(2).getText());
        assertTrue(pager.getAdapter() instanceof TabsPagerAdapter);

        // Selecting a tab moves the pager, and moving the pager selects the tab; each direction
        // needs the main looper idled to settle.
        actionBar.setSelectedNavigationItem(2);
        ShadowLooper.idleMainLooper();
        assertEquals(2, pager.getCurrentItem());
        pager.setCurrentItem(1);
        ShadowLooper.idleMainLooper();
        assertEquals(1, actionBar.getSelectedNavigationIndex());

        // The AdView on this classpath reports every load as a no-fill failure, and the banner is
        // expected to be gone.
        assertEquals(View.GONE, activity.findViewById(R.id.adView).getVisibility());
    }

    /** The menu item as the activity's own onCreateOptionsMenu makes it. */
    private static MenuItem freeOnlyItem(GearFitAppsActivity activity) {
        // Built through the activity's own method, so the item carries its real id and its
        // starting title.
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        return menu.findItem(R.id.action_free_app);
    }

    @Test
    public void freeOnlyMenuTogglesBetweenFreeAndAllApps() {
        bindService();
        DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
        // Two apps in tab 0, one of them free, plus one paid clock in tab 1, so the filter empties
        // the clocks tab entirely.
        db.insert(app("a.free", "Free One", "Dev A", "Free", 0));
        db.insert(app("a.paid", "Paid One", "Dev B", "$1.00", 0));
        db.insert(app("c.paid", "Paid Clock", "Dev C", "$1.00", 1));
        GearFitAppsActivity activity = open();
        MenuItem item = freeOnlyItem(activity);

        // The first selection turns on free-only, returns true as handled and switches the title
        // to ALL.
        assertTrue(activity.onOptionsItemSelected(item));
        assertEquals("ALL", item.getTitle());
        assertEquals(Arrays.asList("Free One | Dev A - Free"), rows(activity, 0));
        // A tab that the filter empties shows an empty list rather than failing.
        assertEquals(Collections.emptyList(), rows(activity, 1));

        // The second selection brings all apps back and restores the title.
        assertTrue(activity.onOptionsItemSelected(item));
        assertEquals("FREE ONLY", item.getTitle());
        assertEquals(Arrays.asList("Paid Clock | Dev C - $1.00"), rows(activity, 1));
        assertEquals(2, rows(activity, 0).size());
    }

    @Test
    public void freeOnlyMenuIsNotHandledBeforeTheServiceIsBound() {
        Application application = RuntimeEnvironment.getApplication();
        // Makes binding fail, so the activity never receives the service.
        shadowOf(application).declareComponentUnbindable(new ComponentName(application, FetchDataService.class));
        GearFitAppsActivity activity = open();
        MenuItem item = freeOnlyItem(activity);

        // Without a service the selection is not handled: it returns false and the title stays
        // unchanged.
        assertFalse(activity.onOptionsItemSelected(item));
        assertEquals("FREE ONLY", item.getTitle());
    }

    @Test
    public void tappingARowLaunchesItsAppWhenItHasALaunchIntent() {
        bindService();
        DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
        db.insert(app("a.launchable", "Launchable", "Dev A", "Free", 0));
        db.insert(app("a.service", "Service Only", "Dev A", "Free", 0));
        // Only a.launchable gets a launcher activity; a.service has none, so tapping it must start
        // nothing.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("a.launchable");
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = "a.launchable";
        launcher.activityInfo.name = "a.launchable.Main";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(main, launcher);
        GearFitAppsActivity activity = open();
        ListView list = list(activity, 0);

        // Row 0 is the launchable app and row 1 the other; the view argument may be null because
        // only the position is used to find the item.
        list.performItemClick(null, 0, 0);
        assertEquals(new ComponentName("a.launchable", "a.launchable.Main"),
                shadowOf(activity).getNextStartedActivity().getComponent());
        list.performItemClick(null, 1, 1);
        // No started activity is recorded, so the tap on the app without a launch intent did
        // nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void storedAppsShowInTheirTabAndReloadOnUpdate() {
        FetchDataService service = bindService();
        DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
        db.insert(app("a.one", "One", "Dev A", "Free", 0));
        db.insert(app("c.clock", "Clock", "Dev C", "$1.00", 1));
        GearFitAppsActivity activity = open();

        assertEquals(Arrays.asList("One | Dev A - Free"), rows(activity, 0));
        // Inserted after the list loaded; it shows up only once updateData broadcasts and the
        // fragment reloads.
        db.insert(app("a.two", "Two", "Dev B", "$2.00", 0));
        service.updateData();
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("One | Dev A - Free", "Two | Dev B - $2.00"), rows(activity, 0));
        assertEquals(Arrays.asList("Clock | Dev C - $1.00"), rows(activity, 1));
        // The others tab has no stored apps and shows an empty list.
        assertEquals(Collections.emptyList(), rows(activity, 2));
    }
}
