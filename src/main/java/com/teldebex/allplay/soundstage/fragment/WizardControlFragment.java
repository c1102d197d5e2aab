/*
 * Shows a yes-or-no style question page with a text line and two buttons, all in a typeface loaded
 * from the app assets. The listener comes either from the second constructor or, when none was
 * given, from the host activity once the fragment is attached. Each button click is forwarded to
 * the listener's matching method, and is silently dropped when no listener is set.
 */
package com.teldebex.allplay.soundstage.fragment;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.teldebex.allplay.soundstage.R;

public class WizardControlFragment extends Fragment implements View.OnClickListener {

    // Interfaces ///////////////////////////////////////////////////////////////////////////////
    public interface OnControlButtonClickedListener {
        public void onYesIndeedButtonClicked();
        public void onWhatsThatButtonClicked();
    }


    // Constants ////////////////////////////////////////////////////////////////////////////////
    private static final String TAG = WizardControlFragment.class.toString();


    // Instance Variables ///////////////////////////////////////////////////////////////////////
    private OnControlButtonClickedListener mListener;
    /**
     * Set only in onCreateView, so it stays null until the view has been created.
     */
    private TextView controlTextView;


    // Constructors /////////////////////////////////////////////////////////////////////////////
    public WizardControlFragment() {
        // Used on framework recreation; onAttach then takes the host activity as the listener.
        mListener = null;
    }

    /**
     * The framework recreates fragments through the no-argument constructor only, so a listener
     * passed here is lost after recreation and onAttach then falls back to the host activity.
     */
    public WizardControlFragment(OnControlButtonClickedListener listener) {
        this.mListener = listener;
    }


    // Instance Methods /////////////////////////////////////////////////////////////////////////
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host is used only when no listener was given, so a constructor-supplied listener
        // takes priority over the activity.
        if (mListener == null && activity instanceof OnControlButtonClickedListener)
            mListener = (OnControlButtonClickedListener) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.v(TAG,"onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)");
        super.onCreateView(inflater, container, savedInstanceState);
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_wizard_control, container, false);

        controlTextView = (TextView) view.findViewById(R.id.wizard_control_text1);
        // One typeface instance is loaded per view creation and shared by the text and both
        // buttons.
        Typeface typeFace = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Antenna-Regular.otf");
        controlTextView.setTypeface(typeFace);

        Button yesIndeedButton = (Button) view.findViewById(R.id.wizard_yes_button);
        yesIndeedButton.setTypeface(typeFace);
        yesIndeedButton.setOnClickListener(this);

        Button whatsThatButton = (Button) view.findViewById(R.id.wizard_whats_that_button);
        whatsThatButton.setTypeface(typeFace);
        whatsThatButton.setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.wizard_yes_button:
                // Guard needed because the listener stays null when the no-argument constructor
                // was used and the host activity is no listener.
                if (mListener != null)
                    mListener.onYesIndeedButtonClicked();
                break;
            case R.id.wizard_whats_that_button:
                // Same null guard as the yes button, for the same reason.
                if (mListener != null)
                    mListener.onWhatsThatButtonClicked();
                break;
        }
    }
}
