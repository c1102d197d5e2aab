/*
 * Second WPS setup screen, using the same header title and text styling as the first. Its next
 * arrow ends the sequence by clearing the whole back stack rather than stepping back one screen.
 */
package com.teldebex.allplay.soundstage.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.teldebex.allplay.soundstage.R;
import com.teldebex.allplay.soundstage.activity.SelectDeviceActivity;
import com.teldebex.allplay.soundstage.utils.Utils;

public class Monster_WPS_setup_second extends Fragment{

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view=inflater.inflate(R.layout.wps_fragment_setup_second,container, false);
		SelectDeviceActivity.addView.setVisibility(View.GONE);
		SelectDeviceActivity.customtextview.setVisibility(View.VISIBLE);
		SelectDeviceActivity.customimageview.setVisibility(View.GONE);
		
		SelectDeviceActivity.customtextview.setText(getActivity().getResources().getString(R.string.monoster_wps_setup));
		SelectDeviceActivity.customtextview.setTypeface(Utils.antennaBD);
		
		TextView setup_text=(TextView) view.findViewById(R.id.setup_text);
		setup_text.setTypeface(Utils.antennaRG);
		
		ImageView next_imageView=(ImageView) view.findViewById(R.id.next_imageView);
		next_imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// A null name with POP_BACK_STACK_INCLUSIVE pops every entry on the back stack,
				// not only the latest. Both WPS screens and every screen pushed before them, such
				// as the wireless setup choice, are unwound. frame_container is left with the
				// fragment it held before the first back stack entry.
				getActivity().getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
				
			}
		});
		
		return view;
		
	}

}
