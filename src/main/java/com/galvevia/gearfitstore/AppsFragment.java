/*
 * Shows one tab's apps as a two-line list, taking its rows from whichever service list its index
 * picks. Once the activity exists, it registers for the service's local update broadcast and fills
 * the list from what the service already holds. It then asks the service to refresh, and every
 * later broadcast rebuilds the adapter from scratch. The receiver is dropped together with the
 * view, and a tapped row passes its package to the hosting activity to launch.
 */
package com.galvevia.gearfitstore;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galvevia.gearfitstore.model.AppObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The list of one tab: 0 APPS, 1 CLOCKS, 2 OTHERS, as the service holds them. It reloads whenever
 * the service broadcasts ACTION_UPDATE_DATA.
 */
public class AppsFragment extends ListFragment {

    /**
     * Kept from construction and read on every reload, so the three lists always come from this
     * one service object.
     */
    private final FetchDataService mService;
    private final int mIndex;

    /**
     * The intent's contents are ignored: any matching broadcast simply rebuilds the list from the
     * service's current lists.
     */
    private final BroadcastReceiver mUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            reload();
        }
    };

    public AppsFragment(FetchDataService service, int index) {
        mService = service;
        mIndex = index;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Registering before updateData runs means a broadcast caused by that very call is still
        // received.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mUpdateReceiver,
                new IntentFilter(FetchDataService.ACTION_UPDATE_DATA));
        // Fills the list at once from whatever the service holds now; a null list shows as empty.
        reload();
        // the service reloads its lists from the database and broadcasts the change
        mService.updateData();
    }

    @Override
    public void onDestroyView() {
        // Pairs with the registration in onActivityCreated, so no reload reaches a fragment whose
        // view is gone.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mUpdateReceiver);
        super.onDestroyView();
    }

    private void reload() {
        // Index 0 gives apps and 1 gives clocks; any other value, e.g. 2 or 5, falls through to
        // the others list.
        List<AppObject> apps = mIndex == 0 ? mService.getAppsList()
                : mIndex == 1 ? mService.getClocksList() : mService.getOthersList();
        // A null list from the service, as before anything is stored, becomes an empty list so the
        // adapter has something to count.
        if (apps == null) apps = new ArrayList<AppObject>();
        // Each call builds a new adapter over the list just read, replacing the previous one; the
        // built-in two-line layout supplies text1 and text2.
        setListAdapter(new ArrayAdapter<AppObject>(getActivity(), android.R.layout.simple_list_item_2,
                android.R.id.text1, apps) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // The superclass fills text1 from the item's toString; the lines below overwrite
                // it with the name and fill the second line.
                View row = super.getView(position, convertView, parent);
                // The second line reads e.g. "Dev A - Free - Installed" for an installed app, and
                // "Dev A - Free" otherwise.
                AppObject app = getItem(position);
                ((TextView) row.findViewById(android.R.id.text1)).setText(app.getName());
                ((TextView) row.findViewById(android.R.id.text2)).setText(app.getDeveloper() + " - "
                        + app.getPrice() + (app.isInstalled() ? " - Installed" : ""));
                return row;
            }
        });
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The item comes from the list view's adapter, and the cast requires the host to be
        // GearFitAppsActivity, which does the launching.
        AppObject app = (AppObject) l.getItemAtPosition(position);
        ((GearFitAppsActivity) getActivity()).launchApp(app.getPackage());
    }
}
