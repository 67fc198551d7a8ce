/*
 * Shows a dialog with a grid of four share targets and, when one is tapped, sends the stored link
 * to the matching platform through ShareSDK. The constructor only stores url, title, content and
 * image. onCreate then attaches the grid adapter, fills the tile list and replaces an empty
 * content or image with defaults, all before any tile can be tapped. Each cell's click handler
 * reads the dialog's fields at tap time, logs an analytics event, builds the share parameters and
 * picks the platform by the tile's id. Results come back through per-share listeners that show
 * toasts on the Activity's UI thread.
 */
package com.evrovan.shifang.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;
import cn.sharesdk.wechat.utils.WechatClientNotExistException;

import com.evrovan.shifang.R;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Bottom-sheet style share dialog that shows a grid of share targets and sends the given url,
 * title, content and image through ShareSDK. The context must be an Activity, because the share
 * callbacks cast it to post toasts.
 */
public class ShareDialog extends Dialog implements
		View.OnClickListener {
	public  static final int FROM_DEFAULT_SHARE = 0;
	public  static final int FROM_LINK_TO_SHARE = 1;
	public  static final int FROM_DRAGON_CARD_TO_SHARE = 2;
	public static final int FROM_WEIXIN_READ_TO_SHARE = 3;
	
	private static final String TAG = "ShareDialog";
	private final String DEFAULT_IMGURL = "http://img.example/pic/006.png";
	Context context;
	String url;
	String title;
	/**
	 * content and imageUrl start as empty strings. showDefaultShareInfo treats only the empty
	 * string as missing, so a null passed to the constructor is kept; a null imageUrl makes the
	 * click handler skip setImageUrl.
	 */
	String content = "";
	String imageUrl = "";
	String newsLink = "";
	
	private static class ShareInfoContent{
		public String title;
		public String content;
		public String imageUrl;
	}


	private int type;


	/**
	 * Backs the grid and is filled once, in display order, by createShareIcon during onCreate.
	 * Adapter positions index straight into this list.
	 */
	ArrayList<ShareIconItem> iconItems = new ArrayList<ShareIconItem>();
	class ShareGridAdapter extends BaseAdapter{
		View convertView;
		@Override
		public int getCount() {
			return iconItems != null ? iconItems.size():0;
		}

		@Override
		public Object getItem(int position) {
			return iconItems != null ? iconItems.get(position):null;
		}

		@Override
		public long getItemId(int position) {
			// The list position doubles as the row id. The share id the click handler switches on
			// lives in ShareIconItem instead.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Holder recycling: a cell is inflated and its child views are cached in a ViewHolder
			// tag only when no recycled view is offered. A recycled cell reuses the cached views
			// and only gets new text and a new icon.
			final ShareIconItem iconItem = iconItems.get(position);
			if(convertView == null){
				this.convertView = convertView;
				ViewHolder holder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(R.layout.share_icon_item, null);
				holder.shareTitle = (TextView)convertView.findViewById(R.id.share_title);
				holder.shareIcon = (ImageView)convertView.findViewById(R.id.share_icon);
				holder.flShareIcon = (FrameLayout)convertView.findViewById(R.id.fl_share_icon);
				convertView.setTag(holder);
			}
			ViewHolder holder = (ViewHolder)convertView.getTag();
			holder.shareTitle.setText(iconItem.getTitle());
			holder.shareIcon.setBackgroundDrawable(iconItem.getShareIcon());
			// A fresh listener is attached on every bind, so a recycled cell always acts for the
			// item now at this position. It reads url, title, content and imageUrl when tapped, so
			// it sees the defaults that showDefaultShareInfo filled in.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Every target shares a web page. url serves as both the link and the title's
					// link, and the image is added only when imageUrl is non-null and non-empty.
					Platform.ShareParams sp = new Platform.ShareParams();
					sp.setUrl(url);//  网址
					sp.setTitleUrl(url);  //标题的超链接
					sp.setShareType(Platform.SHARE_WEBPAGE);
					// Ids other than the four handled below fall through every branch. A tile with
					// such an id would build params and do nothing else.
					int id = iconItem.getId();
					if (imageUrl != null && !"".equals(imageUrl)) {
						sp.setImageUrl(imageUrl);
					}

					// Carries the analytics label. Each branch puts its platform name under "id"
					// and reports it as a "back" event before sharing.
					HashMap<String, String> map = new HashMap<String, String>();
					// The ids are the SHARE_TO_* values set in createShareIcon. WeChat friends is
					// the only target that sends title and text as separate fields.
					if(id == SHARE_TO_WEIXIN){
						map.put("id", "微信好友");
						MobclickAgent.onEvent(context, "back", map);
						sp.setTitle(title);
						sp.setText(content);
						Platform wechat = ShareSDK.getPlatform(Wechat.NAME);
						wechat.share(sp);
						// On error, only a missing WeChat client produces a toast; other errors
						// are only logged, and a cancel shows nothing.
						wechat.setPlatformActionListener(new PlatformActionListener() {

							@Override
							public void onError(Platform platform, int action, Throwable error) {
								// String.valueOf turns a null message into the text "null", so the
								// log call always gets a string.
								Log.d("throwable", String.valueOf(error.getMessage())) ;
								if (error instanceof WechatClientNotExistException) {
									((Activity) context).runOnUiThread(new Runnable() {
										@Override
										public void run() {
											Toast.makeText(context, "微信客户端还未安装",
													Toast.LENGTH_SHORT).show();
										}
									});

								}
							}

							// Every successful share shows the same toast, posted through the
							// Activity onto its UI thread.
							@Override
							public void onComplete(Platform platform, int action,
												   HashMap<String, Object> result) {
								((Activity) context).runOnUiThread(new Runnable() {
									@Override
									public void run() {
										Toast.makeText(context, "分享成功",
												Toast.LENGTH_SHORT).show();
									}
								});
							}

							@Override
							public void onCancel(Platform platform, int action) {
							}
						});
					} else if (id == SHARE_TO_WEIXIN_FRIENDS) {
						map.put("id", "微信朋友圈");
						MobclickAgent.onEvent(context, "back", map);
						// When the url contains "prescription" the title is the content alone.
						// Otherwise title and content are joined, so title "A" with content "B"
						// gives "A-B". url must be non-null on this path, because indexOf is
						// called on it.
						if (url.indexOf("prescription") == -1) {
							sp.setTitle(title + "-" + content);
						} else {
							sp.setTitle(content);
						}
						Platform wechatMoments = ShareSDK.getPlatform(WechatMoments.NAME);
						wechatMoments.share(sp);
						wechatMoments.setPlatformActionListener(new PlatformActionListener() {

							@Override
							public void onError(Platform platform, int action, Throwable error) {
								if (error instanceof WechatClientNotExistException) {
									((Activity)context).runOnUiThread(new Runnable() {
										@Override
										public void run() {
											Toast.makeText(context, "微信客户端还未安装", Toast.LENGTH_SHORT).show();
										}
									});
								}
							}

							@Override
							public void onComplete(Platform platform, int action,
												   HashMap<String, Object> result) {
								((Activity) context).runOnUiThread(new Runnable() {
									@Override
									public void run() {
										Toast.makeText(context, "分享成功",
												Toast.LENGTH_SHORT).show();
									}
								});
							}

							@Override
							public void onCancel(Platform platform, int action) {
							}
						});
					} else if (id == SHARE_TO_QQ) { //qq分享
						map.put("id", "QQ");
						MobclickAgent.onEvent(context, "back", map);

						// Same title rule as the Moments branch. isClientValid is checked first,
						// so without a QQ client no share is attempted and the toast appears at
						// once from the click handler.
						if (url.indexOf("prescription") == -1) {
							sp.setTitle(title + "-" + content);
						} else {
							sp.setTitle(content);
						}
						Platform qq = ShareSDK.getPlatform(QQ.NAME);
						if (qq.isClientValid()) {
							qq.share(sp);
							qq.setPlatformActionListener(new PlatformActionListener() {

								@Override
								public void onError(Platform platform, int action, Throwable error) {
									// Only WechatClientNotExistException leads to a toast here;
									// any other error passes silently.
									if (error instanceof WechatClientNotExistException) {
										((Activity)context).runOnUiThread(new Runnable() {
											@Override
											public void run() {
												Toast.makeText(context, "QQ客户端还未安装", Toast.LENGTH_SHORT).show();
											}
										});
									}
								}

								@Override
								public void onComplete(Platform platform, int action,
													   HashMap<String, Object> result) {
									((Activity) context).runOnUiThread(new Runnable() {
										@Override
										public void run() {
											Toast.makeText(context, "分享成功",
													Toast.LENGTH_SHORT).show();
										}
									});
								}

								@Override
								public void onCancel(Platform platform, int action) {
								}
							});
						} else {
							Toast.makeText(context,"QQ客户端还未安装",Toast.LENGTH_SHORT).show();
						}

					} else if (id == SHARE_TO_QZONE) { //qzone
						// Mirrors the QQ branch, using QZone's platform and messages, including
						// the direct toast when its client is not valid.
						map.put("id", "Qzone");
						MobclickAgent.onEvent(context, "back", map);

						if (url.indexOf("prescription") == -1) {
							sp.setTitle(title + "-" + content);
						} else {
							sp.setTitle(content);
						}
						Platform qzone = ShareSDK.getPlatform(QZone.NAME);
						if (qzone.isClientValid()) {
							qzone.share(sp);
							qzone.setPlatformActionListener(new PlatformActionListener() {

								@Override
								public void onError(Platform platform, int action, Throwable error) {
									if (error instanceof WechatClientNotExistException) {
										((Activity)context).runOnUiThread(new Runnable() {
											@Override
											public void run() {
												Toast.makeText(context, "Qzone客户端还未安装", Toast.LENGTH_SHORT).show();
											}
										});
									}
								}

								@Override
								public void onComplete(Platform platform, int action,
													   HashMap<String, Object> result) {

									((Activity) context).runOnUiThread(new Runnable() {
										@Override
										public void run() {
											Toast.makeText(context, "分享成功",
													Toast.LENGTH_SHORT).show();
										}
									});
								}

								@Override
								public void onCancel(Platform platform, int action) {
								}
							});
						} else {
							Toast.makeText(context,"Qzone客户端还未安装",Toast.LENGTH_SHORT).show();
						}
					}
				}
			});
			return convertView;
		}
	}

	/**
	 * Caches a cell's child views on its tag, so rebinding a recycled cell skips the findViewById
	 * lookups.
	 */
	class ViewHolder{
		ImageView shareIcon;
		FrameLayout flShareIcon;
		TextView shareTitle;
	}

	/**
	 * One grid tile: the share id the click handler compares against, the label under the icon,
	 * and the drawable set as the ImageView background.
	 */
	private static class ShareIconItem{
		public int getId() {
			return id;
		}

		public void setId(int id) {
			this.id = id;
		}

		public String getTitle() {
			return title;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public Drawable getShareIcon() {
			return shareIcon;
		}

		public void setShareIcon(Drawable shareIcon) {
			this.shareIcon = shareIcon;
		}

		int id;
		String title;
		Drawable shareIcon;
	}

	GridView shareGridview;
	ShareGridAdapter gridAdapter;

	/**
	 * Share ids stored on tiles by createShareIcon and matched in the click handler. Only ids 1 to
	 * 4 get a tile and a branch.
	 */
	private final int SHARE_TO_WEIXIN = 1;
	private final int SHARE_TO_WEIXIN_FRIENDS = 2;
	private final int SHARE_TO_QQ = 3;
	private final int SHARE_TO_QZONE = 4;
	private final int SHARE_TO_SINA =5;
	private final int SHARE_TO_COPY_LINK = 6;


	/**
	 * Stores the arguments without checking them; no view exists until onCreate runs. Touching
	 * outside the dialog cancels it.
	 */
	public ShareDialog(Context context, String url, String title, String content, String imageUrl) {
		super(context, R.style.dialog);
		this.context = context;
		this.url = url;
		this.title = title;
		this.content = content;
		this.imageUrl = imageUrl;
		setCanceledOnTouchOutside(true);


	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The order matters. shareGridview must be looked up before createShareIcon, which may set
		// its layout params. The defaults must also be applied here, before the user can tap a
		// tile.
		setContentView(R.layout.share_dialog);
		shareGridview = (GridView)findViewById(R.id.share_gridview);
		gridAdapter = new ShareGridAdapter();
		shareGridview.setAdapter(gridAdapter);
		findViewById(R.id.linear_cancel_share).setOnClickListener(this);
		createShareIcon();
		showDefaultShareInfo();
	}



	/**
	 * Fills gaps before any share runs: an empty content becomes the share_content string and an
	 * empty imageUrl becomes a fixed picture URL. title gets no default, and a null value is left
	 * unchanged.
	 */
	private void showDefaultShareInfo() {
		if ("".equals(content)) {
			content = context.getResources().getString(R.string.share_content);
		}
		if ("".equals(imageUrl)) {
			imageUrl = "http://img.example/pic/006.png";
		}




	}

	LinearLayout.LayoutParams params;
	/**
	 * Builds the tiles in display order: WeChat friends, WeChat Moments, QQ, QZone. Each tile's
	 * label and icon come from resources.
	 */
	private void createShareIcon() {
		ShareIconItem itemWeixin = new ShareIconItem();
		itemWeixin.setId(SHARE_TO_WEIXIN);
		itemWeixin.setTitle(context.getResources().getString(R.string.details_share_tab_weixin));
		itemWeixin.setShareIcon(context.getResources().getDrawable(R.drawable.weixin_icon));
		iconItems.add(itemWeixin);

		ShareIconItem itemWeixinFriends = new ShareIconItem();
		itemWeixinFriends.setId(SHARE_TO_WEIXIN_FRIENDS);
		itemWeixinFriends.setTitle(context.getResources().getString(R.string.details_share_tab_qq_friends));
		itemWeixinFriends.setShareIcon(context.getResources().getDrawable(R.drawable.weixin_friends));
		iconItems.add(itemWeixinFriends);

		ShareIconItem itemQQ = new ShareIconItem();
		itemQQ.setId(SHARE_TO_QQ);
		itemQQ.setTitle(context.getResources().getString(R.string.details_share_tab_qq));
		itemQQ.setShareIcon(context.getResources().getDrawable(R.drawable.qq_ic));
		iconItems.add(itemQQ);

		ShareIconItem itemQZONE = new ShareIconItem();
		itemQZONE.setId(SHARE_TO_QZONE);
		itemQZONE.setTitle(context.getResources().getString(R.string.details_share_tab_qzone));
		itemQZONE.setShareIcon(context.getResources().getDrawable(R.drawable.q_zone_ic));
		iconItems.add(itemQZONE);

		// With more than nine tiles, the grid gets a fixed width and height from dimension
		// resources. This relies on shareGridview, which onCreate assigns before calling this
		// method.
		if (iconItems.size() > 9) {
			int width = (int) context.getResources().getDimension(R.dimen.share_dialog_width);
			int height = (int) context.getResources().getDimension(R.dimen.share_dialog_item_height);
			params = new LinearLayout.LayoutParams(width, height);
			shareGridview.setLayoutParams(params);
		}

	}
	

	@Override
	public void onClick(View v) {
		// Only the cancel row is registered with this listener in onCreate, and tapping it closes
		// the dialog.
		switch (v.getId()) {
			case R.id.linear_cancel_share:
				dismiss();
				break;
		}
	}

	protected int MSG_SWITCH_DIALOG = 100;

}
