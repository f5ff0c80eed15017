/*
 * Describes one stored file: path, name, extension, size, URL, hash, transfer status and progress,
 * with two setters that also refresh the text forms of size and progress.
 */
package com.veldatia.tsridiopen.module.obs;

import java.text.DecimalFormat;

public class obsFileInfo {
    public String filePath;
    public String fileName;

    public String ext;
    public long fileLength;
    public String fileSize;

    public String root;

    public String url;
    public String md5;
    public int status;

    public int type;
    public long mProgress;
    public String progress;
    public String fileID;

    public String message;

    public obsFileInfo() {

    }

    /**
     * Progress is a fraction from 0 to 1 with four decimals, so 512 of 2048 bytes gives "0.2500".
     * A zero length gives "0" and avoids dividing by zero.
     */
    public void setProgress(long newval) {
        mProgress = newval;
        if (fileLength == 0) {
            progress = "0";
        } else {
            progress = new DecimalFormat("0.0000").format((float) mProgress / fileLength);
        }
    }

    /**
     * Size text is in KiB with two decimals, so 1536 bytes gives "1.50".
     */
    public void setFileLength(long newval) {
        fileLength = newval;
        float size = fileLength / 1024F;
        //取小数点后两位有效数
        fileSize = new DecimalFormat("0.00").format(size);
    }
}
