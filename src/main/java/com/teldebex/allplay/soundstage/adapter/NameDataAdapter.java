/*
 * Feeds a string array to a list view, one list_item_choose_name row per name, with an arrow shown
 * only on the first row. mNameList starts null, so setData must be called before the list asks for
 * a count or a row.
 */
package com.teldebex.allplay.soundstage.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.teldebex.allplay.soundstage.R;
import com.teldebex.allplay.soundstage.utils.Utils;

public class NameDataAdapter extends BaseAdapter {
	private final LayoutInflater mInflater;
	private String[] mNameList;

	public NameDataAdapter(Context context) {
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return mNameList.length;
	}

	@Override
	public Object getItem(int position) {
		return mNameList[position];
	}

	@Override
	public long getItemId(int position) {
		// The row id is the position, so ids change when the array is replaced.
		return position;
	}

	public void setData(String[] names) {
		mNameList = names;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		String name = mNameList[position];
		// A recycled row is reused, and a row is inflated only when the list has none to give.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.list_item_choose_name,
					parent, false);
			
		}
		TextView tv = (TextView)convertView.findViewById(R.id.device_name);
		tv.setTypeface(Utils.antennaRG);
		if(tv != null){
			((TextView) convertView.findViewById(R.id.device_name))
					.setText(name);
		}

		ImageView view=((ImageView)convertView.findViewById(R.id.data_arrow));
		// The arrow shows on row 0 only; INVISIBLE rather than GONE keeps its space, so the text
		// lines up across rows.
		if(view != null) ((ImageView)convertView.findViewById(R.id.data_arrow)).setVisibility(position == 0 ? android.view.View.VISIBLE : android.view.View.INVISIBLE);
		return convertView;
	}
}
