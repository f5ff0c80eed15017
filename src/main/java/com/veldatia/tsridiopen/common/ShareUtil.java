/*
 * Sends an image file or a piece of text to a chosen app with an ACTION_SEND intent, and checks
 * whether a package is installed. Both share methods build their intent through newSendIntent and
 * start it from the held activity. newSendIntent targets either a whole package or one component.
 * Images are passed as a content URI from the "<package>.fileprovider" authority, together with a
 * read grant.
 */
package com.veldatia.tsridiopen.common;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * 分享到指定应用
 */
public class ShareUtil {
    private final Activity activity;

    public ShareUtil(Activity activity) {
        this.activity = activity;
    }

    public boolean isAppInstalled(String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return false;
        }
        try {
            // getPackageInfo throws NameNotFoundException when the package is absent. On Android
            // 11 and later it also throws for packages the app's manifest does not make visible.
            activity.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public void shareImg(String packageName, String className, File file) {
        // getUriForFile throws IllegalArgumentException if the file lies outside the provider's
        // configured paths.
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);
        Intent intent = newSendIntent(packageName, className, "image/*");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        // The read grant lets the receiving app open the content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(intent);
    }

    public void shareText(String packageName, String className, String text, String title) {
        Intent intent = newSendIntent(packageName, className, "text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        intent.putExtra(Intent.EXTRA_TITLE, title);
        // If no activity in the target accepts the intent, startActivity throws
        // ActivityNotFoundException.
        activity.startActivity(intent);
    }

    private Intent newSendIntent(String packageName, String className, String type) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(type);
        // With no class name, the intent is limited to the package and Android picks its matching
        // activity; with a class name, it goes straight to that component.
        if (TextUtils.isEmpty(className)) {
            intent.setPackage(packageName);
        } else {
            intent.setClassName(packageName, className);
        }
        return intent;
    }
}
