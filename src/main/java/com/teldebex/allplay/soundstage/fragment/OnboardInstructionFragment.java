/*
 * Shows the setup instructions in the onboarding flow and forwards its next button to the host
 * activity. It first calls the base onCreateView so that the arguments are read into the inherited
 * fields. It then inflates its own layout, because the base returns no view of its own.
 */
package com.teldebex.allplay.soundstage.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.teldebex.allplay.soundstage.R;
import com.teldebex.allplay.soundstage.utils.Utils;

public class OnboardInstructionFragment extends OnboardeeFragment {
	private static final String TAG = OnboardInstructionFragment.class.getSimpleName();
	
	public static OnboardInstructionFragment newInstance() {
		return new OnboardInstructionFragment();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.v(TAG, "onCreateView");
		// The returned view is discarded; this call is made only for its side effect of reading
		// the arguments into mTitle, mMessage, mDisclaimerText and mMessenger.
		super.onCreateView(inflater, container, savedInstanceState);
		
		View view = inflater.inflate(R.layout.fragment_setup_instruction, container, false);
		
		mTitleTextView =(TextView)view.findViewById(R.id.title_text);
		mTitleTextView.setTypeface(Utils.antennaBD);
		mTitleTextView.setText(getString(R.string.setup_title));
		
		TextView setup_instruction_text =(TextView)view.findViewById(R.id.setup_instruction_text);
		setup_instruction_text.setTypeface(Utils.antennaRG);
		
		Button nextButton = (Button)view.findViewById(R.id.next_button);
		nextButton.setTypeface(Utils.antennaRG);
		
		// The fragment itself is the click listener, so the onClick override below handles this
		// button.
		nextButton.setOnClickListener(this);
		
		return view;
	}

	@Override
	public void onClick(View v) {
		// mListener is the host activity, cast in OnboardeeFragment.onAttach, so it is already set
		// by the time a click arrives.
		mListener.setupInstructionNextSelected();
	}

}
