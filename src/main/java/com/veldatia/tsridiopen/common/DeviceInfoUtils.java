/*
 * Collects device and app details from the DataInfo singleton into one JSONObject and returns it
 * as its string form, with keys brand, model, systemVersion, language, appVersion, installDate and
 * phoneSign.
 */
package com.veldatia.tsridiopen.common;

import android.content.Context;

import com.veldatia.tsridiopen.data.DataInfo;

import org.json.JSONObject;

public class DeviceInfoUtils {

    /**
     * 设备与应用信息，JSON 字符串
     */
    public static String getDeviceAllInfo(Context context) {
        DataInfo dataInfo = DataInfo.getInstance();
        JSONObject info = new JSONObject();
        try {
            info.put("brand", dataInfo.getDeviceBrand());
            info.put("model", dataInfo.getSystemModel());
            info.put("systemVersion", dataInfo.getSystemVersion());
            info.put("language", dataInfo.getSystemLanguage());
            info.put("appVersion", dataInfo.getAppVersionName());
            info.put("installDate", dataInfo.getAppInstallDate());
            info.put("phoneSign", dataInfo.getPhoneSign());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return info.toString();
    }
}
