/*
 * Process-wide state is set in onCreate: the login flag and uid read from the shifang preferences,
 * and the app version. onCreate also initializes the database, device and image helpers. The
 * static URL builders join HOST, a path, ?v= with VERSION, and caller params. Those params must
 * begin with & to become further query parameters.
 */
package com.evrovan.shifang.application;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;

import com.evrovan.shifang.db.DataBaseHelper;
import com.evrovan.shifang.manager.ImageManager;
import com.evrovan.shifang.util.DeviceUtil;
import com.evrovan.shifang.util.ShiFangUtil;

import java.util.ArrayList;

/**
 * Holds the login state, the server's address and the open activities for the whole process.
 */
public class ShiFangApplication extends Application {

	/**
	 * The ShiFang server; the system property shifang.host points it elsewhere.
	 */
	public static String HOST = System.getProperty("shifang.host", "http://suggest.service.example");

	public static SharedPreferences preferences;

	public static boolean LOGIN = false;

	public static String UID = "";

	public static String VERSION;

	private static ShiFangApplication instance;

	private ArrayList<Activity> activities = new ArrayList<Activity>();

	public static ShiFangApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set first so getInstance is non-null during the init calls below.
		instance = this;
		// ShiFangUtil.submitEdit writes these two keys.
		preferences = getSharedPreferences("shifang", MODE_PRIVATE);
		LOGIN = preferences.getBoolean("login", false);
		UID = preferences.getString("uid", "");
		VERSION = ShiFangUtil.getVersion(this);
		DataBaseHelper.init(this);
		DeviceUtil.init(this);
		ImageManager.init(this);
	}

	public void addActivities(Activity activity) {
		activities.add(activity);
	}

	public void removeActivities(Activity activity) {
		activities.remove(activity);
	}

	public static String getUrl(String path, String params) {
		// Example: getTcmUrl("x", "&a=1") gives HOST + "/tcm?v=" + VERSION + "&reqtype=x&a=1";
		// nothing here URL-encodes the parts.
		return HOST + path + "?v=" + VERSION + params;
	}

	public static String getTcmUrl(String op, String params) {
		return getUrl("/tcm", "&reqtype=" + op + params);
	}

	public static String getHtmlUrl(String path, String params) {
		return getUrl(path, params);
	}
}
