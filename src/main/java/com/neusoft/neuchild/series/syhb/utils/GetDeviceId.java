/*
 * Builds a device identifier by joining the secure Android id with six Build fields and hashing
 * the result with MD5.
 */
package com.neusoft.neuchild.series.syhb.utils;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.security.MessageDigest;

/**
 * An id for this device, made from the Android id and the build's fields.
 */
public class GetDeviceId {
    private final Context mContext;

    public GetDeviceId(Context context) {
        mContext = context;
    }

    public String getCombinedId() {
        String androidId = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        String combined = androidId + Build.BOARD + Build.BRAND + Build.DEVICE + Build.MANUFACTURER + Build.MODEL
                + Build.PRODUCT;
        try {
            StringBuilder sb = new StringBuilder();
            // Each of the 16 digest bytes becomes two lowercase hex digits, giving a 32-character
            // id. A null Android id joins as the text "null".
            for (byte b : MessageDigest.getInstance("MD5").digest(combined.getBytes("UTF-8"))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            // If hashing fails, the raw joined string is returned unhashed.
            return combined;
        }
    }
}
