/*
 * Shows the terms-of-service screen and closes when its OK button is tapped. It inflates a layout
 * and styles the title with a bundled font. It loads an HTML agreement from the app assets into a
 * WebView with a transparent background.
 */
package com.teldebex.allplay.soundstage.activity;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.teldebex.allplay.soundstage.R;
import com.teldebex.allplay.soundstage.utils.Utils;


public class TermsOfServiceDialogActivity extends Activity 
{

	private Button webviewOk;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Utils.checkIsTablet(this);
				


		// The view is inflated with a null parent so it can be styled before it becomes the
		// content view.
		final View customView = LayoutInflater.from(this).inflate(R.layout.activity_start_tos, null);
		customView.setBackgroundColor(Color.TRANSPARENT);
		
		// Both fonts are read from the APK assets each time the screen is created. A missing asset
		// file makes this step throw.
		Typeface antennaBlackFont = Typeface.createFromAsset(getAssets(), "fonts/Antenna-Black.otf");
		Typeface typeFaceRegular = Typeface.createFromAsset(getAssets(), "fonts/Antenna-Regular.otf");
		
		TextView title = (TextView) customView.findViewById(R.id.tos_title);
		title.setText(R.string.tos_title);
		title.setTextColor(Color.WHITE);
		title.setTextSize(25f);
		title.setTypeface(antennaBlackFont);
		
		
		WebView webview = (WebView) customView.findViewById(R.id.tos_text);
		webview.loadUrl("file:///android_asset/allplayeula.html");
		webview.setBackgroundColor(Color.TRANSPARENT);
		
		setContentView(customView);

		// The button is found through the activity, not through customView, so this lookup must
		// stay after setContentView.
		Button ok_button = (Button) findViewById(R.id.webview_ok);
		ok_button.setTypeface(typeFaceRegular);
		ok_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

	}

}
