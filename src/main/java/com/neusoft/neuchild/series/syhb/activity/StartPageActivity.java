/*
 * Launcher screen: records the display size, sets up the background loader for the device type,
 * prepares application data and an external storage folder, then opens the main page after a
 * two-second delay and finishes. The launcher bitmap is loaded in onStart and released in onStop.
 * Pending messages are removed in onDestroy so the delayed jump cannot fire after the page is
 * gone.
 */
package com.neusoft.neuchild.series.syhb.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.widget.RelativeLayout;

import com.neusoft.neuchild.series.syhb.R;
import com.neusoft.neuchild.series.syhb.utils.BackgroundLoader;
import com.neusoft.neuchild.series.syhb.utils.Utils;

import java.io.File;
import java.io.IOException;

public class StartPageActivity extends Activity {
    /**
     * Delay in milliseconds before the handler opens MainActivity.
     */
    private static final int ANIM_DISPLAY_TIME = 2000;
    private RelativeLayout relative_start_bg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs before setContentView so Utils and the background loader know the screen size and
        // device type first.
        initDeviceSize();
        setContentView(R.layout.activity_start_page);

        // Load and initialize data
        if (((MainApplication) getApplication()).isNeedUpdate()) {
            ((MainApplication) getApplication()).initData();
        } else {
            ((MainApplication) getApplication()).setIsNeedUpdate(true);
        }

        // initView starts the delay timer, so the two seconds count from after the data step
        // above.
        initView();

        // Create data storage directories
        String folderPath = Environment.getExternalStorageDirectory()
                .getPath() + "/NeuChild_Series_SWK";
        File folder = new File(folderPath);
        // .nomedia is used to exclude media files from third tools
        try {
            // Every branch tries to end with a .nomedia file in the folder; when mkdir fails the
            // file is still attempted, and an IOException from any branch is printed while the
            // launch goes on.
            if (!folder.exists()) {
                if (folder.mkdir()) {
                    String filePath = folderPath + "/.nomedia";
                    File file = new File(filePath);
                    file.createNewFile();
                } else {
                    String filePath = folderPath + "/.nomedia";
                    File file = new File(filePath);
                    if (!file.exists()) {
                        file.createNewFile();
                    }
                }
            } else {
                // create .nomedia if it is deleted
                String filePath = folderPath + "/.nomedia";
                File file = new File(filePath);
                if (!file.exists()) {
                    file.createNewFile();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @SuppressWarnings("deprecation")
    private void initDeviceSize() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        // widthPixels and heightPixels are the display size in the current orientation, kept in
        // Utils for other code to read.
        Utils.setDeviceWidth(dm.widthPixels);
        Utils.setDeviceHeight(dm.heightPixels);

        BackgroundLoader.getInstance().initBackgroundLoader(Utils.isTablet(getApplicationContext()),
                Utils.getDeviceType());
    }

    @SuppressLint("NewApi")
    private void initView() {
        relative_start_bg = (RelativeLayout) findViewById(R.id.relative_start_bg);
        // Go on to the main page once the launcher page has been shown
        mHandler.sendEmptyMessageDelayed(0, ANIM_DISPLAY_TIME);
    }

    @SuppressLint("HandlerLeak")
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Any message, whatever its code, opens MainActivity and finishes this page, so Back
            // does not return to the launcher.
            Intent intent = new Intent(StartPageActivity.this, MainActivity.class);
            startActivity(intent);
            finish();
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        // Loaded each time the page becomes visible; paired with the release in onStop.
        BackgroundLoader.getInstance().loadLauncherBitmap(getApplicationContext(), relative_start_bg);
    }

    @Override
    protected void onDestroy() {
        // A launcher left before its delay ends does not open the main page.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @SuppressLint("NewApi")
    @Override
    protected void onStop() {
        super.onStop();
        // The view drops its background before the loader releases the bitmap, so the view no
        // longer holds it.
        relative_start_bg.setBackground(null);
        BackgroundLoader.getInstance().releaseLauncherBitmap();
    }
}
