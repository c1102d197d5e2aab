/*
 * Shows an information page with a text block and a clickable website link, each in its own Roboto
 * weight loaded from assets. As in the other wizard pages, the listener comes from the second
 * constructor or, if none was given, from the host activity in onAttach. A click on the link is
 * passed to the listener's single method, and nothing happens when no listener is set.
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
import android.widget.TextView;

import com.teldebex.allplay.soundstage.R;

public class WizardLearnFragment extends Fragment implements View.OnClickListener {

    // Interfaces ///////////////////////////////////////////////////////////////////////////////
    public interface OnLearnButtonClickedListener {
        public void onLinkButtonClicked();
    }


    // Constants ////////////////////////////////////////////////////////////////////////////////
    private static final String TAG = WizardLearnFragment.class.toString();


    // Instance Variables ///////////////////////////////////////////////////////////////////////
    private OnLearnButtonClickedListener mListener = null;


    // Constructors /////////////////////////////////////////////////////////////////////////////
    public WizardLearnFragment() {
        // Reached on framework recreation; onAttach then takes the host activity as the
        // listener.
        this.mListener = null;
    }

    /**
     * A listener given here survives only until the framework recreates the fragment through the
     * no-argument constructor.
     */
    public WizardLearnFragment(OnLearnButtonClickedListener listener) {
        this.mListener = listener;
    }


    // Instance Methods /////////////////////////////////////////////////////////////////////////
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity is used only when no listener is set and the activity implements the
        // interface, so a constructor-supplied listener is kept.
        if (mListener == null && activity instanceof OnLearnButtonClickedListener)
            mListener = (OnLearnButtonClickedListener) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.v(TAG,"onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)");
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_wizard_learn, container, false);

        /**
         * Loading Roboto typefaces into the Learn text area and website link.
         */
        Typeface mediumTypeFace = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Medium.ttf");
        // The medium weight goes to the body text and the bold weight to the link, so the two read
        // differently.
        Typeface boldTypeFace = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Bold.ttf");

        TextView learnTextView = (TextView) view.findViewById(R.id.wizard_learn_text);
        learnTextView.setTypeface(mediumTypeFace);
        
        TextView linkTextView = (TextView) view.findViewById(R.id.wizard_website_link);
        linkTextView.setTypeface(boldTypeFace);
        // Only the link gets a click listener, and the learn text is not clickable.
        linkTextView.setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The link is the only view wired to this handler, so this is the only case that can
            // match.
            case R.id.wizard_website_link:
                if (mListener != null)
                    mListener.onLinkButtonClicked();
                break;
        }
    }
}
