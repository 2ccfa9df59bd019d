/*
 * Sorts the same four apps, given in one fixed order, with each of AppComparator's three sort
 * types and compares the resulting names. The default sort puts the apps named Sample and Example
 * first. The remaining two stay in their input order, which Collections.sort keeps for elements
 * that compare equal because it is stable. Sorting by name and by developer both give plain
 * alphabetical order.
 */
package com.galvevia.gearfitstore.util;

import static com.galvevia.gearfitstore.GearFitAppsActivityTest.app;
import static org.junit.Assert.assertEquals;

import com.galvevia.gearfitstore.model.AppObject;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class AppComparatorTest {

    private static List<String> sortedNames(int sortType, AppObject... apps) {
        // Sorts a copy, so the caller's varargs array is never reordered.
        List<AppObject> list = new ArrayList<AppObject>(Arrays.asList(apps));
        Collections.sort(list, new AppComparator(sortType));
        List<String> names = new ArrayList<String>();
        for (AppObject app : list) names.add(app.getName());
        return names;
    }

    @Test
    public void preferredDevelopersComeFirstAndOtherwiseByNameOrDeveloper() {
        AppObject zed = app("p.zed", "Zed", "Other Works", "Free", 0);
        AppObject sample = app("p.sample", "Sample", "Sample Developer", "Free", 0);
        AppObject alpha = app("p.alpha", "Alpha", "Jane Doe", "Free", 0);
        AppObject example = app("p.example", "Example", "Example Studio", "Free", 0);

        // Zed before Alpha follows neither name nor developer order; it fits the two comparing
        // equal, with the stable sort keeping their input order.
        assertEquals(Arrays.asList("Sample", "Example", "Zed", "Alpha"),
                sortedNames(AppComparator.SORT_BY_DEFAULT, zed, sample, alpha, example));
        assertEquals(Arrays.asList("Alpha", "Example", "Sample", "Zed"),
                sortedNames(AppComparator.SORT_BY_NAME, zed, sample, alpha, example));
        // Names follow their developers' alphabetical order, so Sample, whose developer sorts
        // last, ends the list.
        assertEquals(Arrays.asList("Example", "Alpha", "Zed", "Sample"),
                sortedNames(AppComparator.SORT_BY_DEVELOPER, zed, sample, alpha, example));
    }
}
