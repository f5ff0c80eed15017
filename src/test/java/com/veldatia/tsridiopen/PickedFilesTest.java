/*
 * Exercises the file bridge of ViewActivity through its WebView: each test calls a bridge function
 * by name with js, answers any document picker the activity opens with a file written by make, and
 * then reads the page callback through awaitJs and args. The pick helper chains these steps and
 * returns the id handed to the page. Later calls such as uploads, archive listing and entry
 * extraction take that id, and OsUploadConfig maps it back to the registered file. Expected md5
 * values are recomputed from the same bytes, and bytes seeds Random with the length, so a given
 * size always yields the same content. The view and web fields hold the activity of the latest
 * startView, so startView must run before pick or any js call.
 */
package com.veldatia.tsridiopen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.veldatia.tsridiopen.activity.BootinActivity;
import com.veldatia.tsridiopen.activity.ViewActivity;
import com.veldatia.tsridiopen.data.ConfigInfo;
import com.veldatia.tsridiopen.data.DataInfo;
import com.veldatia.tsridiopen.module.obs.OsUploadConfig;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Random;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Files picked, opened from other apps, uploaded to the storage stand-in and read from archives. */
public class PickedFilesTest extends AppTestBase {
    /**
     * Set by startView; pick and every js call read it, so it always refers to the most recently
     * started activity.
     */
    private ViewActivity view;
    /**
     * WebView of view, taken in startView; awaitJs watches it for the page callbacks.
     */
    private WebView web;

