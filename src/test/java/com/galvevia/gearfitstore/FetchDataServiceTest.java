/*
 * Exercises FetchDataService under Robolectric by binding it through AppHost, seeding rows
 * directly with DatabaseHelper and opening the activity. Where a fetch runs, the tests join the
 * service's worker thread with awaitFetch before reading the database or each tab's rows. Fetch
 * tests serve a catalogue file from StoreServer and stop the server in a finally block or
 * afterwards. Together they cover the first start, package broadcasts, tab sorting, removal of
 * unlisted apps, the once-a-day limit and an unreachable store.
 */
package com.galvevia.gearfitstore;

import static com.galvevia.gearfitstore.AppHost.awaitFetch;
import static com.galvevia.gearfitstore.AppHost.bindService;
import static com.galvevia.gearfitstore.AppHost.open;
import static com.galvevia.gearfitstore.AppHost.rows;
import static com.galvevia.gearfitstore.GearFitAppsActivityTest.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import com.galvevia.gearfitstore.db.DatabaseHelper;
import com.galvevia.gearfitstore.model.AppObject;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import store.StoreServer;

/** The fetch against the store stand-in, on the port that the test run's settings name. */
@RunWith(RobolectricTestRunner.class)
public class FetchDataServiceTest {

    private static HttpServer startStore(Path catalog) throws Exception {
        // Only the port is read from the configured URL, and StoreServer listens on the loopback
        // address.
        return StoreServer.start(URI.create(System.getProperty("gearfitstore.store.url")).getPort(), catalog);
    }

    @Test
    public void firstStartCopiesTheBundledDatabaseAndLaterStartsKeepStoredRows() {
        // No server is running here; the null list shows the database copied on first start has no
        // apps of type 0.
        FetchDataService service = bindService();
        service.updateData();
        assertNull(service.getAppsList());
        new DatabaseHelper(RuntimeEnvironment.getApplication()).insert(app("a.one", "One", "Dev A", "Free", 0));

        // Binding a second service plays the part of a later start; the row inserted in between
        // must still be read back, so stored rows are not overwritten by a fresh copy.
        service = bindService();
        service.updateData();
        assertEquals("a.one", service.getAppsList().get(0).getPackage());
    }

    @Test
    public void packageBroadcastsSetTheInstalledStateOfStoredAppsOnly() {
        Application application = RuntimeEnvironment.getApplication();
        bindService();
        DatabaseHelper db = new DatabaseHelper(application);
        db.insert(app("a.one", "One", "Dev A", "Free", 0));
        GearFitAppsActivity activity = open();

        // Only a package already stored is affected: a.one gains the installed flag, and a.unknown
        // is not added as a new row.
        application.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:a.one")));
        application.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:a.unknown")));
        // Runs the queued receivers and the resulting update broadcast before the rows are read.
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("One | Dev A - Free - Installed"), rows(activity, 0));
        assertNull(db.getAppByPackage("a.unknown"));

        // Removing the package clears the flag, which drops the " - Installed" suffix from the
        // row.
        application.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:a.one")));
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("One | Dev A - Free"), rows(activity, 0));
    }

    @Test
    public void fetchSortsCatalogueIntoTabsSkipsCardsThatAreNoAppRemovesUnlistedAndRefreshesOnlyOnChange()
            throws Exception {
        // Catalogue lines are package|name|developer|price|description; a line with an empty
        // package becomes a card without a preview overlay, and the fetch must skip it.
        HttpServer store = startStore(Paths.get("stubs/store/catalog.txt"));
        try {
            FetchDataService service = bindService();
            DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
            // Stored but absent from the catalogue, so the fetch must delete it.
            db.insert(app("com.example.gone", "Gone", "Old Works", "Free", 0));
            GearFitAppsActivity activity = open();
            awaitFetch(service);

            // Each tab shows only the apps typed for it: four apps, four clocks and two others.
            assertEquals(Arrays.asList("Step Tracker | Sample Developer - $2.99", "Fit Notes | Jane Doe - Free",
                    "Galaxy Helper | GALAXY Labs - Free", "Lap Watch | Tick Works - $0.99"), rows(activity, 0));
            assertEquals(Arrays.asList("Big Clock | Jane Doe - $0.99", "Analog Face | Tick Works - Free",
                    "Moon Clock | Example Studio - Free", "Sun Face | Tick Works - Free"), rows(activity, 1));
            assertEquals(Arrays.asList("Fit Companion | Other Works - $1.49", "Weather Fit | Other Works - Free"),
                    rows(activity, 2));
            assertNull(db.getAppByPackage("com.example.gone"));

            // fewer than 51 apps: the day is not recorded, so the next call fetches again
            final List<Intent> updates = new ArrayList<Intent>();
            // Registered only after the first fetch has finished, so it counts broadcasts from the
            // second fetch alone.
            LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    updates.add(intent);
                }
            }, new IntentFilter(FetchDataService.ACTION_UPDATE_DATA));
            // Changes a field that equals ignores, so the scraped data the second fetch compares
            // stays identical.
            AppObject fitNotes = db.getAppByPackage("com.example.fitnotes");
            fitNotes.setInstalled(true);
            db.updateApp(fitNotes);
            // Starts a second fetch directly, without reopening the activity; awaitFetch joins its
            // thread.
            service.getDataFormGP();
            awaitFetch(service);
            // the fetch ran and stored the device's state, yet no scraped field changed
            assertFalse(db.getAppByPackage("com.example.fitnotes").isInstalled());
            // No broadcast is sent, because no app's scraped fields differ from what is stored.
            assertEquals(0, updates.size());
        } finally {
            // Stops at once, with no delay, so the port is free for the next test's server even
            // when an assertion fails.
            store.stop(0);
        }
    }

    @Test
    public void afterMoreThanFiftyAppsTheNextStartThatDayAsksNothing() throws Exception {
        // Exactly 51 apps, one more than the fifty after which a start on the same day asks the
        // store nothing.
        Path catalog = Files.createTempFile("catalog", ".txt");
        List<String> lines = new ArrayList<String>();
        for (int i = 0; i < 51; i++) lines.add("com.example.app" + i + "|App " + i + "|Jane Doe|Free|SAMSUNG_GEAR_FIT");
        Files.write(catalog, lines);
        HttpServer store = startStore(catalog);
        FetchDataService service = bindService();
        open();
        awaitFetch(service);
        // The server is gone before the second start, so any request made then has nothing to
        // reach.
        store.stop(0);
        DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
        assertEquals(51, db.getAllApps().size());

        // a fetch would clear every exist flag first, and with the store gone none is set again
        service = bindService();
        open();
        awaitFetch(service);
        // A fetch that had run would have cleared this flag and, with no store to answer, left it
        // false.
        assertTrue(db.getAppByPackage("com.example.app0").isExist());
    }

    @Test
    public void failingStoreKeepsStoredApps() throws Exception {
        // No StoreServer is started in this test; the stored row must survive instead of being
        // removed as unlisted.
        FetchDataService service = bindService();
        DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
        db.insert(app("com.example.kept", "Kept", "Jane Doe", "Free", 0));
        open();
        awaitFetch(service);
        assertNotNull(db.getAppByPackage("com.example.kept"));
    }
}
