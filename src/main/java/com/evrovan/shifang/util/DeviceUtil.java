/*
 * Holds device-wide display figures and brand flags in static fields. The brand flags are set
 * once, when the class loads. The screen figures, and the scale used by px2dip and dip2px, stay
 * zero until init runs with a Context.
 */
package com.evrovan.shifang.util;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.WindowManager;

public class DeviceUtil {

	private static float ScreenScale = 0;
	public static float ScreenWidthInPixels;
	public static float ScreenHeightPixels;
	public static float ScreenWidthInDip;
	public static float ScreenHeightDip;
	
	public static boolean isSamSung = false ;
	public static boolean isXiaome = false ;
	public static boolean isHuaWei = false ;

	static {
		String brand = Build.BRAND;
		if(brand!=null ){
			brand = brand.toLowerCase();
			// The first brand is matched anywhere in the lower-cased brand string; the other two
			// need an exact match.
			if("samsung".equals(brand) || brand.indexOf("samsung")!=-1){
				isSamSung = true ;
			}else if("xiaomi".equals(brand)){
				isXiaome = true ;
			}else if("huawei".equals(brand)){
				isHuaWei = true ;
			}
		}
	}
	
	public static void init(Context context) {
		DisplayMetrics mDisplayMetrics = new DisplayMetrics();
		WindowManager windowManager = (WindowManager) (context
				.getSystemService(Context.WINDOW_SERVICE));
		windowManager.getDefaultDisplay().getMetrics(mDisplayMetrics);

		// Gives pixels per dip against the 160 dpi baseline: 480 dpi gives 3.0, so a 1080 px wide
		// screen is 360 dip.
		ScreenScale =  mDisplayMetrics.densityDpi / 160.0f;

		ScreenWidthInPixels = mDisplayMetrics.widthPixels;
		ScreenHeightPixels = mDisplayMetrics.heightPixels;
		ScreenWidthInDip = px2dip(ScreenWidthInPixels);
		ScreenHeightDip = px2dip(ScreenHeightPixels);
	}

	public static int px2dip(float f) {
		// Adding 0.5 before truncating rounds to the nearest value. For example, 101 px at scale
		// 3.0 is 33.67; adding 0.5 gives 34.17, which is returned as 34.
		return (int) (f / ScreenScale + 0.5f);
	}

	public static int dip2px(float f) {
		return (int) (f * ScreenScale + 0.5f);
	}
}
