/*
 * Tests the second WebView screen. ViewActivity's OpenView starts ShowViewActivity for a result,
 * and ShowViewActivity's own bridge calls are then driven directly. The first test rebuilds
 * ShowViewActivity from the very intent that ViewActivity started. It then passes the result code
 * and result intent back through receiveResult, so the method name reaches ViewActivity's page.
 * The second test runs the version, status bar colour, permission, settings and exit calls in
 * order on one activity, so each step sees the permission state the previous step left.
 */
package com.veldatia.tsridiopen;

import static com.veldatia.tsridiopen.ViewBridgeTest.call;
import static com.veldatia.tsridiopen.ViewBridgeTest.home;
import static com.veldatia.tsridiopen.ViewBridgeTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.provider.Settings;
import android.webkit.WebView;

import com.veldatia.tsridiopen.activity.ShowViewActivity;
import com.veldatia.tsridiopen.activity.ViewActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

import java.util.Arrays;

/** The second WebView: JS OpenView from ViewActivity, and ShowViewActivity's own bridge. */
public class ShowViewTest extends AppTestBase {

    @Test
    public void openViewThenCloseOrCloseWithAMethodForThePage() throws Throwable {
        ViewActivity view = home();
        String url = server.baseUrl() + "/page/index.html?view=2";
        js(view, "OpenView", url);
        IntentForResult opened = shadowOf(view).getNextStartedActivityForResult();
        assertEquals(ShowViewActivity.class.getName(), opened.intent.getComponent().getClassName());

        // Building from opened.intent gives the new activity the url extra that OpenView put
        // there.
        ShowViewActivity show = Robolectric.buildActivity(ShowViewActivity.class, opened.intent).setup().get();
        assertEquals(url, shadowOf(webViewOf(show)).getLastLoadedUrl());
        js(show, "CloseView");
        assertTrue(show.isFinishing());

        // A fresh instance is built from the same intent because the first one has already
        // finished.
        show = Robolectric.buildActivity(ShowViewActivity.class, opened.intent).setup().get();
        js(show, "CloseViewToJSMethod", "reloadList");
        assertTrue(show.isFinishing());
        // Hands ShowViewActivity's result back to ViewActivity as the system would, and the name
        // passed to CloseViewToJSMethod comes back as the page call reloadList().
        shadowOf(view).receiveResult(opened.intent, shadowOf(show).getResultCode(), shadowOf(show).getResultIntent());
        assertEquals("reloadList()", awaitJs(webViewOf(view), "reloadList("));
    }

    @Test
    public void showViewBridgeVersionColourPermissionsSettingsAndClose() throws Throwable {
        ShowViewActivity show = open(ShowViewActivity.class, server.baseUrl() + "/page/index.html");
        WebView web = webViewOf(show);
        js(show, "getAppVersion");
        assertEquals("GetAppVersionSuc('2.2.1')", awaitJs(web, "GetAppVersionSuc("));
        js(show, "SetBatteryColor", "#00ff00");
        await("green status bar", () -> show.getWindow().getStatusBarColor() == Color.GREEN);

        js(show, "checkAppRight", "3");
        // Before any grant, type 3 answers 2 and leaves a permission request open.
        assertEquals(Arrays.asList("3", "2"), args(awaitJs(web, "checkUserAppRightSuc(")));
        PermissionsRequest asked = shadowOf(show).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_MEDIA_IMAGES, asked.requestedPermissions[0]);
        show.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        // The denial result then makes type 3 answer 0.
        assertEquals(Arrays.asList("3", "0"), args(awaitJs(web, "checkUserAppRightSuc(")));
        // Granting CAMERA on the application shadow makes the next type 2 check answer 1 without a
        // new request.
        shadowOf(show.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        js(show, "checkAppRight", "2");
        assertEquals(Arrays.asList("2", "1"), args(awaitJs(web, "checkUserAppRightSuc(")));

        js(show, "setAppRight", "2");
        Intent settings = shadowOf(show).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings intent points at this app's own package details page.
        assertEquals(Uri.parse("package:com.veldatia.tsridiopen"), settings.getData());
        // closeApp is wrapped by call because assertExits takes a Runnable.
        assertExits(call(show, "closeApp"));
    }
}
