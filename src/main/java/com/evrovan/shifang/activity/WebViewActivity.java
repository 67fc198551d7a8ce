/*
 * Adds the JSInvoker bridge to the web view that SearchWebViewActivity sets up. It turns the
 * page's add-note and edit-note requests into TplEditActivity launches. Both requests carry a JSON
 * text whose note id and content go to the editor, along with a tag telling it to add or update. A
 * RESULT_OK reply reloads the page.
 */
package com.evrovan.shifang.activity;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.evrovan.shifang.R;
import com.evrovan.shifang.javascript.JSInvoker;
import com.evrovan.shifang.util.DefaultGsonUtil;

/**
 * The result page: the web page screen with the page's JSInvoker, which also edits the page's
 * prescription and its annotations.
 */
public class WebViewActivity extends SearchWebViewActivity {

	private static final int ANNOTATION = 1;

	private WebView mWebView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mWebView = (WebView) findViewById(R.id.webview);
		// Registered after super.onCreate, since this class sets no layout of its own and the web
		// view only exists once the parent has done so; the page reaches the bridge under the name
		// JSInvoker.
		mWebView.addJavascriptInterface(new JSInvoker(this, mWebView), "JSInvoker");
	}

	public void getAnnotation(String jsondata) {
		openAnnotation(jsondata, TplEditActivity.ADDTAG);
	}

	public void editAnnotation(String jsondata) {
		openAnnotation(jsondata, TplEditActivity.UPDATETAG);
	}

	private void openAnnotation(String jsondata, int tag) {
		// Text that is not a JSON object makes this parse chain throw before any activity starts.
		JsonObject obj = new JsonParser().parse(jsondata).getAsJsonObject();
		Intent intent = new Intent(this, TplEditActivity.class);
		intent.putExtra(TplEditActivity.NOTEID, DefaultGsonUtil.getAsString(obj, TplEditActivity.NOTEID, null));
		intent.putExtra(TplEditActivity.CONTENT, DefaultGsonUtil.getAsString(obj, TplEditActivity.CONTENT, null));
		intent.putExtra(TplEditActivity.TAG, tag);
		startActivityForResult(intent, ANNOTATION);
		overridePendingTransition(R.anim.right_in, R.anim.left_out);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A saved note changes the page, so it is loaded again.
		if (requestCode == ANNOTATION && resultCode == RESULT_OK) {
			mWebView.reload();
		}
	}
}
