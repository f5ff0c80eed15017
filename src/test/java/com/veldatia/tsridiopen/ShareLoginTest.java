/*
 * Drives the UserShareByType bridge call in ViewActivity and ShowViewActivity, and the
 * ThirdPartLogin call in ViewActivity. Before each test a small PNG is encoded. dataUrl passes
 * that PNG to the page call as a base64 data URL, and assertImageSent compares the bytes of the
 * file the app wrote with it. Target apps are marked as installed by registering a PackageInfo
 * with the shadow package manager, so the same call can be checked first without the app and then
 * with it. The login tests feed a cancelled result back through receiveResult and check the
 * callback the page then gets.
 */
package com.veldatia.tsridiopen;

import static com.veldatia.tsridiopen.ViewBridgeTest.home;
import static com.veldatia.tsridiopen.ViewBridgeTest.open;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;


import com.facebook.FacebookActivity;
import com.facebook.internal.CallbackManagerImpl.RequestCodeOffset;
import com.facebook.internal.NativeProtocol;
import com.veldatia.tsridiopen.activity.ShowViewActivity;
import com.veldatia.tsridiopen.activity.ViewActivity;
import com.veldatia.tsridiopen.data.ConfigInfo;
import com.veldatia.tsridiopen.data.RequestCode;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Base64;

import javax.imageio.ImageIO;

/** UserShareByType in both WebView activities, and ThirdPartLogin with the real Facebook and Google libraries. */
public class ShareLoginTest extends AppTestBase {
    /**
     * The content URI prefix that the shared image's EXTRA_STREAM must carry: assertImageSent
     * requires the URI to be exactly this prefix followed by the file name.
     */
    private static final String FILES = "content://com.veldatia.tsridiopen.fileprovider/external/Download/tsridiopen/";
    /**
     * Rebuilt by makePicture before each test, so dataUrl and the byte comparison in
     * assertImageSent always refer to the same image.
     */
    private byte[] png;

