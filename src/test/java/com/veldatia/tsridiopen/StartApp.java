/*
 * Walks the app's start screens as a runnable demo rather than a check. It builds BootinActivity,
 * clicks its continue button, and then follows each activity that the current screen starts until
 * a ViewActivity is reached, printing each screen's visible text and WebView URLs. Every next
 * screen is built by Robolectric from the class named in the started intent, so the intent's
 * extras carry over. A ViewPageActivity gets its start button clicked so the walk can move on.
 */
package com.veldatia.tsridiopen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.veldatia.tsridiopen.activity.APPAplication;
import com.veldatia.tsridiopen.activity.BootinActivity;
import com.veldatia.tsridiopen.activity.ViewActivity;
import com.veldatia.tsridiopen.activity.ViewPageActivity;
import com.veldatia.tsridiopen.data.DataInfo;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The README's start command (not a test): runs the app from its launcher in Robolectric against the
 * backend stand-in on 127.0.0.1 and prints each screen it reaches.
 * mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
public class StartApp extends AppTestBase {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        System.out.println("== " + APPAplication.instance.getClass().getSimpleName() + " started, server address (app_domain_url) "
                + DataInfo.getInstance().getData("app_domain_url"));
        Activity screen = Robolectric.buildActivity(BootinActivity.class).setup().get();
        show(screen);
        System.out.println("-- tap Continue");
        screen.findViewById(R.id.btn_ok).performClick();
        // Loops until a ViewActivity has been built; a screen that never starts another one leaves
        // the loop waiting in await.
        while (!(screen instanceof ViewActivity)) {
            // A copy of screen is taken because screen is reassigned in the loop and so cannot be
            // captured by the lambda.
            Activity from = screen;
            // A one-element array lets the lambda store the intent it found, since captured locals
            // must be effectively final.
            Intent[] next = new Intent[1];
            await("the next screen", () -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
            // The cast is unchecked because the class is loaded by name from the intent's
            // component and is known to be an Activity only at run time.
            Class<Activity> type = (Class<Activity>) Class.forName(next[0].getComponent().getClassName());
            screen = Robolectric.buildActivity(type, next[0]).setup().get();
            show(screen);
            if (screen instanceof ViewPageActivity) {
                System.out.println("-- tap the start button");
                screen.findViewById(R.id.btn_start).performClick();
            }
        }
    }

    private static void show(Activity screen) {
        System.out.println("== screen " + screen.getClass().getName());
        // Printing starts at the content view, which is the root of the activity's own layout.
        print(screen.findViewById(android.R.id.content));
    }

    private static void print(View view) {
        // A hidden view is skipped together with all its children.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof WebView) {
            System.out.println("   WebView loads " + shadowOf((WebView) view).getLastLoadedUrl());
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   \"" + ((TextView) view).getText() + "\"");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
