/*
 * Keeps a local database of watch-related store apps up to date by scraping the store's search
 * results on a worker thread. A post-form document is fetched first and gives one parameter set
 * per search page. Each listed app's detail page is then read and its description classified as
 * type 0, 1 or 2, and the app is inserted or updated in the database. Database changes reach the
 * UI through updateData(), which is posted to a Handler created in onCreate; it reloads the three
 * per-type lists and sends a local ACTION_UPDATE_DATA broadcast. A package broadcast receiver
 * keeps each stored app's installed flag matched to installs and removals, and a date kept in
 * shared preferences skips the fetch when one already ran today.
 */
package com.galvevia.gearfitstore;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.galvevia.gearfitstore.db.DatabaseHelper;
import com.galvevia.gearfitstore.model.AppObject;
import com.galvevia.gearfitstore.util.AppComparator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class FetchDataService  extends Service {
	/*
		Bound by: GearFitAppsActivity
		Reason: read/write db, receive package broadcasts
	 */
	private static final String TAG = FetchDataService.class.getSimpleName();
	/**
	 * Prefix of an app's detail page; the package name is appended. The host comes from a system
	 * property and falls back to the public store host.
	 */
	private static final String URL_DETAIL = System.getProperty("gearfitstore.store.url", "https://play.google.com") + "/store/apps/details?id=";
	public static final String ACTION_UPDATE_DATA = "com.galvevia.action.updatedata";
    /**
     * Preference key holding the day/month/year string of the last fetch that classified more than
     * 50 apps.
     */
    private static final String PREF_REQUIRE_UPDATE = "pref_require_update";   
    /**
     * Preference key; true, which is also the default when unset, makes onCreate pass true to
     * createDataBase and force a fresh fetch.
     */
    private static final String PREF_REQUIRE_COPY_DB = "pref_require_copy_db";
    /**
     * Document whose div.form blocks each hold "element" entries with key/val attributes, one
     * block per search page.
     */
    private static final String URL_POST_FORM = System.getProperty("gearfitstore.storage.url", "https://storage.example") + "/gp_post_form.txt?dl=1";
    private static final String URL_SEARCH = System.getProperty("gearfitstore.store.url", "https://play.google.com") + "/store/search?q=Gear%20Fit&c=apps&authuser=0";
    private static final String USER_AGENT_ANDROID = "Mozilla/5.0 (Windows NT 6.3; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/37.0.2049.0 Safari/537.36";
    /**
     * Checked with String.contains against a scraped package name, so any package name that occurs
     * anywhere in this text is skipped.
     */
    private static  final String EXCLUDED_LIST = "com.pnn.android.sport_gear_tracker , wearfaces.uhrart.com.wearfaces , com.galvevia.gearfitstore, org.example.calwatch, org.example.xstopwatch";
    /**
     * Checked with String.contains against the developer name, to file apps that match only the
     * generic keyword as type 0 instead of 2.
     */
    private static final String APPS_INCLUDE_LIST = "Jane Roe , Samsung R&D Institute Poland , GALAXY Labs";
    private final MyBinder mBinder = new MyBinder();
	private Handler mHandler;
	/**
	 * The three lists hold types 0, 1 and 2; updateData replaces each one with a new list from the
	 * database.
	 */
	private List<AppObject> mAppsList = new ArrayList<AppObject>();
    private List<AppObject> mClocksList = new ArrayList<AppObject>();
    private List<AppObject> mOthersList = new ArrayList<AppObject>();
    private boolean mDirtyFlag = false;           // update ui only when db is changed
    /**
     * Set in onUnbind and cleared in onBind; the fetch thread reads it when it finishes to decide
     * whether to stop the service.
     */
    private boolean mUnbindFlag = false;
    /**
     * Free-only filter passed to every list query in updateData; changed through filterApp.
     */
    private boolean mIsFree = false;
    private Thread mThread = null;
    private DatabaseHelper mDBHelper;
    private SharedPreferences mSharedPreferences;
    /**
     * The default " " never equals a real date, so it means that no fetch has been recorded.
     */
    private String mLastUpdate;
	/*
		Binder given to clients
	 */
	public class MyBinder extends Binder{
		public FetchDataService getService(){
			// return instance of FetchDataService so clients can call public method
			return FetchDataService.this;
		}
	}

    /**
     * The filter also registers changed, data-cleared, replaced and restarted actions, but only
     * ADDED and REMOVED change anything here.
     */
    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
            // Fetching the package name from the broadcast (strip the package:)
            // Update package status in DB
            if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)){
                // getDataString looks like "package:com.x.y", so stripping the prefix leaves the
                // bare package name "com.x.y" used as the database key.
                updatePackageInfo(intent.getDataString().replaceFirst("package:", ""), true);
            }
            if (intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED)){
                updatePackageInfo(intent.getDataString().replaceFirst("package:", ""), false);
            }
		}
    };

	@Override
	public void onCreate() {
		if (BuildConfig.DEBUG) {Log.d(TAG, "onCreate");}
		/*
			registerReceiver for PACKAGE_(RE)INSTALLED
		 */
		mHandler = new Handler();
        IntentFilter filter = new IntentFilter();
        filter.addDataScheme("package");
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        filter.addAction(Intent.ACTION_PACKAGE_DATA_CLEARED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        filter.addAction(Intent.ACTION_PACKAGE_RESTARTED);
        registerReceiver(mBroadcastReceiver, filter);
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Read before the database is created so that getDataFormGP can compare it with today's
        // date.
        mLastUpdate = mSharedPreferences.getString(PREF_REQUIRE_UPDATE, " ");
        boolean requireCopyDB = mSharedPreferences.getBoolean(PREF_REQUIRE_COPY_DB, true);
        if (requireCopyDB)  mLastUpdate = " ";          //force to update data if copy db
        mDBHelper = new DatabaseHelper(getApplicationContext());
		try {
            // The flag is cleared only after createDataBase returns without an IOException, so a
            // failed copy is tried again the next time the service is created.
            mDBHelper.createDataBase(requireCopyDB);
            mSharedPreferences.edit().putBoolean(PREF_REQUIRE_COPY_DB, false).commit();
		} catch (IOException e) {
			if (BuildConfig.DEBUG) {e.printStackTrace();}
		}
		super.onCreate();
	}

	/**
	 * Must run after onCreate, because it uses mDBHelper and mHandler. It returns at once, and the
	 * work runs on a new thread stored in mThread. Every stored app is unmarked first, and each
	 * app seen again is marked, so removeNonExistApps afterwards deletes only apps that no longer
	 * appear in the listing.
	 */
	public void getDataFormGP(){
        if (mLastUpdate.equals(getCurrentDate())){
            if (BuildConfig.DEBUG) {Log.d(TAG, "Database is already updated.");}
            return;
        }
        // Must happen before the thread starts; otherwise apps marked during the scrape could be
        // unmarked again and then deleted.
        mDBHelper.resetExistFlag();
		mThread = new Thread(new Runnable() {
			@Override
			public void run() {
				Document doc, postForms;
				try {
					// Every request waits up to 30000 ms; an IOException anywhere ends the whole
					// run, which skips both saving the date and removing stale apps.
					postForms = Jsoup.connect(URL_POST_FORM)
                            .userAgent(USER_AGENT_ANDROID)
                            .timeout(30000)
                            .get();
                    Elements forms = postForms.select("div.form");
                    // With no forms nothing is fetched, the date is not saved, and the service is
                    // not stopped.
                    if (forms.size() > 0){
                        if (BuildConfig.DEBUG) {Log.d(TAG, "Post form size = "+forms.size());}
                        int cnt = 0;
                        /*
                            Step 1 : Post and fetch data, update DB and call updateData() when data is changed
                         */
                        for (int i=0; i<forms.size(); i++){
                            if (BuildConfig.DEBUG) {Log.d(TAG, "Fetching page "+i+" ...");}
                            // Reset for each page, so the UI reloads only after pages that
                            // inserted a new app or changed an existing one.
                            mDirtyFlag = false;
                            // prepare parameter to post
                            Map<String, String> postData = new HashMap<String, String>();
                            Elements elms = forms.get(i).getElementsByClass("element");
                            for (Element element:elms){
                                // If a key repeats inside one form, the later value replaces the
                                // earlier one.
                                postData.put(element.attr("key"),element.attr("val"));
                            }
                            // Step 1 - Search and get apps list in html
                            if (i==0){
                                // Add correct language.
                                doc = Jsoup.connect(URL_SEARCH+"&hl=en")
                                        .userAgent(USER_AGENT_ANDROID)
                                        .timeout(30000)
                                        .get();
                            }else{
                                // Page 0 is a plain GET with the language parameter; every later
                                // page is a POST carrying that page's form values.
                                doc = Jsoup.connect(URL_SEARCH)
                                        .data(postData)						// context param to post
                                        .userAgent(USER_AGENT_ANDROID)
                                        .timeout(30000)
                                        .post();
                            }
                            // Details and covers are paired by index, so both selections must stay
                            // in the same order; details beyond the last cover are skipped, and a
                            // page with neither ends the loop early.
                            Elements details = doc.select("div [class=details]");
                            Elements covers = doc.select("div [class=cover]");
                            // no more apps found
                            if (details.size() == 0 || covers.size() == 0) break;
                            // Step 2 - Get each app info and detail html
                            for (int j=0; j<details.size() && j<covers.size(); j++){
                                Element detail = details.get(j);
                                Element cover = covers.get(j);
                                // a cover without the overlay element holds no app
                                if (cover.getElementsByClass("preview-overlay-container").size() <= 0) continue;
                                // The package name read from data-docid is the key for the detail
                                // page, the exclusion check and the database lookup.
                                String packageName = cover.getElementsByClass("preview-overlay-container").get(0).attr("data-docid");
                                doc = Jsoup.connect(URL_DETAIL+packageName)
                                        .userAgent(USER_AGENT_ANDROID)
                                        .timeout(30000)
                                        .post();
                                // Get detail info
                                Elements desData = doc.select("div [jsname=C4s9Ed]");
                                // An app without the description block is neither counted nor
                                // marked as existing, so a stored copy of it is deleted later by
                                // removeNonExistApps.
                                if (desData.size() <= 0 ) continue;
                                String detailInfo = desData.get(0).toString();
                                AppObject appGP = getAppInfo(cover, detail);
                                // skip if app in excluded list
                                if (EXCLUDED_LIST.contains(appGP.getPackage())) continue;
                                // Step 3 : check keyword to classify APPS (0) | CLOCKS (1) | OTHERS (2)
                                if (detailInfo.contains("SAMSUNGCUPENABLED")
                                        || detailInfo.contains("SAMSUNG_CUP_ENABLED")
                                        || detailInfo.contains("SAMSUNG CUP_ENABLED")
                                        || detailInfo.contains("SAMSUNG_CUP ENABLED")
                                        || detailInfo.contains("SAMSUNG_GEAR_FIT")
                                        || detailInfo.contains("samsung_cup_enabled")){
                                    // Type 0 is APPS, 1 CLOCKS, 2 OTHERS; an app with a
                                    // compatibility keyword and "Clock" in its name, or with the
                                    // SAMSUNG_GEAR_FIT_CLOCK keyword, becomes a clock.
                                    appGP.setType(0);
                                    if (appGP.getName().contains("Clock") || detailInfo.contains("SAMSUNG_GEAR_FIT_CLOCK")) appGP.setType(1);
                                }else if (detailInfo.contains("SAMSUNG_GEAR_FIT_CLOCK")
                                        || detailInfo.contains("SAMSUNG GEAR FIT CLOCK")) {
                                    // The description has only a clock keyword and none of the
                                    // compatibility keywords, so the app is a clock.
                                    appGP.setType(1);
                                }else if (detailInfo.contains("Gear Fit") || detailInfo.contains("GearFit")) {
                                    // Description mentions only the device name: for example, a
                                    // developer listed in APPS_INCLUDE_LIST gives type 0, and any
                                    // other developer gives type 2.
                                    if (APPS_INCLUDE_LIST.contains(appGP.getDeveloper())){
                                        appGP.setType(0);
                                    }else{
                                        appGP.setType(2);
                                    }
                                }else{
                                    // Apps matching no keyword are not counted or marked, which
                                    // makes their stored rows eligible for removal.
                                    continue;
                                }

                                // Step 4 : save apps info to DB and update UI
                                cnt ++;
                                appGP.setDescription(detailInfo);
                                AppObject appDB = mDBHelper.getAppByPackage(appGP.getPackage());
                                if (appDB == null) {
                                    // this app not exists in DB, add this app to DB.
                                    mDirtyFlag = true;
                                    appGP.setInstalled(isPackageInstalled(appGP.getPackage()));
                                    appGP.setExist(true);   // found in GP list
                                    // New rows are inserted with exist set, so the removal step
                                    // that follows keeps them.
                                    mDBHelper.insert(appGP);
                                }else{
                                    // this app already exists in DB
                                    appGP.setExist(true);
                                    // compare with the DB entry
                                    if (!appDB.equals(appGP)) mDirtyFlag = true;
                                    //set installed and update to DB
                                    appGP.setInstalled(isPackageInstalled(appGP.getPackage()));
                                    // Writes the freshly scraped fields with exist set over the
                                    // stored row, whether or not anything differed.
                                    mDBHelper.updateApp(appGP);
                                }
                            }
                            // notify data changed
                            if (mDirtyFlag){
                                // Runs updateData on the Handler's thread rather than on this
                                // worker thread.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        updateData();
                                    }
                                });
                            }

                            // pause between pages
                            try {
                                // Waits 2 s between pages; an interruption is only logged, and the
                                // loop goes on.
                                Thread.sleep(2000);
                            } catch (InterruptedException e) {
                                if (BuildConfig.DEBUG) {e.printStackTrace();}
                            }
                        }
                        // update only when cnt > 50 items
                        if (mSharedPreferences != null && cnt > 50) {
                            mLastUpdate = getCurrentDate();
                            mSharedPreferences.edit().putString(PREF_REQUIRE_UPDATE, mLastUpdate).commit();
                        }
                        /*
                            Step 2 : Compare DB and removed deleted apps from GP
                         */
                        // remove exist==0 apps & notify update ui
                        int n = mDBHelper.removeNonExistApps();
                        if (n > 0){
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    updateData();
                                }
                            });
                        }
                        if (BuildConfig.DEBUG) {Log.d(TAG, "Finish fetch data.");}
                        // ensure to stop service after finish Gplay fetch.
                        if (mUnbindFlag) stopSelf();
                    }else{
                        if (BuildConfig.DEBUG) {Log.w(TAG, "Empty post forms!");}
                    }
				} catch (IOException e) {
                    if (BuildConfig.DEBUG) {Log.e(TAG, "Fetch data error : " + e.toString()); e.printStackTrace();}
				}
			}
		});
		mThread.start();
	}
	/**
	 * Produces day/month/year without zero padding; Calendar.MONTH counts from 0, so 1 is added.
	 */
	private String getCurrentDate(){
        Calendar calendar = Calendar.getInstance();
        return String.valueOf(calendar.get(Calendar.DATE))+"/"+(calendar.get(Calendar.MONTH)+1)+"/"+calendar.get(Calendar.YEAR);
    }
	private void runOnUiThread(Runnable runnable){
		// Posts to the Handler created in onCreate, so the runnable runs on the thread that
		// created the service.
		mHandler.post(runnable);
	}
	
	// public method 
	public boolean isPackageInstalled(String packagename) {
	    PackageManager pm = getPackageManager();
	    try {
	        // Any package the PackageManager knows counts as installed; NameNotFoundException
	        // means it is not installed.
	        pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
	        return true;
	    } catch (PackageManager.NameNotFoundException e) {
	        return false;
	    }
	}
	
	private AppObject getAppInfo(Element cover, Element info){
		AppObject app = new AppObject();
		// The cover attribute holds a URL without a scheme, so "https:" is put in front of it.
		String imgSrc = "https:" + cover.getElementsByClass("cover-image").get(0).attr("data-cover-small");
		String packageName = cover.getElementsByClass("preview-overlay-container").get(0).attr("data-docid");
		String title = info.getElementsByClass("title").get(0).attr("title");
		String developer = info.getElementsByClass("subtitle").get(0).attr("title");
		Elements elms = info.getElementsByClass("display-price");
		String price = "N/A";
		// Free apps and paid apps both take the text of the display-price element; "N/A" is used
		// only when that element is missing.
		if (elms.size()>0) price = elms.get(0).text();
		
		app.setPackage(packageName);
		app.setDeveloper(developer);
		app.setImgSrc(imgSrc);
		app.setName(title);
		app.setPrice(price);
		
		return app;
	}

	public List<AppObject> getAppsList(){
		// Returns the current list object; a later updateData swaps in a new list, so a caller
		// holding the old reference does not see the change.
		return mAppsList;
	}
    public  List<AppObject> getClocksList(){
        return mClocksList;
    }
    public List<AppObject> getOthersList(){
        return mOthersList;
    }
	// fragment or activity call this method to update UI
	public void updateData(){
		if (mDBHelper == null) return;
		mAppsList = mDBHelper.getListApps(0, mIsFree);
        mClocksList = mDBHelper.getListApps(1, mIsFree);
        mOthersList = mDBHelper.getListApps(2, mIsFree);
        // sort apps list
        if (mAppsList != null) Collections.sort(mAppsList, new AppComparator(AppComparator.SORT_BY_DEFAULT));
		notifyDataChanged();
	}
	public void filterApp(boolean isFree){
		mIsFree = isFree;
		// The filter takes effect immediately, because all three lists are reloaded with it.
		updateData();
	}
	public void updateAppToDB(AppObject app){
		if (mDBHelper != null) mDBHelper.updateApp(app);
	}
	/**
	 * Called by the package receiver; packages that are not in the database are ignored, and no UI
	 * reload happens for them.
	 */
	public void updatePackageInfo(String packageName, boolean isInstalled){
		if (mDBHelper != null) {
            AppObject app = mDBHelper.getAppByPackage(packageName);
            if (app != null) {
                app.setInstalled(isInstalled);
                mDBHelper.updateApp(app);
                updateData();
            }
        }
	}
	private void notifyDataChanged(){
		// send local broadcast so the UI reloads the lists
		Intent intent = new Intent(ACTION_UPDATE_DATA);
		// Delivered only inside this app, to receivers registered with LocalBroadcastManager for
		// ACTION_UPDATE_DATA.
		LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
	}

	@Override
	public void onDestroy() {
		// The receiver field is final and always set, so the receiver registered in onCreate is
		// always unregistered here.
		if (mBroadcastReceiver != null) unregisterReceiver(mBroadcastReceiver);
		if (mDBHelper != null) mDBHelper.close();
		if (BuildConfig.DEBUG) {Log.d(TAG, "onDestroy");}
		super.onDestroy();
	}

	@Override
	public boolean onUnbind(Intent intent) {
        mUnbindFlag = true;
		// Returns the superclass result, which decides whether onRebind is called later.
		return super.onUnbind(intent);
	}
	
	@Override
	public IBinder onBind(Intent intent) {
        mUnbindFlag = false;
		// Every client gets the same binder, whose getService returns this instance.
		return mBinder;
	}
	
}
