/*
 * Helpers that turn MediaStore rows and content URIs into local files and paths. getFilesByType
 * queries the external Files table and wraps each row that still exists on disk in a ListItem, and
 * getDirTree narrows that query to one folder level. getFilesByUri tries three routes in order:
 * copying the content into a temp folder, resolving a FileProvider URI by reflection, and a
 * DocumentFile lookup. The first route whose file exists wins. copy and IoCopy do the byte
 * transfer for the temp copy.
 */
package com.veldatia.tsridiopen.common;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;

import com.veldatia.tsridiopen.data.ConfigInfo;
import com.veldatia.tsridiopen.module.obs.ListItem;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 *
 * Android多媒体数据库(MediaStore)的API操作
 *
 */
public class MediaStoreUtil {

    /**
     * Used both as the read chunk size and as the buffer size of the buffered streams in IoCopy.
     */
    private static final int BUFFER_SIZE = 2048;
    /**
     * 根据查询条件从多媒体数据库获取存在的文件列表
     */
    public static List<ListItem> getFilesByType(Context context, String selection, String[] selectionArgs, String sortOrder) {
        List<ListItem> listRet = new ArrayList<ListItem>();
        Cursor cursor = null;
        try {
            Uri fileUri = MediaStore.Files.getContentUri("external");
            // A null selection returns every row of the external Files table; selectionArgs fill
            // the '?' placeholders in order.
            cursor = context.getContentResolver().query(fileUri, null, selection, selectionArgs, sortOrder);

            // If any of these columns is missing, getColumnIndexOrThrow throws and the catch below
            // returns an empty list.
            int idColumn = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns._ID);
            int mediaType = cursor.getColumnIndexOrThrow(MediaStore.Video.VideoColumns.MIME_TYPE);
            int dataColumn = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA);
            int sizeColumn = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.SIZE);
            int modifyColumn = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATE_MODIFIED);
            int parentColumn = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.PARENT);
            while (cursor.moveToNext()) {
                // Get values of columns for the current file.
                String file_path = cursor.getString(dataColumn);
                String file_type = cursor.getString(mediaType);
                // File rows whose path has no '.' anywhere are skipped; folder rows are kept.
                if(file_path.lastIndexOf(".") == -1 && !new File(file_path).isDirectory()){
                    continue;
                }
                // A path with no separator cannot be split into a folder and a name, so that row
                // is skipped.
                int startInt = file_path.lastIndexOf(File.separator);
                if(startInt == -1){
                    continue;
                }
                String fName = file_path.substring(startInt + 1, file_path.length());
                long size = cursor.getLong(sizeColumn);
                long modifyDate = cursor.getLong(modifyColumn);
                String album = cursor.getString(parentColumn);
                File file = new File(file_path);
                // Rows whose file has been removed from disk while the database still lists them
                // are left out, so the list reflects only what exists now.
                if(file.exists()){
                    ListItem item = new ListItem(file);
                    listRet.add(item);
                }
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
        return listRet;
    }

    public static String getFilesByUri(Context context, Uri uri){
        if(uri == null){
            return null;
        }
        String file_path = Uri.decode(uri.getEncodedPath());

        String scheme = uri.getScheme();
        // For content URIs, the provider's DATA column replaces the decoded path when it holds a
        // value.
        if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
            Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    int columnIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                    if (columnIndex > -1 && cursor.getString(columnIndex) != null) {
                        file_path = cursor.getString(columnIndex);
                    }
                }
                cursor.close();
            }
        }
        File file = null;
        // With no usable path at all, none of the routes below is attempted.
        if(file_path == null || "".equals(file_path)){
            return null;
        }

        try {
            // The copy is tried first, so whenever the provider gives a display name and the copy
            // succeeds, the returned path is the temp copy rather than the original file location.
            String path = getFilePathFromURI(context, uri);
            if(path != null){
                file = new File(path);
                file_path = path;
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }

        // Falls back to FileProvider resolution when the copy produced no existing file.
        if(file_path == null || file == null || !file.exists()){
            try {
                String path = getFPUriToPath(context, uri);
                if(path != null){
                    file = new File(path);
                    file_path = path;
                }
            }catch (Exception ex){
                ex.printStackTrace();
            }
        }

        if(file_path == null || file == null || !file.exists()) {
            try {
                // Last route: the DocumentFile for file_path, accepted only if it exists and is a
                // regular file.
                DocumentFile df = fileUriUtils.getDoucmentFile(context, file_path);
                if (df.exists() && df.isFile()) {
                    Uri docUri = df.getUri();
                    file_path = docUri.getPath();
                    file = new File(file_path);
                }
            }catch (Exception ex){
                ex.printStackTrace();
            }
        }

        // Only a path whose file exists on disk is returned; every other outcome yields null.
        if(file_path != null && file != null && file.exists()){
            return file_path;
        }
        return null;
    }

    public static File getFilesByUri2(Context context, Uri uri){
        Cursor cursor = null;
        try{
            // Scans every row the URI returns and takes the first one whose path has both a '.'
            // and a separator and exists on disk; null if none does.
            cursor = context.getContentResolver().query(uri,
                    null, null, null, null);
            int dataColumn = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
            while (cursor.moveToNext()){
                String file_path = cursor.getString(dataColumn);
                if(file_path.lastIndexOf(".") == -1 || file_path.lastIndexOf(File.separator) == -1){
                    continue;
                }
                File file = new File(file_path);
                if(file.exists()){
                    return file;
                }
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }finally {
            if(cursor != null){
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Lists the files and folders directly inside the folder at path. A '%' or '_' in the path acts
     * as a LIKE wildcard in the query, so only the rows whose parent is that folder are kept.
     */
    public static List<ListItem> getDirTree(Context context, String path) {
        // For path "/sdcard/Doc" this matches "/sdcard/Doc/a.txt" and excludes
        // "/sdcard/Doc/x/a.txt", because the second pattern removes anything one level deeper.
        List<ListItem> listRet = getFilesByType(context, MediaStore.Files.FileColumns.DATA + " like ? and " + MediaStore.Files.FileColumns.DATA + " not like ?", new String[]{path + "/%", path + "/%/%"}, null);
        listRet.removeIf(item -> !new File(path).equals(item.mFile.getParentFile()));
        return listRet;
    }

    public static String getFPUriToPath(Context context, Uri uri){
        String path = null;
        try{
            final PackageManager pm = context.getPackageManager();
            // Lists installed packages with their content providers so the provider that owns the
            // URI's authority can be found.
            List<PackageInfo> packages = pm.getInstalledPackages(PackageManager.GET_PROVIDERS);
            if (packages != null) {
                String className = FileProvider.class.getName();
                for (PackageInfo pInfo : packages) {
                    ProviderInfo[] providers = pInfo.providers;
                    if (providers != null) {
                        for (ProviderInfo provider : providers) {
                            // The URI's authority is compared against each provider; only a
                            // provider whose class is FileProvider is resolved further.
                            if (uri.getAuthority().equals(provider.authority)) {
                                if (provider.name.equalsIgnoreCase(className)) {
                                    // 通过反射调用FileProvider内部的PathStrategy解析出实际文件
                                    try {
                                        // The provider's internal PathStrategy maps the URI back
                                        // to the file it was created from; the private methods are
                                        // reached through reflection.
                                        Method getPathStrategy = FileProvider.class.getDeclaredMethod("getPathStrategy",
                                                Context.class, String.class);
                                        getPathStrategy.setAccessible(true);
                                        Object pathStrategy = getPathStrategy.invoke(null, context, uri.getAuthority());
                                        if(pathStrategy != null){
                                            Method getFileForUri = Class.forName(FileProvider.class.getName() + "$PathStrategy").
                                                    getDeclaredMethod("getFileForUri", Uri.class);
                                            getFileForUri.setAccessible(true);
                                            Object retObj = getFileForUri.invoke(pathStrategy, uri);
                                            if(retObj instanceof File){
                                                return ((File)retObj).getAbsolutePath();
                                            }
                                        }
                                    } catch (NoSuchMethodException e) {
                                        e.printStackTrace();
                                    } catch (InvocationTargetException e) {
                                        e.printStackTrace();
                                    } catch (IllegalAccessException e) {
                                        e.printStackTrace();
                                    } catch (ClassNotFoundException e) {
                                        e.printStackTrace();
                                    }
                                }
                                // Once a provider's authority matches, the rest of that package's
                                // providers are not checked, whether or not it was a FileProvider.
                                break;
                            }
                        }
                    }
                }
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
        // Reached only when no FileProvider resolved the URI, so the result is then null.
        return path;
    }

    private static String getFilePathFromURI(Context context, Uri contentUri) {
        String outputPath = null;
        String name = (getFileName(contentUri, context));
        if(!TextUtils.isEmpty(name)){
            // Keeps only the last path segment, so a name such as "a/b.txt" becomes "b.txt" and
            // cannot point into a subfolder.
            name = new File(name).getName();
        }
        // "." and ".." are rejected because they would name the temp folder or its parent instead
        // of a file.
        if(!TextUtils.isEmpty(name) && !".".equals(name) && !"..".equals(name)){
            outputPath = ConfigInfo.downLoadPath + "temp//";
            File outputFile = new File(outputPath);
            if(!outputFile.exists()){
                outputFile.mkdirs();
            }
            outputFile = new File(ConfigInfo.downLoadPath + "temp//" + name);
            // An earlier file with the same name is deleted so the copy starts from an empty file.
            if(outputFile.exists()){
                outputFile.delete();
            }
            copy(context, contentUri, outputFile);
            return outputFile.getAbsolutePath();
        }
        return null;
    }

    private static String getFileName(Uri uri, Context context) {
        if (uri == null) return null;
        String fileName = null;
        String path = uri.getPath();
        // Content URIs get their name from the provider; other schemes use the text after the last
        // '/' of the path.
        if (uri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
            fileName = getFilePathFromContentUri(uri, context);
        } else {
            int cut = path.lastIndexOf('/');
            if (cut != -1) fileName = path.substring(cut + 1);
        }
        return fileName;
    }

    private static String getFilePathFromContentUri(Uri uri, Context context) {
        // Returns the provider's DISPLAY_NAME, or an empty string when the query gives no cursor.
        String filePath = "";
        if(uri == null){
            return null;
        }
        String filePathColumn[] = {MediaStore.MediaColumns.DISPLAY_NAME};
        Cursor cursor = context.getContentResolver().query(uri, filePathColumn, null, null, null);

        if (cursor != null) {
            try {
                cursor.moveToFirst();
                filePath = cursor.getString(cursor.getColumnIndex(filePathColumn[0]));
            } finally {
                cursor.close();
            }
        }
        return filePath;
    }

    /**
     * If the provider gives no stream, dstFile is not created; if the copy fails, it is deleted.
     */
    private static void copy(Context context, Uri srcUri, File dstFile) {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = context.getContentResolver().openInputStream(srcUri);
            if(in == null){
                return;
            }
            out = new FileOutputStream(dstFile);
            IoCopy(in, out);
            in.close();
            in = null;
            out.close();
            out = null;
        } catch (Exception e) {
            try {
                if (in != null) in.close();
                if (out != null) out.close();
            } catch (IOException e2) {
            }
            // A partial copy is removed so no truncated file is left behind.
            dstFile.delete();
        }
    }

    /**
     * Returns the number of bytes copied, counted as each chunk is written.
     */
    public static int IoCopy(InputStream in, OutputStream out) throws Exception, IOException {
        int total = 0;
        byte[] buffer = new byte[BUFFER_SIZE];
        BufferedInputStream bis = new BufferedInputStream(in, BUFFER_SIZE);
        BufferedOutputStream bos = new BufferedOutputStream(out, BUFFER_SIZE);
        int len = 0;
        try {
            while ((len = bis.read(buffer, 0, BUFFER_SIZE)) != -1) {
                bos.write(buffer, 0, len);
                total += len;
            }
            // Flush pushes the last partial buffer to the output before the streams are closed.
            bos.flush();
        } finally {
            try {
                // Closing the buffered wrappers also closes the streams passed in; errors on close
                // are ignored so both closes are always attempted.
                bos.close();
            } catch (IOException e) {
            }
            try {
                bis.close();
            } catch (IOException e) {
            }
        }
        return total;
    }
}
