/*
 * Robolectric tests of app start-up: the privacy notice, the first-open guide page, the home
 * WebView, the quit confirmation, and the no-network screen with its retry button. Each test
 * builds activities in sequence and passes the Intent one activity started to the next, so the
 * real navigation chain is followed. The started helper runs the main looper through await until a
 * start is recorded, then checks its target class. home gives the page URL expected from the test
 * server.
 */
package com.veldatia.tsridiopen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.veldatia.tsridiopen.activity.APPAplication;
import com.veldatia.tsridiopen.activity.BootinActivity;
import com.veldatia.tsridiopen.activity.NetOutActivity;
import com.veldatia.tsridiopen.activity.ViewActivity;
import com.veldatia.tsridiopen.activity.ViewPageActivity;
import com.veldatia.tsridiopen.data.ConfigInfo;
import com.veldatia.tsridiopen.ui.UIAlertDialog;
import com.veldatia.tsridiopen.ui.UIUpdateDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;

/**
 * AppTestBase runs before each test: it points the app at the test server and resets the static
 * ConfigInfo and DataInfo values.
 */
public class AppStartTest extends AppTestBase {

    @Test
    public void firstStartShowsPrivacyThenViewPageThenHomeAndNextStartGoesHome() throws Throwable {
        // setup() takes the activity through create, start and resume, so its views are laid out
        // before the checks.
        BootinActivity boot = Robolectric.buildActivity(BootinActivity.class).setup().get();
        // On a first start, the privacy notice panel is visible.
        assertEquals(View.VISIBLE, boot.findViewById(R.id.ll_msg1).getVisibility());
        boot.findViewById(R.id.btn_ok).performClick();
        // Accepting the notice leads to the guide page rather than home, because no first-open
        // flag is stored yet.
        Intent next = started(boot, ViewPageActivity.class);

        ViewPageActivity page = Robolectric.buildActivity(ViewPageActivity.class, next).setup().get();
        page.findViewById(R.id.btn_start).performClick();
        // The guide's start button opens ViewActivity with the home URL in the "url" extra.
        next = started(page, ViewActivity.class);
        assertEquals(home(), next.getStringExtra("url"));

        ViewActivity view = Robolectric.buildActivity(ViewActivity.class, next).setup().get();
        // The WebView really loads that URL, not just receives it.
        assertEquals(home(), shadowOf(webViewOf(view)).getLastLoadedUrl());

        // The next start (a new process) skips the privacy notice and the first-open page.
        ConfigInfo.URL_Home_Page = null;
        // The preferences written above persist within this test, so this second boot sees the
        // stored acceptance and the first-open flag.
        BootinActivity again = Robolectric.buildActivity(BootinActivity.class).setup().get();
        // The notice stays hidden and boot goes straight to ViewActivity, skipping the guide page.
        assertEquals(View.GONE, again.findViewById(R.id.ll_msg1).getVisibility());
        assertEquals(home(), started(again, ViewActivity.class).getStringExtra("url"));
    }

    @Test
    public void privacyLinkOpensTextBackReturnsAndQuitAsks() {
        BootinActivity boot = Robolectric.buildActivity(BootinActivity.class).setup().get();
        View msg1 = boot.findViewById(R.id.ll_msg1), msg2 = boot.findViewById(R.id.ll_msg2);
        Spanned text = (Spanned) ((TextView) boot.findViewById(R.id.txt_detail)).getText();
        // The clickable span over characters 13 to 27 of the detail text is the privacy link.
        // Checking its start makes any text change that moves the link fail here.
        ClickableSpan link = text.getSpans(13, 27, ClickableSpan.class)[0];
        assertEquals(13, text.getSpanStart(link));
        // Calling the span's onClick acts as a tap on the link. It swaps the notice panel for the
        // full-text panel.
        link.onClick(msg1);
        assertEquals(View.GONE, msg1.getVisibility());
        assertEquals(View.VISIBLE, msg2.getVisibility());
        // The back control swaps the two panels back.
        boot.findViewById(R.id.lay_back).performClick();
        assertEquals(View.VISIBLE, msg1.getVisibility());
        assertEquals(View.GONE, msg2.getVisibility());

        // Quit asks for confirmation with a UIAlertDialog.
        boot.findViewById(R.id.btn_quit).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(ask instanceof UIAlertDialog && ask.isShowing());
        // The left button cancels: the dialog closes and the activity keeps running.
        ask.findViewById(R.id.dialog_left).performClick();
        assertFalse(ask.isShowing() || boot.isFinishing());
        boot.findViewById(R.id.btn_quit).performClick();
        // Confirming on a second dialog ends the process. assertExits traps System.exit so the
        // test JVM keeps running.
        assertExits(() -> ShadowDialog.getLatestDialog().findViewById(R.id.dialog_right).performClick());
    }

    @Test
    public void noNetworkShowsNetOutWhoseRetryGoesHomeOnceOnline() {
        // The shadow lets the test change the network the app sees. The original active network is
        // saved here so it can be restored later.
        ShadowConnectivityManager net = shadowOf(APPAplication.instance.getSystemService(ConnectivityManager.class));
        NetworkInfo online = APPAplication.instance.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
        // With no active network and no networks at all, the app sees no connection.
        net.setActiveNetworkInfo(null);
        net.clearAllNetworks();
        BootinActivity boot = Robolectric.buildActivity(BootinActivity.class).setup().get();
        // Accepting the notice while offline leads to NetOutActivity instead of the guide page.
        boot.findViewById(R.id.btn_ok).performClick();
        NetOutActivity out = Robolectric.buildActivity(NetOutActivity.class, started(boot, NetOutActivity.class)).setup().get();

        out.findViewById(R.id.retry).performClick();
        // A retry while still offline starts nothing, even after half a second of looper time.
        runFor(500);
        assertNull(shadowOf(out).getNextStartedActivity());

        // Once the network is restored, the next retry opens home with the same URL.
        net.setActiveNetworkInfo(online);
        out.findViewById(R.id.retry).performClick();
        assertEquals(home(), started(out, ViewActivity.class).getStringExtra("url"));

        // setting changes this server value for this test only. After the change, retry shows a
        // UIUpdateDialog and starts no activity.
        setting("androidUnneedUpdateVersion", "2.3.0");
        out.findViewById(R.id.retry).performClick();
        await("update dialog", () -> ShadowDialog.getLatestDialog() instanceof UIUpdateDialog);
        assertNull(shadowOf(out).getNextStartedActivity());
    }

    private Intent started(Activity from, Class<?> expected) {
        // A one-element array lets the lambda keep the Intent it polled.
        Intent[] next = new Intent[1];
        // getNextStartedActivity removes the start it returns, so successive calls move through
        // the starts in order. The assignment inside the condition keeps the Intent that ended the
        // wait.
        await(expected.getSimpleName(), () -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        // Fails when the started activity is a different class.
        assertEquals(expected.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    private static String home() {
        // The home page URL on the test server, as the app is expected to receive it.
        return server.baseUrl() + "/page/index.html";
    }
}
