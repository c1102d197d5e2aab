/*
 * Presents the choice of wireless setup methods in the Monoster flow. After giving the shared
 * SelectDeviceActivity header the monoster_wireless_setup title, it wires three buttons. Two of
 * them replace the content of frame_container, with Monster_WPS_setup_first or with
 * Monoster_wps_fragment, and push that change on the back stack. The third launches
 * OnboardeeListActivity for a result with request code 4000. Because startActivityForResult is
 * called on the fragment, the support library routes that result back to this fragment.
 */
package com.teldebex.allplay.soundstage.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.teldebex.allplay.soundstage.R;
import com.teldebex.allplay.soundstage.activity.OnboardeeListActivity;
import com.teldebex.allplay.soundstage.activity.SelectDeviceActivity;
import com.teldebex.allplay.soundstage.utils.Utils;

public class Monoster_wireless_setup_fragment extends Fragment{

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view=inflater.inflate(R.layout.monoster_wireless_setup_fragment,container, false);
		SelectDeviceActivity.addView.setVisibility(View.GONE);
		SelectDeviceActivity.customtextview.setVisibility(View.VISIBLE);
		SelectDeviceActivity.customimageview.setVisibility(View.GONE);
		SelectDeviceActivity.customtextview.setText(getActivity().getResources().getString(R.string.monoster_wireless_setup));
		
		
		
		SelectDeviceActivity.customtextview.setTypeface(Utils.antennaBD);

		TextView title_textView=(TextView) view.findViewById(R.id.title_textView);
		title_textView.setTypeface(Utils.antennaRG);
		Button wps_setup_button=(Button) view.findViewById(R.id.wps_setup_button);
		Button device_setup_button=(Button) view.findViewById(R.id.device_setup_button);
		
		wps_setup_button.setTypeface(Utils.antennaBD);
		device_setup_button.setTypeface(Utils.antennaBD);
		
		device_setup_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The activity is launched only while SelectDeviceActivity reports
				// mIsSaveStateCalled as false; otherwise the click is ignored. The cast requires
				// the host to be SelectDeviceActivity, which the static header access above
				// already relies on.
				if(!((SelectDeviceActivity)getActivity()).mIsSaveStateCalled){
					startActivityForResult(new Intent(getActivity(), OnboardeeListActivity.class),4000);
				}
			}
		});
		
		wps_setup_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				FragmentManager fm = getActivity().getSupportFragmentManager();
				FragmentTransaction ft = fm.beginTransaction();
				// Starts the two-screen WPS sequence. Because the change is on the back stack,
				// Monster_WPS_setup_second can later unwind it together with this screen.
				Monster_WPS_setup_first fr = new Monster_WPS_setup_first();
				ft.replace(R.id.frame_container, fr).addToBackStack(null).commit(); 
			}
		});
		
		
		
		Button wps_button=(Button) view.findViewById(R.id.wps_button);
		wps_button.setTypeface(Utils.antennaBD);
		wps_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FragmentManager fm = getActivity().getSupportFragmentManager();
				FragmentTransaction ft = fm.beginTransaction();
				// Opens Monoster_wps_fragment, whose OK button pops this transaction and returns
				// here.
				Monoster_wps_fragment fr = new Monoster_wps_fragment();
				ft.replace(R.id.frame_container, fr).addToBackStack(null).commit(); 
			}
		});
		
		return view;
		
	}

	
	
}
