/*
 * Tests the update check that ViewActivity runs when opened, with the version values served by the
 * test server set through setting before each open. open builds a ViewActivity on the server's
 * page. offered waits for a showing UIUpdateDialog, and shown returns that dialog or null. The
 * tests click the dialog's left or right button and check the outcome: a process kill, a put-off
 * stored under update_V followed by the version, a Play Store intent, or a DownloadManager
 * request. versionAndPutOffRules calls the comparison helpers directly.
 */
package com.veldatia.tsridiopen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Intent;
import android.os.Process;
import android.widget.TextView;

import com.veldatia.tsridiopen.activity.APPAplication;
import com.veldatia.tsridiopen.activity.ViewActivity;
import com.veldatia.tsridiopen.common.DateUtils;
import com.veldatia.tsridiopen.common.Utils;
import com.veldatia.tsridiopen.data.ConfigInfo;
import com.veldatia.tsridiopen.data.DataInfo;
import com.veldatia.tsridiopen.ui.UIUpdateDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import java.text.SimpleDateFormat;
import java.util.Date;

/** The update check ViewActivity makes on opening, against the stand-in's version settings. */
public class UpdateCheckTest extends AppTestBase {

    @Test
    public void requiredUpdateNotNowExits() {
        // With androidNeedUpdateVersion set, the left button kills the process and finishes the
        // activity.
        setting("androidUnneedUpdateVersion", "2.3.0");
        setting("androidNeedUpdateVersion", "2.2.1");
        ViewActivity view = open();
        offered().findViewById(R.id.update_left).performClick();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertTrue(view.isFinishing());
    }

    @Test
    public void optionalUpdateOfferedWhenNewerAndNotAgainWithinSevenDays() {
        open();
        // Waits until DataInfo.isNeedUpdateVersion is false before asserting that no dialog shows.
        await("no update", () -> !DataInfo.isNeedUpdateVersion);
        assertNull(shown());

        // The stand-in sends download_Link and an empty downloadURL.
        setting("androidUnneedUpdateVersion", "2.3.0");
        ViewActivity view = open();
        Dialog dialog = offered();
        assertEquals("V2.3.0", ((TextView) dialog.findViewById(R.id.update_version)).getText().toString());
        // On the optional offer, the left button only puts the update off: the activity stays, and
        // a timestamp is stored under update_V2.3.0.
        dialog.findViewById(R.id.update_left).performClick();
        assertFalse(view.isFinishing());
        assertFalse(DataInfo.getInstance().getData("update_V2.3.0").isEmpty());

        // Within the put-off window the same version is not offered again.
        open();
        await("no update", () -> !DataInfo.isNeedUpdateVersion);
        assertNull(shown());

        // Backdating the put-off by 8 days, past the 7-day window, makes the offer come back.
        DataInfo.getInstance().setData("update_V2.3.0", daysAgo(8));
        open();
        offered();
    }

    @Test
    public void updateNowOpensStoreOrDownloads() {
        setting("androidUnneedUpdateVersion", "2.3.0");
        ViewActivity view = open();
        offered().findViewById(R.id.update_right).performClick();
        Intent store = shadowOf(view).getNextStartedActivity();
        // With Is_playstore at 1, the right button opens the Play Store listing in the store app.
        assertEquals("market://details?id=com.veldatia.tsridiopen", store.getDataString());
        assertEquals("com.android.vending", store.getPackage());

        // This is a static setting, so the finally block restores 1 for the tests that follow.
        ConfigInfo.Is_playstore = 0;
        try {
            open();
            offered().findViewById(R.id.update_right).performClick();
        } finally {
            ConfigInfo.Is_playstore = 1;
        }
        DownloadManager downloads = APPAplication.instance.getSystemService(DownloadManager.class);
        // Exactly one download must have been queued.
        assertEquals(1, shadowOf(downloads).getRequestCount());
        DownloadManager.Request request = null;
        // Request ids are not known in advance, so ids 0 to 99 are tried until one returns a
        // request; the limit of 100 bounds the search.
        for (long id = 0; request == null && id < 100; id++) {
            request = shadowOf(downloads).getRequest(id); // the id counter runs on across tests
        }
        // The queued URI must be the server's download_Link value.
        assertEquals(server.setting("download_Link"), shadowOf(request).getUri().toString());
    }

    @Test
    public void versionAndPutOffRules() {
        // Versions compare part by part as numbers, so 2.10 is greater than 2.9. Missing parts
        // count as zero, so 2.2.0 equals 2.2, while 2.2.1 is greater than 2.2.
        assertEquals(0, Utils.compareVersion("2.2.1", "2.2.1"));
        assertEquals(-1, Utils.compareVersion("2.2.1", "2.3.0"));
        assertEquals(1, Utils.compareVersion("2.10", "2.9"));
        assertEquals(1, Utils.compareVersion("2.2.1", "2.2"));
        assertEquals(-1, Utils.compareVersion("2.2", "2.2.1"));
        assertEquals(0, Utils.compareVersion("2.2.0", "2.2"));

        // With a limit of 7, isDateBiggerDays is true for a date 6 days back, false for 8 days
        // back, and false for an unparsable string.
        assertTrue(DateUtils.isDateBiggerDays(daysAgo(6), 7));
        assertFalse(DateUtils.isDateBiggerDays(daysAgo(8), 7));
        assertFalse(DateUtils.isDateBiggerDays("not a date", 7));
    }

    private ViewActivity open() {
        Intent intent = new Intent().putExtra("url", server.baseUrl() + "/page/index.html");
        return Robolectric.buildActivity(ViewActivity.class, intent).setup().get();
    }

    private Dialog offered() {
        // Waits for the dialog, then fetches it again because the lambda cannot return it.
        await("update dialog", () -> shown() != null);
        return shown();
    }

    private static Dialog shown() {
        Dialog latest = ShadowDialog.getLatestDialog();
        // Only a UIUpdateDialog that is still showing counts; any other dialog, or a dismissed
        // one, gives null.
        return latest instanceof UIUpdateDialog && latest.isShowing() ? latest : null;
    }

    private static String daysAgo(int days) {
        // Subtracts days times 86,400,000 ms, so 8 days is 691,200,000 ms. The long literal keeps
        // the product out of int overflow.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() - days * 86400000L));
    }
}
