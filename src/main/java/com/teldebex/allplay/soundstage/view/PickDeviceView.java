package com.teldebex.allplay.soundstage.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.teldebex.allplay.soundstage.R;
import com.qualcomm.qce.allplay.controllersdk.Zone;

/**
 * Shows the name of the zone being controlled, or that none is; a tap opens the speaker list.
 */
public class PickDeviceView extends TextView {

	public PickDeviceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setZone(null);
	}

	public void setZone(Zone zone) {
		if (zone != null) {
			setText(zone.getDisplayName());
		} else {
			setText(R.string.main_no_speaker);
		}
	}
}
