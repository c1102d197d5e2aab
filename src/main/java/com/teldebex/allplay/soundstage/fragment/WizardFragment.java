/*
 * Shows the entry page of the setup wizard with a fixed title and two buttons. It has no listener
 * and acts on the host activity directly. Search again finishes that activity. Setup player opens
 * the onboardee list activity with a flag marking the launch as coming from the wizard, then plays
 * a slide animation.
 */
package com.teldebex.allplay.soundstage.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.teldebex.allplay.soundstage.R;
import com.teldebex.allplay.soundstage.activity.OnboardeeListActivity;

public class WizardFragment extends Fragment implements View.OnClickListener {

    // Constants ////////////////////////////////////////////////////////////////////////////////
    private static final String TAG = WizardFragment.class.toString();


    // Instance Variables ///////////////////////////////////////////////////////////////////////
    private TextView mTitleTextView;


    // Constructors /////////////////////////////////////////////////////////////////////////////
    public WizardFragment() {}


    // Instance Methods /////////////////////////////////////////////////////////////////////////
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.v(TAG, "onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)");
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_wizard, container, false);

        mTitleTextView = (TextView) view.findViewById(R.id.title_text);
        // The title is always this string resource and is not taken from arguments.
        mTitleTextView.setText(R.string.setup_title_allplay_jukebox);


        /*
         * Provide functionality for Setup Player - loads the Onboardee List
         */
        Button setupPlayerButton = (Button) view.findViewById(R.id.setup_player_button);
        setupPlayerButton.setOnClickListener(this);

         /*
         * Provide functionality to Search Again
         */
        Button searchAgainButton = (Button) view.findViewById(R.id.setup_search_again_button);
        searchAgainButton.setOnClickListener(this);

        return view;
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Finishing the host closes the wizard, so whatever activity was below it on the back
            // stack is shown again.
            case R.id.setup_search_again_button:
                /* User has selected to search again */
                getActivity().finish();
                break;
            case R.id.setup_player_button:
                /* User has selected to set up a Player */
                Intent player_intent = new Intent(getActivity(), OnboardeeListActivity.class);
                // Boolean extra under the key FROM_WIZARD, which the started activity can read to
                // tell how it was opened.
                player_intent.putExtra("FROM_WIZARD", true);
                getActivity().startActivity(player_intent);
                // This must come right after startActivity for the slide animations to replace the
                // default transition for that launch.
                getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                break;
            // Clicks from any other view are ignored.
            default:
        }
    }
}
