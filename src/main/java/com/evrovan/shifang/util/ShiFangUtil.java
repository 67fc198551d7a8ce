/*
 * Gathers app-wide helpers: checks on foreground activity class names, cached device and package
 * facts, a registry of login screens, and login-state handling. Device id, version, version code,
 * MAC and channel are each cached in a static field after the first successful lookup. Fallback
 * values are returned without caching, so a failed lookup is retried on the next call. LogOut and
 * submitEdit keep ShiFangApplication's LOGIN flag and its preferences in step.
 */
package com.evrovan.shifang.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.evrovan.shifang.R;
import com.evrovan.shifang.activity.SplashActivity;
import com.evrovan.shifang.application.ShiFangApplication;
import com.evrovan.shifang.login.LoginActivity;
import com.evrovan.shifang.network.AsyncNetWorkTask;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

public class ShiFangUtil {

	// 判断当前的界面是否是拍照界面（包括第三方拍照界面）
	public static boolean isCamera(String topcls, String basecls) {
		// The last clause, a case-insensitive "camera" match, covers every earlier one. So while
		// MainActivity is the base, any top class containing camera counts. topcls must not be
		// null once basecls matches.
		return ("com.evrovan.shifang.activity.MainActivity".equals(basecls) && ("com.android.camera.CameraActivity"
				.equals(topcls) || topcls.indexOf("camera.Camera") != -1
				|| topcls.indexOf("camera.ThirdCamera") != -1 || topcls
					.toLowerCase().indexOf("camera") != -1));
	}

	// 判断当前的界面是否是Launcher界面
	public static boolean isLauncher(String topcls) {
		// The match is case-sensitive: any class name containing "Launcher" counts. topcls must
		// not be null.
		return ("com.android.launcher2.Launcher".equals(topcls)
				|| topcls.indexOf("Launcher") != -1);
	}

	// 判断当前的界面是否是拾方活动的界面
	public static boolean isShiFangTask(String basecls) {
		return "com.evrovan.shifang.activity.MainActivity".equals(basecls);
	}

	private static String MID = null;

	// 获取设备的MID
	public static String getMid(Context context) {
		if (MID != null) {
			return MID;
		} else {
			TelephonyManager phoneManager = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			if (phoneManager != null) {
				// If getDeviceId returns null, MID stays null and the next call queries again.
				MID = phoneManager.getDeviceId();
			} else {
				return "";
			}
			return MID;
		}
	}

	private static String VERSION = null;

	// 获取程序内部设置的版本号
	public static String getVersion(Context context) {
		if (VERSION != null) {
			return VERSION;
		}
		PackageInfo info;
		try {
			info = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			if (info != null) {
				VERSION = info.versionName;
			} else {
				return "1.0.0";
			}

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return "1.0.0";
		}
		return VERSION;
	}

	private static int VERSIONCODE = 0;

	// 获取程序内部设置的版本代码
	public static int getVersionCode(Context context) {
		// Zero doubles as "not cached", so a real version code of 0 is looked up on every call.
		if (VERSIONCODE != 0) {
			return VERSIONCODE;
		}

		PackageInfo info;
		try {
			info = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			if (info != null) {
				VERSIONCODE = info.versionCode;
			}
			return VERSIONCODE;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return VERSIONCODE;
	}

	private static String MAC = null;

	// 获取当前连接的mac地址
	public static String getMac(Context context) {
		if (MAC != null) {
			return MAC;
		}

		WifiManager wifiManager = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		if (wifiManager != null) {
			WifiInfo info = wifiManager.getConnectionInfo();
			MAC = info.getMacAddress();
		}else{
			return "";
		}
		return MAC;
	}

	private static String CHANNEL = null; // 包渠道

	// 获取封包渠道
	public static String getChannel(Context context) {
		if (CHANNEL != null) {
			return CHANNEL;
		}
		try {
			ApplicationInfo applicationInfo = context.getPackageManager()
					.getApplicationInfo(context.getPackageName(),
							PackageManager.GET_META_DATA);
			if (applicationInfo != null) {
				// The channel comes from the application's meta-data. A missing entry yields
				// "Unknown", which is not cached.
				String tmp = applicationInfo.metaData.getString("UMENG_CHANNEL");
				if (tmp != null) {
					CHANNEL = tmp;
					return CHANNEL;
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return "Unknown";
	}

	// 跳转到登录界面
	public static void login(Activity activity) {
		Intent loginIntent = new Intent(activity, LoginActivity.class);
		activity.startActivity(loginIntent);
		activity.overridePendingTransition(R.anim.right_in, R.anim.left_out);
	}

	// 存储所有的登录相关界面用来退出
	private static ArrayList<Activity> loginActivities = new ArrayList<Activity>();

	public static void addLoginActivity(Activity activity) {
		loginActivities.add(activity);
	}

	public static void removeLoginActivity(Activity activity) {
		// remove drops only the first match, so an activity added twice stays registered once.
		loginActivities.remove(activity);
	}

	public static void clearLoginActivities() {
		// Each finish() removes its activity from the list, so a copy is walked.
		for (Activity act : new ArrayList<Activity>(loginActivities)) {
			act.finish();
		}
	}

	// 注销，需要重新登录
	public static void LogOut(Context mContext) {
		if (mContext == null) {
			return;
		}
		// The in-memory flag and the stored login and uid are cleared before the restart. commit
		// writes synchronously, so preferences already hold the logged-out state when the restart
		// begins.
		ShiFangApplication.LOGIN = false;
		ShiFangApplication.preferences.edit()
				.putBoolean("login", false)
				.putString("uid", "").commit();

		// The request is fire-and-forget: with a null callback, the server's reply is discarded.
		AsyncNetWorkTask logOut = new AsyncNetWorkTask(null,
				ShiFangApplication.getTcmUrl("sf_login_out", ""));
		logOut.execute();
		ReStart(mContext);
	}

	// 重新启动应用程序
	public static void ReStart(Context mContext) {
		Intent intent = new Intent(mContext, SplashActivity.class);
		// NEW_TASK lets this run from a non-Activity context, such as the application context
		// passed by MSZYResponseCallBack. CLEAR_TASK finishes the activities already in that task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TASK);
		mContext.startActivity(intent);
	}

	public static String getMD5(String password) {
		// A fixed suffix is appended before hashing. Each digest byte becomes two lower-case hex
		// digits, so 0x0a is written as "0a", giving 32 characters.
		String originString = password + "sfghfyllmx_rand";
		try {
			MessageDigest md = MessageDigest.getInstance("md5");
			byte[] results = md.digest(originString.getBytes());
			StringBuffer sb = new StringBuffer();
			for (byte b : results) {
				int number = b & 0xff;
				if (number < 16) {
					sb.append("0");
				}
				sb.append(Integer.toHexString(number));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		// Reached only if MD5 is unavailable; the salted input is then returned unhashed.
		return originString;
	}
	
	public static void submitEdit(boolean isLogin, String phone){
		ShiFangApplication.LOGIN = isLogin;
		ShiFangApplication.UID = phone;
		
		SharedPreferences.Editor editor = ShiFangApplication.preferences
				.edit();
				editor.putBoolean("login", isLogin)
				.putString("uid", phone);
				editor.commit();
	}
	
	public static String getUid(Context context){
		// Returns the cached device id from getMid, not the uid stored by submitEdit.
		return MID!=null?MID:getMid(context);
	}

	public static void main(String[] args) {
	}
	
}
