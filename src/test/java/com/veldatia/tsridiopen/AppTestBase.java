package com.veldatia.tsridiopen;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.util.Base64;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.facebook.FacebookSdk;
import com.facebook.internal.FacebookInitProvider;
import com.veldatia.tsridiopen.activity.APPAplication;
import com.veldatia.tsridiopen.data.ConfigInfo;
import com.veldatia.tsridiopen.data.DataInfo;
import com.veldatia.tsridiopen.module.obs.OsUploadConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import stubs.server.StubServer;

/**
 * Runs the app in Robolectric against the backend and storage stand-in (stubs/), pointed at it by
 * the app's own setting, and reads the page's answers from what the WebView loads.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTestBase.TextlessToast.class)
public abstract class AppTestBase {
    protected static StubServer server;
    protected static Path storage;
    private final Map<String, String> changedSettings = new HashMap<>();
    private final List<String> loads = new ArrayList<>();
    private int seen;

    @Before
    public void pointAppAtStandIn() throws Exception {
        if (server == null) {
            storage = Files.createTempDirectory("stand-in");
            server = new StubServer(0, 0, storage, Paths.get("stubs/backend.properties"));
            server.start();
        }
        // JVM-wide, while each Robolectric sandbox has its own stand-in: point them at this one.
        System.setProperty("com.amazonaws.regions.RegionUtils.fileOverride", server.writeRegionsOverride());
        HttpsURLConnection.setDefaultSSLSocketFactory(server.clientContext().getSocketFactory());
        // The host creates the manifest's providers, as Android does before the app runs.
        if (!FacebookSdk.isInitialized()) {
            Robolectric.setupContentProvider(FacebookInitProvider.class, "com.veldatia.tsridiopen.FacebookInitProvider");
        }
        // Each test has new app folders; FileProvider keeps the old roots in a static cache.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // A device grants the manifest's INTERNET at install.
        shadowOf(APPAplication.instance).grantPermissions(Manifest.permission.INTERNET);
        // Storage is mounted as on a device; ConfigInfo took its root at class load, before this test's folders.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ConfigInfo.baseDir = Environment.getExternalStorageDirectory().getAbsolutePath();
        ConfigInfo.saveTztFile = ConfigInfo.baseDir + "/Download/tsridiopen/";
        ConfigInfo.URL_Home_Page = null;
        ConfigInfo.URL_OssEndpoint = server.baseUrl();
        DataInfo.isNeedUpdateVersion = true;
        DataInfo.actionViewStr = "";
        OsUploadConfig.getInstance().obsList.clear();
        DataInfo.getInstance().setData(DataInfo.data_doMain, server.baseUrl());
        APPAplication.instance.IniteSdk();
    }

    @After
    public void restoreSettings() {
        changedSettings.forEach(server::set);
    }

    /** Changes a stand-in setting for this test only. */
    protected void setting(String key, String value) {
        changedSettings.putIfAbsent(key, server.setting(key));
        server.set(key, value);
    }

    /** Runs main-looper tasks one at a time (the clock moving on when idle) until the condition holds. */
    protected void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            if (looper.isIdle()) {
                sleep(10);
                ShadowSystemClock.advanceBy(Duration.ofMillis(50));
            } else {
                looper.runOneTask();
            }
        }
    }

    /** Waits for the WebView to load the next javascript: call that starts with the prefix; returns its text. */
    protected String awaitJs(WebView web, String prefix) {
        String[] found = new String[1];
        await("javascript:" + prefix, () -> {
            String last = shadowOf(web).getLastLoadedUrl();
            if (last != null && (loads.isEmpty() || !last.equals(loads.get(loads.size() - 1)))) {
                loads.add(last);
            }
            for (; seen < loads.size(); seen++) {
                if (loads.get(seen).startsWith("javascript:" + prefix)) {
                    found[0] = loads.get(seen++).substring("javascript:".length());
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** Lets queued work run for the given time of the app's clock. */
    protected void runFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            sleep(20);
        }
    }

    protected static WebView webViewOf(Activity activity) {
        return (WebView) ((ViewGroup) activity.findViewById(R.id.webView1)).getChildAt(0);
    }

    /** Calls a method of the page's AndroidJS bridge as the page does. */
    protected static void js(Activity activity, String method, Object... args) throws Throwable {
        Object bridge = shadowOf(webViewOf(activity)).getJavascriptInterface("AndroidJS");
        for (Method m : bridge.getClass().getMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                try {
                    m.invoke(bridge, args);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
                return;
            }
        }
        fail("no bridge method " + method);
    }

    /** The quoted arguments of a javascript call such as f('a','b'). */
    protected static List<String> args(String call) {
        List<String> out = new ArrayList<>();
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("'((?:[^'\\\\]|\\\\.)*)'").matcher(call);
        while (m.find()) {
            out.add(m.group(1));
        }
        return out;
    }

    protected static String unbase64(String text) {
        return new String(Base64.decode(text, Base64.DEFAULT), StandardCharsets.UTF_8);
    }

    /** Runs the action and asserts that it ends the process (System.exit), which is trapped. */
    protected static void assertExits(Runnable action) {
        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new ExitTrapped();
            }

            @Override
            public void checkPermission(Permission perm) {
            }
        });
        try {
            action.run();
            fail("the app did not exit");
        } catch (ExitTrapped expected) {
        } finally {
            System.setSecurityManager(previous);
        }
    }

    private static final class ExitTrapped extends SecurityException {
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** ToastUtil makes its toast with null text, which Android takes and Robolectric's Toast shadow does not. */
    @Implements(Toast.class)
    public static class TextlessToast extends ShadowToast {
        @Implementation
        protected static Toast makeText(Context context, CharSequence text, int duration) {
            return ShadowToast.makeText(context, text == null ? "" : text, duration);
        }
    }
}
