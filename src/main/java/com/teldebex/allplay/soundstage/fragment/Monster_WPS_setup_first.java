/*
 * First of two WPS setup screens. It gives the shared header the monoster_wps_setup title and
 * styles its instruction text. Its next arrow replaces the content of frame_container with
 * Monster_WPS_setup_second and pushes that change on the back stack, so Back from the second
 * screen returns here.
 */
package com.teldebex.allplay.soundstage.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.teldebex.allplay.soundstage.R;
import com.teldebex.allplay.soundstage.activity.SelectDeviceActivity;
import com.teldebex.allplay.soundstage.utils.Utils;

public class Monster_WPS_setup_first extends Fragment{

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view=inflater.inflate(R.layout.wps_fragment_setup_first,container, false);
		SelectDeviceActivity.addView.setVisibility(View.GONE);
		SelectDeviceActivity.customtextview.setVisibility(View.VISIBLE);
		SelectDeviceActivity.customimageview.setVisibility(View.GONE);
		
		// Monster_WPS_setup_second uses the same title string, so the header stays the same across
		// both steps.
		SelectDeviceActivity.customtextview.setText(getActivity().getResources().getString(R.string.monoster_wps_setup));
		SelectDeviceActivity.customtextview.setTypeface(Utils.antennaBD);
		
		TextView setup_text=(TextView) view.findViewById(R.id.setup_text);
		setup_text.setTypeface(Utils.antennaRG);
		
		ImageView next_imageView=(ImageView) view.findViewById(R.id.next_imageView);
		next_imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				FragmentManager fm = getActivity().getSupportFragmentManager();
				FragmentTransaction ft = fm.beginTransaction();
				Monster_WPS_setup_second fr = new Monster_WPS_setup_second();
				// commit only schedules the transaction; the swap to the second screen happens
				// after this click handler returns.
				ft.replace(R.id.frame_container, fr).addToBackStack(null).commit();
				
			}
		});
		
		return view;
		
	}

}
