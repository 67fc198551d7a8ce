/*
 * Binds rows of a storage cursor to list items in a RecordActivity, picking one of two layouts by
 * the row's type column and keeping a selected flag per row for edit mode. Column 1 holds the
 * type, 2 the match id, 3 the content, 4 the image url and 5 a millisecond timestamp. Tapping an
 * image asks the activity to show its url large.
 */
package com.evrovan.shifang.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.evrovan.shifang.R;
import com.evrovan.shifang.activity.RecordActivity;
import com.evrovan.shifang.widget.NetWorkImageView;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.Date;

public class RecordCursorAdapter extends CursorAdapter{

	/**
	 * One selection flag per cursor row, indexed by position; it is sized from the cursor's count
	 * and rebuilt on every swap, so selections never carry over to a new cursor.
	 */
	private boolean[] edits;
	private RecordActivity activity;
	
	public RecordCursorAdapter(Context context, Cursor c, int flags) {
		super(context, c, flags);
		edits = new boolean[c == null ? 0 : c.getCount()];
		activity=(RecordActivity)context;
		listener=new ImageViewListener(activity);
	}
 
	@Override
	public int getViewTypeCount() {
		return 2;
	}
	
	@Override
	public Cursor swapCursor(Cursor newCursor) {
		edits = new boolean[newCursor == null ? 0 : newCursor.getCount()];
		return super.swapCursor(newCursor);
	}

	public void clear(){
		if(edits!=null){
			int len = edits.length;
			for(int i=0;i<len;++i){
				edits[i] = false;
			}
		}
	}
	
	public void setEdits(int position,boolean edit){
		// Positions at or past the end of the array are ignored, and getEdit reports false for
		// them.
		if(position<edits.length)
			edits[position]=edit;
	}
	
	public boolean getEdit(int position){
		return position<edits.length?edits[position]:false;
	}
	
	
	public int getItemViewType(int position) {
		Cursor cursor = getCursor();
		// This moves the shared cursor, and the type read here must fit getViewTypeCount: newView
		// has a layout only for 0 and 1.
		cursor.moveToPosition(position);
		return cursor.getInt(1);
	}
	
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View view = null;
		if (getItemViewType(cursor.getPosition()) == 0) {
			view = LayoutInflater.from(context).inflate(R.layout.record_item_1, parent, false);
		} else if (getItemViewType(cursor.getPosition()) == 1) {
			view = LayoutInflater.from(context).inflate(R.layout.record_item_2, parent, false);
		}
		return view;
	}
	
	private ImageViewListener listener;
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		
		// Recycled views keep their old state, so the text, the button's selected flag, its
		// visibility and the background are all reset before the selected styling is applied.
		final int position = cursor.getPosition();
		int type=getItemViewType(position);
		boolean editMode=activity.getEdited();
		String match_id=cursor.getString(2);
		view.setTag(match_id);
		String content = cursor.getString(3);
		TextView textView = (TextView) view.findViewById(R.id.content);
		textView.setText(content);
		final ImageButton button = (ImageButton) view.findViewById(R.id.edit);
		button.setSelected(false);
		long timestamp=cursor.getLong(5);
		// Month and day, two spaces, then 24-hour time, in the device's default time zone.
		SimpleDateFormat formatter = new SimpleDateFormat("MM-dd  HH:mm");
		String timeStr = formatter.format(new Date(timestamp));
		((TextView) view.findViewById(R.id.time)).setText(timeStr);
		view.setBackgroundColor(Color.parseColor("#EFEFEF"));  //#EFEFEF
		if(editMode){
			button.setVisibility(View.VISIBLE);
			button.setFocusable(false);
		}else{
			button.setVisibility(View.GONE);
		}
		// Only type 0 rows carry an image; the shared listener reads the url back from the tapped
		// view.
		if (type==0) {
			String url = cursor.getString(4);
			NetWorkImageView imageView=(NetWorkImageView)view.findViewById(R.id.networkimage);
			imageView.setUrl(url);
			imageView.setOnClickListener(listener);
		}
		// Selected styling needs both edit mode and this row's flag, so leaving edit mode hides
		// selections without clearing them; clear() resets the flags.
		if(editMode&&getEdit(position)){
			button.setSelected(true);
			view.setBackgroundColor(Color.parseColor("#F4F1EE"));  //#F4F1EE
		}
	}

	private static class ImageViewListener implements View.OnClickListener{

		private RecordActivity activity;

		public ImageViewListener(RecordActivity activity) {
			super();
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			MobclickAgent.onEvent(activity, "record");
			NetWorkImageView iv = (NetWorkImageView) v;
			activity.showBigMap(iv.getUrl());
		}
		
	}
}
