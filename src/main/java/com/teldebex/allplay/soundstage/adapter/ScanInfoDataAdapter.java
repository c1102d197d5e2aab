/*
 * Shows a list of ScanInfo results, one list_scaninfo row each, holding the SSID and a security
 * label in a fixed typeface. The list reference is kept as given, so count and rows follow
 * whatever the caller's list holds when the view asks.
 */
package com.teldebex.allplay.soundstage.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.teldebex.allplay.soundstage.R;
import com.teldebex.allplay.soundstage.utils.Utils;
import com.qualcomm.qce.allplay.controllersdk.ScanInfo;

import java.util.List;

public class ScanInfoDataAdapter extends BaseAdapter {
	private final LayoutInflater mInflater;
	private final List<ScanInfo> mScanInfoList;
	private final Context mContext;

	public ScanInfoDataAdapter(Context context, List<ScanInfo> scanInfoList) {
		mScanInfoList = scanInfoList;
		mContext = context;
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the list view never asks for a row and getView does not
		// run.
		return (mScanInfoList != null) ? mScanInfoList.size() : 0;
	}

	@Override
	public Object getItem(int index) {
		return (mScanInfoList != null) ? mScanInfoList.get(index) : null;
	}

	@Override
	public long getItemId(int index) {
		return index;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ScanInfo scanInfo = null;
		if (mScanInfoList != null) {
			scanInfo = mScanInfoList.get(position);
		}
		if (view == null) {
			// A row is inflated only when no recycled view is handed in.
			view = mInflater.inflate(R.layout.list_scaninfo, parent, false);
		}

		TextView tv = (TextView) view.findViewById(R.id.ssid_name);
		tv.setTypeface(Utils.antennaRG);
		if (tv != null)
			tv.setText(scanInfo.SSID);

		TextView securityTv = (TextView) view.findViewById(R.id.security_type);
		securityTv.setTypeface(Utils.antennaRG);
		if (securityTv != null) {
			// A row whose SSID equals the credential_other_network string gets no security label,
			// and GONE frees that label's space.
			if (scanInfo.SSID
					.equals(mContext.getString(R.string.credential_other_network))) {
				securityTv.setVisibility(android.view.View.GONE);
			} else {
				// OPEN shows the literal text "OPEN"; any other auth type shows its enum
				// toString(), for example the constant's name.
				if (scanInfo.authType == ScanInfo.AuthType.OPEN) {
					securityTv.setVisibility(android.view.View.VISIBLE);
					securityTv.setText("OPEN");
				} else {
					securityTv.setVisibility(android.view.View.VISIBLE);
					securityTv.setText(scanInfo.authType.toString());
				}
			}

		}
		return view;
	}
}
