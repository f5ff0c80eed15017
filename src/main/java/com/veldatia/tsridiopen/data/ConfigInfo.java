/*
 * Holds app-wide static configuration: storage base directories, the paths derived from them,
 * display settings and server URLs built by string concatenation. The static initializers take
 * paths from shared external storage. inite, given a Context, switches baseComDir and downLoadPath
 * to the app's external files directory, and ConfigFileManager's cache methods read those values.
 */
package com.veldatia.tsridiopen.data;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class ConfigInfo {

    /**
     * Empty when external storage is not mounted, which makes saveTztFile start at
     * "/Download/tsridiopen/".
     */
    public static String baseDir = getBaseDir();
    public static String baseComDir = getBaseDir();
    public static String saveTztFile  = ConfigInfo.baseDir + "/Download/tsridiopen/";
    public static String downLoadPath = ConfigInfo.baseComDir + "/cache/download/";

    public static String loc_lang = "EN";
    public static String app_top_color = "#1e87dd";
    public static int Is_playstore = 1;
    public static final String downapp_from = "0";
    public static final String webapi_key = "wa01102";

    public static String SERVER_DOMAIN_Pri = "https://www.appvendor.example/terms/app/privacyagreement.html";
    public static String SERVER_DOMAIN = "https://api.appvendor.example";

    public static String URL_Home_Page =  null;
    public static String URL_Source_Page =  null;

    /**
     * These URLs are built once when the class initializes, so reassigning SERVER_DOMAIN later
     * leaves them unchanged.
     */
    public static String URL_HEAD_BASE = SERVER_DOMAIN +"/";

    public static String URL_GetPageInfo = URL_HEAD_BASE + "api/common/GetPageInfo";
    public static String URL_GetVersionInfo = URL_HEAD_BASE+ "api/common/GetVersionInfo";
    public static String URL_ErrorLog = URL_HEAD_BASE + "api/common/ErrorLog";
    public static String URL_GetOssToken = URL_HEAD_BASE + "api/common/GetUploadToken";    // 获取上传凭证
    public static String URL_OssEndpoint = "https://oss-cn-hangzhou.aliyuncs.com";    // OSS 上传地址

    /**
     * 500 × 1024 × 1024 = 524,288,000 bytes.
     */
    public static final long UPLOAD_FILE_LENGTH_LIMIT = 500L * 1024 * 1024L;

    public static String URL_GetOrderGooglePayURL = URL_HEAD_BASE + "order/common/GetOrderPayURL";

    public static final String LOCAL_PAGE_PREFIX = "file:///android_asset/index.html";


    /**
     * Must run before the cache paths are used; baseDir and saveTztFile keep their shared-storage
     * values.
     */
    public static void inite(Context mcontext)
    {
        baseComDir = getBaseDirQ(mcontext);
        downLoadPath = baseComDir + "/cache/download/";
    }

    private static String getBaseDirQ(Context mcontext) {
        // Root of the app-specific external files directory, created here if it is missing.
        String filesDir = mcontext.getExternalFilesDir("").getAbsolutePath();

        File file = new File(filesDir);
        if(!file.exists()) {
            file.mkdirs();
        }
        return filesDir;
    }

    private static String getBaseDir() {
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            File sdDir = Environment.getExternalStorageDirectory();

            return sdDir.getAbsolutePath();
        }
        else
        {
            return "";
        }
    }

}
