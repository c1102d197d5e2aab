/*
 * Shows the first screen of the firmware-update walkthrough inside SelectDeviceActivity. On view
 * creation it rewrites the activity's shared header through static fields: it hides addView and
 * the custom image, shows the custom text view, and gives it the firmware-update title. It then
 * styles the body texts. Tapping the next arrow replaces frame_container with the second screen
 * and records the change on the back stack.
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

public class Monoster_firmware_upgrade_first_fragment extends Fragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        View view  = inflater.inflate(R.layout.fragment_monster_firmware_first, container, false);

        // These static header views belong to SelectDeviceActivity and must already be set by that
        // activity before this view is inflated.
        SelectDeviceActivity.addView.setVisibility(View.GONE);
        SelectDeviceActivity.customtextview.setVisibility(View.VISIBLE);
        SelectDeviceActivity.customimageview.setVisibility(View.GONE);
        SelectDeviceActivity.customtextview.setText(getActivity().getResources().getString(R.string.firmware_update_dialogheader));
        SelectDeviceActivity.customtextview.setTypeface(Utils.antennaBD);

        TextView setup_text = (TextView) view.findViewById(R.id.setup_text);
        setup_text.setTypeface(Utils.antennaRG);

        TextView setup_text_2 = (TextView) view.findViewById(R.id.setup_text_2);
        setup_text_2.setTypeface(Utils.antennaRG);
        // Html.fromHtml lets this string resource carry inline markup that the text view renders.
        setup_text_2.setText(Html.fromHtml(getActivity().getResources().getString(R.string.firmware_update2)));

        TextView setup_text_3 = (TextView) view.findViewById(R.id.setup_text_3);
        setup_text_3.setTypeface(Utils.antennaRG);

        ImageView next_imageView = (ImageView) view.findViewById(R.id.next_imageView);

        next_imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                FragmentManager fm = getActivity().getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                Monoster_firmware_upgrade_second_fragment fr = new Monoster_firmware_upgrade_second_fragment();
                // addToBackStack(null) lets Back return to this screen; the third screen clears
                // these entries when the walkthrough ends.
                ft.replace(R.id.frame_container, fr).addToBackStack(null).commit();

            }
        });

        return view;
    }
}
