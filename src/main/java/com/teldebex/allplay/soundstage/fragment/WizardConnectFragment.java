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
import com.teldebex.allplay.soundstage.activity.WizardActivity;

/**
 * Wizard page with next and back buttons; clicks are forwarded to a listener supplied through the
 * constructor, or else to the host activity when it implements the listener.
 */
public class WizardConnectFragment extends Fragment implements View.OnClickListener {

    // Interfaces ///////////////////////////////////////////////////////////////////////////////
    public interface OnConnectButtonClickedListener {
        public void onNextButtonClicked();
    }


    // Constants ////////////////////////////////////////////////////////////////////////////////
    private static final String TAG = WizardConnectFragment.class.toString();


    // Instance Variables ///////////////////////////////////////////////////////////////////////
    private OnConnectButtonClickedListener mListener;


    // Constructors /////////////////////////////////////////////////////////////////////////////
    public WizardConnectFragment() {
        // The no-argument constructor is what the framework uses when it recreates a fragment;
        // onAttach then takes the host activity as the listener.
        mListener = null;
    }

    public WizardConnectFragment(OnConnectButtonClickedListener listener) {
        this.mListener = listener;
    }


    // Instance Methods /////////////////////////////////////////////////////////////////////////
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (mListener == null && activity instanceof OnConnectButtonClickedListener)
            mListener = (OnConnectButtonClickedListener) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.v(TAG,"onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)");
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_wizard_connect, container, false);

        // Fonts are loaded from assets on every view creation; a missing asset file makes this
        // throw.
        Typeface typeFace = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Antenna-Regular.otf");
        Typeface robotoTypeFace = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Regular.ttf");

        Button nextButton = (Button) view.findViewById(R.id.wizard_next_button);
        nextButton.setTypeface(typeFace);
        nextButton.setOnClickListener(this);

        Button backButton = (Button) view.findViewById(R.id.wizard_back_button);
        backButton.setTypeface(typeFace);
        backButton.setOnClickListener(this);

        TextView connectTextView = (TextView) view.findViewById(R.id.wizard_connect_text);
        connectTextView.setTypeface(robotoTypeFace);

        TextView instructionTextView = (TextView) view.findViewById(R.id.wizard_connect_instruction);
        instructionTextView.setTypeface(robotoTypeFace);

        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.wizard_next_button:
                if (mListener != null)
                    mListener.onNextButtonClicked();
                break;
            case R.id.wizard_back_button:
                Log.v(TAG,"onBackButtonPressed()");
                // The back button assumes the listener is a WizardActivity; any other listener
                // type makes this cast throw ClassCastException.
                WizardActivity activity = (WizardActivity) mListener;
                // A null listener casts to null without error, so this check covers a host that
                // is no listener.
                if (activity != null)
                    activity.showFragments();
                break;
        }
    }
}
