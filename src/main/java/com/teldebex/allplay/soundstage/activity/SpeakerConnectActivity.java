/*
 * Runs a step-by-step speaker setup guide that starts on an intro screen and then shows pairs of
 * text and picture from two parallel arrays. speakersetup_count is the shared cursor: onClick
 * shows the step at that index and moves it forward, while onKeyDown and restorePrevious step it
 * back and replay a click to redraw. A WPS yes/no question after step 3 branches into a short
 * lettered "yes" path (steps 4–5) or a numbered "no" path (steps 6–9), and both paths end by
 * opening StartActivity. The troubleshoot button opens a support page when online, or otherwise
 * starts WizardActivity for a result.
 */
package com.teldebex.allplay.soundstage.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.teldebex.allplay.soundstage.R;
import com.teldebex.allplay.soundstage.utils.Utils;

public class SpeakerConnectActivity extends Activity implements
		View.OnClickListener {
	private final String TAG=getClass().getSimpleName();
	/**
	 * Index of the next step to show, so after step i is drawn it holds i+1; 0 means the intro
	 * screen is up and no step has been shown yet.
	 */
	private int speakersetup_count = 0;
	/**
	 * Next number for the badge on the "no" path; setHeaderText shows it and then adds one.
	 */
	private int speakersetup_noindex = 0;
	private boolean yesSelected = false;
	private boolean noSelected = false;
	private final int WIZARD_CONSTANT = 1001;
	private TextView speakersetup_Text, spakersetup_index,
			speakersetup_textheader, no_devices_found_txt;
	private Button speakersetup_button_next, speakersetup_button, troubleshoot_button,
	speakersetupwps_no,speakersetupwps_yes;
	private ScrollView scrollBody;
	private ImageView speakersetup_img, monsterLogoID, imageView1;
	private LinearLayout speakersetup_bottom_layout,
			speakersetupwps_bottom_layout;
	private RelativeLayout speakertroubleshoot_bottom_layout;
	private Typeface buttonsTypeface, textTypeface;
	/**
	 * Paired by index with speakersetup_troubleshootScreens; onClick reads both with the same
	 * index, so the two arrays must keep the same length (10 now).
	 */
	private int speakersetup_troubleshootTexts[] = {
			R.string.speaker_setup_screen1, R.string.speaker_setup_screen2,
			R.string.speaker_setup_screen3, R.string.speaker_setup_screen4,
			R.string.speaker_setup_screen6, R.string.speaker_setup_screen7,
			R.string.speaker_setup_screen9, R.string.speaker_setup_screen10,
			R.string.speaker_setup_screen11, R.string.speaker_setup_screen12 };
	private int speakersetup_troubleshootScreens[] = { R.drawable.wps1,
			R.drawable.wps2, R.drawable.wps3, R.drawable.wps4,
			R.drawable.wps5, R.drawable.wps6,R.drawable.androidsetup1,R.drawable.androidsetup2,
			R.drawable.androidsetup3,R.drawable.androidsetup4};
	private ImageView backgrounBG;
	private View divider;
	/**
	 * Shared decode options for every step picture, so the sample size chosen in onCreate applies
	 * to each decode.
	 */
	private BitmapFactory.Options options = new BitmapFactory.Options();
	boolean isTablet;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_speaker_connect);
		System.out.println("020216 MORGAN 444:: Morgan");


		isTablet = Utils.checkIsTablet(this);
		// inSampleSize 2 decodes at half width and height, and 3 at a third, which keeps the step
		// bitmaps smaller in memory.
		if(isTablet)
			options.inSampleSize = 2;
		else
			options.inSampleSize = 3;


		speakersetup_button = (Button) findViewById(R.id.speakersetup_button);
		troubleshoot_button = (Button) findViewById(R.id.troubleshoot_button);
		speakersetup_button_next = (Button) findViewById(R.id.speakersetup_button_next);
		speakersetupwps_no = (Button) findViewById(R.id.speakersetupwps_no);
		speakersetupwps_yes = (Button) findViewById(R.id.speakersetupwps_yes);
		speakersetup_Text = (TextView) findViewById(R.id.speakersetup_Text);
		spakersetup_index = (TextView) findViewById(R.id.spakersetup_index);
		speakersetup_textheader = (TextView) findViewById(R.id.speakersetup_textheader);
		speakersetup_img = (ImageView) findViewById(R.id.speakersetup_img);
		imageView1 = (ImageView)findViewById(R.id.imageView1);
		monsterLogoID = (ImageView) findViewById(R.id.monsterLogoID);
		monsterLogoID.setImageResource(R.drawable.monster_logo_large);
		no_devices_found_txt = (TextView) findViewById(R.id.no_devices_text);
		no_devices_found_txt.setText(getResources().getString(R.string.dialog_devicelist_no_device_found));
		
		scrollBody = (ScrollView) findViewById(R.id.scrollBody);
		divider = findViewById(R.id.divider);

		speakertroubleshoot_bottom_layout = (RelativeLayout) findViewById(R.id.speakertroubleshoot_bottom_layout);
		speakersetup_bottom_layout = (LinearLayout) findViewById(R.id.speakersetup_bottom_layout);
		speakersetupwps_bottom_layout = (LinearLayout) findViewById(R.id.speakersetupwps_bottom_layout);
		speakertroubleshoot_bottom_layout.setVisibility(View.GONE);
		speakersetupwps_bottom_layout.setVisibility(View.GONE);

		buttonsTypeface = Typeface.createFromAsset(getAssets(),
				"fonts/Antenna-Bold.otf");
		textTypeface = Typeface.createFromAsset(getAssets(),
				"fonts/Antenna-Regular.otf");

		speakersetup_button.setTypeface(buttonsTypeface);
		troubleshoot_button.setTypeface(buttonsTypeface);
		speakersetup_button_next.setTypeface(buttonsTypeface);
		speakersetupwps_no.setTypeface(buttonsTypeface);
		speakersetupwps_yes.setTypeface(buttonsTypeface);

		speakersetup_Text.setTypeface(textTypeface);
		no_devices_found_txt.setTypeface(textTypeface);

		speakersetup_button.setOnClickListener(this);
		troubleshoot_button.setOnClickListener(this);
		speakertroubleshoot_bottom_layout.setOnClickListener(this);
		speakersetup_button_next.setOnClickListener(this);
		speakersetupwps_no.setOnClickListener(this);
		speakersetupwps_yes.setOnClickListener(this);

		// A saved count of 0 means the intro screen was showing, so there is nothing to restore
		// and the fields keep their defaults.
		if (savedInstanceState != null) {
			if (savedInstanceState.getInt("speakersetup_count") != 0) {
				speakersetup_count = savedInstanceState
						.getInt("speakersetup_count");
				speakersetup_noindex = savedInstanceState
						.getInt("speakersetup_noindex");
				yesSelected = savedInstanceState
						.getBoolean("yesSelected", false);
				noSelected = savedInstanceState.getBoolean("noSelected", false);
			}
		}
		// Rebuilds the step that was on screen before recreation, or keeps the intro when count is 0.
		restorePrevious();	
		// With a "from" extra on a fresh start the intro is skipped by clicking into step 0; after
		// recreation, restorePrevious has already rebuilt the screen.
		if(getIntent().getStringExtra("from")!=null)
		{
			if(savedInstanceState==null)
			{
				speakersetup_button.performClick();
			}
		}


	}
	private void setImageResources(){
		if(isTablet)
			imageView1.setImageResource(R.drawable.pattern_bg_land);
		else
			imageView1.setImageResource(R.drawable.pattern_bg);
	}


	/**
	 * Redraws the step before speakersetup_count by lowering it by one and replaying a click,
	 * which shows that step and raises the count again. Example: count 3 becomes 2, and the click
	 * shows step 2 and leaves the count at 3, so recreation shows the same step again.
	 */
	private void restorePrevious() {
		System.out.println("020216 MORGAN 555 ::");
		if (speakersetup_count > 0) {
			System.out.println("020216 MORGAN 666 ::");
			// Step 0 is reached through the setup button path, which also hides the intro views.
			if (speakersetup_count == 1) {
				System.out.println("020216 MORGAN 777 ::");
				speakersetup_count--;
				speakersetup_button.performClick();
			} else {
				System.out.println("020216 MORGAN 888 ::");
				speakersetup_count = speakersetup_count - 1;
				speakersetup_noindex--;
				hideData();
				// Count 4 is the first step after choosing "yes" at the WPS question, and count 5 with
				// yes the last one (after recreation), so the yes state and the layouts are kept; the
				// click flips the badge to B on that last step.
				if (speakersetup_count > 3 && (speakersetup_count < 5 || yesSelected)) {
					if (speakersetup_count == 5)
						spakersetup_index.setText("A");
				} else {
					yesSelected = false;
					// Count 5 without yes (back from the first "no" step) returns to the WPS yes/no
					// question. The click then shows step 3 and leaves count at 4.
					if (speakersetup_count == 5) {
						noSelected = false;
						speakersetup_count = 3;
						speakertroubleshoot_bottom_layout
								.setVisibility(View.GONE);
						speakersetupwps_bottom_layout
								.setVisibility(View.VISIBLE);
					} else {
						speakertroubleshoot_bottom_layout
								.setVisibility(View.VISIBLE);
						speakersetupwps_bottom_layout
								.setVisibility(View.GONE);
					}
				}
				Log.d(TAG, "speakersetup_index "
						+ speakersetup_count);
				speakertroubleshoot_bottom_layout.performClick();
			}
		} else {
			setImageResources();
		}
	}

	/**
	 * Swaps the intro views for the step views and clears the badge and header, so a replayed
	 * click starts the A/B toggle from empty and shows "A".
	 */
	private void hideData() {
		monsterLogoID.setVisibility(View.GONE);
		no_devices_found_txt.setVisibility(View.GONE);
		speakersetup_bottom_layout.setVisibility(View.GONE);
		speakertroubleshoot_bottom_layout.setVisibility(View.VISIBLE);
		speakersetup_img.setVisibility(View.VISIBLE);
		if (divider != null)	
			divider.setVisibility(View.VISIBLE);
		
		spakersetup_index.setBackgroundResource(0);
		spakersetup_index.setText("");
		speakersetup_textheader.setText("");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View v) {
		// After hideData this branch falls through to the shared block below, which shows step 0
		// and sets the count to 1.
		if (v.equals(speakersetup_button)) {
			System.out.println("020216 MORGAN 11::");
			hideData();
		} else if (v.equals(troubleshoot_button)) {

			System.out.println("020216 MORGAN 22::");
			/* Open the support page when online, otherwise run the setup wizard */
			if (Utils.isNetworkAvailable(SpeakerConnectActivity.this)) {
				startActivity(new Intent(Intent.ACTION_VIEW)
				.setData(Uri.parse(getResources().getString(R.string.support_url))));
				overridePendingTransition(R.anim.slide_in_right,
						R.anim.slide_out_left);
				return;
			} else {
				Log.d(TAG, "start wizard");
				startActivityForResult(new Intent(SpeakerConnectActivity.this,
						WizardActivity.class), WIZARD_CONSTANT);
				return;
			}
		} else if (v.equals(speakertroubleshoot_bottom_layout)
				|| v.equals(speakersetup_button_next)) {
			System.out.println("020216 MORGAN 33::");
			// Count 5 is the last step on the yes path and count 9 is the last step on the no
			// path, so the button then reads as a close button.
			if (speakersetup_count == 5
					|| speakersetup_count == speakersetup_troubleshootTexts.length - 1) {
				speakersetup_button_next.setText(getResources().getString(
						R.string.firmware_activity_close_button));
			} else if (speakersetup_count < speakersetup_troubleshootTexts.length) {
				speakersetup_button_next.setText(getResources().getString(
						R.string.tutorials_next));
			}
			// Step 3 is drawn below with the yes/no buttons in place of the next bar, so the user
			// must answer before going on.
			if (speakersetup_count == 3) {
				speakertroubleshoot_bottom_layout.setVisibility(View.GONE);
				speakersetupwps_bottom_layout.setVisibility(View.VISIBLE);
			} else if (speakersetup_count==6 && yesSelected) {
				startActivity(new Intent(SpeakerConnectActivity.this,StartActivity.class).putExtra("setup_data", true));
				finish();
				return;
			}
		} else if (v.equals(speakersetupwps_yes)) {
			yesSelected = true;
			speakertroubleshoot_bottom_layout.setVisibility(View.VISIBLE);
			speakersetupwps_bottom_layout.setVisibility(View.GONE);
		} else if (v.equals(speakersetupwps_no)) {
			noSelected = true;
			// Jumps to step 6, the first step of the no path. Together with the call in the shared
			// block, setHeaderText runs twice, so the badge shows 1 and the next number is 2.
			speakersetup_count = 6;
			speakersetup_noindex = 0;
			speakertroubleshoot_bottom_layout.setVisibility(View.VISIBLE);
			speakersetupwps_bottom_layout.setVisibility(View.GONE);
			setHeaderText();
		}

		// Shared step drawing: once the count passes the last index (10 steps), the guide is done
		// and StartActivity opens.
		if (speakersetup_count < speakersetup_troubleshootTexts.length) {
			if (noSelected) {
				setHeaderText();
			} else if (yesSelected) {
				// The yes path toggles the badge instead of counting: step 4 shows A and step 5
				// shows B.
				if (spakersetup_index.getText().equals("A"))
					spakersetup_index.setText("B");
				else
					spakersetup_index.setText("A");
				spakersetup_index
				.setBackgroundResource(R.drawable.shape_border_curve_textview);
				speakersetup_textheader.setText(getResources().getString(
						R.string.speaker_setup_screen5));
			}
			speakersetup_Text
			.setText(getResources()
					.getString(
							speakersetup_troubleshootTexts[speakersetup_count]));
			final Bitmap bitmap;
			bitmap = BitmapFactory.decodeResource(getResources(),
					speakersetup_troubleshootScreens[speakersetup_count],options);
			// The count goes up only after both arrays have been read at the old index.
			speakersetup_count += 1;
			speakersetup_img.setImageBitmap(bitmap);
		} else {
			System.out.println("020216 MORGAN 44::");
			startActivity(new Intent(SpeakerConnectActivity.this,StartActivity.class).putExtra("setup_data", true));
			finish();
		}
	}

	/**
	 * Posts the scroll so it runs after the layout pass, when getBottom gives the laid-out
	 * position of the image.
	 */
	private final void focusOnView() {
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				scrollBody.scrollTo(0, speakersetup_img.getBottom());
			}
		});
	}

	/**
	 * Writes the current number into the badge before adding one. Example: with noindex 3 the
	 * badge shows 3 and noindex becomes 4.
	 */
	private void setHeaderText() {
		spakersetup_index.setText(speakersetup_noindex + "" + "");
		spakersetup_index
		.setBackgroundResource(R.drawable.shape_border_curve_textview);
		speakersetup_textheader.setText(getResources().getString(
				R.string.speaker_setup_screen13));
		speakersetup_noindex += 1;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("speakersetup_count", speakersetup_count);
		outState.putInt("speakersetup_noindex", speakersetup_noindex);
		outState.putBoolean("noSelected", noSelected);
		outState.putBoolean("yesSelected", yesSelected);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back goes one step back by lowering the count and noindex here and again in
		// restorePrevious, then replaying a click that adds one. Example: from count 4 it ends at
		// count 3 with step 2 on screen.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Count 1 means step 0 is up. If the guide was opened with a "from" extra it closes;
			// otherwise the intro views come back and the count returns to 0.
			if (speakersetup_count == 1) {
				if(getIntent().getStringExtra("from")!=null) {
					finish();
				} else {
					monsterLogoID.setVisibility(View.VISIBLE);
					speakersetup_bottom_layout.setVisibility(View.VISIBLE);
					speakertroubleshoot_bottom_layout.setVisibility(View.GONE);
					if (divider != null)
						divider.setVisibility(View.GONE);
					speakersetup_Text.setText("");
					speakersetup_img.setVisibility(View.GONE);
					setImageResources();
					speakersetup_count -= 1;
					return true;
				}
			} else if (speakersetup_count > 0) {
				speakersetup_count = speakersetup_count - 1;
				speakersetup_noindex--;
				restorePrevious();	
			} else {
				// Count 0 is the intro screen, so back leaves the activity.
				finish(); // exit
			}
			return true;
		}
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "values are " + resultCode + " "
				+ requestCode);
		// Only a WizardActivity result with code 2002 closes this screen; any other result leaves
		// it open.
		if (requestCode == WIZARD_CONSTANT && resultCode == 2002) {
			finish();
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		return;

	}

}
