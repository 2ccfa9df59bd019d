/*
 * Supplies a pager with exactly three pages, each a new AppsFragment that gets the shared
 * FetchDataService and its own page index.
 */
package com.galvevia.gearfitstore.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.galvevia.gearfitstore.AppsFragment;
import com.galvevia.gearfitstore.FetchDataService;

public class TabsPagerAdapter extends FragmentPagerAdapter {

	private static final int TAB_TOTAL = 3;
    private FetchDataService mService;
	
	public TabsPagerAdapter(FragmentManager fm, FetchDataService service) {
		super(fm);
        mService = service;
	}

	@Override
	public Fragment getItem(int index) {		
		if(index < TAB_TOTAL) {
			// Indexes 0 to 2 get a fragment; any higher index returns null.
			return new AppsFragment(mService, index);
		}
		
		return null;
	}

	@Override
	public int getCount() {
		return TAB_TOTAL;
	}

}
