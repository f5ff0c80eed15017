/*
 * Robolectric tests of SelectFileObsActivity, a file browser, and of TestMainActivity, which adds
 * picked files to OsUploadConfig's obsList. Files are written under the emulated external storage.
 * The browser is driven by clicking list rows as the ListView would, and its answer is read from
 * the result Intent. The first test covers the start folder, name order, grayed oversized files,
 * folder navigation with back, and the path returned. The second covers the storage-permission
 * toast and both ways of choosing a file: the browser and the system document picker.
 */
package com.veldatia.tsridiopen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import com.veldatia.tsridiopen.activity.TestMainActivity;
import com.veldatia.tsridiopen.data.RequestCode;
import com.veldatia.tsridiopen.module.obs.ListItem;
import com.veldatia.tsridiopen.module.obs.OsUploadConfig;
import com.veldatia.tsridiopen.module.obs.SelectFileObsActivity;
import com.veldatia.tsridiopen.module.obs.obsFileInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import stubs.media.MediaStandIn;

public class FileBrowserTest extends AppTestBase {
    /**
     * Robolectric's external storage root, which AppTestBase marks as mounted before each test.
     */
    private final File root = Environment.getExternalStorageDirectory();
    private final File download = new File(root, "Download");

    /**
     * Parent folders are created first so nested paths such as Download/Scans_2024/a1.txt can be
     * written; the written file is returned.
     */
    private static File write(File f, String text) throws Exception {
        f.getParentFile().mkdirs();
        return Files.write(f.toPath(), text.getBytes()).toFile();
    }

    private static SelectFileObsActivity browser(Intent intent) {
        // Installs MediaStandIn under the "media" authority before each browser activity is built.
        Robolectric.setupContentProvider(MediaStandIn.class, "media");
        return Robolectric.buildActivity(SelectFileObsActivity.class, intent).setup().get();
    }

