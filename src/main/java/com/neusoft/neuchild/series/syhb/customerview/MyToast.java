/*
 * Shows a centered toast whose text sits in a custom inflated layout, taking the text either from
 * a string resource or from a plain string.
 */
package com.neusoft.neuchild.series.syhb.customerview;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.neusoft.neuchild.series.syhb.R;

/**
 * 自定义toast
 * 
 */
public class MyToast {

    /**
     * Resolves the resource id to text and delegates, so both overloads share one layout; duration
     * is passed to Toast unchanged.
     */
    public static void toast(Context context, int toastRes, int duration) {
        String str = context.getResources().getString(toastRes);
        toast(context, str, duration);
    }

    // 自定义toast
    public static void toast(Context context, String str, int duration) {

        Toast toast = new Toast(context);
        toast.setGravity(Gravity.CENTER, 0, 0);
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated with a null root because the toast, not a parent view, hosts it.
        View view = inflater.inflate(R.layout.toast_custom, null);
        TextView tv = (TextView) view.findViewById(R.id.tv_toast);
        tv.setText(str);
        toast.setView(view);
        toast.setDuration(duration);
        toast.show();
    }
}
