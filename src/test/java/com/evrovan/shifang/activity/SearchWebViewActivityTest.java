package com.evrovan.shifang.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evrovan.shifang.AppTestBase;
import com.evrovan.shifang.R;
import com.evrovan.shifang.application.ShiFangApplication;
import com.evrovan.shifang.server.ShiFangServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.net.URLEncoder;

public class SearchWebViewActivityTest extends AppTestBase {

	private SearchWebViewActivity activity;

	private View view(int id) {
		return activity.findViewById(id);
	}

	private String lastUrl() {
		return shadowOf((WebView) view(R.id.webview)).getLastLoadedUrl();
	}

	private void touchAndType(String text) {
		// A single down touch is enough to switch to the search panel.
		view(R.id.searchquery).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		assertEquals(View.VISIBLE, view(R.id.search).getVisibility());
		assertEquals(View.GONE, view(R.id.webview).getVisibility());
		// The request count before typing marks where this typing's request lands in the log.
		int asked = ShiFangServer.requests.size();
		((EditText) view(R.id.searchquery)).setText(text);
		waitFor(() -> ShiFangServer.requests.size() > asked && view(R.id.sugg).getVisibility() == View.VISIBLE);
		assertEquals("zyb_drug_suggestion", ShiFangServer.requests.get(asked));
		assertEquals(View.VISIBLE, view(R.id.delete).getVisibility());
	}

	private String medicineUrl(String query) throws Exception {
		// The query is URL-encoded as UTF-8, so non-ASCII names appear percent-encoded.
		return ShiFangApplication.HOST + "/zhongyibang/medicine?v=" + ShiFangApplication.VERSION
				+ "&query=" + URLEncoder.encode(query, "utf-8");
	}

	@Test
	public void deepLinkSuggestsAndSearches() throws Exception {
		String page = ShiFangApplication.HOST + "/zhongyibang/index?v=1";
		Intent link = new Intent(Intent.ACTION_VIEW,
				Uri.parse("sogoushifang://search?url=" + URLEncoder.encode(page, "utf-8")));
		// The manifest must route this scheme to SearchWebViewActivity.
		assertEquals(SearchWebViewActivity.class.getName(), RuntimeEnvironment.getApplication()
				.getPackageManager().resolveActivity(link, 0).activityInfo.name);
		activity = Robolectric.buildActivity(SearchWebViewActivity.class, link).setup().get();
		assertEquals(page, lastUrl());

		touchAndType("白");
		ListView sugg = (ListView) view(R.id.sugg);
		// For this text the server answers three suggestions, and row 1 shows a name and a type.
		assertEquals(3, sugg.getAdapter().getCount());
		View row = sugg.getAdapter().getView(1, null, sugg);
		assertEquals("白芍", ((TextView) row.findViewById(R.id.doctorname)).getText().toString());
		assertEquals("补血药", ((TextView) row.findViewById(R.id.doctortype)).getText().toString());
		// Picking a suggestion loads the medicine page for its name and returns to the web view.
		sugg.performItemClick(row, 1, 1);
		assertEquals(medicineUrl("白芍"), lastUrl());
		assertEquals(View.VISIBLE, view(R.id.webview).getVisibility());
		assertEquals(View.GONE, view(R.id.sugg).getVisibility());
		assertEquals(View.GONE, view(R.id.search).getVisibility());

		touchAndType("甘草");
		// Enter searches the typed text itself, without picking a suggestion.
		view(R.id.searchquery).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		assertEquals(medicineUrl("甘草"), lastUrl());
		assertEquals(View.VISIBLE, view(R.id.webview).getVisibility());
		assertEquals(View.GONE, view(R.id.sugg).getVisibility());

		// The same link pointing at a host other than HOST loads nothing, and the activity
		// finishes.
		link.setData(Uri.parse("sogoushifang://search?url=" + URLEncoder.encode("http://elsewhere.example/", "utf-8")));
		activity = Robolectric.buildActivity(SearchWebViewActivity.class, link).setup().get();
		assertNull(lastUrl());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void emptyQueryAndCancelKeepThePage() {
		String page = ShiFangApplication.HOST + "/zhongyibang/medicine?v=2&query=x";
		activity = Robolectric.buildActivity(SearchWebViewActivity.class,
				new Intent().putExtra(SearchWebViewActivity.KEY_OPEN_URL, page)).setup().get();
		assertEquals(page, lastUrl());

		touchAndType("茯");
		// The delete button clears the text, hides itself and the list, and empties the list's
		// adapter.
		view(R.id.delete).performClick();
		assertEquals("", ((EditText) view(R.id.searchquery)).getText().toString());
		assertEquals(View.GONE, view(R.id.delete).getVisibility());
		assertEquals(View.GONE, view(R.id.sugg).getVisibility());
		assertEquals(0, ((ListView) view(R.id.sugg)).getAdapter().getCount());
		// Enter on an empty box loads nothing new and simply shows the page again.
		view(R.id.searchquery).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		assertEquals(page, lastUrl());
		assertEquals(View.VISIBLE, view(R.id.webview).getVisibility());

		touchAndType("猪");
		// Clicking the search panel cancels: the page stays, both panels hide, and the typed text
		// is kept.
		view(R.id.search).performClick();
		assertEquals(page, lastUrl());
		assertEquals(View.VISIBLE, view(R.id.webview).getVisibility());
		assertEquals(View.GONE, view(R.id.sugg).getVisibility());
		assertEquals(View.GONE, view(R.id.search).getVisibility());
		assertEquals("猪", ((EditText) view(R.id.searchquery)).getText().toString());
	}
}
