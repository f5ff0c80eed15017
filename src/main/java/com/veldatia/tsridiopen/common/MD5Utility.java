/*
 * Hashes a file with MessageDigest while streaming it in 8 KB chunks, so large files are never
 * loaded whole.
 */
package com.veldatia.tsridiopen.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public class MD5Utility {

    /**
     * 文件内容的MD5，小写十六进制；读取失败返回 ""
     */
    public static String getFileMD5(File file) {
        // try-with-resources closes the stream on both success and failure.
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                digest.update(buffer, 0, len);
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : digest.digest()) {
                // b & 0xff maps the signed byte to 0..255 so %02x always gives two digits: byte -1
                // becomes "ff" and 10 becomes "0a". The 16 digest bytes give 32 characters.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
}
