/*
 * Measures, counts, deletes and creates files and directories on local storage, mainly the
 * download cache at ConfigInfo.downLoadPath plus "temp". Sizes are summed as bytes by the
 * recursive getFileSizes and getFileSize, and FormetFileSize then turns them into a unit string.
 * The public size and count wrappers catch every exception, so a failure partway leaves their
 * result at zero. Only getExitFilePath needs the singleton; the other methods are static.
 */
package com.veldatia.tsridiopen.data;

import java.io.File;
import java.text.DecimalFormat;

public class ConfigFileManager {
    private static final int SIZETYPE_B = 1;//获取文件大小单位为B的double值
    private static final int SIZETYPE_KB = 2;//获取文件大小单位为KB的double值
    private static final int SIZETYPE_MB = 3;//获取文件大小单位为MB的double值
    private static final int SIZETYPE_GB = 4;//获取文件大小单位为GB的double值

    /**
     * Eager singleton; the private constructor stops other instances from being made.
     */
    private static final ConfigFileManager instance = new ConfigFileManager();

    private ConfigFileManager(){
    }

    public static ConfigFileManager getInstance(){
        return instance;
    }

    /**
     * Creates the directory and any missing parents, then returns the argument as given, whether
     * or not creation succeeded.
     */
    public String getExitFilePath(String savepath)
    {
        File file = new File(savepath);
        if (!file.exists())   //判断文件夹是否存在
        {
            file.mkdirs();   //建立文件夹
        }

        return savepath;
    }


    /**
     * Deletes depth first, because File.delete removes a directory only once it is empty; a null
     * from listFiles is handled like an empty directory.
     */
    private static void RecursionDeleteFile(File file) {
        if (file.isFile()) {
            file.delete();
            return;
        }

        if (file.isDirectory()) {
            File[] childFile = file.listFiles();
            if (childFile == null || childFile.length == 0) {
                file.delete();
                return;
            }
            for (File f : childFile) {
                RecursionDeleteFile(f);
            }
            file.delete();
        }
    }

    /**
     * Gives "0B" when the temp folder does not exist yet.
     */
    public static String getAppCacheFilsize(){
        return getAutoFileOrFilesSize( ConfigInfo.downLoadPath +"temp");
    }

    public static void deleteCacheDir()
    {
        RecursionDeleteFile( new File(ConfigInfo.downLoadPath +"temp"));
    }

