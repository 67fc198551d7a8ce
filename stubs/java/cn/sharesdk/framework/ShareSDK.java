// Stand-in for ShareSDK, which no registry serves: it stands for a phone with neither a WeChat nor
// a QQ client installed. One Platform per name, as the app asks for them.
package cn.sharesdk.framework;

import java.util.HashMap;

public class ShareSDK {

	private static final HashMap<String, Platform> platforms = new HashMap<String, Platform>();

	public static synchronized Platform getPlatform(String name) {
		Platform platform = platforms.get(name);
		if (platform == null) {
			platform = new Platform();
			platforms.put(name, platform);
		}
		return platform;
	}
}
