/*
 * Small file helpers. Clearing the download cache and formatting sizes pass straight to
 * ConfigFileManager. getMimeList maps file extensions to a comma-separated MIME list through
 * Android's MimeTypeMap.
 */
package com.veldatia.tsridiopen.common;

import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.veldatia.tsridiopen.data.ConfigFileManager;

import java.util.ArrayList;
import java.util.List;

public class FileUtil {

    /**
     * 清空下载临时文件夹
     */
    public static void clearCatcheData() {
        ConfigFileManager.deleteCacheDir();
    }

    /**
     * 后缀名转为MIME类型，逗号分隔；"prt.*" 这类后缀得到 "类型/*"，未知后缀略过
     */
    public static String getMimeList(String[] exts) {
        List<String> types = new ArrayList<>();
        for (String item : exts) {
            // Entries are trimmed and lower-cased, and a leading dot is dropped, so " .PDF" and
            // "pdf" look up the same type.
            String ext = item.trim().toLowerCase();
            if (ext.startsWith(".")) {
                ext = ext.substring(1);
            }
            boolean anySub = ext.endsWith(".*");
            if (anySub) {
                ext = ext.replace(".*", "");
            }
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
            if (mimeType != null && !mimeType.isEmpty()) {
                types.add(anySub ? mimeType + "/*" : mimeType);
            }
        }
        // An empty input, or one where every extension is unknown, gives an empty string.
        return TextUtils.join(",", types);
    }

    public static String FormetFileSize(long fileS) {
        return ConfigFileManager.FormetFileSize(fileS);
    }
}