    @Test
    public void selectFileAsksForTheTypesAndRegistersThePickedFile() throws Throwable {
        startView();
        // The accept string lists extensions, but the picker intent is expected to carry them as
        // MIME types; containsAll lets the intent list further types.
        js(view, "SelectFile", ".pdf,.png", 1);
        IntentForResult asked = shadowOf(view).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, asked.intent.getAction());
        List<String> types = Arrays.asList(asked.intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        assertTrue(types.toString(), types.containsAll(Arrays.asList("application/pdf", "image/png")));

        // 3072 bytes is 3072 / 1024 = 3, which the callback must report as "3.00".
        byte[] bytes = bytes(3072);
        shadowOf(view).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(make("plan.pdf", bytes))));
        // Callback arguments are read by position: 0 is the id, 1 the md5, 2 the Base64 name, 3
        // the size.
        List<String> done = args(awaitJs(web, "selectComplete("));
        assertEquals(Arrays.asList(md5(bytes), "plan.pdf", "3.00"), Arrays.asList(done.get(1), unbase64(done.get(2)), done.get(3)));
        // Whatever path the entry records, it must hold exactly the picked bytes.
        assertArrayEquals(bytes, Files.readAllBytes(new File(OsUploadConfig.getInstance().getObsFile(done.get(0)).filePath).toPath()));
    }

    @Test
    public void uploadsPutTheFileInStorageAndCancelDropsTheNamedEntries() throws Throwable {
        startView();
        byte[] bytes = bytes(20000);
        // Picked once and uploaded by both services in turn, so a second upload of the same id
        // must also complete.
        String id = pick(make("model.step", bytes));
        Path bucket = storage.resolve(server.setting("bucket"));
        // Collects one deleted-file id per service, two in all, used by the cancel checks at the
        // end.
        List<String> gone = new ArrayList<>();
        for (String upload : new String[] {"UploadToAmazon", "UploadToOSS"}) {
            // No token is held yet: a token request that fails or is refused fails the upload.
            for (String[] fault : new String[][] {{"tokenMinutes", "x"}, {"refuseToken", "true"}}) {
                // Each fault gets its own freshly picked id, so a failed upload never touches id.
                String refused = pick(make("refused.txt", bytes));
                // The server value is saved and put back after the failing upload, so the next
                // fault and the real upload see the normal setting.
                String old = server.setting(fault[0]);
                setting(fault[0], fault[1]);
                js(view, upload, refused);
                // A failed upload reports its id, an empty key and "-1"; subList(0, 3) ignores any
                // further arguments.
                assertEquals(upload, Arrays.asList(refused, "", "-1"), args(awaitJs(web, "uploadComplete(")).subList(0, 3));
                setting(fault[0], old);
            }
            js(view, upload, id);
            List<String> done = args(awaitJs(web, "uploadComplete("));
            // Success is status "2"; argument 1 is the Base64 storage key, checked below against
            // the bucket folder.
            assertEquals(upload, Arrays.asList(id, "2"), Arrays.asList(done.get(0), done.get(2)));
            String key = unbase64(done.get(1));
            // For example "temp/upload/17/model.step": a numeric folder followed by the picked
            // file's own name.
            assertTrue(key, key.matches("temp/upload/\\d+/model\\.step"));
            assertArrayEquals(upload, bytes, Files.readAllBytes(bucket.resolve(key)));
            js(view, "GetUploadProcess", id);
            // The process report is a JSON array holding one object per requested id; here one id,
            // so index 0.
            JSONObject process = new JSONArray(args(awaitJs(web, "UploadProcessCallBack(")).get(0)).getJSONObject(0);
            assertEquals(upload, 2, process.getInt("status"));

            // A registered file that is gone by the time of the upload fails without a storage write.
            String lost = pick(make("gone.txt", bytes));
            gone.add(lost);
            // delete returning true proves the registered file really existed and is now gone.
            assertTrue(new File(OsUploadConfig.getInstance().getObsFile(lost).filePath).delete());
            // count walks the bucket, root included, so any new file or folder written by the
            // failed upload would raise it.
            long stored = count(bucket);
            js(view, upload, lost);
            done = args(awaitJs(web, "uploadComplete("));
            assertEquals(upload, Arrays.asList(lost, "", "-1"), done.subList(0, 3));
            assertEquals(upload, stored, count(bucket));
        }
        // An empty file completes too (the OSS client itself refuses empty files).
        String empty = pick(make("empty.txt", new byte[0]));
        js(view, "UploadToAmazon", empty);
        // The awaited prefix includes the quoted id, so only this file's callback is matched, not
        // an earlier one.
        assertEquals("2", args(awaitJs(web, "uploadComplete('" + empty + "'")).get(2));

        // CancelUpload takes comma-separated ids: the completed upload and the first lost one; the
        // query then asks for three ids and only the second lost id may remain.
        js(view, "CancelUpload", id + "," + gone.get(0));
        js(view, "GetUploadProcess", id + "," + gone.get(0) + "," + gone.get(1));
        JSONArray left = new JSONArray(args(awaitJs(web, "UploadProcessCallBack(")).get(0));
        assertEquals(1, left.length());
        assertEquals(gone.get(1), left.getJSONObject(0).getString("fileID"));
    }

    @Test
    public void archivesListTheirTreeAndExtractAnEntry() throws Throwable {
        startView();
        // Has an explicit "docs/" folder entry before its file, unlike flat.zip.
        File folders = zip("folders.zip", "docs/", "docs/a.txt", "top.txt");
        // The first entry sits in a folder that has no entry of its own: the listing adds one.
        File noFolders = zip("flat.zip", "only/b.txt", "only/sub/", "only/sub/c.txt");
        // Insertion order is kept, so RarMaker writes the folder "r" (null value) before its file.
        LinkedHashMap<String, byte[]> rarEntries = new LinkedHashMap<>();
        rarEntries.put("r", null);
        rarEntries.put("r/x.txt", "r/x.txt".getBytes(StandardCharsets.UTF_8));
        rarEntries.put("y.txt", "y.txt".getBytes(StandardCharsets.UTF_8));
        // Creates an empty file only to get a path; RarMaker then writes the archive into it.
        File rar = make("pack.rar", new byte[0]);
        RarMaker.write(rar, rarEntries);

        // Each row: archive id, expected tree from tree(), entry path to extract.
        String[][] cases = {
                {pick(folders), "[docs[a.txt],top.txt]", "docs/a.txt"},
                {pick(noFolders), "[only[b.txt,sub[c.txt]]]", "only/sub/c.txt"},
                {pick(rar), "[r[x.txt],y.txt]", "r/x.txt"}};
        for (String[] c : cases) {
            js(view, "getZipFileList", c[0]);
            // The regex strips everything up to the first '(' and the closing ')', leaving the
            // JSON object argument.
            JSONObject listed = new JSONObject(awaitJs(web, "selectCompleteZipRar(").replaceAll("^[^(]*\\(|\\)$", ""));
            assertEquals(c[1], tree(listed.getJSONArray("fileList")));

            js(view, "SelectZipRarFile", c[0], c[2]);
            List<String> single = args(awaitJs(web, "selectSingleFile("));
            // zip and RarMaker entries hold their own path as content, so the expected bytes are
            // c[2] itself.
            byte[] entry = c[2].getBytes(StandardCharsets.UTF_8);
            // Argument 1 is the entry md5, 2 its Base64 file name, and 4 is "1" for a successful
            // extraction.
            assertEquals(Arrays.asList(md5(entry), new File(c[2]).getName(), "1"),
                    Arrays.asList(single.get(1), unbase64(single.get(2)), single.get(4)));
            String archiveMd5 = OsUploadConfig.getInstance().getObsFile(c[0]).md5;
            // The entry lands under downLoadPath, then the archive's md5, then the entry path,
            // e.g. "<md5>/docs/a.txt".
            File out = new File(ConfigInfo.downLoadPath + archiveMd5 + "/" + c[2]);
            assertEquals(out.getPath(), OsUploadConfig.getInstance().getObsFile(single.get(0)).filePath);
            assertArrayEquals(entry, Files.readAllBytes(out.toPath()));
        }

        // An entry name the archive lacks reports status "0".
        js(view, "SelectZipRarFile", cases[0][0], "docs/missing.txt");
        assertEquals("0", args(awaitJs(web, "selectSingleFile(")).get(4));
        // An id never registered answers with every field empty and status "0".
        js(view, "SelectZipRarFile", "fID_777", "a.txt");
        assertEquals("selectSingleFile('fID_777','','','','0')", awaitJs(web, "selectSingleFile("));
        // A picked file that is not an archive makes the listing report selectComplete with "-1"
        // and empty fields.
        js(view, "getZipFileList", pick(make("notes.txt", bytes(10))));
        assertEquals("selectComplete('-1','','','')", awaitJs(web, "selectComplete("));
    }

    @Test
    public void fileOpenedFromAnotherAppIsOfferedForUpload() throws Throwable {
        byte[] bytes = bytes(2048);
        // Creating BootinActivity with ACTION_VIEW must leave DataInfo.actionViewStr naming a file
        // with the same bytes.
        Robolectric.buildActivity(BootinActivity.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(make("part.dwg", bytes)))).create();
        assertArrayEquals(bytes, Files.readAllBytes(new File(DataInfo.actionViewStr).toPath()));

        startView();
        // Without READ_MEDIA_IMAGES granted, argument 1 is "-10" instead of the file details.
        js(view, "getOtherAppFileName");
        assertEquals("-10", args(awaitJs(web, "setUploadFileName(")).get(1));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        js(view, "getOtherAppFileName");
        List<String> offered = args(awaitJs(web, "setUploadFileName("));
        // Here the size of 2048 bytes is given as "2.0", with one decimal, unlike "3.00" from
        // selectComplete.
        assertEquals(Arrays.asList("part.dwg", "1", "2.0", md5(bytes), ""),
                Arrays.asList(unbase64(offered.get(0)), offered.get(1), offered.get(2), offered.get(3), offered.get(4)));
        // Argument 5 is an id whose registered path is the received file itself.
        assertEquals(DataInfo.actionViewStr, OsUploadConfig.getInstance().getObsFile(offered.get(5)).filePath);
    }

    private void startView() {
        // The url extra is the page the WebView loads; setup drives the activity through create,
        // start and resume.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ViewActivity.class)
                .putExtra("url", server.baseUrl() + "/page/index.html");
        view = Robolectric.buildActivity(ViewActivity.class, intent).setup().get();
        web = webViewOf(view);
    }

    /** Picks the file in the document picker opened by JS SelectFile; returns its upload id. */
    private String pick(File file) throws Throwable {
        // The accept list only shapes the picker intent; the result handed back is the given file
        // whatever its type, as the .step, .txt and .rar picks show.
        js(view, "SelectFile", ".zip,.rar", 1);
        shadowOf(view).receiveResult(shadowOf(view).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(file)));
        // Argument 0 of selectComplete is the id that later bridge calls take.
        return args(awaitJs(web, "selectComplete(")).get(0);
    }

    private static File make(String name, byte[] bytes) throws Exception {
        // Files share one "made" folder of the app's external files dir, so a repeated name
        // overwrites the earlier file.
        File file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir("made"), name);
        Files.write(file.toPath(), bytes);
        return file;
    }

    /** A zip of the named entries (names ending in '/' are folders); each file holds its own name. */
    private static File zip(String name, String... entries) throws Exception {
        // make gives the path; the ZipOutputStream then replaces the empty content.
        File file = make(name, new byte[0]);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (String entry : entries) {
                out.putNextEntry(new ZipEntry(entry));
                // Folder entries get no data; file entries hold their own name as UTF-8.
                if (!entry.endsWith("/")) {
                    out.write(entry.getBytes(StandardCharsets.UTF_8));
                }
            }
        }
        return file;
    }

    private static byte[] bytes(int length) {
        byte[] b = new byte[length];
        // Seeding with the length makes equal lengths give equal bytes, e.g. every bytes(20000)
        // call returns the same array.
        new Random(length).nextBytes(b);
        return b;
    }

    private static String md5(byte[] bytes) throws Exception {
        // Signum 1 keeps the digest positive, and %032x restores leading zeros, so the result is
        // always 32 hex digits.
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
    }

    private static long count(Path dir) throws Exception {
        // A bucket not yet created counts as 0, so the comparison works before the first upload.
        if (!Files.isDirectory(dir)) {
            return 0;
        }
        try (Stream<Path> files = Files.walk(dir)) {
            // Files.walk includes dir itself, so an existing empty folder counts 1.
            return files.count();
        }
    }

    /** The entry tree as names, each folder followed by its children in brackets, sorted per level. */
    private static String tree(JSONArray list) throws Exception {
        // Folders (dir == 1) recurse into "child"; sorting each level makes the string independent
        // of listing order, e.g. "[docs[a.txt],top.txt]".
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.length(); i++) {
            JSONObject entry = list.getJSONObject(i);
            names.add(entry.getString("name") + (entry.getInt("dir") == 1 ? tree(entry.getJSONArray("child")) : ""));
        }
        Collections.sort(names);
        return "[" + String.join(",", names) + "]";
    }
}
