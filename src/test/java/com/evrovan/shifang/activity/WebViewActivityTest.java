/*
 * Robolectric tests for WebViewActivity and SearchWebViewActivity. The shadow WebView does no real
 * loading, so each test calls the WebViewClient and WebChromeClient callbacks by hand. It calls
 * the JSInvoker bridge methods the way page scripts would, clicks views, and then checks the
 * title, the progress views, the parameters ShareSDK recorded, the requests ShiFangServer logged
 * and the results of the annotation editor. ShiFangServer.requests builds up across tests, so a
 * test notes its size before acting and compares only the entries added after that.
 */
package com.evrovan.shifang.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.evrovan.shifang.AppTestBase;
import com.evrovan.shifang.R;
import com.evrovan.shifang.application.ShiFangApplication;
import com.evrovan.shifang.javascript.JSInvoker;
import com.evrovan.shifang.login.LoginActivity;
import com.evrovan.shifang.server.ShiFangServer;
import com.evrovan.shifang.util.ShiFangUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.Arrays;

public class WebViewActivityTest extends AppTestBase {

	/**
	 * Puts the URL under SearchWebViewActivity.KEY_OPEN_URL, which both activities read. setup()
	 * runs create, start and resume, so the WebView has already loaded the URL when the test
	 * starts.
	 */
	private static <T extends Activity> T open(Class<T> cls, String url) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), cls)
				.putExtra(SearchWebViewActivity.KEY_OPEN_URL, url);
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	private static WebView web(Activity page) {
		return page.findViewById(R.id.webview);
	}

	/**
	 * Returns the object the activity registered on the WebView under the name "JSInvoker", which
	 * is the same object page scripts would call.
	 */
	private static JSInvoker js(Activity page) {
		return (JSInvoker) shadowOf(web(page)).getJavascriptInterface("JSInvoker");
	}

	private static String title(Activity page) {
		return ((TextView) page.findViewById(R.id.title)).getText().toString();
	}

	/**
	 * Builds the HTML URL for a page under /shifang/ with an id parameter, for example
	 * url("herb.php", "52").
	 */
	private static String url(String page, String id) {
		return ShiFangApplication.getHtmlUrl("/shifang/" + page, "&id=" + id);
	}

	/**
	 * Builds the tile's view from the adapter and clicks it. Platform.share posts its failure to
	 * the main looper, so the test idles the looper to let the failure reach the listener and the
	 * toast appear.
	 */
	private static void tap(GridView grid, int tile) {
		grid.getAdapter().getView(tile, null, grid).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void pageLoadsShowsTitleAndProgressAndGoesBack() throws Exception {
		// Records the first load so the test can check it, then starts the page so the title
		// callbacks apply.
		String url = url("prescription.php", "51");
		WebViewActivity page = open(WebViewActivity.class, url);
		WebView web = web(page);
		ShadowWebView shadow = shadowOf(web);
		assertEquals(url, shadow.getLastLoadedUrl());
		shadow.getWebViewClient().onPageStarted(web, url, null);
		WebChromeClient chrome = shadow.getWebChromeClient();
		// At 40 percent the progress bar shows; at 100 percent progress_r1 is hidden.
		chrome.onProgressChanged(web, 40);
		assertEquals(View.VISIBLE, page.findViewById(R.id.progress_bar).getVisibility());
		chrome.onProgressChanged(web, 100);
		assertEquals(View.GONE, page.findViewById(R.id.progress_r1).getVisibility());
		// A title longer than ten characters keeps its first five and last five, joined by "...":
		// "ABCDEFGHIJK" becomes "ABCDE" + "..." + "GHIJK".
		chrome.onReceivedTitle(web, "ABCDEFGHIJK");
		assertEquals("ABCDE...GHIJK", title(page));

		// Pushes four history entries so each back step has an earlier page to return to.
		for (int n = 0; n < 4; n++) {
			shadow.pushEntryToHistory(url("herb.php", "5" + n));
		}
		// Calls back() from another thread, as JavaScript would. goBack is not invoked until the
		// main looper runs, so back() hands its work to the main thread.
		Thread bridge = new Thread(js(page)::back);
		bridge.start();
		bridge.join();
		assertEquals(0, shadow.getGoBackInvocations());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, shadow.getGoBackInvocations());
		// Each of the two back views steps the history back once, which makes three goBack calls
		// in all.
		page.findViewById(R.id.back).performClick();
		page.findViewById(R.id.backbtn).performClick();
		assertEquals(3, shadow.getGoBackInvocations());
		assertFalse(page.isFinishing());
		// The hardware back key finishes the activity, unlike the back views.
		page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(page.isFinishing());
	}

	@Test
	public void titleKeepsTenCharactersAndAnErrorPageKeepsTheTitle() {
		String url = url("herb.php", "52");
		WebViewActivity page = open(WebViewActivity.class, url);
		WebView web = web(page);
		WebViewClient client = shadowOf(web).getWebViewClient();
		client.onPageStarted(web, url, null);
		// A title of exactly ten characters is shown whole.
		shadowOf(web).getWebChromeClient().onReceivedTitle(web, "ABCDEFGHIJ");
		assertEquals("ABCDEFGHIJ", title(page));
		// Error code -2 is WebViewClient.ERROR_HOST_LOOKUP. The error shows the empty view and
		// hides the share button.
		client.onReceivedError(web, -2, "offline", url);
		assertEquals(View.VISIBLE, page.findViewById(R.id.empty_collection).getVisibility());
		assertEquals(View.GONE, page.findViewById(R.id.share).getVisibility());
		// The first onPageFinished after the error keeps the received title. The next one replaces
		// it with the URL, shortened to its first five and last five characters.
		client.onPageFinished(web, url);
		assertEquals("ABCDEFGHIJ", title(page));
		client.onPageFinished(web, url);
		assertEquals(url.substring(0, 5) + "..." + url.substring(url.length() - 5), title(page));
	}

	@Test
	public void shareSendsEachTargetThroughShareSdk() {
		String url = url("prescription.php", "61");
		WebViewActivity page = open(WebViewActivity.class, url);
		WebView web = web(page);
		shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
		shadowOf(web).getWebChromeClient().onReceivedTitle(web, "桂枝汤");
		// The effect text and the image URL supplied through the bridge become the text and image
		// of later shares.
		js(page).callprescEffect("解肌发表61");
		js(page).callappImgUrl("http://img.example/61.png");
		page.findViewById(R.id.share).performClick();
		GridView grid = ShadowDialog.getLatestDialog().findViewById(R.id.share_gridview);
		assertEquals(4, grid.getAdapter().getCount());
		// Tiles are tapped in the order 0, 2, 1, 3, and each tap is checked against the toast at
		// the same index. Tiles 0 and 1 give the WeChat toast, tile 2 the QQ toast and tile 3 the
		// Qzone toast.
		int[] order = {0, 2, 1, 3};
		String[] toasts = {"微信客户端还未安装", "QQ客户端还未安装", "微信客户端还未安装", "Qzone客户端还未安装"};
		for (int n = 0; n < 4; n++) {
			tap(grid, order[n]);
			assertEquals(toasts[n], ShadowToast.getTextOfLatestToast());
		}
		// A share to WeChat friends carries the page URL as both url and titleUrl, a fixed title,
		// the effect text as its text and the bridge's image URL.
		Platform.ShareParams friends = ShareSDK.getPlatform(Wechat.NAME).getLastShared();
		assertEquals(url, friends.get("url"));
		assertEquals(url, friends.get("titleUrl"));
		assertEquals("我发现了一个能识别中医处方的APP", friends.get("title"));
		assertEquals("解肌发表61", friends.get("text"));
		assertEquals("http://img.example/61.png", friends.get("imageUrl"));
		// A share to Moments uses the effect text as its title and sets no text.
		Platform.ShareParams moments = ShareSDK.getPlatform(WechatMoments.NAME).getLastShared();
		assertEquals(url, moments.get("url"));
		assertEquals("解肌发表61", moments.get("title"));
		assertNull(moments.get("text"));
		// Tapping the QQ tile shows its toast but never calls share on the QQ platform.
		assertNull(ShareSDK.getPlatform(QQ.NAME).getLastShared());

		// socialShare sends the given URL: JSInvoker.WECHAT goes to WeChat friends, and type 1
		// goes to Moments.
		js(page).socialShare(0, JSInvoker.WECHAT, url + "&s=1");
		assertEquals(url + "&s=1", ShareSDK.getPlatform(Wechat.NAME).getLastShared().get("url"));
		js(page).socialShare(0, 1, url + "&s=2");
		assertEquals(url + "&s=2", ShareSDK.getPlatform(WechatMoments.NAME).getLastShared().get("url"));
	}

	@Test
	public void searchPageSharesWithDefaultsAndJoinedTitle() {
		String url = url("herb.php", "63");
		SearchWebViewActivity page = open(SearchWebViewActivity.class, url);
		WebView web = web(page);
		shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
		shadowOf(web).getWebChromeClient().onReceivedTitle(web, "甘草");
		page.findViewById(R.id.share).performClick();
		tap((GridView) ShadowDialog.getLatestDialog().findViewById(R.id.share_gridview), 1);
		assertEquals("微信客户端还未安装", ShadowToast.getTextOfLatestToast());
		Platform.ShareParams moments = ShareSDK.getPlatform(WechatMoments.NAME).getLastShared();
		// On the search page, the Moments title joins a fixed question built around the page title
		// "甘草" with the share_content string. The image falls back to a default URL.
		assertEquals("中医识方：你了解甘草吗？-" + page.getString(R.string.share_content), moments.get("title"));
		assertEquals("http://img.example/app/default_share_image", moments.get("imageUrl"));
		// Starting a recomm.php page hides the share button.
		shadowOf(web).getWebViewClient().onPageStarted(web, url("recomm.php", "63"), null);
		assertEquals(View.GONE, page.findViewById(R.id.share).getVisibility());
	}

	@Test
	public void storageAsksToSignInThenTogglesTheFavourite() {
		WebViewActivity page = open(WebViewActivity.class, url("prescription.php", "71"));
		View storage = page.findViewById(R.id.storage);
		// When the third argument of collect is empty, the storage button is shown and not
		// selected. Later, "9" selects it.
		js(page).collect("1", "71", "");
		assertEquals(View.VISIBLE, storage.getVisibility());
		assertFalse(storage.isSelected());
		// While signed out, a click on the storage button opens LoginActivity instead of sending a
		// request.
		storage.performClick();
		assertEquals(LoginActivity.class.getName(),
				shadowOf(page).getNextStartedActivity().getComponent().getClassName());

		// Signs in as this number, so the next clicks reach the server.
		ShiFangUtil.submitEdit(true, "13900000071");
		int sent = ShiFangServer.requests.size();
		storage.performClick();
		// Each click completes only after a server round trip, so the test waits for the selection
		// to flip before clicking again.
		waitFor(storage::isSelected);
		storage.performClick();
		waitFor(() -> !storage.isSelected());
		assertEquals(Arrays.asList("favou_add", "favou_del"),
				ShiFangServer.requests.subList(sent, ShiFangServer.requests.size()));
		// A reply that is not JSON leaves the selection as it was.
		page.onSuccess("<html><body>502 Bad Gateway</body></html>".getBytes(), 0);
		assertFalse(storage.isSelected());
		js(page).collect("1", "72", "9");
		assertTrue(storage.isSelected());
	}

	@Test
	public void followedLinkCarriesTheUidOnlyWhenSignedIn() {
		WebViewActivity page = open(WebViewActivity.class, url("prescription.php", "73"));
		WebView web = web(page);
		WebViewClient client = shadowOf(web).getWebViewClient();
		String link = url("herb.php", "73");
		// The client loads the link itself and returns true. While signed out, the URL is loaded
		// unchanged.
		assertTrue(client.shouldOverrideUrlLoading(web, link));
		assertEquals(link, shadowOf(web).getLastLoadedUrl());
		ShiFangUtil.submitEdit(true, "13900000073");
		client.shouldOverrideUrlLoading(web, link);
		// Once signed in, "&uid=" plus the number is appended. A link that already carries it is
		// not given a second one.
		assertEquals(link + "&uid=13900000073", shadowOf(web).getLastLoadedUrl());
		client.shouldOverrideUrlLoading(web, link + "&uid=13900000073");
		assertEquals(link + "&uid=13900000073", shadowOf(web).getLastLoadedUrl());
	}

	/**
	 * action() reaches the activity through the main looper, hence the idle. The page must then
	 * start TplEditActivity for a result, and the test builds that editor from the intent it
	 * started.
	 */
	private static TplEditActivity annotate(WebViewActivity page, String action, String json) {
		js(page).action(action, json);
		shadowOf(Looper.getMainLooper()).idle();
		ShadowActivity.IntentForResult started = shadowOf(page).getNextStartedActivityForResult();
		assertEquals(TplEditActivity.class.getName(), started.intent.getComponent().getClassName());
		return Robolectric.buildActivity(TplEditActivity.class, started.intent).setup().get();
	}

	private static void submit(TplEditActivity editor, String text) {
		((EditText) editor.findViewById(R.id.editDisease)).setText(text);
		editor.findViewById(R.id.submit).performClick();
	}

	@Test
	public void annotationsAreAddedAndUpdatedAndThePageReloads() {
		WebViewActivity page = open(WebViewActivity.class, url("prescription.php", "81"));
		TplEditActivity add = annotate(page, "getAnnotation", "{\"noteId\":\"n81\"}");
		View submit = add.findViewById(R.id.submit);
		// The submit button stays hidden until the text is non-empty, and hides again when the
		// text is cleared.
		assertEquals(View.GONE, submit.getVisibility());
		((EditText) add.findViewById(R.id.editDisease)).setText("初注");
		assertEquals(View.VISIBLE, submit.getVisibility());
		((EditText) add.findViewById(R.id.editDisease)).setText("");
		assertEquals(View.GONE, submit.getVisibility());
		int sent = ShiFangServer.requests.size();
		submit(add, "初注");
		waitFor(add::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
		// Hands the editor's OK result back to the page. Each OK result delivered this way reloads
		// the WebView, which gives two reloads by the end.
		shadowOf(page).receiveResult(add.getIntent(), Activity.RESULT_OK, new Intent());

		// editAnnotation fills the editor with the "content" value from its JSON.
		TplEditActivity edit = annotate(page, "editAnnotation", "{\"noteId\":\"n81\",\"content\":\"初注\"}");
		assertEquals("初注", ((EditText) edit.findViewById(R.id.editDisease)).getText().toString());
		submit(edit, "改注");
		waitFor(edit::isFinishing);
		assertEquals(Arrays.asList("sf_note_add", "sf_note_update"),
				ShiFangServer.requests.subList(sent, ShiFangServer.requests.size()));
		shadowOf(page).receiveResult(edit.getIntent(), Activity.RESULT_OK, new Intent());
		assertEquals(2, shadowOf(web(page)).getReloadInvocations());
	}

	@Test
	public void unknownNoteOrCancelLeavesThingsAsTheyAre() {
		WebViewActivity page = open(WebViewActivity.class, url("prescription.php", "82"));
		TplEditActivity unknown = annotate(page, "editAnnotation", "{\"noteId\":\"n82-none\",\"content\":\"x\"}");
		// In the edit screen, submitting empty text leaves the submit button shown.
		submit(unknown, "");
		assertEquals(View.VISIBLE, unknown.findViewById(R.id.submit).getVisibility());
		// An edit to a note id the server does not know keeps this editor open.
		submit(unknown, "无此注");
		TplEditActivity later = annotate(page, "getAnnotation", "{\"noteId\":\"n82\"}");
		submit(later, "后注");
		// Waiting for a later editor to finish gives the earlier request time to come back before
		// the test checks that the first editor is still open.
		waitFor(later::isFinishing);
		assertFalse(unknown.isFinishing());
		// The page reloads only when an OK result is delivered. It does not reload on a cancel,
		// and the later editor's result was never delivered.
		shadowOf(page).receiveResult(unknown.getIntent(), Activity.RESULT_CANCELED, null);
		assertEquals(0, shadowOf(web(page)).getReloadInvocations());
	}
}
