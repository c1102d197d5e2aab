/*
 * Displays a WPS information screen under the shared SelectDeviceActivity header, titled with
 * monoster_wps. It applies the Utils typefaces to its two texts and its OK button. The OK button
 * pops the top back stack entry, so the screen that added this fragment with addToBackStack, such
 * as Monoster_wireless_setup_fragment, returns and sets the header for itself.
 */
package com.teldebex.allplay.soundstage.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.teldebex.allplay.soundstage.R;
import com.teldebex.allplay.soundstage.activity.SelectDeviceActivity;
import com.teldebex.allplay.soundstage.utils.Utils;

public class Monoster_wps_fragment extends Fragment{

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view=inflater.inflate(R.layout.monoster_wps_fragment,container, false);
	
		SelectDeviceActivity.addView.setVisibility(View.GONE);
		SelectDeviceActivity.customtextview.setVisibility(View.VISIBLE);
		SelectDeviceActivity.customimageview.setVisibility(View.GONE);
		SelectDeviceActivity.customtextview.setText(getActivity().getResources().getString(R.string.monoster_wps));
		
		SelectDeviceActivity.customtextview.setTypeface(Utils.antennaBD);
		
		
		TextView title_textView=(TextView) view.findViewById(R.id.title_textView);
		title_textView.setTypeface(Utils.antennaRG);
		TextView title_textView1=(TextView) view.findViewById(R.id.title_textView1);
		title_textView1.setTypeface(Utils.antennaRG);
		
		Button ok_button=(Button) view.findViewById(R.id.ok_button);
		ok_button.setTypeface(Utils.antennaBD);
		
		ok_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// popBackStack is asynchronous. The replace that showed this fragment is reversed
				// on a later pass of the main thread, which restores the previous fragment in
				// frame_container.
				getActivity().getSupportFragmentManager().popBackStack();
			}
		});
		
		return view;
		
	}

	
	
}