    @Before
    public void makePicture() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Any valid PNG will do, because the content only has to round-trip byte for byte.
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", out);
        png = out.toByteArray();
    }

    private String dataUrl() {
        // The result has the form data:image/png;base64, followed by the encoded bytes, which is
        // the shape these tests pass in the last UserShareByType argument.
        return "data:image/png;base64," + Base64.getEncoder().encodeToString(png);
    }

    private static void install(Activity activity, String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        // Registering only a PackageInfo with the name is enough for the shadow package manager to
        // report the package as installed.
        shadowOf(activity.getPackageManager()).installPackage(info);
    }

    /** Checks an ACTION_SEND of the saved image to the package, through the FileProvider. */
    private void assertImageSent(Intent sent, String packageName) throws Exception {
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(packageName, sent.getPackage());
        Uri stream = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        // The URI must be the FileProvider prefix plus the bare file name, so the file lies
        // directly in the shared Download folder.
        assertEquals(FILES + stream.getLastPathSegment(), stream.toString());
        // The same name is looked up under ConfigInfo.saveTztFile, and its bytes must equal png,
        // which shows the data URL was decoded and saved unchanged.
        assertArrayEquals(png, Files.readAllBytes(new File(ConfigInfo.saveTztFile, stream.getLastPathSegment()).toPath()));
    }

    private static void assertFacebookShare(Activity activity, String link) {
        IntentForResult share = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(FacebookActivity.class.getName(), share.intent.getComponent().getClassName());
        // A non-null resolveActivity result shows that FacebookActivity is declared in the
        // manifest, so the intent could really start.
        assertNotNull(activity.getPackageManager().resolveActivity(share.intent, 0));
        // The request code must be the Facebook SDK's Share offset, because that is the code the
        // SDK's result handling expects.
        assertEquals(RequestCodeOffset.Share.toRequestCode(), share.requestCode);
        Bundle args = share.intent.getBundleExtra(NativeProtocol.EXTRA_PROTOCOL_METHOD_ARGS);
        // The link arrives nested inside a params bundle within the protocol method args.
        assertEquals(link, args.getBundle("params").getString("link"));
    }

    @Test
    public void viewShareSendsTextOrImageToInstalledAppOrLinkToFacebook() throws Throwable {
        ViewActivity view = home();
        // In these calls the fifth argument carries the link and the last argument carries the
        // image data URL; both are empty here.
        js(view, "UserShareByType", "1", "Title", "Hello", "", "", "", "");
        // While the target package is absent, the call starts nothing at all.
        assertNull("not installed", shadowOf(view).getNextStartedActivity());

        install(view, "com.whatsapp");
        js(view, "UserShareByType", "1", "Title", "Hello", "", "", "", "");
        Intent text = shadowOf(view).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, text.getAction());
        assertEquals("text/plain", text.getType());
        assertEquals("com.whatsapp", text.getPackage());
        assertEquals("Hello", text.getStringExtra(Intent.EXTRA_TEXT));

        // The same type with an image in the last argument switches from a text/plain send to
        // sending the saved file.
        js(view, "UserShareByType", "1", "Title", "Hello", "", "", "", dataUrl());
        assertImageSent(shadowOf(view).getNextStartedActivity(), "com.whatsapp");

        install(view, "com.facebook.katana");
        // In ViewActivity, type 2 with the Facebook app installed goes to the SDK share dialog
        // with the link, even though an image is given.
        js(view, "UserShareByType", "2", "Title", "Hello", "", "https://example.com/x", "", dataUrl());
        assertFacebookShare(view, "https://example.com/x");
    }

    @Test
    public void showViewSharesAnImageToFacebookAsAFile() throws Throwable {
        ShowViewActivity show = open(ShowViewActivity.class, server.baseUrl() + "/page/index.html");
        install(show, "com.facebook.katana");
        js(show, "UserShareByType", "2", "Title", "Hello", "", "https://example.com/x", "", dataUrl());
        // In ShowViewActivity, the same call with an image instead sends the file to the Facebook
        // app by ACTION_SEND.
        assertImageSent(shadowOf(show).getNextStartedActivity(), "com.facebook.katana");
        // With no image, ShowViewActivity falls back to the SDK link share.
        js(show, "UserShareByType", "2", "Title", "Hello", "", "https://example.com/x", "", "");
        assertFacebookShare(show, "https://example.com/x");
    }

    @Test
    public void facebookLoginStartsAndACancelAnswersZero() throws Throwable {
        ViewActivity view = home();
        js(view, "ThirdPartLogin", "1");
        IntentForResult login = shadowOf(view).getNextStartedActivityForResult();
        assertEquals(FacebookActivity.class.getName(), login.intent.getComponent().getClassName());
        assertNotNull(view.getPackageManager().resolveActivity(login.intent, 0));
        assertEquals(RequestCodeOffset.Login.toRequestCode(), login.requestCode);
        // The cancel, with no data, is delivered as if FacebookActivity had returned it.
        shadowOf(view).receiveResult(login.intent, Activity.RESULT_CANCELED, null);
        // The page gets three empty fields and '0' for the cancelled login.
        assertEquals("ThirdPartLoginCallback('','','','0')", awaitJs(webViewOf(view), "ThirdPartLoginCallback("));
    }

    @Test
    public void googleSignInStartsAndAFailureAnswersZero() throws Throwable {
        ViewActivity view = home();
        js(view, "ThirdPartLogin", "2");
        IntentForResult signIn = shadowOf(view).getNextStartedActivityForResult();
        // Google sign-in uses the app's own RequestCode.google_login rather than a Facebook SDK
        // offset.
        assertEquals(RequestCode.google_login.getCode(), signIn.requestCode);
        assertNotNull("declared in the manifest", view.getPackageManager().resolveActivity(signIn.intent, 0));
        // A cancelled sign-in answers the page exactly as a Facebook cancel does.
        shadowOf(view).receiveResult(signIn.intent, Activity.RESULT_CANCELED, null);
        assertEquals("ThirdPartLoginCallback('','','','0')", awaitJs(webViewOf(view), "ThirdPartLoginCallback("));
    }
}
