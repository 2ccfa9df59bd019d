/*
 * Checks DatabaseHelper's queries against a copy of the bundled database made before each test.
 * The queries covered are listing by tab type with an optional free filter, reading by id and by
 * package, updating and deleting. The exist-flag sweep, which removes apps not found again and
 * reports how many, is checked as well.
 */
package com.galvevia.gearfitstore.db;

import static com.galvevia.gearfitstore.GearFitAppsActivityTest.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.galvevia.gearfitstore.model.AppObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

    private DatabaseHelper mDb;

    @Before
    public void copyBundledDatabase() throws Exception {
        mDb = new DatabaseHelper(RuntimeEnvironment.getApplication());
        mDb.createDataBase(true);
    }

    private static List<String> packages(List<AppObject> apps) {
        List<String> packages = new ArrayList<String>();
        for (AppObject app : apps) packages.add(app.getPackage());
        return packages;
    }

    @Test
    public void listsByTypeAndFreePriceAndNullWhenNothingMatches() {
        mDb.insert(app("a.free", "A", "Dev", "Free", 0));
        mDb.insert(app("a.paid", "B", "Dev", "$1.00", 0));
        // Lower-case "free" is treated as paid by the filter, so the price match is
        // case-sensitive.
        mDb.insert(app("a.free.lower", "C", "Dev", "free", 0));
        mDb.insert(app("c.paid", "D", "Dev", "$1.00", 1));

        // Unfiltered lists come back in insertion order.
        assertEquals(Arrays.asList("a.free", "a.paid", "a.free.lower"), packages(mDb.getListApps(0, false)));
        assertEquals(Arrays.asList("a.free"), packages(mDb.getListApps(0, true)));
        // When nothing matches, the result is null rather than an empty list; the fragment turns
        // it into an empty one.
        assertNull(mDb.getListApps(1, true));
        assertNull(mDb.getListApps(2, false));
    }

    @Test
    public void readsUpdatesAndDeletesByIdAndPackage() {
        // insert returns the new row's id, which getAppById then reads back.
        long id = mDb.insert(app("a.one", "One", "Dev", "Free", 0));
        mDb.insert(app("a.two", "Two", "Dev", "Free", 0));
        AppObject one = mDb.getAppById(id);
        assertEquals("a.one", one.getPackage());

        one.setPrice("$1.00");
        one.setInstalled(true);
        // Both the price change and the installed flag are written back, as the reads below show.
        mDb.updateApp(one);
        assertEquals("$1.00", mDb.getAppByPackage("a.one").getPrice());
        assertTrue(mDb.getAppByPackage("a.one").isInstalled());

        // Only that app is removed; a.two stays.
        mDb.deleteApp(one);
        assertNull(mDb.getAppByPackage("a.one"));
        assertEquals(Arrays.asList("a.two"), packages(mDb.getAllApps()));
    }

    @Test
    public void removesExactlyTheAppsNotFoundAgain() {
        mDb.insert(app("a.found", "Found", "Dev", "Free", 0));
        mDb.insert(app("a.gone", "Gone", "Dev", "Free", 1));
        // Clears the flag on both rows; only a.found gets it back, so the sweep removes a.gone
        // alone and returns 1.
        mDb.resetExistFlag();
        AppObject found = mDb.getAppByPackage("a.found");
        found.setExist(true);
        mDb.updateApp(found);

        assertEquals(1, mDb.removeNonExistApps());
        assertEquals(Arrays.asList("a.found"), packages(mDb.getAllApps()));
    }
}
