/*
 * Fills the navigation drawer with one row per title: rows are TextViews built in code rather than
 * inflated from a layout, recycled rows are reused, and each position gets its title and an
 * optional left icon. The titles array alone sets the row count and the item returned for a
 * position; the icons array is read only while drawing.
 */
package com.teldebex.allplay.soundstage.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.teldebex.allplay.soundstage.utils.Utils;

/**
 * Rows of the navigation drawer: each title with its icon on the left.
 */
public class NavDrawerListAdapter extends BaseAdapter {

	private final Context mContext;
	private final String[] mTitles;
	private final int[] mIcons;

	public NavDrawerListAdapter(Context context, String[] titles, int[] icons) {
		mContext = context;
		mTitles = titles;
		mIcons = icons;
	}

	@Override
	public int getCount() {
		return mTitles.length;
	}

	@Override
	public Object getItem(int position) {
		return mTitles[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView row = (TextView) convertView;
		if (row == null) {
			float density = mContext.getResources().getDisplayMetrics().density;
			// 16 dp and 48 dp are turned into pixels by the screen density; at density 2.0 the
			// padding is 32 px and the row height 96 px.
			int padding = (int) (16 * density);
			row = new TextView(mContext);
			row.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (48 * density)));
			row.setGravity(Gravity.CENTER_VERTICAL);
			row.setPadding(padding, 0, padding, 0);
			row.setCompoundDrawablePadding(padding);
			row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			row.setTypeface(Utils.antennaRG);
		}
		row.setText(mTitles[position]);
		// There may be fewer icons than titles. A row past the end of the icons gets 0, which also
		// clears an icon left on a recycled row.
		row.setCompoundDrawablesWithIntrinsicBounds(position < mIcons.length ? mIcons[position] : 0, 0, 0, 0);
		return row;
	}
}
