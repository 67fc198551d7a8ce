/*
 * Seeds the storage table through DataBaseHelper's write queue, then opens RecordActivity. It
 * checks row order, row text, opening a page, the full-size image, and marking and deleting in
 * edit mode. Row views are built fresh from the adapter for each check. Marks are therefore read
 * from what getView draws: the edit view being selected and the marked background color.
 * clickAndReload clicks a button and waits until the adapter holds a different cursor, which is
 * how the reload after a click is detected.
 */
package com.evrovan.shifang.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.evrovan.shifang.AppTestBase;
import com.evrovan.shifang.R;
import com.evrovan.shifang.application.ShiFangApplication;
import com.evrovan.shifang.db.DataBaseHelper;
import com.evrovan.shifang.widget.NetWorkImageView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.GregorianCalendar;

public class RecordActivityTest extends AppTestBase {

	private static final String IMAGE = ShiFangApplication.HOST + "/img/r2.png";

	private RecordActivity activity;
	private ListView list;

	private void open(String... rows) {
		// The write callback runs later, so a one-element array lets the lambda set the flag and
		// waitFor see it.
		boolean[] written = {false};
		DataBaseHelper.getInstance().query(DataBaseHelper.WRITE, (id, result) -> written[0] = true, rows);
		waitFor(() -> written[0]);
		// Built only after the rows are written, so the activity's first query sees them.
		activity = Robolectric.buildActivity(RecordActivity.class).setup().get();
		list = (ListView) activity.findViewById(R.id.listview);
		// The adapter appears only once the activity's query has answered.
		waitFor(() -> list.getAdapter() != null);
	}

	private static String row(int type, String matchId, String content, String image, int day, int hour) {
		// Calendar months count from zero; the checks depend only on the day, hour and minute
		// given here.
		long time = new GregorianCalendar(2024, 2, day, hour, 7).getTimeInMillis();
		// Values are pasted into the SQL text as they are, so contents passed here must not
		// contain a single quote.
		return "insert into storage (type,match_id,content,image,timestamp) values (" + type + ",'"
				+ matchId + "','" + content + "','" + image + "'," + time + ")";
	}

	private View rowView(int position) {
		return list.getAdapter().getView(position, null, list);
	}

	private void tap(int position) {
		// Passes a freshly built row view so the activity can read its tag as the match_id.
		list.performItemClick(rowView(position), position, list.getAdapter().getItemId(position));
	}

	private boolean marked(int position) {
		View v = rowView(position);
		return v.findViewById(R.id.edit).isSelected()
				&& ((ColorDrawable) v.getBackground()).getColor() == 0xFFF4F1EE;
	}

	private void clickAndReload(int id) {
		Cursor old = ((CursorAdapter) list.getAdapter()).getCursor();
		activity.findViewById(id).performClick();
		waitFor(() -> ((CursorAdapter) list.getAdapter()).getCursor() != old);
	}

	private int stored() {
		Cursor c = DataBaseHelper.getInstance().getReadableDatabase().rawQuery("select count(*) from storage", null);
		c.moveToFirst();
		int n = c.getInt(0);
		c.close();
		return n;
	}

