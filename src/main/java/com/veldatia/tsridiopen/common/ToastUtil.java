/*
 * Shows long-duration toasts centred on screen from either text or a string resource id, and looks
 * up resource strings by id.
 */
package com.veldatia.tsridiopen.common;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

public class ToastUtil {
    public static void show(Context context, String info){
        // The toast is created without text and filled by setText, so one creation path serves
        // both the text and the resource-id overloads.
        Toast toast = Toast.makeText(context, null, Toast.LENGTH_LONG);
        toast.setText(info);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    public static void show(Context context, int info){
        Toast toast = Toast.makeText(context, null, Toast.LENGTH_LONG);
        toast.setText(info);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    public static String getRstringValue(Context context, int info){
        return context.getString(info);
    }
}
