/*
 * Shows an onboarding screen where the user enters a new display name for the connected device.
 * onCreateView fills the layout with the title and the device's current name, focuses the name
 * field and opens the soft keyboard. The next button is routed to onClick, which closes the
 * keyboard and hands the typed text to mListener.setDisplayName. mDevice, mPlayToManager, mTitle
 * and mListener are not declared here and come from OnboardeeFragment.
 */
package com.teldebex.allplay.soundstage.fragment;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.teldebex.allplay.soundstage.R;
import com.teldebex.allplay.soundstage.utils.Utils;

import java.lang.reflect.Field;

public class DisplayNameFragment extends OnboardeeFragment {
    private static final String TAG = DisplayNameFragment.class.getSimpleName();

    private EditText mDisplayNameTextView;

    /**
     * Builds the fragment with its title passed to setFragmentArguments instead of a constructor
     * argument.
     */
    public static DisplayNameFragment newInstance(String title) {
        DisplayNameFragment fragment = new DisplayNameFragment();

        setFragmentArguments(fragment, title);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        Log.v(TAG, "onCreateView");

        super.onCreateView(inflater, container, savedInstanceState);

        // The device is read before any view is filled because its display name feeds both the
        // player name label and the field hint.
        mDevice = mPlayToManager.getConnectedDevice();

        View view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_display_name, null);
        mTitleTextView = (TextView) view.findViewById(R.id.title_text);
        mTitleTextView.setTypeface(Utils.antennaBD);
        mTitleTextView.setText(mTitle);

        TextView playerNameTextView = (TextView) view.findViewById(R.id.player_name);
        playerNameTextView.setTypeface(Utils.antennaRG);
        if (playerNameTextView != null) {
            playerNameTextView.setText(getString(R.string.player_name, mDevice.getDisplayName()));
        }

        TextView description = (TextView) view.findViewById(R.id.description);
        description.setTypeface(Utils.antennaRG);

        mDisplayNameTextView = (EditText) view.findViewById(R.id.display_name);
        mDisplayNameTextView.setTypeface(Utils.antennaRG);
        if (mDisplayNameTextView != null) {
            // Set a black cursor through the private TextView field
            try {
                // If the field lookup or assignment throws, the catch swallows it and the field
                // keeps its default cursor.
                Field f_cursor_drawable_res = TextView.class.getDeclaredField("mCursorDrawableRes");
                f_cursor_drawable_res.setAccessible(true);
                f_cursor_drawable_res.set(mDisplayNameTextView, R.drawable.black_cursor);
            } catch (Exception ignored) {
            }
            mDisplayNameTextView.requestFocus();
            // The hint shows the current name while the field is empty; it is not part of getText,
            // so an untouched field submits an empty string.
            mDisplayNameTextView.setHint(mDevice.getDisplayName());
            // Posting defers the keyboard request until the field is attached to the window, where
            // showSoftInput can act on it.
            mDisplayNameTextView.post(new Runnable() {
                @Override
                public void run() {
                    InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(mDisplayNameTextView,InputMethodManager.SHOW_FORCED);
                }
            });
        }

        Button nextButton = (Button) view.findViewById(R.id.display_name_next_button);
        nextButton.setTypeface(Utils.antennaRG);
        // onClick does not check which view was clicked, so every view given this listener submits
        // the name.
        nextButton.setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(View v) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        // A focused view is required because its window token is what hideSoftInputFromWindow
        // closes.
        if(imm.isActive() && getActivity().getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
        }

        // Setting the window's soft input mode keeps the keyboard hidden for what is shown next,
        // not just for this moment.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // The text is passed as typed, without trimming or an empty check.
        mListener.setDisplayName(mDisplayNameTextView.getText().toString());
    }
}
