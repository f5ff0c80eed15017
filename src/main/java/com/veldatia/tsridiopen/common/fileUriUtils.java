/*
 * Wraps a filesystem path in a DocumentFile backed by java.io.File instead of a content URI.
 */
package com.veldatia.tsridiopen.common;

import android.content.Context;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;

public class fileUriUtils {

    /**
     * 路径对应的DocumentFile
     */
    public static DocumentFile getDoucmentFile(Context context, String path) {
        return DocumentFile.fromFile(new File(path));
    }
}
