package com.galvevia.gearfitstore;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's start: Robolectric is its host. Opens GearFitAppsActivity as the system does, lets the
 * fetch run and prints each tab with the rows its list shows. Asserts nothing; left out of the
 * default test run (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    /** The system's part of binding: creates FetchDataService and hands its binder to bindService. */
    static FetchDataService bindService() {
        Application application = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(application, FetchDataService.class);
        FetchDataService service = Robolectric.buildService(FetchDataService.class, intent).create().get();
        // Must run before open(): the activity's bindService then receives this instance's binder,
        // so the test and the activity share one service.
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(application, FetchDataService.class), service.onBind(intent));
        return service;
    }

    static GearFitAppsActivity open() {
        // setup() takes the activity through create, start and resume, so its tabs and lists exist
        // on return.
        return Robolectric.buildActivity(GearFitAppsActivity.class).setup().get();
    }

    /** Waits for the service's fetch to end, then runs what it posted to the main thread. */
    static void awaitFetch(FetchDataService service) throws Exception {
        // Reads the private fetch thread by name; renaming that field fails here only at run time.
        Field field = FetchDataService.class.getDeclaredField("mThread");
        field.setAccessible(true);
        Thread thread = (Thread) field.get(service);
        // Null when no fetch was started.
        if (thread != null) thread.join();
        // Runs what the fetch posted to the main looper, such as the update broadcast.
        ShadowLooper.idleMainLooper();
    }

    /** Selects the tab and returns its list. */
    static ListView list(GearFitAppsActivity activity, int tab) {
        activity.getActionBar().setSelectedNavigationItem(tab);
        ShadowLooper.idleMainLooper();
        return ((ListFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.viewPager + ":" + tab)).getListView();
    }

    /** Selects the tab and returns its rows as shown: "name | developer - price[ - Installed]". */
    static List<String> rows(GearFitAppsActivity activity, int tab) {
        ListView list = list(activity, tab);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getCount(); i++) {
            // Built from the adapter with no recycled view, so rows off screen are counted as
            // well.
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(android.R.id.text1)).getText() + " | "
                    + ((TextView) row.findViewById(android.R.id.text2)).getText());
        }
        return rows;
    }

    @Test
    public void run() throws Exception {
        FetchDataService service = bindService();
        GearFitAppsActivity activity = open();
        awaitFetch(service);
        for (int tab = 0; tab < 3; tab++) {
            List<String> rows = rows(activity, tab);
            System.out.println(activity.getActionBar().getTabAt(tab).getText() + " (" + rows.size() + ")");
            for (String row : rows) System.out.println("  " + row);
        }
    }
}
