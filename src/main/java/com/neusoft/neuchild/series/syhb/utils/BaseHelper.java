/*
 * Shows an alert dialog with an icon, a title, a message and one OK button.
 */
package com.neusoft.neuchild.series.syhb.utils;

import android.app.AlertDialog;
import android.content.Context;

/**
 * A plain message dialog with an OK button.
 */
public class BaseHelper {

    /**
     * The null listener means OK simply dismisses the dialog.
     */
    public static void showDialog(Context context, String title, String message, int icon) {
        new AlertDialog.Builder(context).setIcon(icon).setTitle(title).setMessage(message)
                .setPositiveButton(android.R.string.ok, null).show();
    }
}