	@Test
	public void savedPrescriptionsOpenAndDelete() {
		open(row(1, "r1", "桂枝(9g),白芍(9g)", "", 3, 8), row(0, "r2", "麻黄(6g),甘草(3g)", IMAGE, 5, 9),
				row(1, "r3", "人参(9g),白术(9g)", "", 4, 21));
		assertEquals(3, list.getAdapter().getCount());
		// Rows come newest first: r2 (day 5), then r3 (day 4 at hour 21), then r1 (day 3).
		assertEquals("r2", rowView(0).getTag());
		assertEquals("r3", rowView(1).getTag());
		assertEquals("r1", rowView(2).getTag());
		View text = rowView(1);
		assertEquals("人参(9g),白术(9g)", ((TextView) text.findViewById(R.id.content)).getText().toString());
		// The time text is built from row()'s day 4, hour 21 and minute 7.
		assertEquals("03-04  21:07", ((TextView) text.findViewById(R.id.time)).getText().toString());
		assertEquals(View.GONE, text.findViewById(R.id.edit).getVisibility());

		tap(1);
		Intent page = shadowOf(activity).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
		assertEquals(ShiFangApplication.HOST + "/shifang/prescription.php?v=" + ShiFangApplication.VERSION + "&id=r3",
				page.getStringExtra("key_open_url"));

		NetWorkImageView big = (NetWorkImageView) activity.findViewById(R.id.bigmap);
		boolean[] failed = {false};
		// The test waits until the load reports failure, so the image request has ended before the
		// view is hidden.
		big.setCallback(new NetWorkImageView.Callback() {
			@Override
			public Bitmap onLoadImageFinished(Bitmap bitmap) {
				return bitmap;
			}

			@Override
			public void onLoadImageFailed() {
				failed[0] = true;
			}
		});
		// Clicking a row's image puts that row's URL into the full-size view and shows it.
		rowView(0).findViewById(R.id.networkimage).performClick();
		assertEquals(View.VISIBLE, big.getVisibility());
		assertEquals(IMAGE, big.getUrl());
		waitFor(() -> failed[0]);
		big.performClick();
		assertEquals(View.GONE, big.getVisibility());

		activity.findViewById(R.id.editbtn).performClick();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.delete).getVisibility());
		assertEquals(View.VISIBLE, rowView(2).findViewById(R.id.edit).getVisibility());
		tap(0);
		tap(2);
		// In edit mode taps start no activity.
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertTrue(marked(0));
		assertFalse(marked(1));
		assertTrue(marked(2));
		// Deleting the marked r2 and r1 leaves only r3, both on screen and in the table.
		clickAndReload(R.id.delete);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("r3", rowView(0).getTag());
		assertEquals(1, stored());
	}

	@Test
	public void marksUnmarkAndDropOnReload() {
		open(row(1, "m1", "当归(9g),川芎(6g)", "", 6, 8), row(0, "m2", "黄芪(9g),大枣(6g)", IMAGE, 7, 8),
				row(1, "m3", "陈皮(6g),半夏(9g)", "", 8, 8));
		// Only rows with an image have a networkimage view. m3 is newest and has none, and m2 sits
		// at position 1.
		assertNull(rowView(0).findViewById(R.id.networkimage));
		assertEquals(IMAGE, ((NetWorkImageView) rowView(1).findViewById(R.id.networkimage)).getUrl());

		activity.findViewById(R.id.editbtn).performClick();
		tap(0);
		tap(1);
		// A second tap on the same row removes its mark.
		tap(1);
		assertTrue(marked(0));
		assertFalse(marked(1));
		// Deletes m3 only; m2 moves to position 0, and no mark carries over to the new cursor.
		clickAndReload(R.id.delete);
		assertEquals(2, stored());
		assertEquals("m2", rowView(0).getTag());
		assertFalse(marked(0));
		assertFalse(marked(1));

		tap(1);
		assertTrue(marked(1));
		// Leaving edit mode hides the delete button and the rows' edit views.
		activity.findViewById(R.id.editbtn).performClick();
		assertEquals(View.GONE, activity.findViewById(R.id.delete).getVisibility());
		assertEquals(View.GONE, rowView(1).findViewById(R.id.edit).getVisibility());
		// Entering edit mode again clears the earlier mark, so the delete below removes nothing.
		activity.findViewById(R.id.editbtn).performClick();
		assertFalse(marked(1));
		clickAndReload(R.id.delete);
		assertEquals(2, stored());

		CursorAdapter adapter = (CursorAdapter) list.getAdapter();
		DataBaseHelper.getInstance().getWritableDatabase().execSQL(row(1, "m4", "甘草(3g)", "", 9, 8));
		// A requery keeps the same cursor object while its rows shift with the new m4, and
		// position 2 still shows no mark.
		adapter.getCursor().requery();
		assertFalse(marked(2));
		// swapCursor(null) returns the old cursor, which is closed here, and leaves the adapter
		// with no rows.
		adapter.swapCursor(null).close();
		assertEquals(0, adapter.getCount());
	}
}