    private static List<String> names(Activity a) {
        ListView list = a.findViewById(R.id.select_file_list);
        List<String> out = new ArrayList<>();
        // Names are read in adapter order, which is the order the list shows.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            out.add(((ListItem) list.getAdapter().getItem(i)).mFile.getName());
        }
        return out;
    }

    /** Taps a row as the list does; returns whether it was shown grayed. */
    private static boolean tap(Activity a, String name) {
        ListView list = a.findViewById(R.id.select_file_list);
        int i = names(a).indexOf(name);
        // Builds the row view the adapter would show, so its text color can be read after the
        // click.
        android.view.View row = list.getAdapter().getView(i, null, list);
        // performItemClick calls the list's item-click listener with this row and position.
        list.performItemClick(row, i, 0);
        // A text color of #DDDDDD marks a row that cannot be chosen.
        return ((TextView) row.findViewById(R.id.file_name)).getCurrentTextColor() == Color.parseColor("#DDDDDD");
    }

    private static ArrayList<String> answer(Activity a) {
        ShadowActivity s = shadowOf(a);
        // A valid answer finishes the browser with RESULT_CODE and puts the chosen paths under
        // KEY_FILES.
        assertTrue(a.isFinishing());
        assertEquals(SelectFileObsActivity.RESULT_CODE, s.getResultCode());
        return s.getResultIntent().getStringArrayListExtra(SelectFileObsActivity.KEY_FILES);
    }

    @Test
    public void browserOpensDownloadSortsByPinyinGraysBigFilesAndAnswersPaths() throws Exception {
        // With no Download folder yet, the browser opens at the storage root, whose header is an
        // empty path.
        write(new File(root, "top.txt"), "t");
        SelectFileObsActivity noDownload = browser(null);
        assertEquals("", ((TextView) noDownload.findViewById(R.id.file_dir)).getText().toString());
        assertTrue(names(noDownload).contains("top.txt"));
        // Back at the root finishes the browser with an empty list.
        noDownload.findViewById(R.id.do_back).performClick();
        assertEquals(Collections.emptyList(), answer(noDownload));

        write(new File(download, "zz.txt"), "z");
        write(new File(download, "中.txt"), "zhong");
        File b = write(new File(download, "b.txt"), "b");
        write(new File(download, "Scans_2024/a1.txt"), "a");
        write(new File(download, "Scans-2024/b1.txt"), "b");
        try (RandomAccessFile big = new RandomAccessFile(new File(download, "big.bin"), "rw")) {
            // setLength gives a file of 501 × 1024 × 1024 = 525,336,064 bytes without writing any
            // data. The browser shows it grayed.
            big.setLength(501L * 1024 * 1024);
        }
        // Once Download exists, the browser opens inside it.
        SelectFileObsActivity a = browser(null);
        assertEquals("/Download", ((TextView) a.findViewById(R.id.file_dir)).getText().toString());
        // The expected order places 中 by its pinyin zhong, after big.bin and before zz.txt, and
        // places Scans-2024 before Scans_2024.
        assertEquals(Arrays.asList("Scans-2024", "Scans_2024", "b.txt", "big.bin", "中.txt", "zz.txt"), names(a));
        // Tapping the oversized file shows it grayed and does not answer.
        assertTrue(tap(a, "big.bin"));
        assertFalse(a.isFinishing());
        // Tapping a folder opens it, and the header shows the path relative to the storage root.
        tap(a, "Scans_2024");
        assertEquals("/Download/Scans_2024", ((TextView) a.findViewById(R.id.file_dir)).getText().toString());
        assertEquals(Collections.singletonList("a1.txt"), names(a));
        // Each back press climbs one folder until the root, whose header is empty.
        a.findViewById(R.id.do_back).performClick();
        assertEquals("/Download", ((TextView) a.findViewById(R.id.file_dir)).getText().toString());
        a.findViewById(R.id.do_back).performClick();
        assertEquals("", ((TextView) a.findViewById(R.id.file_dir)).getText().toString());
        assertTrue(names(a).containsAll(Arrays.asList("Download", "top.txt")));
        // From the root the test enters Download again and taps a normal file, which is not
        // grayed. The browser answers with that file's full path.
        tap(a, "Download");
        assertFalse(tap(a, "b.txt"));
        assertEquals(Collections.singletonList(b.getPath()), answer(a));
    }

    @Test
    public void testScreenRegistersTheFileFromTheBrowserAndFromTheDocumentPicker() throws Exception {
        File picked = write(new File(download, "picked.txt"), "picked");
        // Without READ_EXTERNAL_STORAGE, the screen shows the no-permission toast when it is
        // created.
        TestMainActivity noPermission = Robolectric.buildActivity(TestMainActivity.class).setup().get();
        assertEquals("没有权限", ShadowToast.getTextOfLatestToast());
        // The reset makes the next null check see only toasts from the start with the permission
        // granted.
        ShadowToast.reset();
        shadowOf(com.veldatia.tsridiopen.activity.APPAplication.instance).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        TestMainActivity main = Robolectric.buildActivity(TestMainActivity.class).setup().get();
        assertNull(ShadowToast.getTextOfLatestToast());

        // The first button opens the browser for a result.
        main.findViewById(R.id.item_button1).performClick();
        ShadowActivity.IntentForResult open = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(SelectFileObsActivity.class.getName(), open.intent.getComponent().getClassName());
        SelectFileObsActivity a = browser(open.intent);
        tap(a, "picked.txt");
        // The browser's result is handed back to the main screen directly. That adds one entry
        // holding the picked file's absolute path.
        shadowOf(main).receiveResult(open.intent, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
        List<obsFileInfo> files = OsUploadConfig.getInstance().obsList;
        assertEquals(1, files.size());
        assertEquals(picked.getAbsolutePath(), files.get(0).filePath);

        // The second button opens the system document picker with the PickAlioss request code.
        main.findViewById(R.id.item_button2).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
        assertEquals(RequestCode.PickAlioss.getCode(), pick.requestCode);
        // Answering the picker with a file URI adds a second entry. The test checks that the file
        // it names holds the picked content, not its path.
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        assertEquals(2, files.size());
        assertEquals("picked", new String(Files.readAllBytes(new File(files.get(1).filePath).toPath())));
    }
}
