/*
 * Singleton that wraps one private SharedPreferences file, "data_info", to store strings, JSON
 * objects and pay orders, and that looks up device and app information. initContext must be called
 * first, because every lookup reads mContext. Each write commits synchronously and then notifies
 * registered Observers with no argument. Pay orders are stored as Gson JSON under google_pay_order
 * plus the order number. The class also keeps shared static fields such as extension lists and the
 * search key.
 */
package com.veldatia.tsridiopen.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.veldatia.tsridiopen.pay.payDataInfo;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Observable;
import java.util.UUID;

import org.json.JSONObject;

public class DataInfo extends Observable {
    private Context mContext;
    private static final DataInfo instance = new DataInfo();
    public static final String data_doMain = "app_domain_url";
    public static final String data_key_update = "update_";
    public static final String data_key_permiss = "refusePermiss";
    public static boolean isNeedUpdateVersion = true;

    public static final String google_pay_order = "google_pay_order_";
    public static final String google_pay_result = "google_pay_result";


    public static final String um_install_key_friendID = "recommendCode";

    private String TagName = "data_info";

    public void initContext(Context mcontext)
    {
        mContext = mcontext;
    }

    public static DataInfo getInstance() {
        return instance;
    }

    private SharedPreferences getSharedPreferences() {
        return mContext.getSharedPreferences(TagName, Context.MODE_PRIVATE);
    }

    /**
     * Any exception, such as a null mContext before initContext, returns "", the same as a missing
     * key.
     */
    public String getData(String key) {
        try{
            SharedPreferences info = mContext.getSharedPreferences(TagName,
                    Context.MODE_PRIVATE);
            return info.getString(key, "");
        }
        catch (Exception ee)
        {
            return "";
        }
    }

    public void setData(String key,String value) {
        SharedPreferences prefs = getSharedPreferences();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        // commit writes before observers are told, so an observer that reads the value back sees
        // the new one.
        editor.commit();
        DataInfoChanged();
    }

    public void clearData() {
        SharedPreferences prefs = getSharedPreferences();
        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        editor.commit();
        DataInfoChanged();
    }

    public payDataInfo getGooglePayOrder(String orderNo)
    {
        // Stays null when no entry is stored, because Gson parses "" to null; parse errors are
        // swallowed and also give null.
        payDataInfo dInfo = null;
        try {
            String data_google_pay_order = getSharedPreferences().getString(google_pay_order + orderNo, "");
            Gson gson = new Gson();
            dInfo = gson.fromJson(data_google_pay_order, payDataInfo.class);
        }
        catch (Exception ee)
        {
        }

        return dInfo;
    }

    public void setGooglePayOrder(String orderNo,payDataInfo dInfo) {
        SharedPreferences prefs = getSharedPreferences();
        SharedPreferences.Editor editor = prefs.edit();

        Gson gson = new Gson();
        //转换成json数据，再保存
        String strJson = gson.toJson(dInfo);

        // The storage key is the prefix plus the order number, for example "google_pay_order_" +
        // "123".
        editor.putString(google_pay_order + orderNo, strJson);
        editor.commit();
        DataInfoChanged();

    }

    public void RemoveGooglePayOrder(String orderNo) {
        try {
            SharedPreferences prefs = getSharedPreferences();
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove(google_pay_order + orderNo);
            editor.commit();
            DataInfoChanged();
        }
        catch (Exception eex)
        {}
    }


    public JSONObject getJsonData(String key) {
        // A missing key makes new JSONObject("") throw, so callers get this empty object instead
        // of null.
        JSONObject msgObject = new JSONObject();

        try{
            SharedPreferences info = mContext.getSharedPreferences(TagName,Context.MODE_PRIVATE);
            if(info == null)
            {
                return msgObject;
            }
            String jsonText = info.getString(key,"");
            msgObject = new JSONObject(jsonText);
        }
        catch (Exception ex)
        {
        }

        return msgObject;
    }

    public void setJsonData(String key,JSONObject newjson) {

        SharedPreferences prefs = getSharedPreferences();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, newjson.toString());
        editor.commit();
        DataInfoChanged();
    }

    /**
     * Observable delivers a notification only when the changed flag is set, and notifyObservers
     * clears it again.
     */
    private void DataInfoChanged() {
        setChanged();
        notifyObservers();
    }


    public String getAppVersionName() {
        String version = "";
        try {
            PackageInfo pi = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            version = pi.versionName;
            if (TextUtils.isEmpty(version)) {
                return "";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return version;
    }


    public String getAppInstallDate() {
        String installDate = "";
        try {
            PackageInfo pi = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);

            long firstInstallTime = pi.firstInstallTime;

            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // Formats firstInstallTime, in milliseconds since the epoch, in the device's default
            // time zone.
            installDate = simpleDateFormat.format(firstInstallTime);

            if (TextUtils.isEmpty(installDate)) {
                return "";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return installDate;
    }

    /**
     * Builds "a" followed by a source tag and a value: "imei" plus the IMEI, else "sn" plus the
     * SIM serial, else "id" plus the stored UUID. Only the exception path reaches the final
     * replaceAll, so the earlier returns keep any dashes.
     */
    public String getPhoneSign()
    {
        StringBuilder sg = new StringBuilder();
        sg.append("a");
        try {
            TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);

            String imei = telephonyManager.getDeviceId();
            if (!TextUtils.isEmpty(imei)) {
                sg.append("imei");
                sg.append(imei);
                return sg.toString();
            }

            String sn = telephonyManager.getSimSerialNumber();
            if (!TextUtils.isEmpty(sn)) {
                sg.append("sn");
                sg.append(sn);
                return sg.toString();
            }

            String id = getUUID();
            if (!TextUtils.isEmpty(id)) {
                sg.append("id");
                sg.append(id);
                return sg.toString();
            }
        }catch (Exception e) {
            e.printStackTrace();
            sg.append("id");
            sg.append(getUUID());
        }
        return sg.toString().replaceAll("-", "");
    }

    /**
     * Generated once and saved under "uuid", so it stays the same until clearData wipes the store;
     * saving it also notifies observers.
     */
    public String getUUID() {
        String uuidstr = getData("uuid");
        if (TextUtils.isEmpty(uuidstr)) {
            uuidstr = UUID.randomUUID().toString();
            setData("uuid", uuidstr);
        }
        return uuidstr;
    }

    public String getSystemLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public Locale[] getSystemLanguageList() {
        return Locale.getAvailableLocales();
    }

    public String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }

    public String getSystemModel() {
        return Build.MODEL;
    }

    public String getDeviceBrand() {
        return Build.BRAND;
    }

    public static String actionViewStr = "";
    public static String actionSourceUrl = "";

    public static String[] FileTypeList = {

    };


    public static String[] AssemblyExtList = {

    };


    /**
     * Both patterns are kept as literal strings here, one of them with a ".*" suffix.
     */
    public static String[] PartExtList = {
            ".prt.*",
            ".prt"
    };

    public static String[] DrawingExtList = {

    };


    public static String[] blackExt = {

    };


    public static String[] showADpageTitle = {

    };

    public static String chooseFileType = "";

    public static String SDCARD_PATH = "";

    public static String searchKey = "";



}
