/*
 * Shows the power-up check step of the speaker setup. It hides the add button, the custom image
 * and its own previous arrow. It sets the SelectDeviceActivity header to the power-up title and
 * renders the body text from an HTML string. The next arrow replaces frame_container with
 * Monoster_wireless_setup_fragment and records that change on the back stack.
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
import android.widget.ImageView;
import android.widget.TextView;

import com.teldebex.allplay.soundstage.R;
import com.teldebex.allplay.soundstage.activity.SelectDeviceActivity;
import com.teldebex.allplay.soundstage.utils.Utils;

public class Monoster_powerup_check_fragment extends Fragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        View view  = inflater.inflate(R.layout.monoster_powerup_check_fragment, container, false);

        // The previous arrow is looked up before the header is changed because it is hidden
        // together with the header views just below.
        ImageView previous_imageView = (ImageView) view.findViewById(R.id.previous_imageView);
        SelectDeviceActivity.addView.setVisibility(View.GONE);
        SelectDeviceActivity.customtextview.setVisibility(View.VISIBLE);
        SelectDeviceActivity.customimageview.setVisibility(View.GONE);
        previous_imageView.setVisibility(View.GONE);
        SelectDeviceActivity.customtextview.setText(getActivity().getResources().getString(R.string.monoster_powerup));
                SelectDeviceActivity.customtextview.setTypeface(Utils.antennaBD);


        TextView title_textView = (TextView) view.findViewById(R.id.title_textView);
        // Html.fromHtml turns markup in this string resource into styled text before it is given
        // the regular typeface.
        title_textView.setText(Html.fromHtml(getActivity().getResources().getString(R.string.monoster_speaker_setup_screen7)));
        title_textView.setTypeface(Utils.antennaRG);

        ImageView next_imageView = (ImageView) view.findViewById(R.id.next_imageView);

        // The listener is empty, so the hidden previous arrow has no action.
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
                Monoster_wireless_setup_fragment fr = new Monoster_wireless_setup_fragment();
                // With addToBackStack(null), Back from the wireless setup screen returns to this
                // check screen.
                ft.replace(R.id.frame_container, fr).addToBackStack(null).commit();

            }
        });

        return view;
    }
}
