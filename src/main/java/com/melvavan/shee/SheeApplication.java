/*
 * Keeps the application context in a static field when the process starts, calls CrashHandler's
 * setAsDefaultUncaughtExceptionHandler, creates the UserInfoManager singleton and sets the server
 * name. Static helpers then give other code the context and a private preferences file, and the
 * key constants name entries in that file.
 */
package com.melvavan.shee;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.melvavan.shee.models.CrashHandler;
import com.melvavan.shee.models.UserInfoManager;

public class SheeApplication extends Application {
	/**
	 * Set only in onCreate, so getAppContext returns null if it is called before
	 * Application.onCreate runs.
	 */
	private static Context context;
	
	public static final String WECHAT_APP_ID = "YOUR_WECHAT_APP_ID";
	public static final String TENCENT_APP_ID = "YOUR_TENCENT_APP_ID";
	public static final String WEIBO_APP_ID = "YOUR_WEIBO_APP_ID";
	/**
	 * Not final, and null until onCreate assigns it.
	 */
	public static String SERVER_NAME;
	
	public static final String SHARED_PREF_KEY_HISTORY_GROUPED = "HISTORY_GROUPED";
	public static final String SHARED_PREF_KEY_CAMERA_TIP = "CAMERA_TIP";
	public static final String SHARED_PREF_KEY_MATTING_TIP = "MATTING_TIP";
	public static final String SHARED_PREF_KEY_MAIN_TIP = "MAIN_TIP";
	
	public static Context getAppContext() {
		return context;
	}
	
    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        
        CrashHandler crashHandler = CrashHandler.getInstance();
        crashHandler.setAsDefaultUncaughtExceptionHandler();
        
        // Called only to create the singleton early; the returned instance is discarded.
        UserInfoManager.getInstance();
        SERVER_NAME = "server.example";
    }
    
    /**
     * Goes through getAppContext, so it must not be called before onCreate. Every caller gets the
     * same "SheeShare" file opened in MODE_PRIVATE.
     */
    public static SharedPreferences getSharePreferences() {
        return getAppContext().getSharedPreferences("SheeShare", Context.MODE_PRIVATE);
    }
}
