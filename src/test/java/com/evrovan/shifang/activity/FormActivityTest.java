/*
 * Drives FormActivity under Robolectric against ShiFangServer. It covers hand entry with
 * suggestions, submitting, the server's match outcomes, and prescriptions sent in from a web page
 * through JSInvoker. Helpers type a herb and weight and press add, read chip texts from the rows
 * in R.id.container, and submit herb and weight pairs. The submit helper returns the intent of the
 * activity the form started. Saved rows are read straight from the storage table, and suggestion
 * requests are counted from the server's request log.
 */
package com.evrovan.shifang.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evrovan.shifang.AppTestBase;
import com.evrovan.shifang.R;
import com.evrovan.shifang.application.ShiFangApplication;
import com.evrovan.shifang.db.DataBaseHelper;
import com.evrovan.shifang.javascript.JSInvoker;
import com.evrovan.shifang.server.ShiFangServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FormActivityTest extends AppTestBase {

	private static final String PAGE = "/shifang/prescription.php";

	/**
	 * waitFor with an always-true condition idles the main looper once, running the work that
	 * setup posted.
	 */
	private ActivityController<FormActivity> open(Intent intent) {
		ActivityController<FormActivity> form = Robolectric.buildActivity(FormActivity.class, intent).setup();
		waitFor(() -> true);
		return form;
	}

	private FormActivity form() {
		return open(new Intent(RuntimeEnvironment.getApplication(), FormActivity.class).putExtra("from", 0)).get();
	}

	private void add(FormActivity form, String herb, String weight) {
		((EditText) form.findViewById(R.id.editbox)).setText(herb);
		((EditText) form.findViewById(R.id.editweight)).setText(weight);
		form.findViewById(R.id.add).performClick();
	}

	/**
	 * Chips are read row by row in the container's layout order, each from its prescribe_text
	 * view.
	 */
	private List<String> chips(FormActivity form) {
		List<String> chips = new ArrayList<String>();
		ViewGroup rows = form.findViewById(R.id.container);
		for (int i = 0; i < rows.getChildCount(); i++) {
			ViewGroup row = (ViewGroup) rows.getChildAt(i);
			for (int j = 0; j < row.getChildCount(); j++) {
				chips.add(((TextView) row.getChildAt(j).findViewById(R.id.prescribe_text)).getText().toString());
			}
		}
		return chips;
	}

	/**
	 * Arguments alternate herb then weight, so their count must be even. The helper waits until
	 * the form starts some activity and returns that intent.
	 */
	private Intent submit(String... herbs) {
		FormActivity form = form();
		for (int i = 0; i < herbs.length; i += 2) {
			add(form, herbs[i], herbs[i + 1]);
		}
		form.findViewById(R.id.submit).performClick();
		waitFor(() -> shadowOf(form).peekNextStartedActivity() != null);
		return shadowOf(form).getNextStartedActivity();
	}

	private List<String> rows() {
		List<String> rows = new ArrayList<String>();
		try (Cursor c = DataBaseHelper.getInstance().getReadableDatabase()
				.rawQuery("select type,match_id,content from storage", null)) {
			while (c.moveToNext()) {
				rows.add(c.getInt(0) + "|" + c.getString(1) + "|" + c.getString(2));
			}
		}
		return rows;
	}

	/**
	 * Copies the request log first so the stream reads a fixed snapshot.
	 */
	private static long suggestions() {
		return new ArrayList<String>(ShiFangServer.requests).stream().filter("shifang_suggestion"::equals).count();
	}

	@Test
	public void entersHerbsByHand() {
		FormActivity form = form();
		EditText name = form.findViewById(R.id.editbox);
		EditText weight = form.findViewById(R.id.editweight);
		ListView list = form.findViewById(R.id.listview);
		name.setText("茯");
		// Typing sends a suggestion request, and the list shows once the reply for the new text
		// arrives.
		waitFor(() -> list.getVisibility() == View.VISIBLE && list.getCount() == 2);
		name.setText("白");
		waitFor(() -> list.getCount() == 4 && "白术".equals(list.getItemAtPosition(0)));
		long sent = suggestions();
		// Between here and the add click below exactly one suggestion request is sent: the one
		// after add, which refills the list with ten names.
		list.performItemClick(null, 0, 0);
		assertEquals("白术", name.getText().toString());
		assertEquals(View.GONE, list.getVisibility());
		assertTrue(weight.hasFocus());
		weight.setText("12");
		form.findViewById(R.id.add).performClick();
		waitFor(() -> list.getCount() == 10);
		assertEquals(sent + 1, suggestions());
		name.setText("茯苓");
		weight.setText("0");
		// Enter in the name box adds like the add button does. Weight 0 shows as the bare name,
		// and the newest chip comes first.
		name.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		assertEquals(Arrays.asList("茯苓", "白术 12g"), chips(form));
		for (String herb : new String[] {"甘草", "人参", "黄芪", "大枣", "当归", "川芎", "陈皮"}) {
			// Weight -1 also shows no weight. After these seven, nine chips exist and they wrap
			// into more than one row.
			add(form, herb, "-1");
		}
		ViewGroup rows = form.findViewById(R.id.container);
		assertTrue(rows.getChildCount() > 1);
		assertEquals(9, chips(form).size());
		assertEquals("陈皮", chips(form).get(0));

		// Each chip is tagged with its herb name, and clicking it removes the chip.
		rows.findViewWithTag("白术").performClick();
		assertEquals(8, chips(form).size());
		assertFalse(chips(form).contains("白术 12g"));
		for (int i = 0; i < 8; i++) {
			((ViewGroup) rows.getChildAt(0)).getChildAt(0).findViewById(R.id.prescribe_close).performClick();
		}
		assertEquals(0, rows.getChildCount());
		assertEquals(View.GONE, form.findViewById(R.id.submit).getVisibility());

		name.setText("甘");
		form.findViewById(R.id.clear).performClick();
		assertEquals("", name.getText().toString());
		weight.requestFocus();
		// Add with an empty name adds no chip and sends focus back to the name box.
		form.findViewById(R.id.add).performClick();
		assertTrue(name.hasFocus());
		assertEquals(0, rows.getChildCount());
	}

	@Test
	public void submitIdentifiesAndSavesPrescription() {
		// The weight 12 is kept as (12g) in the saved content while 1.5 is dropped. The row has
		// type 1, and the page URL carries the saved match_id.
		Intent page = submit("茯苓", "12", "白术", "1.5");
		waitFor(() -> rows().size() == 1);
		String[] row = rows().get(0).split("\\|");
		assertEquals("1", row[0]);
		assertEquals("茯苓(12g),白术", row[2]);
		assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
		assertEquals(ShiFangApplication.getHtmlUrl(PAGE, "&id=" + row[1]), page.getStringExtra("key_open_url"));
	}

	@Test
	public void matchBranches() {
		// The herbs sent choose the server's reply: a match opens the page and unknown herbs open
		// ErrorActivity.
		assertEquals(WebViewActivity.class.getName(), submit("猪苓", "9").getComponent().getClassName());
		assertEquals(ErrorActivity.class.getName(), submit("无名草", "3", "不知木", "4").getComponent().getClassName());
		submit("泽泻", "6", "King's root", "2");
		waitFor(() -> rows().size() == 1);
		// The apostrophe in the second herb reaches the stored content intact.
		assertTrue(rows().get(0).endsWith("|泽泻(6g),King's root(2g)"));

		String host = ShiFangApplication.HOST;
		// An unreachable host still opens the page, with an empty id part. A reachable host
		// answering at a wrong path opens ErrorActivity.
		ShiFangApplication.HOST = "http://nohost.invalid";
		try {
			Intent page = submit("陈皮", "3");
			assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
			assertEquals(ShiFangApplication.getHtmlUrl(PAGE, ""), page.getStringExtra("key_open_url"));
			ShiFangApplication.HOST = host + "/gone";
			assertEquals(ErrorActivity.class.getName(), submit("陈皮", "3").getComponent().getClassName());
		} finally {
			// HOST is static and shared by every test, so it is restored even when an assertion
			// fails.
			ShiFangApplication.HOST = host;
		}
		FormActivity form = form();
		for (String reply : new String[] {"{\"code\":\"error\",\"errno\":0}", "<html>502</html>"}) {
			// Calls the reply handler directly with request id 1. An error code and a non-JSON
			// body both lead to ErrorActivity.
			form.onSuccess(reply.getBytes(), 1);
			assertEquals(ErrorActivity.class.getName(), shadowOf(form).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void pageEditsPrescriptionInForm() throws Exception {
		// Opens the result page directly by URL, then takes the bridge that WebViewActivity
		// registered from the shadow web view.
		Intent url = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class)
				.putExtra("key_open_url", ShiFangApplication.getHtmlUrl(PAGE, "&id=1"));
		WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, url).setup().get();
		JSInvoker js = (JSInvoker) shadowOf((WebView) page.findViewById(R.id.webview)).getJavascriptInterface("JSInvoker");
		// editPrescription starts FormActivity with from set to 1. That activity must be
		// singleTask so a later send reaches the open form through onNewIntent.
		js.editPrescription("[{\"herb\":\"当归\",\"weight\":\"10\"},{\"herb\":\"川芎\",\"weight\":\"0\"}]");
		Intent edit = shadowOf(page).getNextStartedActivity();
		assertEquals(FormActivity.class.getName(), edit.getComponent().getClassName());
		assertEquals(1, edit.getIntExtra("from", 0));
		assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, page.getPackageManager().getActivityInfo(edit.getComponent(), 0).launchMode);
		ActivityController<FormActivity> form = open(edit);
		// Weight 0 again shows as the bare name; here the chips keep the order they were sent in.
		assertEquals(Arrays.asList("当归 10g", "川芎"), chips(form.get()));
		assertEquals(View.VISIBLE, form.get().findViewById(R.id.submit).getVisibility());

		for (String herb : new String[] {"当归", "川芎"}) {
			form.get().findViewById(R.id.container).findViewWithTag(herb).performClick();
		}
		assertEquals(View.GONE, form.get().findViewById(R.id.submit).getVisibility());
		// The form is now empty; a new send delivered through newIntent fills it with the new
		// herbs and shows submit again.
		js.editPrescription("[{\"herb\":\"黄芪\",\"weight\":\"30\"}]");
		form.newIntent(shadowOf(page).getNextStartedActivity());
		assertEquals(Arrays.asList("黄芪 30g"), chips(form.get()));
		assertEquals(View.VISIBLE, form.get().findViewById(R.id.submit).getVisibility());
	}
}