    /**
     * 获取指定文件或文件夹大小（自行判断类型）,获取到的大小是带有文件单位B KB MB的字符串
     * @param filePath 文件绝对路径
     */
    public static String getAutoFileOrFilesSize(String filePath){
        // If any exception is thrown, the assignment to blockSize is skipped, so the result falls
        // back to "0B".
        File file = new File(filePath);
        long blockSize = 0;
        try {
            if (!file.exists()) { //文件或者文件夹不存在则返回 0
                return FormetFileSize(blockSize);
            }
            if (file.isDirectory()) {//是文件夹则执行getFileSizes
                blockSize = getFileSizes(file);
            } else {//是文件则执行getFileSize
                blockSize = getFileSize(file);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return FormetFileSize(blockSize);
    }

    /**
     * 获取指定文件大小,如果要获取文件夹大小，请手动切换为getFileSizes()方法
     * @param f 要计算的文件
     * @return文件的长度 单位为Byte
     */
    private static long getFileSize(File f) throws Exception {
        long size = 0;
        // A path that does not exist is created as an empty file as a side effect, so it counts as
        // 0 bytes and exists afterwards.
        if (f.exists()) {
            size = f.length();
        } else {
            f.createNewFile();
        }
        return size;
    }

    /**
     * 获取目录文件大小
     * @param dir 要计算的文件夹
     * @return文件的长度 单位为Byte
     */
    private static long getFileSizes(File dir) throws Exception {
        // Sums the lengths of every regular file in the subtree; directory entries add nothing
        // themselves.
        long size = 0;
        File[] fileList = dir.listFiles();
        for (int i = 0; i < fileList.length; i++) {
            if (fileList[i].isDirectory()) {
                size = size + getFileSizes(fileList[i]);
            } else {
                size = size + getFileSize(fileList[i]);
            }
        }
        return size;
    }

    /**
     * 转换文件大小
     * @param fileS 文件长度 单位 Byte
     * @return B/KB/MB/GB
     */
    public static String FormetFileSize(long fileS) {
        // The pattern always prints two decimals, so 1536 bytes becomes 1536 / 1024 = 1.5, shown
        // as "1.50KB", and 500 bytes becomes "500.00B".
        DecimalFormat df = new DecimalFormat("#.00");
        String fileSizeString = "";
        String wrongSize = "0B";
        // Zero is handled first because the pattern would print ".00" for it.
        if (fileS == 0) {
            return wrongSize;
        }
        // The thresholds are 1024, 1024² and 1024³, so each unit shows a value of at least 1.
        if (fileS < 1024) {
            fileSizeString = df.format((double) fileS) + "B";
        } else if (fileS < 1048576) {
            fileSizeString = df.format((double) fileS / 1024) + "KB";
        } else if (fileS < 1073741824) {
            fileSizeString = df.format((double) fileS / 1048576) + "MB";
        } else {
            fileSizeString = df.format((double) fileS / 1073741824) + "GB";
        }
        return fileSizeString;
    }

    /**
     * 转换文件大小,指定转换的类型
     * @param fileS 文件长度 单位 Byte
     * @param sizeType 转换类型
     * @return B/KB/MB/GB
     */
    private static double FormetFileSize(long fileS, int sizeType) {
        // Rounds to two decimals by formatting and then parsing back; an unknown sizeType returns
        // 0.
        DecimalFormat df = new DecimalFormat("#.00");
        double fileSizeLong = 0;
        switch (sizeType) {
            case SIZETYPE_B:
                fileSizeLong = Double.valueOf(df.format((double) fileS));
                break;
            case SIZETYPE_KB:
                fileSizeLong = Double.valueOf(df.format((double) fileS / 1024));
                break;
            case SIZETYPE_MB:
                fileSizeLong = Double.valueOf(df.format((double) fileS / 1048576));
                break;
            case SIZETYPE_GB:
                fileSizeLong = Double.valueOf(df.format((double) fileS / 1073741824));
                break;
            default:
                break;
        }
        return fileSizeLong;
    }

    /**
     * 获取指定文件及目录文件大小
     * @param filePath 文件路径
     * @return 返回获取到的long值
     */
    public static long getFilesSize(String filePath){

        // Unlike getAutoFileOrFilesSize, this returns raw bytes, and 0 for a missing path or an
        // exception.
        File file = new File(filePath);
        long blockSize = 0;
        try {
            if(file.exists()) {
                if(file.isDirectory()) {
                    blockSize = getFileSizes(file);
                } else {
                    blockSize = getFileSize(file);
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        }

        return blockSize;
    }

    /**
     * 获取指定目录下文件数量
     * @param filePath
     * @return
     */
    public static int getDirSum(String filePath){
        int s=0;
        File file = new File(filePath);
        try {
            if(file.exists()) {
                s = getFileSum(file);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }

        return s;
    }

    /**
     * 递归获取指定文件夹的文件数
     * @param file
     * @return
     * @throws Exception
     */
    public static int getFileSum(File file) throws Exception {
        // Counts only regular files; directories are descended into but not counted, so a folder
        // holding a.txt and sub/b.txt gives 2.
        int size = 0;
        File[] fileList = file.listFiles();
        for (int i = 0; i < fileList.length; i++) {
            if (fileList[i].isDirectory()) {
                size = size + getFileSum(fileList[i]);
            } else {
                size++;
            }
        }
        return size;
    }

}
