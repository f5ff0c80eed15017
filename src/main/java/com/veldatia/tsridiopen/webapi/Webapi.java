/*
 * Wraps the app's server endpoints as static calls. Each call builds a request, attaches an
 * OnDataFinishedListener to a new WebapiOperTask and parses the JSON reply inside that listener.
 * Most replies share one envelope: a missing "status" object or a status code of "1" counts as
 * success, and the payload sits under "data". Results reach callers only through CallBack.done or
 * UpdateCallBack.result, with false plus "error" or a code on failure. createHttpGetUrl builds
 * query strings for the GET calls, and checkHasRefuseUpdateNow reads stored timestamps from
 * DataInfo to decide whether an optional update is reported.
 */
package com.veldatia.tsridiopen.webapi;

import android.content.Context;
import android.util.Log;

import com.veldatia.tsridiopen.common.DateUtils;
import com.veldatia.tsridiopen.common.NSLog;
import com.veldatia.tsridiopen.common.ToastUtil;
import com.veldatia.tsridiopen.common.Utils;
import com.veldatia.tsridiopen.data.ConfigInfo;
import com.veldatia.tsridiopen.data.DataInfo;
import com.veldatia.tsridiopen.http.CallBack;
import com.veldatia.tsridiopen.http.OnDataFinishedListener;
import com.veldatia.tsridiopen.http.UpdateCallBack;
import com.veldatia.tsridiopen.http.WebapiOperTask;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class Webapi {

    /**
     * Asks the page-info endpoint for a source URL for the given type and data kind. callBack.done
     * gets true and the URL string only when data.sourceURL exists and is non-empty; otherwise it
     * gets false and "error".
     */
    public static void GetPageInfo(String type, String dataType, final CallBack callBack) {
        try {
            ConcurrentHashMap<String, String> values = new ConcurrentHashMap<>();
            // "from" is sent as "2" here and in GetVersionInfo. The pairs become query parameters
            // through createHttpGetUrl.
            values.put("from", "2");
            values.put("type", type);
            values.put("data", dataType);

            String WordOper = "get";
            String URL = ConfigInfo.URL_GetPageInfo;
            WebapiOperTask myTask = new WebapiOperTask();
            // The listener is attached before execute so that the reply is delivered to it.
            myTask.AddListenDataFinished(new OnDataFinishedListener() {
                @Override
                public void onDataSuccessfully(String result) {
                    try {
                        Log.d("Tztlog", result);
                        JSONObject jsonObj = new JSONObject(result);
                        // Success test: there is no "status" at all, or status.code equals "1".
                        // Any other code goes to the else branch, which logs status.msg; if msg is
                        // absent, that getString throws and the catch reports failure.
                        if (!jsonObj.has("status") || jsonObj.getJSONObject("status").getString("code").equals("1")) {
                            if (jsonObj.has("data"))
                            {
                                JSONObject dataObj = jsonObj.getJSONObject("data");
                                if (dataObj.has("sourceURL"))
                                {
                                    String sourceURL = "";
                                    if (dataObj.has("sourceURL"))
                                        sourceURL = dataObj.getString("sourceURL");
                                    // An empty string counts as failure, so a reply of
                                    // {"data":{"sourceURL":""}} ends in done(false, "error").
                                    if (!sourceURL.isEmpty()) {
                                        callBack.done(true, sourceURL);
                                        return;
                                    }
                                }
                                onFail();
                                return;
                            }

                        } else {
                            NSLog.my_error("URL_GetPageInfo error：" + jsonObj.getJSONObject("status").getString("msg"));
                            onFail();
                            return;
                        }
                        // Reached when the envelope succeeds but has no "data", so that case still
                        // reports failure to the caller.
                        onFail();
                    } catch (Exception ex) {
                        onFail();
                    }
                }

                @Override
                public void onDataFailed() {
                    NSLog.my_error("URL_GetPageInfo error：访问服务器接口失败");
                    onFail();
                }

                // Shared failure report: parse errors, a bad status and a network failure all
                // reach the caller as done(false, "error").
                private void onFail() {
                    callBack.done(false, "error");
                }
            });

            // Example: values {from=2, type=t, data=d} yield the endpoint URL, then "?", then the
            // pairs joined by "&" in the map's iteration order.
            String url = createHttpGetUrl(URL, values);
            Log.d("Tztlog", "_url=" + url);
            myTask.execute(WordOper, url);

        } catch (Exception ex) {
            // Only errors raised while building or starting the request land here. They are
            // printed, and the callback is not invoked.
            ex.printStackTrace();
        }
    }

    /**
     * Requests upload credentials for a path type. On success, callBack.done receives the "data"
     * JSONObject itself rather than a string.
     */
    public static void GetUploadToken(String type, final CallBack callBack) {
        try {
            String WordOper = "get";
            String URL = ConfigInfo.URL_GetOssToken;

            WebapiOperTask myTask = new WebapiOperTask();
            myTask.AddListenDataFinished(new OnDataFinishedListener() {
                @Override
                public void onDataSuccessfully(String result) {
                    try {
                        JSONObject jsonObj = new JSONObject(result);
                        if (!jsonObj.has("status") || jsonObj.getJSONObject("status").getString("code").equals("1")) {
                            if (jsonObj.has("data")) {
                                JSONObject dataObj = jsonObj.getJSONObject("data");

                                callBack.done(true, dataObj);
                                return;
                            }
                        } else {
                            NSLog.my_error("GetUploadToken error：" + jsonObj.getJSONObject("status").getString("msg"));
                            onFail();
                            return;
                        }
                        onFail();
                    } catch (Exception ex) {
                        onFail();
                    }
                }

                @Override
                public void onDataFailed() {
                    NSLog.my_error("GetUploadToken error：访问服务器接口失败");
                    onFail();
                }

                private void onFail() {
                    callBack.done(false, "error");
                }
            });
            // The type is appended as pathType directly rather than through createHttpGetUrl, so
            // it skips the space replacement done there.
            myTask.execute(WordOper, URL + "?pathType=" + type);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Compares the server's version record with the installed version name and reports through
     * updateCallBack.result(forced, link, message, "V"+version). A link is reported only when
     * compareVersion(installed, androidUnneedUpdateVersion) returns -1 and a download URL or link
     * is present. The other successful-envelope paths end in result(false, null, "", "").
     */
    public static void GetVersionInfo(final Context mContext, final UpdateCallBack updateCallBack) {
        try {
            ConcurrentHashMap<String, String> values = new ConcurrentHashMap<>();
            values.put("from", "2");

            String WordOper = "get";
            String URL = ConfigInfo.URL_GetVersionInfo;
            WebapiOperTask myTask = new WebapiOperTask();
            myTask.AddListenDataFinished(new OnDataFinishedListener() {
                @Override
                public void onDataSuccessfully(String result) {
                    try {
                        Log.d("tztLog", "GetVersionInfo result=" + result);
                        JSONObject jsonObj = new JSONObject(result);
                        // needResult marks a forced update. It stays false unless the installed
                        // version compares as -1 or 0 against androidNeedUpdateVersion.
                        boolean needResult = false;
                        String downloadURL = "";
                        String downloadLink = "";
                        String contentMsg = "";
                        String update_Version = "";
                        if (!jsonObj.has("status") || jsonObj.getJSONObject("status").getString("code").equals("1")) {
                            if (jsonObj.has("data"))
                            {
                                JSONObject dataObj = jsonObj.getJSONObject("data");
                                if (dataObj.has("androidUnneedUpdateVersion"))
                                {
                                    String androidUnneedVersion = "";
                                    String androidNeedVersion = "";

                                    if (dataObj.has("androidNeedUpdateVersion")) {
                                        androidNeedVersion = dataObj.getString("androidNeedUpdateVersion");
                                    }
                                    if (dataObj.has("androidUnneedUpdateVersion")) {
                                        androidUnneedVersion = dataObj.getString("androidUnneedUpdateVersion");
                                    }

                                    // An unneeded-version value equal to the text "null" skips the
                                    // whole check and falls through to the final no-update result.
                                    if (androidUnneedVersion == null || "null".equals(androidUnneedVersion)) {

                                    } else {
                                        // Both sides are lowercased before comparison, so letter
                                        // case in a version suffix does not affect the result.
                                        if (Utils.compareVersion(Utils.getVersionName(mContext).toLowerCase(), androidUnneedVersion.toLowerCase()) == -1) {
                                            if (dataObj.has("downloadURL")) {
                                                downloadURL = dataObj.getString("downloadURL");
                                            }

                                            if (dataObj.has("download_Link")) {
                                                downloadLink = dataObj.getString("download_Link");
                                            }
                                            // Example: if compareVersion returns 0 against
                                            // androidNeedUpdateVersion, the update is still
                                            // forced, so an installed version equal to the
                                            // required one gets needResult true.
                                            if (Utils.compareVersion(Utils.getVersionName(mContext).toLowerCase(), androidNeedVersion.toLowerCase()) == -1
                                                    || Utils.compareVersion(Utils.getVersionName(mContext).toLowerCase(), androidNeedVersion.toLowerCase()) == 0) {
                                                needResult = true;
                                            }
                                            // Only optional updates can be suppressed. When
                                            // checkHasRefuseUpdateNow returns true for "V"+version
                                            // (key "update_V2.1" for version "2.1"), the caller
                                            // gets result(false, null, "", "") and no link.
                                            if (!needResult)
                                            {
                                                if (checkHasRefuseUpdateNow("V" + androidUnneedVersion)) {
                                                    updateCallBack.result(false, null, "", "");
                                                    return;
                                                }
                                            }
                                            update_Version = androidUnneedVersion;
                                            if (dataObj.has("content")) {
                                                contentMsg = dataObj.getString("content");
                                            }

                                            // Turns literal backslash-n sequences in the server
                                            // text into real line breaks; for example,
                                            // "Fixes\\nSpeed" becomes two lines.
                                            contentMsg = contentMsg.replace("\\n", "\n");
                                            // downloadURL takes priority over download_Link. If
                                            // both are empty, the flow drops to the final
                                            // no-update result.
                                            if (!downloadURL.isEmpty()) {
                                                updateCallBack.result(needResult, downloadURL, contentMsg, "V" + update_Version);
                                                return;
                                            } else if (!downloadLink.isEmpty()) {
                                                updateCallBack.result(needResult, downloadLink, contentMsg, "V" + update_Version);
                                                return;
                                            }
                                        }
                                    }
                                }
                            }
                        } else {
                            // A non-"1" status logs and toasts the whole reply before reporting no
                            // update.
                            NSLog.my_error("GetVersionInfo error：" + jsonObj);
                            ToastUtil.show(mContext, "GetVersionInfo error：" + jsonObj);
                            updateCallBack.result(false, null, "", "");
                            return;
                        }

                        updateCallBack.result(false, null, "", "");
                    } catch (Exception ex) {
                        onFail();
                    }
                }

                @Override
                public void onDataFailed() {
                    NSLog.my_error("GetVersionInfo error");
                    onFail();
                }

                // The third argument "error" separates exceptions and network failure from a plain
                // no-update result, which passes "".
                private void onFail() {
                    updateCallBack.result(false, null, "error", "");
                }
            });

            String url = createHttpGetUrl(URL, values);
            myTask.execute(WordOper, url);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Posts messageInfo to the error-log endpoint. Replies are only written to the log, and
     * nothing is reported back to the caller.
     */
    public static void SetErrorMessage(String messageInfo) {
        try {
            String WordOper = "post"; // 提交数据
            String URL = ConfigInfo.URL_ErrorLog;
            WebapiOperTask myTask = new WebapiOperTask();
            myTask.AddListenDataFinished(new OnDataFinishedListener() {
                @Override
                public void onDataSuccessfully(String result) {
                    Log.d("SetErrorMessage", "onDataSuccessfully: ");
                }

                @Override
                public void onDataFailed() {
                    Log.d("SetErrorMessage", "onDataFailed: ");
                }

                private void onFail() {
                }
            });
            // The message travels as the third execute argument, alongside the "post" operation
            // and the endpoint.
            myTask.execute(WordOper, URL, messageInfo);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Builds the key "update_" + updateVersion, for example "update_V2.1", and reads it from
     * DataInfo. An empty stored value gives false; otherwise the result is whatever
     * DateUtils.isDateBiggerDays returns for that stored time and 7.
     */
    public static boolean checkHasRefuseUpdateNow(String updateVersion) {
        String update_SaveTime = DataInfo.getInstance().getData("update_" + updateVersion);
        if (update_SaveTime.isEmpty()) {
            return false;
        } else {
            if (DateUtils.isDateBiggerDays(update_SaveTime, 7)) //7天时间有更新提醒
            {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Fetches a payment URL from a fixed endpoint and query, and passes data.url to callBack.done
     * on success.
     */
    public static void GetOrderGooglePayURL(final CallBack callBack) {
        try {
            String WordOper = "get";
            String URL = ConfigInfo.URL_GetOrderGooglePayURL;

            WebapiOperTask myTask = new WebapiOperTask();
            myTask.AddListenDataFinished(new OnDataFinishedListener() {
                @Override
                public void onDataSuccessfully(String result) {
                    try {
                        Log.i(TAG, "GetOrderGooglePayURL=" + result);
                        JSONObject jsonObj = new JSONObject(result);
                        if (!jsonObj.has("status") || jsonObj.getJSONObject("status").getString("code").equals("1")) {
                            if (jsonObj.has("data")) {
                                JSONObject dataObj = jsonObj.getJSONObject("data");
                                // getString throws when "url" is missing, and the catch turns that
                                // into done(false, "error").
                                String strURL = dataObj.getString("url");
                                Log.i(TAG, "GetOrderGooglePayURL " + " url=" + strURL);
                                callBack.done(true, strURL);
                                return;
                            }
                        } else {
                            NSLog.my_error("GetUploadToken error：" + jsonObj.getJSONObject("status").getString("msg"));
                            onFail();
                            return;
                        }
                    } catch (Exception ex) {
                        onFail();
                    }
                }

                @Override
                public void onDataFailed() {
                    NSLog.my_error("GetUploadToken error：访问服务器接口失败");
                    onFail();
                }

                private void onFail() {
                    callBack.done(false, "error");
                }
            });
            String _url = URL + "?rechargeWay=6";

            Log.i(TAG, "GetOrderGooglePayURL _url=" + _url);

            myTask.execute(WordOper, _url);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Posts orderDesc to the caller-supplied url and returns the server's status code. The caller
     * gets done(true, "1") on success and done(false, code) for any other code. It gets
     * done(false, "-1") when the reply has no status, cannot be parsed, or the request fails.
     */
    public static void SetGooglePayNotify(String orderDesc, String url, final CallBack callBack) {
        try {
            Log.i(TAG, "SetGooglePayNotify," + "_url=" + url + " parm=" + orderDesc);
            String WordOper = "post";
            WebapiOperTask myTask = new WebapiOperTask();
            myTask.AddListenDataFinished(new OnDataFinishedListener() {
                @Override
                public void onDataSuccessfully(String result) {
                    try {
                        Log.i(TAG, "SetGooglePayNotify=" + result);
                        JSONObject jsonObj = new JSONObject(result);
                        // Unlike the other methods here, a reply without "status" is treated as
                        // failure.
                        if (jsonObj.has("status")) {
                            String code = jsonObj.getJSONObject("status").getString("code");
                            if (!code.equals("1")) {
                                NSLog.my_error("GetUploadToken error：" + jsonObj.getJSONObject("status").getString("msg"));
                                onFail(code);
                                return;
                            } else {
                                callBack.done(true, code);
                                return;
                            }
                        }
                    } catch (Exception ex) {
                    }
                    // Reached when status is absent or parsing threw, since the empty catch
                    // swallows the exception. Either way the caller receives the fallback code
                    // "-1".
                    onFail("-1");
                }

                @Override
                public void onDataFailed() {
                    NSLog.my_error("Google PayNotify error：访问服务器接口失败");
                    onFail("-1");
                }

                private void onFail(String code) {
                    callBack.done(false, code);
                }
            });
            myTask.execute(WordOper, url, orderDesc);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Joins the map into key=value pairs after a "?" and then replaces every space in the full
     * string with %20. Values are otherwise appended as given. Example: base B with {from=2} gives
     * "B?from=2"; a null or empty map yields B followed by a lone "?".
     */
    public static String createHttpGetUrl(String httpUrl, ConcurrentHashMap<String, String> map) {
        StringBuffer url = new StringBuffer();

        url.append(httpUrl);

        StringBuffer param = new StringBuffer();
        if (map != null) {
            for (Map.Entry<String, String> entry : map.entrySet()) {
                param.append(entry.getKey()).append("=").append(entry.getValue()).append("&");
            }
        }
        // Drops the trailing "&" left by the loop, so {a=1, b=2} becomes "a=1&b=2", with order
        // following the map's iteration.
        if (param.toString().endsWith("&"))
            param.replace(param.length() - 1, param.length(), "");

        url.append("?" + param);

        String strURl = url.toString();

        // replaceAll reads " " as a regex that matches a literal space. It also rewrites any
        // spaces in the base URL, not just in the parameters.
        strURl = strURl.replaceAll(" ", "%20");

        return strURl;
    }

    /**
     * Log tag used by the payment-related methods above.
     */
    private static final String TAG = "SdkDemo";
}
