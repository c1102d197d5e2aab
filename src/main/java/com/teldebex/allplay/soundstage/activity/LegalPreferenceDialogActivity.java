/*
 * Shows the legal notice as a dialog over an otherwise empty activity. A white inflated view with
 * a black Roboto title and message sits inside an AlertDialog that cannot be cancelled, so only
 * its OK button closes it, and that button also finishes the activity. After showing, the dialog
 * window takes its layout parameters from the application and gets a transparent background.
 */
package com.teldebex.allplay.soundstage.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.TextView;

import com.teldebex.allplay.soundstage.R;
import com.teldebex.allplay.soundstage.app.AllPlayApplication;
import com.teldebex.allplay.soundstage.utils.Utils;

public class LegalPreferenceDialogActivity extends Activity{
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Utils.checkIsTablet(this);
        LayoutInflater factory = LayoutInflater.from(this);
        // Inflated without a parent, so the layout root's own layout attributes are not applied.
        View customView = factory.inflate(R.layout.activity_legal_preference, null);
        customView.setBackgroundColor(Color.WHITE);
        Typeface robotoRegularFont = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");
        TextView title = (TextView) customView.findViewById(R.id.legal_preference_title);
        title.setText(R.string.preference_legal_title);
        title.setTextColor(Color.BLACK);
        title.setTypeface(robotoRegularFont);
        TextView text = (TextView) customView.findViewById(R.id.legal_preference_text);
        text.setText(R.string.preference_legal_message);
        text.setTextColor(Color.BLACK);
        text.setTypeface(robotoRegularFont);
		AlertDialog customDialog = new AlertDialog.Builder(this)
		.setView(customView)
		.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
		}
		}).create();
		customDialog.setCancelable(false);
		customDialog.show();
		// These attributes are set on the dialog's window after show() and replace its layout
		// parameters with the ones the application supplies.
		AllPlayApplication application = (AllPlayApplication) getApplicationContext();
   		LayoutParams dialogLayoutParams = application.getDialogLayoutParams();
   		customDialog.getWindow().setAttributes(dialogLayoutParams);
   		customDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));		
		
	}
}
