/*
 * Drives ViewActivity's JavaScript bridge, plus ShowViewActivity's SetData and GetData, the way
 * page script would, through js. It checks the intents started, the window state and the callback
 * text the page receives. It also holds the helpers that ShareLoginTest and ShowViewTest import
 * statically: open builds an activity with a url extra, home opens ViewActivity on the test
 * server's index page, and call wraps a bridge call as a Runnable. Tests whose steps could race
 * the update check first wait for DataInfo.isNeedUpdateVersion to become false.
 */
package com.veldatia.tsridiopen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.veldatia.tsridiopen.activity.NetOutActivity;
import com.veldatia.tsridiopen.activity.ShowViewActivity;
import com.veldatia.tsridiopen.activity.ViewActivity;
import com.veldatia.tsridiopen.data.DataInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Arrays;
import java.util.Locale;
import java.util.Map;

/** The AndroidJS bridge of ViewActivity (and ShowViewActivity's SetData/GetData), called as the page calls it. */
public class ViewBridgeTest extends AppTestBase {

    static <T extends Activity> T open(Class<T> type, String url) {
        // setup() takes the activity through create, start and resume and makes it visible before
        // it is returned.
        return Robolectric.buildActivity(type, new Intent().putExtra("url", url)).setup().get();
    }

    static ViewActivity home() {
        return open(ViewActivity.class, server.baseUrl() + "/page/index.html");
    }

    /** A bridge call for code that takes a Runnable. */
    static Runnable call(Activity activity, String method, Object... args) {
        // Checked throwables from js are wrapped in AssertionError so the Runnable can throw them.
        // RuntimeExceptions and Errors are rethrown as they are, so assertThrows and assertExits
        // see the original type.
        return () -> {
            try {
                js(activity, method, args);
            } catch (RuntimeException | Error e) {
                throw e;
            } catch (Throwable t) {
                throw new AssertionError(t);
            }
        };
    }

    @Test
    public void storedDataIsReadBackByLaterActivities() throws Throwable {
        ViewActivity first = home();
        js(first, "SetData", "note", "v1");
        // The first activity is finished before the others read, which shows that stored values
        // outlive the activity that set them and are shared by both activity types.
        first.finish();
        ShowViewActivity second = open(ShowViewActivity.class, server.baseUrl() + "/page/index.html");
        js(second, "GetData", "note");
        assertEquals(Arrays.asList("note", "v1"), args(awaitJs(webViewOf(second), "GetDataSuc(")));
        js(second, "SetData", "note", "Ole's kafé");
        ViewActivity third = home();
        js(third, "GetData", "note");
        // The apostrophe comes back escaped as \' in the callback text, while the accented letter
        // passes through unchanged.
        assertEquals(Arrays.asList("note", "Ole\\'s kafé"), args(awaitJs(webViewOf(third), "GetDataSuc(")));
    }

    @Test
    public void websiteStatusBarColourAndClose() throws Throwable {
        ViewActivity view = home();
        js(view, "GotoWebSite", "https://example.com/help");
        Intent outside = shadowOf(view).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals(Uri.parse("https://example.com/help"), outside.getData());
        // A link to another host opens outside too, one on the page's host stays; file pages reach no other file.
        for (Activity a : Arrays.asList(view, open(ShowViewActivity.class, server.baseUrl() + "/page/index.html"))) {
            WebView web = webViewOf(a);
            // A link to another host returns true, so the WebView does not load it, and an outside
            // view is started for it instead.
            assertEquals(true, shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://example.com/help"));
            assertEquals(Uri.parse("https://example.com/help"), shadowOf(a).getNextStartedActivity().getData());
            // A page on the test server's own host returns false and loads in the WebView itself.
            assertEquals(false, shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, server.baseUrl() + "/page/other.html"));
            assertEquals(false, web.getSettings().getAllowUniversalAccessFromFileURLs());
        }

        js(view, "SetBatteryColor", "#ff0000");
        await("red status bar", () -> view.getWindow().getStatusBarColor() == Color.RED);
        // closeApp must end the app.
        assertExits(call(view, "closeApp"));
    }

    @Test
    public void goToHomePageGoesToNetOutWithoutHomeUrl() throws Throwable {
        ViewActivity view = open(ViewActivity.class, server.baseUrl() + "/page/other.html");
        // homePageUrl is cleared after the activity is open, so only goToHomePage sees the empty
        // value.
        setting("homePageUrl", "");
        js(view, "goToHomePage");
        Intent[] next = new Intent[1];
        // The start is awaited rather than read at once, so it may come after the bridge call
        // returns.
        await("NetOutActivity", () -> (next[0] = shadowOf(view).getNextStartedActivity()) != null);
        assertEquals(NetOutActivity.class.getName(), next[0].getComponent().getClassName());
    }

