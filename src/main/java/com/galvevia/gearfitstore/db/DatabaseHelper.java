package com.galvevia.gearfitstore.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.galvevia.gearfitstore.model.AppObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Serves a prebuilt database copied from assets, so onCreate defines no tables and CREATE_TABLE is
 * never run here.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
	
	// Logcat tag
	private static final String TAG = DatabaseHelper.class.getSimpleName();
	/**
	 * Built from the app's files directory parent plus "/databases/", so it must match where
	 * SQLiteOpenHelper opens DB_NAME or the copy lands in the wrong file.
	 */
	private final String DB_PATH;
	private final Context mContext;

	// Database Version
	private static final int DB_VERSION = 1;

	// Database Name
	private static final String DB_NAME = "list_apps.db";

	// Table name
	private static final String TABLE_NAME = "apps";
	
	// Apps Table - column names
	private static final String KEY_ID = "_id";
	private static final String KEY_PACKAGE = "package";
	private static final String KEY_NAME = "name";
	private static final String KEY_DEV = "developer";
	private static final String KEY_PRICE = "price";
	private static final String KEY_IMG_SRC = "imgSrc";
	private static final String KEY_DESC = "description";
	private static final String KEY_TYPE = "type";
	private static final String KEY_INSTALLED = "installed"; // Whether an app is installed to device or not
	private static final String KEY_EXIST = "exist"; // Whether an app is still in the list or not
	
	// Table Create Statement
	private static final String CREATE_TABLE = "CREATE TABLE " 
			+ TABLE_NAME + "("
			+ KEY_ID + " INTEGER PRIMARY KEY,"
			+ KEY_PACKAGE + " TEXT,"
			+ KEY_NAME + " TEXT,"
			+ KEY_DEV + " TEXT,"
			+ KEY_PRICE + " TEXT,"
			+ KEY_IMG_SRC + " TEXT,"
			+ KEY_DESC + " TEXT,"
			+ KEY_TYPE + " INTEGER,"
			+ KEY_INSTALLED + " INTEGER,"
			+ KEY_EXIST + " INTEGER)";
	
	
	public DatabaseHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
		mContext = context;
		//The Android's default system path of your application database.
        DB_PATH = context.getFilesDir().getParent() + "/databases/";		
	}
	
	/**
	 * Empty because createDataBase opens the helper and then overwrites the new file with the
	 * asset copy.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any version bump replaces the whole database with the asset, dropping installed and
		// exist flags stored on the device.
		if (newVersion > oldVersion) {
			try {
				copyDataBase();
			} catch (IOException e) {
				throw new Error("Error copying database");
			}
		}
	}
	
	/**
	 * With force the existing file is deleted first, so the copy below always runs and local
	 * changes are lost.
	 */
	public void createDataBase(boolean force) throws IOException {
	 
		if(force) {
			File f = new File(DB_PATH + DB_NAME);
			// Delete old database file
			f.delete();
		}
    	
    	boolean dbExist = checkDataBase();
    	
 
    	// The helper is opened before copying so the databases directory exists for the
    	// FileOutputStream; copying with no directory would fail.
    	if(!dbExist){
 
	        //By calling this method an empty database will be created into the default system path
               //of your application so we are able to overwrite that database with our database.
        	this.getReadableDatabase();
        	this.close(); // release the empty database before the copy replaces its file
 
        	try {
    			copyDataBase();
    		} catch (IOException e) {
        		// A copy failure is rethrown as an Error, which callers catching IOException will
        		// not catch.
        		throw new Error("Error copying database");
        	}
    	}
 
	}
	
	/**
	 * Checks only that the file exists, not that it holds the apps table.
	 */
	private boolean checkDataBase(){	 
    	File dbFile = new File(DB_PATH + DB_NAME);
    	return dbFile.exists();
	}
	
	// Copies your database from your local assets-folder to the just created empty database in the
    // system folder, from where it can be accessed and handled.
    // This is done by transferring bytestream.
    private void copyDataBase() throws IOException{
 
    	//Open your local db as the input stream
    	InputStream myInput = mContext.getAssets().open(DB_NAME);
 
    	// Path to the just created empty db
    	String outFileName = DB_PATH + DB_NAME;
 
    	//Open the empty db as the output stream
    	OutputStream myOutput = new FileOutputStream(outFileName);
 
    	//transfer bytes from the inputfile to the outputfile
    	byte[] buffer = new byte[1024];
    	int length;
    	// Copies in 1024-byte chunks until read returns -1 at end of stream.
    	while ((length = myInput.read(buffer))>0){
    		myOutput.write(buffer, 0, length);
    	}
 
    	Log.d(TAG, "Database is copied to " + outFileName);
 
    	//Close the streams
    	myOutput.flush();
    	// Streams are closed only on success; an exception during the copy leaves both open.
    	myOutput.close();
    	myInput.close();
 
    }
	
	/*
	 * CRUD operations of Apps Table
	 */
	// Insert into table apps
	public long insert(AppObject app) {	
		// Writes every column except _id, which SQLite assigns; returns -1 if the insert fails.
		SQLiteDatabase db = getWritableDatabase();		
		
		// Create content values from model
		ContentValues values = new ContentValues();
		values.put(KEY_PACKAGE, app.getPackage());
		values.put(KEY_NAME, app.getName());
		values.put(KEY_DEV, app.getDeveloper());
		values.put(KEY_PRICE, app.getPrice());
		values.put(KEY_IMG_SRC, app.getImgSrc());
		values.put(KEY_DESC, app.getDescription());
		values.put(KEY_TYPE, app.getType());
		values.put(KEY_INSTALLED, app.isInstalled() ? 1 : 0);
		values.put(KEY_EXIST, app.isExist() ? 1 : 0);
				
		// Insert into database
		long id = db.insert(TABLE_NAME, null, values);
		
		Log.d(TAG, "Insert ID = " + id + " " + app.getPackage());
		
		return id;
	}
	
	// Select an app from db by its id
	public AppObject getAppById(long id) {
		AppObject app = null;
		
		SQLiteDatabase db = this.getWritableDatabase();
		 
	    // The id is a long, so building it into the SQL text cannot change the query's shape.
	    String selectQuery = "SELECT  * FROM " + TABLE_NAME + " WHERE " + KEY_ID + " = " + id;
	 
	    Log.d(TAG, selectQuery);
	     
	    Cursor c = db.rawQuery(selectQuery, null);
	 
	    // Reads only the first matching row; returns null when nothing matches.
	    if (c != null && c.moveToFirst()) {
	    	// Assign each cursor's column to a model
    		app = new AppObject();
    		app.setPackage(c.getString(c.getColumnIndex(KEY_PACKAGE)));
	    	app.setDeveloper(c.getString(c.getColumnIndex(KEY_DEV)));
	    	app.setDescription(c.getString(c.getColumnIndex(KEY_DESC)));
	    	app.setImgSrc(c.getString(c.getColumnIndex(KEY_IMG_SRC)));
	    	app.setName(c.getString(c.getColumnIndex(KEY_NAME)));
	    	app.setPrice(c.getString(c.getColumnIndex(KEY_PRICE)));
	    	app.setType(c.getInt(c.getColumnIndex(KEY_TYPE)));
	    	// Stored flags count as true only when exactly 1; any other integer reads as false.
	    	app.setInstalled(c.getInt(c.getColumnIndex(KEY_INSTALLED)) == 1 ? true : false);
	    	app.setExist(c.getInt(c.getColumnIndex(KEY_EXIST)) == 1 ? true : false);
	    }
	    // Close the cursor
	    if (c != null) c.close();
	     
		return app;
	}
	
	// Select an app from db by its package name
	public AppObject getAppByPackage(String packageName) {
		AppObject app = null;
		
		SQLiteDatabase db = this.getWritableDatabase();
		 
	    String selectQuery = "SELECT  * FROM " + TABLE_NAME + " WHERE " 
	    		+ KEY_PACKAGE + " = ?";
	 
	    Log.d(TAG, selectQuery);
	     
	    // Package names can repeat in this table; only the first row is returned.
	    Cursor c = db.rawQuery(selectQuery, new String[] { String.valueOf(packageName) });
	 
	    if (c != null && c.moveToFirst()) {
	    	// Assign each cursor's column to a model
    		app = new AppObject();
    		app.setPackage(c.getString(c.getColumnIndex(KEY_PACKAGE)));
	    	app.setDeveloper(c.getString(c.getColumnIndex(KEY_DEV)));
	    	app.setDescription(c.getString(c.getColumnIndex(KEY_DESC)));
	    	app.setImgSrc(c.getString(c.getColumnIndex(KEY_IMG_SRC)));
	    	app.setName(c.getString(c.getColumnIndex(KEY_NAME)));
	    	app.setPrice(c.getString(c.getColumnIndex(KEY_PRICE)));
	    	app.setType(c.getInt(c.getColumnIndex(KEY_TYPE)));
	    	app.setInstalled(c.getInt(c.getColumnIndex(KEY_INSTALLED)) == 1 ? true : false);
	    	app.setExist(c.getInt(c.getColumnIndex(KEY_EXIST)) == 1 ? true : false);
	    }
	    // Close the cursor
	    if (c != null) c.close();
	     
		return app;
	}
	
	// Getting all apps by type
	public List<AppObject> getListApps(int type, boolean isFree) {
		List<AppObject> appList = new ArrayList<AppObject>();
		 
	    String selectQuery = "SELECT  * FROM " + TABLE_NAME
	    		+ " WHERE " + KEY_TYPE + " = " + type;
	    
	    // Free matches only a price stored exactly as 'Free', case and spelling included.
	    if(isFree) 
	    	selectQuery += " AND " + KEY_PRICE + " = 'Free'";
	 
	    Log.d(TAG, selectQuery);
	     
	    SQLiteDatabase db = this.getWritableDatabase();
	    Cursor c = db.rawQuery(selectQuery, null);
	 
	    // Looping through all rows and adding to list
	    if (c != null && c.moveToFirst()) {
	        do {
	        	// Assign each cursor's column to a model
	            AppObject app = new AppObject();
	            app.setPackage(c.getString(c.getColumnIndex(KEY_PACKAGE)));
	            app.setDeveloper(c.getString(c.getColumnIndex(KEY_DEV)));
	            app.setDescription(c.getString(c.getColumnIndex(KEY_DESC)));
	            app.setImgSrc(c.getString(c.getColumnIndex(KEY_IMG_SRC)));
	            app.setName(c.getString(c.getColumnIndex(KEY_NAME)));
	            app.setPrice(c.getString(c.getColumnIndex(KEY_PRICE)));
	            app.setType(c.getInt(c.getColumnIndex(KEY_TYPE)));
	            app.setInstalled(c.getInt(c.getColumnIndex(KEY_INSTALLED)) == 1 ? true : false);
	            app.setExist(c.getInt(c.getColumnIndex(KEY_EXIST)) == 1 ? true : false);
	            
	            // Adding app to list
	            appList.add(app);
	        } while (c.moveToNext());
	    }
	    else {
	    	appList = null;
	    }
	    // Closing the cursor
	    if (c != null) c.close();
	 
	    return appList;
	}
	
	// Getting all apps
	public List<AppObject> getAllApps() {
		List<AppObject> appList = new ArrayList<AppObject>();
		 
	    String selectQuery = "SELECT  * FROM " + TABLE_NAME;
	    
	    Log.d(TAG, selectQuery);
	     
	    SQLiteDatabase db = this.getWritableDatabase();
	    Cursor c = db.rawQuery(selectQuery, null);
	 
	    // Looping through all rows and adding to list
	    if (c != null && c.moveToFirst()) {
	        do {
	        	// Assign each cursor's column to a model
	            AppObject app = new AppObject();
	            app.setPackage(c.getString(c.getColumnIndex(KEY_PACKAGE)));
	            app.setDeveloper(c.getString(c.getColumnIndex(KEY_DEV)));
	            app.setDescription(c.getString(c.getColumnIndex(KEY_DESC)));
	            app.setImgSrc(c.getString(c.getColumnIndex(KEY_IMG_SRC)));
	            app.setName(c.getString(c.getColumnIndex(KEY_NAME)));
	            app.setPrice(c.getString(c.getColumnIndex(KEY_PRICE)));
	            app.setType(c.getInt(c.getColumnIndex(KEY_TYPE)));
	            app.setInstalled(c.getInt(c.getColumnIndex(KEY_INSTALLED)) == 1 ? true : false);
	            app.setExist(c.getInt(c.getColumnIndex(KEY_EXIST)) == 1 ? true : false);
	            
	            // Add app to list
	            appList.add(app);
	        } while (c.moveToNext());
	    }
	    else {
	    	appList = null;
	    }
	    // Close cursor
	    if (c != null) c.close();
	 
	    return appList;
	}

	
	// Update app from db
	public int updateApp(AppObject app) {
		SQLiteDatabase db = this.getWritableDatabase();
	 
		// Update app
		ContentValues values = new ContentValues();
		values.put(KEY_PACKAGE, app.getPackage());
		values.put(KEY_NAME, app.getName());
		values.put(KEY_DEV, app.getDeveloper());
		values.put(KEY_PRICE, app.getPrice());
		values.put(KEY_IMG_SRC, app.getImgSrc());
		values.put(KEY_DESC, app.getDescription());
		values.put(KEY_TYPE, app.getType());
		values.put(KEY_INSTALLED, app.isInstalled()? 1 : 0);
		values.put(KEY_EXIST, app.isExist() ? 1 : 0);
		
		Log.d(TAG, "Update app = " + app.getPackage());
	 
		// updating row
		return db.update(TABLE_NAME, values, KEY_PACKAGE + " = ?",
                new String[] { app.getPackage() });
	}
	
	// Delete app from db
	public void deleteApp(AppObject app) {
		// Deletes every row with the app's package name.
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(TABLE_NAME, KEY_PACKAGE + " = ?",
				new String[] { app.getPackage() });
	}
	
	// Reset all apps' exist flag to 0
	public void resetExistFlag() {	    
	    SQLiteDatabase db = this.getWritableDatabase();
	    String updateQuery = "UPDATE " + TABLE_NAME
	    		+ " SET " + KEY_EXIST + " = 0";
	    db.execSQL(updateQuery);
	}
	
	// Remove apps whose exist flag is 0
	public int removeNonExistApps() {
		SQLiteDatabase db = this.getWritableDatabase();
		// Deletes only rows whose exist value is exactly 0; other values survive the sweep.
		return db.delete(TABLE_NAME, KEY_EXIST + " = ?",
				new String[] { "0" });		
	}
	
}
