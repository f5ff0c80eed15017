/*
 * Covers ViewActivity bridge calls that go through the server, plus the purchase screen. Each test
 * opens the activity on a server page, calls a function with js, and checks the WebView's loaded
 * URL, the page callback, stored data or the server's error log. await polls each condition,
 * because the answers arrive asynchronously.
 */
package com.veldatia.tsridiopen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.webkit.WebView;
import android.widget.ListView;

import com.veldatia.tsridiopen.activity.APPAplication;
import com.veldatia.tsridiopen.activity.ViewActivity;
import com.veldatia.tsridiopen.data.ConfigInfo;
import com.veldatia.tsridiopen.data.DataInfo;
import com.veldatia.tsridiopen.pay.GooglePayActivity;
import com.veldatia.tsridiopen.webapi.Webapi;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.util.List;

/** The bridge calls and reports of ViewActivity that go to the server, and the test purchase screen. */
public class ServerBridgeTest extends AppTestBase {

    @Test
    public void goToHomePageLoadsHomeUrl() throws Throwable {
        // The view starts on other.html, so loading index.html proves the home page was fetched.
        String home = server.baseUrl() + "/page/index.html";
        ViewActivity view = open(server.baseUrl() + "/page/other.html");
        WebView web = webViewOf(view);
        // A device with wifi and no mobile radio.
        ConnectivityManager net = view.getSystemService(ConnectivityManager.class);
        shadowOf(net).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        shadowOf(net).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The mobile network is cleared and wifi made active before this call.
        js(view, "goToHomePage");
        await("home page", () -> home.equals(shadowOf(web).getLastLoadedUrl()));

        // Once known, the home URL is loaded without asking the server again.
        setting("homePageUrl", "{base}/page/changed.html");
        // Loading about:blank first means the second await cannot pass on the earlier home page
        // load.
        web.loadUrl("about:blank");
        js(view, "goToHomePage");
        await("home page again", () -> home.equals(shadowOf(web).getLastLoadedUrl()));
    }

    @Test
    public void setAppDomainUrlStoresAddressAndRestarts() throws Throwable {
        // The stored address must survive the restart and prefix the URLs that IniteSdk rebuilds.
        String address = "http://127.0.0.1:1";
        js(open(server.baseUrl() + "/page/index.html"), "SetAppDomainUrl", address);
        // Storing the address must end the process within 1.5 seconds.
        assertExits(() -> runFor(1500));
        assertEquals(address, DataInfo.getInstance().getData("app_domain_url"));
        APPAplication.instance.IniteSdk();
        assertTrue(ConfigInfo.URL_GetPageInfo.startsWith(address + "/"));
    }

    @Test
    public void serverFailureIsReportedToErrorLog() {
        // The callback is ignored; pathType "0" must cause an error log entry naming it and
        // carrying "from":"2".
        Webapi.GetUploadToken("0", (done, result) -> { });
        await("error log", () -> server.errorLogs().stream()
                .anyMatch(log -> log.contains("unknown pathType: 0") && log.contains("\"from\":\"2\"")));
    }

    @Test
    public void unpaidPurchaseAndRestoreFail() throws Throwable {
        ViewActivity view = open(server.baseUrl() + "/page/index.html");
        WebView web = webViewOf(view);
        // An order that is never paid must call OrderPayFail with one empty argument, and restore
        // must answer "0".
        js(view, "OrderAndroidPay", "paytest_mvip", "order-1", server.baseUrl() + "/order/common/PayNotify", "user-1");
        assertEquals(List.of(""), args(awaitJs(web, "OrderPayFail")));
        js(view, "restoreTransaction", "user-1");
        assertEquals(List.of("0"), args(awaitJs(web, "restoreTransactionCallback")));

        GooglePayActivity pay = Robolectric.buildActivity(GooglePayActivity.class).setup().get();
        // The purchase screen lists three products.
        assertEquals(3, ((ListView) pay.findViewById(R.id.listView)).getAdapter().getCount());
        Field notify = GooglePayActivity.class.getDeclaredField("URL_GoogleOrderUse");
        notify.setAccessible(true);
        // The private notify address is read by reflection and polled, since it may be set after
        // setup.
        await("pay-notify address", () -> get(notify, pay).equals(server.baseUrl() + "/order/common/PayNotify"));
    }

    private static ViewActivity open(String url) {
        return Robolectric.buildActivity(ViewActivity.class, new Intent().putExtra("url", url)).setup().get();
    }

    /**
     * Turns IllegalAccessException into an AssertionError so the call can sit inside an await
     * lambda.
     */
    private static Object get(Field field, Object owner) {
        try {
            return field.get(owner);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }
}
