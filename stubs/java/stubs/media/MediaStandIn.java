// Stand-in for the system media database (MediaStore, authority "media"), answering from the real
// files below the external storage root; not the real provider. Only the query the app makes: the
// files table with a selection of "_data like ?" / "_data not like ?" clauses joined by "and", which
// gives a row for every file and folder whose path matches, with the columns that
// MediaStoreUtil.getFilesByType reads.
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
import java.util.regex.Pattern;

public class MediaStandIn extends ContentProvider {
    private static final String[] COLUMNS = {"_id", "mime_type", "_data", "_size", "date_modified", "parent"};

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String[] clauses = String.valueOf(selection).trim().split("(?i)\\s+and\\s+");
        if (selectionArgs == null || clauses.length != selectionArgs.length) {
            throw new UnsupportedOperationException("media stand-in: only \"_data like ?\" clauses");
        }
        Pattern[] patterns = new Pattern[clauses.length];
        boolean[] negated = new boolean[clauses.length];
        for (int i = 0; i < clauses.length; i++) {
            String clause = clauses[i].trim().toLowerCase().replaceAll("\\s+", " ");
            negated[i] = clause.equals("_data not like ?");
            if (!negated[i] && !clause.equals("_data like ?")) {
                throw new UnsupportedOperationException("media stand-in: only \"_data like ?\" clauses");
            }
            patterns[i] = like(selectionArgs[i]);
        }
        MatrixCursor rows = new MatrixCursor(COLUMNS);
        Map<File, Long> ids = new HashMap<>();
        File root = Environment.getExternalStorageDirectory();
        ids.put(root, 0L);
        addBelow(root, patterns, negated, ids, rows);
        return rows;
    }

    /** SQLite's LIKE: % any run, _ any one character, ASCII letters in either case. */
    private static Pattern like(String pattern) {
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    }

    private static void addBelow(File dir, Pattern[] patterns, boolean[] negated, Map<File, Long> ids, MatrixCursor rows) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File f : children) {
            long id = ids.size();
            ids.put(f, id);
            String path = f.getAbsolutePath();
            boolean match = true;
            for (int i = 0; i < patterns.length; i++) {
                match &= patterns[i].matcher(path).matches() != negated[i];
            }
            if (match) {
                String ext = f.getName().substring(f.getName().lastIndexOf('.') + 1).toLowerCase();
                rows.addRow(new Object[]{id, f.isDirectory() ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext),
                        path, f.length(), f.lastModified() / 1000, ids.get(dir)});
            }
            if (f.isDirectory()) {
                addBelow(f, patterns, negated, ids, rows);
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
