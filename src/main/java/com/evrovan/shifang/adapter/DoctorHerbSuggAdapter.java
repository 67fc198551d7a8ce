/*
 * Supplies list rows for a list of DoctorHerb entries, each row showing the entry's name and type
 * in the two text views of the herbsugg2 layout. The adapter reads the given list directly, so the
 * row count and order follow that list, and the position doubles as the item id.
 */
package com.evrovan.shifang.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evrovan.shifang.R;
import com.evrovan.shifang.model.DoctorHerb;

import java.util.ArrayList;

public class DoctorHerbSuggAdapter extends BaseAdapter{

	private ArrayList<DoctorHerb> doctorHerbs;
	private Context mContext;
	
	public DoctorHerbSuggAdapter(ArrayList<DoctorHerb> doctorHerbs,
			Context context) {
		super();
		this.doctorHerbs = doctorHerbs;
		this.mContext = context;
	}
	@Override
	public int getCount() {
		return doctorHerbs.size();
	}

	@Override
	public Object getItem(int position) {
		return doctorHerbs.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused as it is; both of its text views are overwritten below, so no
		// stale text survives.
		if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.herbsugg2, parent,false);
        }
        DoctorHerb d=doctorHerbs.get(position);
        String name=d.getName();
        String type=d.getType();
        TextView t=(TextView)convertView.findViewById(R.id.doctorname);
        t.setText(name);
        t=(TextView)convertView.findViewById(R.id.doctortype);
        t.setText(type);
        return convertView;
	}
}
