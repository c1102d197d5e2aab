package com.teldebex.allplay.soundstage.view;

import android.content.Context;
import android.preference.Preference;

import com.teldebex.allplay.soundstage.R;

/**
 * The single row the Devices tab shows instead of players: Wi-Fi is off, or no device was found.
 * It only shows its message and cannot be selected.
 */
public class EmptyDeviceListPreferenceView extends Preference {

    public EmptyDeviceListPreferenceView(Context context, String message) {
        super(context);
        setLayoutResource(R.layout.preference_empty_device_list);
        setTitle(message);
        setSelectable(false);
    }
}
