/*
 * Shows one step of a Monoster setup flow. It inflates its layout, points the header views that
 * SelectDeviceActivity exposes as static fields at this screen, and applies the shared Utils
 * typefaces. The next arrow and the OK button each replace the content of R.id.frame_container
 * with a different fragment and push that change on the back stack. Pressing Back therefore
 * recreates this view, and onCreateView rewrites the header for it again.
 */
package com.teldebex.allplay.soundstage.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.teldebex.allplay.soundstage.R;
import com.teldebex.allplay.soundstage.activity.SelectDeviceActivity;
import com.teldebex.allplay.soundstage.utils.Utils;

public class Monoster_powerup_fragment extends Fragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view=inflater.inflate(R.layout.monoster_powerup_fragment,container, false);
		
		ImageView previous_imageView=(ImageView) view.findViewById(R.id.previous_imageView);
		// A view set to GONE takes no space and receives no clicks, so the listener attached to it
		// below never runs while this visibility holds.
		previous_imageView.setVisibility(View.GONE);
		
		ImageView next_imageView=(ImageView) view.findViewById(R.id.next_imageView);
		
		// The header views are static fields on SelectDeviceActivity, so they must exist before
		// any of these fragments build their views. Each screen in the flow sets all three, so the
		// header always matches the fragment that drew last.
		SelectDeviceActivity.addView.setVisibility(View.GONE);
		SelectDeviceActivity.customtextview.setVisibility(View.VISIBLE);
		SelectDeviceActivity.customimageview.setVisibility(View.GONE);
		SelectDeviceActivity.customtextview.setText(getActivity().getResources().getString(R.string.monoster_powerup));
		
		previous_imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
			}
		});
		
		
		SelectDeviceActivity.customtextview.setTypeface(Utils.antennaBD);
		TextView title_textView =(TextView)view.findViewById(R.id.title_textView);
		title_textView.setTypeface(Utils.antennaRG);
		TextView title_textView1 =(TextView)view.findViewById(R.id.title_textView1);
		// Html.fromHtml parses the string resource, so markup inside it shows as styled text
		// rather than as literal tags.
		title_textView1.setText(Html.fromHtml(getActivity().getResources().getString(R.string.monoster_speaker_setup_screen3)));
		title_textView1.setTypeface(Utils.antennaRG);
		
		next_imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				 FragmentManager fm = getActivity().getSupportFragmentManager();
				 FragmentTransaction ft = fm.beginTransaction();
				 Monoster_powerup_check_fragment fr= new Monoster_powerup_check_fragment();
				 // addToBackStack(null) records this replace without a name, so a single
				 // popBackStack undoes it and brings this screen back.
				 ft.replace(R.id.frame_container, fr).addToBackStack(null).commit();
			}
		});
		
		Button ok_button=(Button) view.findViewById(R.id.ok_button);
		ok_button.setTypeface(Utils.antennaBD);
		ok_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FragmentManager fm = getActivity().getSupportFragmentManager();
				  FragmentTransaction ft = fm.beginTransaction();
				  Monoster_power_setup_finish_Fragment fr = new Monoster_power_setup_finish_Fragment();
				  // Follows the same pattern as the next arrow but leads to
				  // Monoster_power_setup_finish_Fragment, so this screen is reachable through Back
				  // from either path.
				  ft.replace(R.id.frame_container, fr).addToBackStack(null).commit(); 
			}
		});
		
		return view;
	}

}