    @Test
    public void permissionStateRequestAndResults() throws Throwable {
        ViewActivity view = home();
        WebView web = webViewOf(view);
        // Waits for the update check to finish before the permission calls.
        await("version check", () -> !DataInfo.isNeedUpdateVersion);
        js(view, "checkAppRight", "1");
        // The first type 1 check answers 2 and requests READ_MEDIA_IMAGES alone.
        assertEquals(Arrays.asList("1", "2"), args(awaitJs(web, "checkUserAppRightSuc(")));
        PermissionsRequest asked = shadowOf(view).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.READ_MEDIA_IMAGES), Arrays.asList(asked.requestedPermissions));
        // Refused for good: not granted and no rationale to show.
        view.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(Arrays.asList("1", "0"), args(awaitJs(web, "checkUserAppRightSuc(")));

        js(view, "checkAppRight", "2");
        // Type 2 answers 2 at first and requests CAMERA.
        assertEquals(Arrays.asList("2", "2"), args(awaitJs(web, "checkUserAppRightSuc(")));
        asked = shadowOf(view).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions[0]);
        // The grant is made on the application shadow as well as passed in the results, so later
        // checks also find it granted.
        shadowOf(view.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        view.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        // A granted result answers the page with popClosed(1).
        assertEquals("popClosed(1)", awaitJs(web, "popClosed("));
        js(view, "checkAppRight", "2");
        assertEquals(Arrays.asList("2", "1"), args(awaitJs(web, "checkUserAppRightSuc(")));
        js(view, "checkAppRight", "3");
        // Type 3 now answers 1, after the CAMERA grant and with READ_MEDIA_IMAGES refused.
        assertEquals(Arrays.asList("3", "1"), args(awaitJs(web, "checkUserAppRightSuc(")));

        js(view, "setAppRight", "1");
        Intent settings = shadowOf(view).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(Uri.parse("package:com.veldatia.tsridiopen"), settings.getData());
    }

    @Test
    public void sendEmailOpensMailChooserWithSubject() throws Throwable {
        ViewActivity view = home();
        js(view, "SendEmail", "help@example.com");
        Intent chooser = shadowOf(view).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The mail intent travels wrapped inside the chooser's EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals(Uri.parse("mailto:help@example.com"), mail.getData());
        // The subject comes from the R.string.email_to resource.
        assertEquals(view.getString(R.string.email_to), mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void appVersionAndDeviceInfo() throws Throwable {
        ViewActivity view = home();
        js(view, "getAppVersion");
        assertEquals("GetAppVersionSuc('2.2.1')", awaitJs(webViewOf(view), "GetAppVersionSuc("));
        js(view, "GetDeviceInfo");
        // GetDeviceInfoSuc receives a single argument, a JSON object string, which is parsed to
        // check its fields.
        JSONObject info = new JSONObject(args(awaitJs(webViewOf(view), "GetDeviceInfoSuc(")).get(0));
        assertEquals(Build.BRAND, info.getString("brand"));
        assertEquals(Build.MODEL, info.getString("model"));
        assertEquals(Build.VERSION.RELEASE, info.getString("systemVersion"));
        assertEquals(Locale.getDefault().getLanguage(), info.getString("language"));
        assertEquals("2.2.1", info.getString("appVersion"));
        // phoneSign is "aid" followed by the stored UUID.
        assertEquals("aid" + DataInfo.getInstance().getUUID(), info.getString("phoneSign"));
    }

    @Test
    public void googleAnalyticsEventGoesToFirebase() throws Throwable {
        ViewActivity view = home();
        js(view, "SetGoogleAnalytics", "sign_up", "google");
        // Firebase Analytics starts on the event and, configured with no app id here, sends nothing.
        await("Firebase Analytics", () -> ShadowLog.getLogsForTag("FA").stream()
                .anyMatch(log -> log.msg.contains("App measurement disabled")));
    }

    @Test
    public void backKeyAsksThePageAndTwoQuickPressesExit() {
        ViewActivity view = home();
        // The back key is sent straight to onKeyDown and wrapped as a Runnable so that assertExits
        // can run it.
        Runnable back = () -> view.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        back.run();
        // The first press hands the back action to the page as AndroidPageBack().
        assertEquals("AndroidPageBack()", awaitJs(webViewOf(view), "AndroidPageBack("));
        runFor(900);
        assertThrows("a press 0.9 s later exits", AssertionError.class, () -> assertExits(back));
        // A press made straight after the previous one exits.
        assertExits(back);
    }

    @Test
    public void offlineErrorPageAndRetry() {
        ViewActivity view = home();
        WebView web = webViewOf(view);
        await("version check", () -> !DataInfo.isNeedUpdateVersion);
        // The error view is the second child of the webView1 container, next to the WebView.
        View error = ((ViewGroup) view.findViewById(R.id.webView1)).getChildAt(1);
        WebViewClient client = shadowOf(web).getWebViewClient();
        String url = server.baseUrl() + "/page/index.html";
        // Each error follows onPageStarted for the same URL, the order in which a real load
        // reports them.
        client.onPageStarted(web, url, null);
        client.onReceivedError(web, request(url), failure());
        // While the shadow network is connected, a load error does not show the error page.
        assertEquals("online: no error page", View.GONE, error.getVisibility());

        ConnectivityManager net = (ConnectivityManager) view.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing the active network and all networks makes the device look offline.
        shadowOf(net).setActiveNetworkInfo(null);
        shadowOf(net).clearAllNetworks();
        client.onPageStarted(web, url, null);
        client.onReceivedError(web, request(url), failure());
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(View.GONE, web.getVisibility());
        error.findViewById(R.id.retry).performClick();
        // Retry while still offline leaves the error page up.
        assertEquals(View.VISIBLE, error.getVisibility());

        shadowOf(net).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        error.findViewById(R.id.retry).performClick();
        assertEquals(View.GONE, error.getVisibility());
        assertEquals(View.VISIBLE, web.getVisibility());
        // Once online, retry hides the error page, shows the WebView and reloads exactly once.
        assertEquals(1, shadowOf(web).getReloadInvocations());
    }

    private static WebResourceRequest request(String url) {
        // A main-frame GET request for the URL, with all other fields fixed.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    private static WebResourceError failure() {
        return new WebResourceError() {
            // A host-lookup failure with a disconnected description, as an offline load reports
            // it.
            public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "net::ERR_INTERNET_DISCONNECTED"; }
        };
    }
}
