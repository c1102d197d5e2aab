/*
 * Shows the final screen of the power-up setup. It sets the SelectDeviceActivity header to the
 * power-up title, styles three body texts and the OK button, and fills one text from an HTML
 * string. Pressing OK pops one back-stack entry.
 */
package com.teldebex.allplay.soundstage.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.teldebex.allplay.soundstage.R;
import com.teldebex.allplay.soundstage.activity.SelectDeviceActivity;
import com.teldebex.allplay.soundstage.utils.Utils;

public class Monoster_power_setup_finish_Fragment extends Fragment {
    @Override


    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        View view  = inflater.inflate(R.layout.monoster_power_setup_finish_fragment, container, false);


        // Only the header's visibility and text are changed here; no typeface is set on
        // customtextview, so it keeps whatever typeface it last had.
        SelectDeviceActivity.addView.setVisibility(View.GONE);
        SelectDeviceActivity.customtextview.setVisibility(View.VISIBLE);
        SelectDeviceActivity.customimageview.setVisibility(View.GONE);

        SelectDeviceActivity.customtextview.setText(getActivity().getResources().getString(R.string.monoster_powerup));



        Button ok_button = (Button)view.findViewById(R.id.ok_button);
        ok_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // popBackStack() with no arguments reverses only the newest back-stack
                // transaction, going back one screen.
                getActivity().getSupportFragmentManager().popBackStack();

            }
        });

        TextView title_textView = (TextView) view.findViewById(R.id.title_textView);
        title_textView.setTypeface(Utils.antennaRG);

        TextView title_textView1 = (TextView) view.findViewById(R.id.title_textView1);
        title_textView1.setTypeface(Utils.antennaRG);

        TextView title_textView2 = (TextView) view.findViewById(R.id.title_textView2);
        // The string is parsed as HTML before display, so markup in the resource is rendered.
        title_textView2.setText(Html.fromHtml(getActivity().getResources().getString(R.string.monoster_speaker_setup_screen6)));
        title_textView2.setTypeface(Utils.antennaRG);

        // The button uses the bold face and the body texts use the regular one.
        ok_button.setTypeface(Utils.antennaBD);




        return view;
    }

}
