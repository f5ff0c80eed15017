package com.veldatia.tsridiopen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.veldatia.tsridiopen.activity.BootinActivity;
import com.veldatia.tsridiopen.activity.ViewActivity;
import com.veldatia.tsridiopen.activity.ViewPageActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AppStartTest extends AppTestBase {

    @Test
    public void firstStartShowsPrivacyThenViewPageThenHome() throws Throwable {
        BootinActivity boot = Robolectric.buildActivity(BootinActivity.class).setup().get();
        assertEquals(View.VISIBLE, boot.findViewById(R.id.ll_msg1).getVisibility());
        boot.findViewById(R.id.btn_ok).performClick();
        Intent[] next = new Intent[1];
        await("ViewPageActivity", () -> (next[0] = shadowOf(boot).getNextStartedActivity()) != null);
        assertEquals(ViewPageActivity.class.getName(), next[0].getComponent().getClassName());

        ViewPageActivity page = Robolectric.buildActivity(ViewPageActivity.class, next[0]).setup().get();
        page.findViewById(R.id.btn_start).performClick();
        await("ViewActivity", () -> (next[0] = shadowOf(page).getNextStartedActivity()) != null);
        assertEquals(ViewActivity.class.getName(), next[0].getComponent().getClassName());
        assertEquals(server.baseUrl() + "/page/index.html", next[0].getStringExtra("url"));

        ViewActivity view = Robolectric.buildActivity(ViewActivity.class, next[0]).setup().get();
        assertEquals(server.baseUrl() + "/page/index.html", shadowOf(webViewOf(view)).getLastLoadedUrl());
    }
}
