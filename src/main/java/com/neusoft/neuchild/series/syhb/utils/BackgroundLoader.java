/*
 * Decodes the large background images from the assets' backgrounds folder and sets them as view
 * backgrounds. A single shared instance carries the tablet flag and device type, which are set by
 * initBackgroundLoader and read by every later load. Only the launcher bitmap is kept in a field,
 * so it can be recycled later. Bitmaps given to shelf pages are left to their views.
 */
package com.neusoft.neuchild.series.syhb.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Loads the big background pictures of the splash and the shelf pages from assets/backgrounds,
 * at half size on phones, and frees the splash's when it is no longer shown.
 */
public class BackgroundLoader {
    private static final String TAG = "BackgroundLoader";
    private static final String FOLDER = "backgrounds/";
    /**
     * Created eagerly when the class loads. getInstance always returns this same object.
     */
    private static final BackgroundLoader sInstance = new BackgroundLoader();

    /**
     * Stays false until initBackgroundLoader is called, so any earlier load decodes at half size.
     */
    private boolean mIsTablet;
    private int mDeviceType;
    private Bitmap mLauncherBitmap;

    private BackgroundLoader() {
    }

    public static BackgroundLoader getInstance() {
        return sInstance;
    }

    public void initBackgroundLoader(boolean isTablet, int deviceType) {
        mIsTablet = isTablet;
        mDeviceType = deviceType;
    }

    /** Gives page N of the list the background page_N+1.png. */
    public void loadMainBitmap(Context context, List<View> pages) {
        // Position i gets page_(i+1).png, so pages.get(0) receives page_1.png. A null view, or a
        // file that cannot be opened or decoded, leaves that page's background unchanged.
        for (int i = 0; i < pages.size(); i++) {
            Bitmap bitmap = load(context, "page_" + (i + 1) + ".png");
            if (bitmap != null && pages.get(i) != null) {
                pages.get(i).setBackground(new BitmapDrawable(context.getResources(), bitmap));
            }
        }
    }

    public void loadLauncherBitmap(Context context, View view) {
        // Any launcher bitmap from an earlier call is recycled first, so at most one is held.
        releaseLauncherBitmap();
        mLauncherBitmap = load(context, "launcher.png");
        if (mLauncherBitmap != null) {
            view.setBackground(new BitmapDrawable(context.getResources(), mLauncherBitmap));
        }
    }

    public void releaseLauncherBitmap() {
        if (mLauncherBitmap != null) {
            // Recycling frees the pixels while a view may still draw them. Call this only once the
            // launcher view no longer shows this background.
            mLauncherBitmap.recycle();
            mLauncherBitmap = null;
        }
    }

    private Bitmap load(Context context, String name) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A sample size of 2 halves both sides, so a 2048x1536 picture decodes to 1024x768 (a
        // quarter of the memory). Tablets get full size.
        options.inSampleSize = mIsTablet ? 1 : 2;
        try {
            InputStream in = context.getAssets().open(FOLDER + name);
            try {
                return BitmapFactory.decodeStream(in, null, options);
            } finally {
                // The stream is closed even when decoding throws.
                in.close();
            }
        } catch (IOException e) {
            // Only a failure to open or read the asset lands here. A file that exists but does not
            // decode makes decodeStream return null with no log.
            Log.e(TAG, "no background " + name + " for device type " + mDeviceType);
            return null;
        }
    }
}
