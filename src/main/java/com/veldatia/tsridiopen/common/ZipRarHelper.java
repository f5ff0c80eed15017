/*
 * Lists the contents of .zip and .rar archives as nested JSON trees and extracts archives under
 * ConfigInfo.downLoadPath. listFiles picks listZipFiles or listRarFiles by extension; each builds
 * a flat FileEntity list, ordered by sortFileList, that ToTreeList turns into a tree. ToTreeList
 * takes entries whose dirPath is null as roots, and addChild recursively attaches every entry
 * whose dirPath equals its parent's path. getUnZipRarFile returns an already extracted file if it
 * exists; otherwise it extracts the whole archive first. getPinYin is an independent helper, and
 * the only state is a constant buffer size on an eagerly created shared instance.
 */
package com.veldatia.tsridiopen.common;

import com.github.maoabc.unrar.RarEntry;
import com.github.maoabc.unrar.RarFile;
import com.veldatia.tsridiopen.common.model.FileEntity;
import com.veldatia.tsridiopen.data.ConfigInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;

import org.json.JSONArray;
import org.json.JSONObject;

public class ZipRarHelper {
    /**
     * Created when the class loads. The constructor stays public, so other instances can still be
     * made.
     */
    private static final ZipRarHelper zrHelper = new ZipRarHelper();
    /**
     * One buffer of this size is allocated for each file entry written by unZip.
     */
    private final int BUFF_SIZE = 1048576; // 1M Byte
    public ZipRarHelper() {
    }

    public static ZipRarHelper getInstance() {
        return zrHelper;
    }

    /**
     * The extension test ignores case. Any extension other than .zip or .rar returns null, and an
     * encrypted RAR archive surfaces as an IOException from listRarFiles.
     */
    public JSONArray listFiles(String rarPath) throws IOException {
        if(rarPath.toLowerCase().endsWith(".zip")){
            List<FileEntity> fileList = listZipFiles(rarPath);
            return ToTreeList(fileList);
        }else if(rarPath.toLowerCase().endsWith(".rar")){
            List<FileEntity> fileList = listRarFiles(rarPath);
            return ToTreeList(fileList);
        }

        return null;
    }

    public String getUnZipRarFile(String rarPath, String outputDir, String fileName){
        // outputDir is appended to the download path with no separator added, so the caller
        // supplies any leading "/".
        String savePath = ConfigInfo.downLoadPath+outputDir;
        try {
            String filePath = savePath + "/" + fileName;
            File saveFile = new File(filePath);
            // A file already present at the target path is returned without opening the archive.
            // Otherwise the whole archive is extracted, and the path is returned only if the file
            // now exists; any other outcome, including an exception, returns "".
            if (saveFile.exists()) {
                return savePath + "/" + fileName;
            }
            if(rarPath.toLowerCase().endsWith(".zip")){
                unZip(rarPath, savePath);
            }else if(rarPath.toLowerCase().endsWith(".rar")){
                unRar(rarPath, savePath);
            }
            File nextfile = new File(savePath+"/"+fileName);
            if (nextfile.exists()) {
                return savePath + "/" + fileName;
            }

        }catch (Exception e){
            e.toString();
        }

        return  "";
    }

    public JSONArray ToTreeList( List<FileEntity> fileEntities ){
        JSONArray jsonArray = new JSONArray();
        for(FileEntity file : fileEntities){
            JSONObject jobj = new JSONObject();
            // Only entries with a null dirPath become top-level nodes. Everything else is reached
            // through addChild from its directory.
            if(file.dirPath !=null){
                continue;
            }
            try {
                /**文件编号*/jobj.put("id", file.id);
                /**文件名称*/jobj.put("name", file.displayName);
                /**是否为文件夹*/jobj.put("dir", (file.isDirectory==true)?1:0);
                /**文件大小*/jobj.put("size", file.size);
                /**创建时间*/jobj.put("time", file.time);
                // Directories get a "child" array even when it is empty. A failed put is
                // swallowed, and the partly filled object is still added.
                if(file.isDirectory) {
                    jobj.put("child", addChild(fileEntities, file));
                }
            }catch (Exception e){
                e.toString();
            }

            jsonArray.put(jobj);
        }

        return jsonArray;
    }

    public JSONArray addChild(List<FileEntity> fileEntities,FileEntity parent){

        JSONArray jsonArray = new JSONArray() ;
        for(FileEntity file : fileEntities){
            JSONObject jobj = new JSONObject();
            // An entry is a child when its dirPath equals the parent's path. The id check keeps an
            // entry from being nested under itself. Every directory rescans the whole list, so
            // sibling order follows the sorted list.
            if(file.dirPath != null && file.dirPath.equals(parent.path) && (file.id !=parent.id)){
                try {
                    /**文件编号*/jobj.put("id", file.id);
                    /**文件名称*/jobj.put("name", file.displayName);
                    /**是否为文件夹*/jobj.put("dir", (file.isDirectory==true)?1:0);
                    /**文件大小*/jobj.put("size", file.size);
                    /**创建时间*/jobj.put("time", file.time);
                    if(file.isDirectory) {
                        jobj.put("child", addChild(fileEntities, file));
                    }
                }catch (Exception e){
                    e.toString();
                }

                jsonArray.put(jobj);
            }
        }
        return jsonArray;
    }


