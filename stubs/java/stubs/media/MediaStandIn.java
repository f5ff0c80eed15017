// Stand-in for the system media database (MediaStore, authority "media"), answering from the real
// files below the external storage root; not the real provider. Only the query the app makes:
// the files table with "_data like ?" and a "<path>%" argument, which gives a row for every file and
// folder whose path starts with <path>, with the columns MediaStoreUtil.getFilesByType reads.
// Register it with Robolectric.setupContentProvider(MediaStandIn.class, "media").
package stubs.media;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class MediaStandIn extends ContentProvider {
    private static final String[] COLUMNS = {"_id", "mime_type", "_data", "_size", "date_modified", "parent"};

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (!"_data like ?".equalsIgnoreCase(String.valueOf(selection).trim()) || selectionArgs == null
                || !selectionArgs[0].endsWith("%")) {
            throw new UnsupportedOperationException("media stand-in: only \"_data like ?\" with \"<path>%\"");
        }
        String prefix = selectionArgs[0].substring(0, selectionArgs[0].length() - 1);
        MatrixCursor rows = new MatrixCursor(COLUMNS);
        Map<File, Long> ids = new HashMap<>();
        File root = Environment.getExternalStorageDirectory();
        ids.put(root, 0L);
        addBelow(root, prefix, ids, rows);
        return rows;
    }

    private static void addBelow(File dir, String prefix, Map<File, Long> ids, MatrixCursor rows) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File f : children) {
            long id = ids.size();
            ids.put(f, id);
            String path = f.getAbsolutePath();
            // SQLite's LIKE ignores the case of ASCII letters.
            if (path.regionMatches(true, 0, prefix, 0, prefix.length())) {
                String ext = f.getName().substring(f.getName().lastIndexOf('.') + 1).toLowerCase();
                rows.addRow(new Object[]{id, f.isDirectory() ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext),
                        path, f.length(), f.lastModified() / 1000, ids.get(dir)});
            }
            if (f.isDirectory()) {
                addBelow(f, prefix, ids, rows);
            }
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("media stand-in: read only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("media stand-in: read only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("media stand-in: read only");
    }
}
