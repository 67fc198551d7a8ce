package com.evrovan.shifang.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.evrovan.shifang.R;

import java.util.ArrayList;

/**
 * One row per suggested herb name; the list is shared with the caller, who fills it and notifies.
 */
public class HerbSuggAdapter extends ArrayAdapter<String> {

	/**
	 * The layout is used as the whole row, so ArrayAdapter needs it to be a TextView.
	 */
	public HerbSuggAdapter(Context context, ArrayList<String> herbs) {
		super(context, R.layout.herbsugg, herbs);
	}
}
