/*
 * Main screen: it shows a three-tab ViewPager, an ad banner and a free-only menu toggle, with
 * FetchDataService as its data source. onCreate binds the service, and only when the connection
 * arrives is the pager adapter built around the service and the fetch started, so the pager has no
 * adapter until then. Tab selection and page swipes keep each other in step through the tab
 * listener and the page-change listener. The menu item switches the service's free filter, and
 * onDestroy unbinds the service.
 */
package com.galvevia.gearfitstore;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.galvevia.gearfitstore.adapter.TabsPagerAdapter;

public class GearFitAppsActivity extends FragmentActivity {

    /**
     * The option item's current title is compared with these two strings to tell which filter
     * state is active.
     */
    private final String MENU_FREE = "FREE ONLY";
    private final String MENU_ALL = "ALL";
    private static final String TAG = GearFitAppsActivity.class.getSimpleName();
    private ViewPager mViewPager;
    private TabsPagerAdapter mPagerAdapter;
    private ActionBar mActionBar;
    /**
     * Tab i is added in this order, so tab position i matches pager page i.
     */
    private final static String[] TABS_NAME = {"APPS", "CLOCKS", "OTHERS"};
    /**
     * Null until onServiceConnected runs; the menu handler checks it before use.
     */
    private FetchDataService mService;

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        /*
            Binder class & setService
        */
        @Override
        public void onServiceDisconnected(ComponentName name) {
            if (BuildConfig.DEBUG) {Log.d(TAG, "onServiceDisconnected");}
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service){
            if (BuildConfig.DEBUG) {Log.d(TAG, "onServiceConnected");}
            // The cast holds because FetchDataService.onBind always returns its MyBinder.
            mService = ((FetchDataService.MyBinder)service).getService();
            if (mService == null) {
                Toast.makeText(getApplicationContext(), "Can't bind service !", Toast.LENGTH_SHORT).show();
                finish();
            }else{
                // set adapter and start background process to fetch data
                mPagerAdapter = new TabsPagerAdapter(getSupportFragmentManager(), mService);
                mViewPager.setAdapter(mPagerAdapter);
                // start fetching data
                mService.getDataFormGP();
            }
        }
    };
    private AdView mAdView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_gear_fit_apps);

        mViewPager = findViewById(R.id.viewPager);
        mActionBar = getActionBar();
        mActionBar.setHomeButtonEnabled(false);
        // Tab mode makes the action bar show the tabs added below, which drive the pager.
        mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        // adding tabs
        for (String tabName : TABS_NAME){
            mActionBar.addTab(mActionBar.newTab().setText(tabName).setTabListener(mTabListener));
        }

        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                // Moves the selected tab when the user swipes pages.
                mActionBar.setSelectedNavigationItem(position);
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {}

            @Override
            public void onPageScrollStateChanged(int arg0) {}
        });

        /*
            prepare ads view
         */
        mAdView = findViewById(R.id.adView);
        // Hidden until onAdLoaded makes it visible, so a failed load leaves no empty space.
        mAdView.setVisibility(View.GONE);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        mAdView.setAdListener(new ToastAdListener());

        /*
            create service handle task Fetch data
         */
        Intent intentService = new Intent(this, FetchDataService.class);
        // BIND_AUTO_CREATE creates the service if it is not running; the connection callback
        // arrives later, after onCreate has returned.
        bindService(intentService, mServiceConnection, BIND_AUTO_CREATE);
    }

    public void launchApp(String packageName) {
        Intent LaunchIntent = getPackageManager()
                .getLaunchIntentForPackage(packageName);
        // package has no launchable activity
        if (LaunchIntent == null) return;
        startActivity(LaunchIntent);
    }

    /*
        onCreate option menu
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.gear_fit_apps, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled = false;
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        if (id == R.id.action_free_app){
            // Before the service is bound the click is not handled, and the title stays the same.
            if (mService != null){
                // For example, with the title "FREE ONLY" the service filters to free apps and the
                // title becomes "ALL"; the next click reverses both.
                if (item.getTitle().equals(MENU_FREE)) {
                    mService.filterApp(true);
                    item.setTitle(MENU_ALL);
                }else if (item.getTitle().equals(MENU_ALL)) {
                    mService.filterApp(false);
                    item.setTitle(MENU_FREE);
                }
                isHandled = true;
            }
        }else{
            isHandled = super.onOptionsItemSelected(item);
        }
        return isHandled;
    }

    private final ActionBar.TabListener mTabListener = new ActionBar.TabListener() {
        @Override
        public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {}

        @Override
        public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
            // Moves the pager to the page at the selected tab's position.
            mViewPager.setCurrentItem(tab.getPosition());
        }

        @Override
        public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {}
    };

    public class ToastAdListener extends AdListener {
        @Override
        public void onAdLoaded() {
            if (mAdView != null) mAdView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
            // Error codes other than the four listed leave the message empty.
            String message = "";
            switch (errorCode) {
                case AdRequest.ERROR_CODE_INTERNAL_ERROR:
                    message = "Internal error";
                    break;
                case AdRequest.ERROR_CODE_INVALID_REQUEST:
                    message = "Invalid request";
                    break;
                case AdRequest.ERROR_CODE_NETWORK_ERROR:
                    message = "Network Error";
                    break;
                case AdRequest.ERROR_CODE_NO_FILL:
                    message = "No fill";
                    break;
            }
            if (BuildConfig.DEBUG) {Log.d(TAG, String.format("onAdFailedToLoad(%s)", message));}
        }
    }

    @Override
    protected void onDestroy() {
        // Unbinding calls the service's onUnbind, which sets its flag so that a fetch still
        // running stops the service when it finishes.
        if (mServiceConnection != null) unbindService(mServiceConnection);
        super.onDestroy();
    }
}
