// Stand-in for ShareSDK's Platform (see ShareSDK.java): no share client is installed, so a share
// is kept as the last one asked for and then reported to the listener as failed, on the main looper.
package cn.sharesdk.framework;

import android.os.Handler;
import android.os.Looper;

import cn.sharesdk.wechat.utils.WechatClientNotExistException;

import java.util.HashMap;

public class Platform {

	public static final int SHARE_WEBPAGE = 4;
	public static final int ACTION_SHARE = 9;

	/** What a share sends, by field name: url, titleUrl, shareType, imageUrl, title, text. */
	public static class ShareParams extends HashMap<String, Object> {
		public void setUrl(String url) { put("url", url); }
		public void setTitleUrl(String titleUrl) { put("titleUrl", titleUrl); }
		public void setShareType(int shareType) { put("shareType", shareType); }
		public void setImageUrl(String imageUrl) { put("imageUrl", imageUrl); }
		public void setTitle(String title) { put("title", title); }
		public void setText(String text) { put("text", text); }
	}

	private PlatformActionListener listener;
	private ShareParams lastShared;

	public ShareParams getLastShared() {
		return lastShared;
	}

	public boolean isClientValid() {
		return false;
	}

	public void setPlatformActionListener(PlatformActionListener listener) {
		this.listener = listener;
	}

	public void share(ShareParams params) {
		lastShared = params;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onError(Platform.this, ACTION_SHARE, new WechatClientNotExistException());
				}
			}
		});
	}
}
