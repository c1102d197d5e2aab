/*
 * Shows the connect-to-power step of the speaker setup inside SelectDeviceActivity. It points the
 * shared header at the connect-to-power title and hides the add button and the custom image. It
 * also hides its own previous arrow. The next arrow replaces frame_container with
 * Monoster_powerup_fragment and adds the change to the back stack, so Back returns here.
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

public class Monoster_powersetup_fragment extends Fragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        View view  = inflater.inflate(R.layout.fragment_monoster_powersetup_fragment, container, false);

        SelectDeviceActivity.addView.setVisibility(View.GONE);
        SelectDeviceActivity.customtextview.setVisibility(View.VISIBLE);
        SelectDeviceActivity.customimageview.setVisibility(View.GONE);
        SelectDeviceActivity.customtextview.setText(getActivity().getResources().getString(R.string.monoster_connecttopower));
        SelectDeviceActivity.customtextview.setTypeface(Utils.antennaBD);

        ImageView previous_imageView = (ImageView) view.findViewById(R.id.previous_imageView);
        // The previous arrow is hidden on this screen, so Back is the only way to return.
        previous_imageView.setVisibility(View.GONE);

        TextView setup_text = (TextView) view.findViewById(R.id.setup_text);
        setup_text.setTypeface(Utils.antennaRG);

        ImageView next_imageView = (ImageView) view.findViewById(R.id.next_imageView);

        // The listener is empty, so tapping the arrow would do nothing even if it were made
        // visible.
        previous_imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        next_imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                FragmentManager fm = getActivity().getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                Monoster_powerup_fragment fr = new Monoster_powerup_fragment();
                // addToBackStack(null) keeps this screen on the stack beneath the next one.
                ft.replace(R.id.frame_container, fr).addToBackStack(null).commit();

            }
        });

        return view;
    }
}
