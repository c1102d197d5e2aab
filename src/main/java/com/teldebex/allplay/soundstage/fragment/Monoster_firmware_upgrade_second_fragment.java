/*
 * Shows the second screen of the firmware-update walkthrough. It sets up the same
 * SelectDeviceActivity header as the first screen: add button and custom image hidden, custom text
 * showing the firmware-update title. It then styles and fills the body texts. The next arrow
 * replaces frame_container with the third screen and adds the change to the back stack, so Back
 * returns here.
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

public class Monoster_firmware_upgrade_second_fragment extends Fragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        View view  = inflater.inflate(R.layout.fragment_monster_firmware_second, container, false);

        // Each walkthrough screen sets the header again on view creation, so returning with Back
        // restores the title even if another screen changed it.
        SelectDeviceActivity.addView.setVisibility(View.GONE);
        SelectDeviceActivity.customtextview.setVisibility(View.VISIBLE);
        SelectDeviceActivity.customimageview.setVisibility(View.GONE);
        SelectDeviceActivity.customtextview.setText(getActivity().getResources().getString(R.string.firmware_update_dialogheader));
        SelectDeviceActivity.customtextview.setTypeface(Utils.antennaBD);


        TextView setup_text = (TextView) view.findViewById(R.id.setup_text);
        setup_text.setTypeface(Utils.antennaRG);

        TextView setup_text_3 = (TextView) view.findViewById(R.id.setup_text_3);
        setup_text_3.setTypeface(Utils.antennaRG);
        // The string resource is parsed as HTML so its markup shows as formatted text.
        setup_text_3.setText(Html.fromHtml(getActivity().getResources().getString(R.string.firmware_update5)));


        ImageView next_imageView = (ImageView) view.findViewById(R.id.next_imageView);

        next_imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                FragmentManager fm = getActivity().getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                Monoster_firmware_upgrade_third_fragment fr = new Monoster_firmware_upgrade_third_fragment();
                // The third screen is pushed with addToBackStack(null), which keeps this screen
                // reachable with Back.
                ft.replace(R.id.frame_container, fr).addToBackStack(null).commit();

            }
        });

        return view;
    }
}