    public List<FileEntity> listZipFiles(String zipFile) throws IOException {

        List<FileEntity> fileList = new ArrayList<FileEntity>();

        File entityfile = new File(zipFile);
        // Entry names are decoded as GBK, both here and in unZip.
        ZipFile zf = new ZipFile(entityfile, Charset.forName("GBK"));
        try {
            Enumeration<?> entries = zf.entries();
            int id = 0;
            while (entries.hasMoreElements()) {
                // Ids count entries in archive order starting at 1. Id 0 is reserved for the
                // synthetic root added below.
                id++;
                ZipEntry entry = ((ZipEntry) entries.nextElement());
                if (entry.isDirectory()) {
                    String entityPath = StringUtils.getDirPath(entry.getName());
                    FileEntity fileEntity = new FileEntity();

                    fileEntity.displayName = StringUtils.getDirName(entityPath);
                    fileEntity.path = entityPath;
                    fileEntity.isDirectory = true;
                    fileEntity.dirPath = StringUtils.getParentDirName(entityPath);
                    fileEntity.id = id;
                    // If the entry carries an access time, the timestamp text comes from its
                    // last-modified time. Otherwise it comes from getTime when that is positive.
                    if (entry.getLastAccessTime() != null) {
                        String timeStr = entry.getLastModifiedTime().toString();
                        fileEntity.stime = StringUtils.formatTimeString(timeStr);
                    } else if (entry.getTime() > 0) {
                        fileEntity.stime = StringUtils.formatDateString(new Date(entry.getTime()));
                    }
                    // time is derived from stime only when stime is non-empty.
                    if (!fileEntity.stime.isEmpty()) {
                        fileEntity.time = StringUtils.formatDateString2(fileEntity.stime);
                    }
                    fileEntity.size = "";
                    fileList.add(fileEntity);
                } else {
                    String entityPath = entry.getName();

                    FileEntity fileEntity = new FileEntity();

                    fileEntity.displayName = StringUtils.getFileNameWithSuffix(entityPath);
                    fileEntity.path = entityPath;
                    fileEntity.isDirectory = false;
                    fileEntity.dirPath = StringUtils.getParentDirName(entityPath);

                    if (entry.getLastAccessTime() != null) {
                        String timeStr = entry.getLastModifiedTime().toString();
                        fileEntity.stime = StringUtils.formatTimeString(timeStr);
                    }

                    // For files, a positive getTime value replaces any text set just above.
                    if (entry.getTime() > 0) {

                        fileEntity.stime = StringUtils.formatDateString(new Date(entry.getTime()));
                    }
                    if (!fileEntity.stime.isEmpty()) {
                        fileEntity.time = StringUtils.formatDateString2(fileEntity.stime);
                    }

                    fileEntity.size = FileUtil.FormetFileSize(entry.getSize());
                    fileEntity.id = id;
                    // 第一个条目位于子目录中时补一个根目录条目
                    if (id == 1 && fileEntity.dirPath != null) {
                        FileEntity fRootPath = new FileEntity();
                        fRootPath.displayName = fileEntity.dirPath;
                        fRootPath.path = fileEntity.dirPath;
                        fRootPath.isDirectory = true;
                        fRootPath.dirPath = null;
                        fRootPath.id = 0;
                        fRootPath.time = fileEntity.time;
                        fRootPath.stime = fileEntity.stime;
                        fRootPath.size = "";
                        fileList.add(fRootPath);
                    }
                    fileList.add(fileEntity);
                }
            }

        } catch (Exception ex) {
            // A failure during enumeration is printed. The entries collected so far are still
            // sorted and returned, and the finally block closes the archive.
            ex.printStackTrace();
        } finally {
            zf.close();
        }

        fileList = sortFileList(fileList);
        return fileList;
    }

    public List<FileEntity> sortFileList(List<FileEntity> fileList){
        // Directories sort before files. Within each group, entries are ordered by descending text
        // of stime, compared case-insensitively, and entries with an empty stime go last. The list
        // is sorted in place and the same object is returned.
        Collections.sort(fileList,(FileEntity o1, FileEntity o2) -> {
            if (o1.isDirectory && !o2.isDirectory) {
                return -1;
            }
            if (!o1.isDirectory && o2.isDirectory) {
                return 1;
            }
            if (o1.stime.isEmpty()) return o2.stime.isEmpty() ? 0 : 1;
            if (o2.stime.isEmpty()) return -1;
            return o2.stime.compareToIgnoreCase(o1.stime);
        });
        return fileList;
    }

