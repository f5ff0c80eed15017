/*
 * Thin wrappers around android.util.Log, all gated by the static LOG_SWITCH flag; when it is
 * false, nothing is logged or sent. my_error reports a message remotely instead of writing it to
 * logcat.
 */
package com.veldatia.tsridiopen.common;

import android.util.Log;

import com.veldatia.tsridiopen.webapi.Webapi;

import org.json.JSONException;
import org.json.JSONObject;

public class NSLog {
    /**
     * Public and mutable, so any code can switch all logging on or off at run time.
     */
    public static boolean LOG_SWITCH = true;

    public static void d(String thislog){
        if(LOG_SWITCH && thislog != null) {
            Log.d("NSLog", thislog);
        }
    }

    public static void my_error(String error) {
        if (LOG_SWITCH && error != null) {
            try {
                // Builds {"message": error, "from": "2"} and passes it as a string to
                // Webapi.SetErrorMessage; any failure there is swallowed.
                JSONObject re_json = new JSONObject();
                try {
                    re_json.put("message", error);
                    re_json.put("from", "2");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Webapi.SetErrorMessage(re_json.toString());
            } catch (Exception e) {
                e.toString();
            }
        }
    }

    public static void d(String p_tag, String thislog){
        if(LOG_SWITCH && thislog != null) {
            Log.d(p_tag, thislog);
        }
    }

    public static void d(String p_tag, String p_format, Object... p_datas) {
        if (LOG_SWITCH && p_format != null) {
            // String.format runs only when arguments are given, so a message containing '%' and no
            // arguments is logged as written.
            String x_log = p_datas.length > 0 ? String.format(p_format, p_datas) : p_format;
            Log.d(p_tag, x_log);
        }
    }

    public static void e(String p_tag, String thislog){
        if(LOG_SWITCH && thislog != null) {
            Log.e(p_tag, thislog);
        }
    }

    public static void i(String p_tag, String thislog){
        if(LOG_SWITCH && thislog != null) {
            Log.i(p_tag, thislog);
        }
    }

    public static void v(String p_tag, String thislog){
        if(LOG_SWITCH && thislog != null) {
            Log.v(p_tag, thislog);
        }
    }


    /**
     * Despite the d name, it logs at error level: first the exception and message, then each stack
     * frame on its own line.
     */
    public static void d(String p_tag, String message, Exception ex) {
        if(LOG_SWITCH) {
            Log.e(p_tag, ex.toString() + ":  [" + message + "]");
            StackTraceElement[] stacks = ex.getStackTrace();
            for (StackTraceElement item : stacks) {
                Log.e(p_tag, "        at\t " + item.toString());
            }
        }
    }
}
