/*
 * Lists the rows of the storage table through RecordCursorAdapter. A tap either opens a row's
 * prescription page or, in edit mode, marks the row for deletion. load() hands the query to
 * DataBaseHelper, which answers through onSuccess. The first cursor builds the adapter, and each
 * later cursor replaces the adapter's cursor. The edited flag is exposed through getEdited. The
 * adapter keeps the per-position marks that the delete click reads. showBigMap puts an image URL
 * into the full-size view, and a click on that view hides it again.
 */
package com.evrovan.shifang.activity;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.evrovan.shifang.R;
import com.evrovan.shifang.adapter.RecordCursorAdapter;
import com.evrovan.shifang.application.ShiFangApplication;
import com.evrovan.shifang.db.DataBaseHelper;
import com.evrovan.shifang.widget.NetWorkImageView;

/**
 * The saved prescriptions, newest first. In edit mode a tap marks a row, and delete removes the
 * marked rows.
 */
public class RecordActivity extends AppCompatActivity implements DataBaseHelper.Callback, View.OnClickListener {

	/**
	 * Aliases id as _id, which CursorAdapter needs for its row ids. Column 2 is match_id, and the
	 * delete loop reads it by index, so the column order must stay as it is.
	 */
	private static final String SQL = "select id as _id,type,match_id,content,image,timestamp from storage order by timestamp desc";

	private ListView mListView;

	private Button mEditbtn;

	private Button mDelete;

	private NetWorkImageView mBigMap;

	private RecordCursorAdapter adapter;

	/**
	 * True while in edit mode, when item taps toggle marks instead of opening pages.
	 */
	private boolean edited = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_record);
		mEditbtn = (Button) findViewById(R.id.editbtn);
		mEditbtn.setOnClickListener(this);
		mDelete = (Button) findViewById(R.id.delete);
		mDelete.setOnClickListener(this);
		mBigMap = (NetWorkImageView) findViewById(R.id.bigmap);
		mBigMap.setOnClickListener(this);
		mListView = (ListView) findViewById(R.id.listview);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (edited) {
					adapter.setEdits(position, !adapter.getEdit(position));
					adapter.notifyDataSetChanged();
				} else {
					// Each row's tag is its match_id.
					Intent intent = new Intent(RecordActivity.this, WebViewActivity.class);
					intent.putExtra("key_open_url", ShiFangApplication.getHtmlUrl("/shifang/prescription.php", "&id=" + view.getTag()));
					startActivity(intent);
					overridePendingTransition(R.anim.right_in, R.anim.left_out);
				}
			}
		});
		load();
	}

	private void load() {
		DataBaseHelper.getInstance().query(DataBaseHelper.READ, this, new String[]{SQL});
	}

	@Override
	public void onSuccess(int requestID, Object result) {
		Cursor cursor = (Cursor) result;
		// Until the first result arrives the adapter is null, and onClick ignores the edit and
		// delete buttons.
		if (adapter == null) {
			adapter = new RecordCursorAdapter(this, cursor, 0);
			mListView.setAdapter(adapter);
		} else {
			// The new cursor drops the marks; the old one is closed here.
			adapter.swapCursor(cursor).close();
		}
	}

	@Override
	public void onClick(View v) {
		if (v == mBigMap) {
			mBigMap.setVisibility(View.GONE);
		} else if (adapter == null) {
			return;
		} else if (v == mEditbtn) {
			edited = !edited;
			if (edited) {
				// Entering edit mode starts with no marks. Leaving it keeps them, but they are
				// cleared on the next entry.
				adapter.clear();
			}
			mEditbtn.setText(edited ? "取消" : "编辑");
			mDelete.setVisibility(edited ? View.VISIBLE : View.GONE);
			adapter.notifyDataSetChanged();
		} else if (v == mDelete) {
			SQLiteDatabase db = DataBaseHelper.getInstance().getWritableDatabase();
			Cursor cursor = adapter.getCursor();
			for (int i = 0; i < cursor.getCount(); i++) {
				// Positions index both the marks and this cursor, so the marks must belong to the
				// cursor the adapter holds now. A failed moveToPosition skips the row.
				if (adapter.getEdit(i) && cursor.moveToPosition(i)) {
					// Deletes by match_id, so every stored row that shares the marked row's
					// match_id is removed.
					db.delete(DataBaseHelper.DEFAULT_TABLENAME_STORAGE, "match_id=?", new String[]{cursor.getString(2)});
				}
			}
			// The list changes only once this query's onSuccess swaps in the new cursor.
			load();
		}
	}

	public boolean getEdited() {
		return edited;
	}

	public void showBigMap(String url) {
		mBigMap.setUrl(url);
		mBigMap.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closes the cursor the adapter still holds; earlier cursors were closed when they were
		// swapped out.
		if (adapter != null) {
			adapter.getCursor().close();
		}
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.left_in, R.anim.right_out);
	}
}
