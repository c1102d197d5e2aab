package com.teldebex.allplay.soundstage.view;

import android.content.Context;
import android.content.DialogInterface;
import android.preference.DialogPreference;
import android.util.AttributeSet;

/**
 * A confirmation dialog preference that hands the pressed button (-1 OK, -2 Cancel, -3 neutral)
 * to the listener set with setOnClickListener.
 */
public class DialogLogoutPreference extends DialogPreference {

    private DialogInterface.OnClickListener mOnClickListener = null;

    public DialogLogoutPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnClickListener(DialogInterface.OnClickListener listener) {
        mOnClickListener = listener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        super.onClick(dialog, which);
        if (mOnClickListener != null)
            mOnClickListener.onClick(dialog, which);
    }
}