    public List<FileEntity> listRarFiles(String rarFile)throws IOException {
        List<FileEntity> fileList = new ArrayList<FileEntity>();

        try {
            RarFile rf = new RarFile(rarFile);
            // Encrypted archives are rejected with an IOException whose message is "isEncrypted".
            if (rf.isEncrypted()) {
                throw new IOException("isEncrypted");
            }

            int id = 0;
            List<RarEntry> entries = rf.getEntries(null);
            for (RarEntry entry : entries) {
                id++;

                // Follows the same mapping as listZipFiles, but the time comes only from getTime
                // and no synthetic root entry is added.
                if (entry.isDirectory()) {
                    String entityPath = StringUtils.getDirPath(entry.getName());
                    FileEntity fileEntity = new FileEntity();

                    fileEntity.displayName = StringUtils.getDirName(entityPath);
                    fileEntity.path = entityPath;
                    fileEntity.isDirectory = true;
                    fileEntity.dirPath = StringUtils.getParentDirName(entityPath);
                    if (entry.getTime() > 0) {
                        fileEntity.stime = StringUtils.formatDateString(new Date(entry.getTime()));
                    }

                    if (!fileEntity.stime.isEmpty()) {
                        fileEntity.time = StringUtils.formatDateString2(fileEntity.stime);
                    }
                    fileEntity.size = "";

                    fileEntity.id = id;
                    fileList.add(fileEntity);
                } else {
                    String entityPath = entry.getName();

                    FileEntity fileEntity = new FileEntity();

                    fileEntity.displayName = StringUtils.getFileNameWithSuffix(entityPath);
                    fileEntity.path = entityPath;
                    fileEntity.isDirectory = false;
                    fileEntity.dirPath = StringUtils.getParentDirName(entityPath);
                    if (entry.getTime() > 0) {
                        fileEntity.stime = StringUtils.formatDateString(new Date(entry.getTime()));
                    }
                    if (!fileEntity.stime.isEmpty()) {
                        fileEntity.time = StringUtils.formatDateString2(fileEntity.stime);
                    }

                    fileEntity.size = FileUtil.FormetFileSize(entry.getSize());
                    fileEntity.id = id;
                    fileList.add(fileEntity);
                }
            }
        }catch (IOException ioex) {
            throw ioex;
        }

        fileList = sortFileList(fileList);
        return fileList;
    }

    /**
     *  rar文件的处理
     * */
    public void unRar(String rarPath, String outDir ) throws IOException {
        File dir = new File(outDir);
        // The output directory is created first, then extractAll writes every entry into it.
        if (!dir.exists()) {
            dir.mkdirs();
        }

        RarFile rarfile = new RarFile(rarPath);
        rarfile.extractAll(outDir,null);
    }

    public void unRar(String rarPath, String outDir,String passWord ) throws IOException {
        File dir = new File(outDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        RarFile rarfile = new RarFile(rarPath);
    }
    public void unZip(String zipPath, String outDir) throws ZipException, IOException {

        File dir = new File(outDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        // The canonical form of the output directory is computed once and used as the containment
        // boundary for every entry.
        String dirPath = dir.getCanonicalPath();
        try (ZipFile zipFile = new ZipFile(zipPath, Charset.forName("GBK"))) {
            Enumeration<?> entries = zipFile.entries();
            while (entries.hasMoreElements()) {

                ZipEntry entry = (ZipEntry) entries.nextElement();
                String path = outDir + File.separator + entry.getName();
                File file = new File(path);
                // Entries whose resolved path falls outside the output directory, such as names
                // containing "../", are skipped without being written.
                if (!isInsideDir(dirPath, file)) {
                    continue;
                }

                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }

                InputStream in = zipFile.getInputStream(entry);
                // Missing parent directories are created. An existing file is overwritten, because
                // FileOutputStream truncates it.
                if (!file.exists()) {
                    File parent = file.getParentFile();
                    if (!parent.exists()) {
                        parent.mkdirs();
                    }
                    file.createNewFile();
                }

                FileOutputStream out = new FileOutputStream(file);

                byte[] buff = new byte[BUFF_SIZE];
                int len = 0;
                // Both streams are closed when the copy ends. Copying stops once read returns 0 or
                // -1.
                try (in; out) {
                    while ((len = in.read(buff)) > 0) {
                        out.write(buff, 0, len);
                    }
                }
            }
        }

    }

    private static boolean isInsideDir(String dirPath, File file) throws IOException {
        String filePath = file.getCanonicalPath();
        // The separator is appended so that a sibling such as "/data/outer/x" does not pass as
        // inside "/data/out". The directory itself is accepted through the equals check.
        String prefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
        return filePath.equals(dirPath) || filePath.startsWith(prefix);
    }

    //获取首个可转换字符的拼音
    public String getPinYin(String inputString) {
        StringBuffer sb = new StringBuffer();
        sb.setLength(0);
        char[] input = inputString.toCharArray();
        HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
        format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);

        for (int i = 0; i < input.length; i++) {
            // Only the first convertible character produces output. A character above 128 yields
            // its first lowercase, toneless pinyin reading, and any other character is returned as
            // is. For example, "张三" gives "zhang" and "abc" gives "a".
            if (input[i] > 128) {
                try {
                    String[] temp = PinyinHelper.toHanyuPinyinStringArray(
                            input[i], format);
                    sb.append(temp[0]);
                    break;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                sb.append(input[i]);
                break;
            }
        }
        return sb.toString();
    }

}
