/*
 * Builds the last screen of player setup, which names the currently connected device in an
 * instruction line and offers two buttons. The device comes from the inherited play-to manager at
 * view creation, and the title comes from the inherited title field. Clicks on either button go to
 * this fragment's onClick, which calls the matching method on the inherited listener to end setup
 * or to start setup of another player.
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

public class SetupCompleteFragment extends OnboardeeFragment {

    // Constants /////////////////////////////////////////////////////////////////////////////////
    private static final String TAG = SetupCompleteFragment.class.getSimpleName();


    // Static Methods ////////////////////////////////////////////////////////////////////////////
    public static SetupCompleteFragment newInstance(String title) {
        // Instances are made through this factory so the title goes through the shared argument
        // helper rather than a constructor.
        SetupCompleteFragment fragment = new SetupCompleteFragment();
        setFragmentArguments(fragment, title);
        return fragment;
    }

    // Instance Methods //////////////////////////////////////////////////////////////////////////
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.v(TAG, "onCreateView");
        super.onCreateView(inflater, container, savedInstanceState);

        // A connected device must exist at this point, because its display name is read below
        // without a null check.
        mDevice = mPlayToManager.getConnectedDevice();

        // Inflated with no parent, so attributes in the layout's root that depend on a parent are
        // not applied.
        View layout = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_setup_complete, null);
        mTitleTextView = (TextView) layout.findViewById(R.id.title_text);
        mTitleTextView.setTypeface(Utils.antennaBD);
        mTitleTextView.setText(mTitle);

        TextView setupCompleteTextView = (TextView) layout.findViewById(R.id.setup_complete_instruction_text);
        setupCompleteTextView.setTypeface(Utils.antennaRG);
        // The device's display name fills the format placeholder in the instruction string
        // resource.
        setupCompleteTextView.setText(getString(R.string.setup_complete_instruction, mDevice.getDisplayName()));

        Button doneButton = (Button) layout.findViewById(R.id.setup_complete_done_button);
        doneButton.setTypeface(Utils.antennaRG);
        doneButton.setOnClickListener(this);

        Button anotherPlayerButton = (Button) layout.findViewById(R.id.setup_complete_another_player_button);
        anotherPlayerButton.setTypeface(Utils.antennaRG);
        anotherPlayerButton.setOnClickListener(this);

        return layout;
    }

    @Override
    public void onClick(View v) {
        // Both buttons share this fragment as click listener, so the view id picks the action, and
        // any other id is ignored.
        switch (v.getId()) {
            case R.id.setup_complete_done_button:
                mListener.setupDone();
                break;
            case R.id.setup_complete_another_player_button:
                mListener.setupAnotherPlayer();
                break;
        }
    }
}
