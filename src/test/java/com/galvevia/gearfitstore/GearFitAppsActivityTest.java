package com.galvevia.gearfitstore;

import static com.galvevia.gearfitstore.AppHost.bindService;
import static com.galvevia.gearfitstore.AppHost.open;
import static com.galvevia.gearfitstore.AppHost.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.ActionBar;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.galvevia.gearfitstore.adapter.TabsPagerAdapter;
import com.galvevia.gearfitstore.db.DatabaseHelper;
import com.galvevia.gearfitstore.model.AppObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class GearFitAppsActivityTest {

    static AppObject app(String packageName, String name, String developer, String price, int type) {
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
        ViewPager pager = (ViewPager) activity.findViewById(R.id.viewPager);

        assertEquals(3, actionBar.getTabCount());
        assertEquals("APPS", actionBar.getTabAt(0).getText());
        assertEquals("CLOCKS", actionBar.getTabAt(1).getText());
        assertEquals("OTHERS", actionBar.getTabAt(2).getText());
        assertTrue(pager.getAdapter() instanceof TabsPagerAdapter);

        actionBar.setSelectedNavigationItem(2);
        ShadowLooper.idleMainLooper();
        assertEquals(2, pager.getCurrentItem());
        pager.setCurrentItem(1);
        ShadowLooper.idleMainLooper();
        assertEquals(1, actionBar.getSelectedNavigationIndex());

        assertEquals(View.GONE, activity.findViewById(R.id.adView).getVisibility());
    }

    @Test
    public void storedAppsShowInTheirTabAndReloadOnUpdate() {
        FetchDataService service = bindService();
        DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
        db.insert(app("a.one", "One", "Dev A", "Free", 0));
        db.insert(app("c.clock", "Clock", "Dev C", "$1.00", 1));
        GearFitAppsActivity activity = open();

        assertEquals(Arrays.asList("One | Dev A - Free"), rows(activity, 0));
        db.insert(app("a.two", "Two", "Dev B", "$2.00", 0));
        service.updateData();
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("One | Dev A - Free", "Two | Dev B - $2.00"), rows(activity, 0));
        assertEquals(Arrays.asList("Clock | Dev C - $1.00"), rows(activity, 1));
        assertEquals(Collections.emptyList(), rows(activity, 2));
    }
}
