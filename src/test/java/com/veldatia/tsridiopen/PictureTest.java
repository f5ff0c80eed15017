/*
 * Drives the picture features of ViewActivity, ShowViewActivity and NewCaptureActivity with native
 * graphics, so Bitmap encoding and decoding work on real pixels. open builds either web activity
 * on the server page. png draws a small solid-colour source picture. assertSavedJpeg checks each
 * SavePic result through the media scanner broadcast. The scan test walks the capture flow in
 * order: permission request, capture screen opened on a back camera, three gallery picks (no code,
 * no file path, a real QR code), and finally the capture result handed back to ViewActivity's
 * pending request.
 */
package com.veldatia.tsridiopen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpServer;
import com.veldatia.tsridiopen.activity.APPAplication;
import com.veldatia.tsridiopen.activity.NewCaptureActivity;
import com.veldatia.tsridiopen.activity.ShowViewActivity;
import com.veldatia.tsridiopen.activity.ViewActivity;
import com.veldatia.tsridiopen.data.ConfigInfo;
import com.veldatia.tsridiopen.data.RequestCode;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Native mode is needed for Bitmap.compress and BitmapFactory to produce and read real image data.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PictureTest extends AppTestBase {

    /**
     * Generic so the same page setup builds either web activity type.
     */
    private static <T extends Activity> T open(Class<T> type) {
        Intent intent = new Intent().putExtra("url", server.baseUrl() + "/page/index.html");
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static byte[] png(int color) {
        // 40 by 30 pixels; assertSavedJpeg checks the width of 40 to show the saved picture keeps
        // the source size.
        Bitmap bmp = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    @Test
    public void savePicStoresAJpegAndTellsTheGallery() throws Throwable {
        byte[] red = png(Color.RED);
        // Port 0 lets the system choose a free port, read back through getAddress when building
        // the URL.
        HttpServer pics = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        pics.createContext("/red.png", ex -> {
            // The length is known up front, so the response is sent with a fixed Content-Length.
            ex.sendResponseHeaders(200, red.length);
            try (OutputStream o = ex.getResponseBody()) {
                o.write(red);
            }
        });
        pics.start();
        // The Download folder exists, as on a device.
        new File(ConfigInfo.saveTztFile).getParentFile().mkdirs();
        // finally stops the picture server even when an assertion fails.
        try {
            ViewActivity view = open(ViewActivity.class);
            // SavePic is called with a URL and "1", then with raw Base64 and "2"; both must save
            // the same kind of JPEG.
            js(view, "SavePic", "http://127.0.0.1:" + pics.getAddress().getPort() + "/red.png", "1");
            assertSavedJpeg();
            js(view, "SavePic", Base64.encodeToString(red, Base64.NO_WRAP), "2");
            assertSavedJpeg();
        } finally {
            pics.stop(0);
        }
        ShowViewActivity show = open(ShowViewActivity.class);
        // ShowViewActivity must accept Base64 both with a data URI prefix and without one.
        js(show, "SavePic", "data:image/png;base64," + Base64.encodeToString(red, Base64.NO_WRAP), "2");
        assertSavedJpeg();
        js(show, "SavePic", Base64.encodeToString(red, Base64.NO_WRAP), "2");
        assertSavedJpeg();
    }

    @Test
    public void fileInputOfBothWebViewsHandsThePickedPictureOrNull() {
        // Only handed back as a URI; its content is never read.
        Uri picture = Uri.parse("content://media/external/images/media/7");
        for (Activity a : Arrays.asList(open(ViewActivity.class), open(ShowViewActivity.class))) {
            WebView web = webViewOf(a);
            List<Uri[]> answers = new ArrayList<>();
            // Each activity is asked twice: OK must pass back an array holding the picture,
            // CANCELED must pass null.
            for (int result : new int[]{Activity.RESULT_OK, Activity.RESULT_CANCELED}) {
                // onShowFileChooser returns true when the app takes over the chooser; answers::add
                // serves as the callback.
                assertTrue(shadowOf(web).getWebChromeClient().onShowFileChooser(web, answers::add, null));
                ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
                assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
                assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.intent.getData());
                shadowOf(a).receiveResult(pick.intent, result, new Intent().setData(picture));
            }
            assertEquals(2, answers.size());
            assertArrayEquals(new Uri[]{picture}, answers.get(0));
            assertNull(answers.get(1));
        }
    }

    @Test
    public void scanAsksForTheCameraThenReadsTheQrCodeOfAGalleryPicture() throws Throwable {
        ViewActivity view = open(ViewActivity.class);
        // Without camera permission, Scan requests only CAMERA; the second getNextStartedActivity
        // being null proves the capture screen was not started.
        js(view, "Scan");
        assertEquals(Arrays.asList(Manifest.permission.CAMERA),
                Arrays.asList(shadowOf(view).getLastRequestedPermission().requestedPermissions));
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(view).getNextStartedActivity().getAction());
        assertNull(shadowOf(view).getNextStartedActivity());
        // After both permissions are granted, Scan starts NewCaptureActivity for a result with the
        // Scan_qrcode request code.
        shadowOf(APPAplication.instance).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES);
        js(view, "Scan");
        ShadowActivity.IntentForResult scan = shadowOf(view).getNextStartedActivityForResult();
        assertEquals(NewCaptureActivity.class.getName(), scan.intent.getComponent().getClassName());
        assertEquals(RequestCode.Scan_qrcode.getCode(), scan.requestCode);

        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Registers a back camera with id 0, which the capture screen must open.
        ShadowCamera.addCameraInfo(0, back);
        NewCaptureActivity capture = Robolectric.buildActivity(NewCaptureActivity.class, scan.intent).setup().get();
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        File dir = Environment.getExternalStorageDirectory();
        // A plain white picture holds no code, so the scan error layout must appear.
        File plain = new File(dir, "plain.png");
        Files.write(plain.toPath(), png(Color.WHITE));
        pickPicture(capture, Uri.fromFile(plain));
        await("scan_error_lay", () -> capture.findViewById(R.id.scan_error_lay).getVisibility() == View.VISIBLE);
        // A gallery whose rows have no file path gets the path error, not a crash.
        Robolectric.setupContentProvider(NoPathGallery.class, "cloud.gallery");
        pickPicture(capture, Uri.parse("content://cloud.gallery/7"));
        assertEquals(capture.getString(R.string.file_path_error), ShadowToast.getTextOfLatestToast());

        String text = "https://veldatia.example/qr?id=42";
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
        int[] pixels = new int[200 * 200];
        // Pixel i is at x = i % 200 and y = i / 200, the row-major order createBitmap expects.
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = code.get(i % 200, i / 200) ? Color.BLACK : Color.WHITE;
        }
        File qr = new File(dir, "qr.png");
        try (OutputStream out = new FileOutputStream(qr)) {
            Bitmap.createBitmap(pixels, 200, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Picked through the downloads provider, whose ids now carry the path: "raw:/storage/...".
        ResolveInfo downloads = new ResolveInfo();
        downloads.providerInfo = new ProviderInfo();
        downloads.providerInfo.authority = "com.android.providers.downloads.documents";
        shadowOf(capture.getPackageManager()).addResolveInfoForIntent(new Intent(DocumentsContract.PROVIDER_INTERFACE), downloads);
        pickPicture(capture, DocumentsContract.buildDocumentUri(downloads.providerInfo.authority, "raw:" + qr.getPath()));
        // After reading the code the capture screen finishes with RESULT_OK; its result intent is
        // then fed to ViewActivity's scan request.
        await("the scanner's answer", capture::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
        shadowOf(view).receiveResult(scan.intent, Activity.RESULT_OK, shadowOf(capture).getResultIntent());
        // setScanresult is expected to get "1" and the Base64 of the encoded text.
        List<String> answer = args(awaitJs(webViewOf(view), "setScanresult"));
        assertEquals("1", answer.get(0));
        assertEquals(text, unbase64(answer.get(1)));
    }

    private static void pickPicture(Activity capture, Uri picture) {
        // Opening the gallery from the capture screen must start ACTION_PICK, answered here with
        // OK and the given URI.
        capture.findViewById(R.id.open_photo).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(capture).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        shadowOf(capture).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picture));
    }

    /**
     * Its cursor has only a display name column and one row, so no file path can be read from it;
     * the writing methods change nothing.
     */
    public static class NoPathGallery extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor rows = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
            rows.addRow(new Object[]{"qr.png"});
            return rows;
        }
        @Override public String getType(Uri uri) { return "image/png"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** Waits for the gallery to be told of a new picture; checks it is a JPEG in the save folder, and removes it. */
    private void assertSavedJpeg() {
        // A one-element array lets the await lambda keep the broadcast it found.
        Intent[] told = new Intent[1];
        await("the gallery broadcast", () -> (told[0] = shadowOf(APPAplication.instance).getBroadcastIntents().stream()
                .filter(i -> Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(i.getAction())).findFirst().orElse(null)) != null);
        // Clearing the broadcasts keeps the next check from matching this same intent.
        shadowOf(APPAplication.instance).clearBroadcastIntents();
        File saved = new File(told[0].getData().getPath());
        assertEquals(new File(ConfigInfo.saveTztFile), saved.getParentFile());
        BitmapFactory.Options o = new BitmapFactory.Options();
        // Decoding fills outMimeType and outWidth in the options, so the saved file must really be
        // a 40 pixel wide JPEG.
        BitmapFactory.decodeFile(saved.getPath(), o);
        assertEquals("image/jpeg", o.outMimeType);
        assertEquals(40, o.outWidth);
        // Deleted so each later save is checked on its own.
        assertTrue(saved.delete());
    }
}
