/*
 * Walks the user through a three-screen firmware update guide, each screen pairing a text from
 * firmware_updates with an image from firmware_update_images, while count holds the index of the
 * next screen. buildView draws the first screen, each wizard button click draws the following one,
 * and a click at count 3 closes the activity. A background thread keeps posting CustomPreloader to
 * the UI thread to animate a spinner until preloaderFlag is cleared. count survives recreation,
 * and the back key steps backwards through the same screens.
 */
package com.teldebex.allplay.soundstage.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.teldebex.allplay.soundstage.R;
import com.teldebex.allplay.soundstage.utils.Utils;

public class FirmwareUpdateSetupActivity extends Activity implements
        View.OnClickListener {

    private ImageView preloaderID = null;

    private ImageView firmwareupdate_image = null;

    private TextView deviceName = null;

    private TextView deviceUpdate = null;

    private TextView firmwareUpdate_header = null;

    private TextView firmwareUpdate_subtext = null;

    private Button wizard_back_button = null;

    /**
     * Step index into firmware_updates and firmware_update_images; each step advances it
     * by one, and clicking at step 3 finishes the activity.
     */
    private int count = 0;

    Typeface updateHeader;

    Typeface updateTitle;

    private int[] firmware_updates = {
            R.string.downloadprocess_text1,
            R.string.downloadprocess_text2,
            R.string.downloadcompleted_text1,
            R.string.updateprocess_text1
    };

    int preloaderCount = 0;

    boolean preloaderFlag = true;

    private final int[] preloaders = {
            R.drawable.preloader_1,
            R.drawable.preloader_2,
            R.drawable.preloader_3,
            R.drawable.preloader_4,
            R.drawable.preloader_5,
            R.drawable.preloader_6,
            R.drawable.preloader_7,
            R.drawable.preloader_8,
    };

    private int[] firmware_update_images = {
            R.drawable.controlpanel1,
            R.drawable.powerconnector,
            R.drawable.monsterhandler
    };

    private BitmapFactory.Options options = new BitmapFactory.Options();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.checkIsTablet(this);
        setContentView(R.layout.firmware_update_screen);
        // Asks the decoder to subsample each step image by 3, so bitmaps are decoded smaller than
        // their source.
        options.inSampleSize = 3;
        updateHeader = Typeface.createFromAsset(getAssets(), "fonts/Antenna-Regular.otf");
        updateTitle = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");
        wizard_back_button = (Button) findViewById(R.id.wizard_back_button);
        preloaderID = (ImageView) findViewById(R.id.preloaderID);
        firmwareupdate_image = (ImageView) findViewById(R.id.firmwareupdate_image);
        deviceName = (TextView) findViewById(R.id.deviceName);
        deviceUpdate = (TextView) findViewById(R.id.deviceUpdate);
        firmwareUpdate_header = (TextView) findViewById(R.id.firmwareUpdate_header);
        firmwareUpdate_subtext = (TextView) findViewById(R.id.firmwareUpdate_subtext);
        firmwareUpdate_header.setLineSpacing(1, 1);
        firmwareUpdate_subtext.setLineSpacing(1, 1);
        firmwareUpdate_header.setTypeface(updateHeader);
        firmwareUpdate_subtext.setTypeface(updateTitle);
        wizard_back_button.setOnClickListener(this);
        // The spinner starts before any step is drawn and runs until preloaderFlag is cleared.
        setProgress();
        // A saved count names the next screen, so one less replayed through a click redraws the
        // screen that was showing; a saved 3 becomes 2 and the click shows text 3 and image 2. A
        // saved 0 or 1 takes the buildView path.
        if (savedInstanceState != null && savedInstanceState.getInt("count") != 0) {
            count = savedInstanceState.getInt("count");
            count = count - 1;
        }
        if (getIntent().getStringExtra("deviceName") != null) {
            deviceName.setText(getIntent().getStringExtra("deviceName"));
        } else {
            deviceName.setText("All Play");
        }
        deviceUpdate.setText(getResources().getString(R.string.firmware_updateinprogress_title));
        if (count == 0)
            buildView();
        else
            wizard_back_button.performClick();
    }

    /**
     * Draws the first screen from count 0: texts 0 and 1 joined by a blank line and image 0, then
     * sets count to 1.
     */
    private void buildView() {
        firmwareUpdate_subtext.setText(getResources().getString(firmware_updates[count])
                + " \n \n"
                + getResources().getString(firmware_updates[count + 1]));
        firmwareUpdate_header.setText(getResources().getString(R.string.firmware_update_text));
        setImageResources();
        count = count + 1;
    }

    /**
     * Reads firmware_update_images[count], so count must be 0 to 2 here.
     */
    private void setImageResources() {
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
                firmware_update_images[count], options);
        firmwareupdate_image.setImageBitmap(bitmap);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();
        return super.onOptionsItemSelected(item);
    }

    /**
     * From count 1 this shows text 2 and image 1 with the tutorials_next label, and from count 2
     * it shows text 3 and image 2 with the firmware_finish label; at count 3 it stops the spinner
     * and finishes.
     */
    @Override
    public void onClick(View v) {
        if (count == 2)
            wizard_back_button.setText(R.string.firmware_finish);
        else if (count == 3) {
            preloaderFlag = false;
            finish();
            return;
        } else
            wizard_back_button.setText(R.string.tutorials_next);
        if (count < firmware_updates.length - 1) {
            firmwareUpdate_subtext.setText(getResources().getString(firmware_updates[count + 1]));
            firmwareUpdate_header.setText(getResources().getString(R.string.update_state_text));
        }
        setImageResources();
        count = count + 1;
    }

    /**
     * The Handler is made on the UI thread in onCreate, so frames posted by the worker run there
     * and may touch preloaderID; one post per 200 ms gives about five frames per second.
     */
    private void setProgress() {
        final Handler handler = new Handler();
        Thread thread = new Thread() {
            @Override
            public void run() {
                // Keep cycling the preloader animation frames on the UI thread
                while (preloaderFlag) {
                    handler.postDelayed(new CustomPreloader(), 100);
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        thread.start();
    }

    /**
     * Shows the next of eight spinner frames, wrapping preloaderCount to 0 after index 7.
     */
    class CustomPreloader implements Runnable {
        @Override
        public void run() {
            if (preloaderCount == preloaders.length)
                preloaderCount = 0;
            preloaderID.setImageResource(preloaders[preloaderCount]);
            preloaderCount++;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under the key that onCreate reads back.
        outState.putInt("count", count);
    }

    @Override
    protected void onDestroy() {
        // Back at step one or a recreation ends the screen before the finish click, so the
        // preloader thread is stopped here too.
        preloaderFlag = false;
        super.onDestroy();
    }

    /**
     * Back moves one screen back: count 3 is set to 1 and replayed by a click to redraw the second
     * screen, count 2 rebuilds the first, and otherwise the activity finishes. Other keys return
     * false so the system handles them.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = true;
        Log.d("onkeydown ", "on key down" + count);
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (count > 2 && count < firmware_updates.length) {
                count = 1;
                wizard_back_button.performClick();
            } else if (count == 2) {
                count = 0;
                buildView();
            } else
                finish();
        } else {
            handled = false;
        }
        return handled;
    }
}
