/*
 * Static helpers for reformatting date strings and splitting '/'-separated paths into names and
 * parent folders. Each date method falls back to the input's toString when parsing or formatting
 * throws. The path methods work on the last '/' and treat a single trailing '/' as absent.
 */
package com.veldatia.tsridiopen.common;

import java.nio.file.attribute.FileTime;
import java.text.SimpleDateFormat;
import java.util.Date;

public class StringUtils {

    public static String formatDateString(Date date){
        String re = "";
        try{
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            re = sdf.format(date).toString();
        }catch (Exception e){
            // Any formatting failure yields the date's own toString form instead of the pattern
            // output.
            re = date.toString();
        }
        return re;
    }

    public static String formatDateString2(String date){
        String re = "";
        try{
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // Expects "yyyy-MM-dd HH:mm:ss" input and reorders it to month-day-year; input that
            // fails to parse is returned unchanged.
            Date date2 = simpleDateFormat.parse(date);
            simpleDateFormat = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss");
            re = simpleDateFormat.format(date2).toString();
        }catch (Exception e){
            re = date.toString();
        }
        return re;
    }

    public static String formatFileTimeString(FileTime date){
        String re = "";
        try{
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            re = simpleDateFormat.format(new Date(date.toMillis())).toString();
        }catch (Exception e){
            re = date.toString();
        }
        return re;
    }

    public static String formatTimeString(String date){
        String re = "";
        try{
            // Replacing 'T' with a space and keeping the first 19 characters leaves exactly
            // "yyyy-MM-dd HH:mm:ss"; shorter input throws and is returned unchanged.
            re = date.replace("T", " ").substring(0,19);
        }catch (Exception e){
            re = date.toString();
        }
        return re;
    }

    public static String formatTimeString2(String date){
        String re = "";
        try{
            Object value = date;
            // 'T' and 'Z' are quoted literals in the pattern, so the time is read in the device's
            // default zone, not as UTC.
            if(date.indexOf("T") > 0 || date.indexOf("Z") > 0) {
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                Date date2 = simpleDateFormat.parse(date);
                value = date2;
            }
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // If no 'T' or 'Z' was found, value is still a String, which DateFormat.format
            // rejects, so the catch returns the input unchanged.
            re = simpleDateFormat.format(value).toString();
        }catch (Exception e){
            re = date.toString();
        }
        return re;
    }

    /**
     * Takes the name between the last '/' and the last '.', for example "/a/b.pdf" gives "b". It
     * returns null when either character is missing or the '.' is not after the '/'.
     */
    public static String getFileName(String info){
        String name = null;
        int startInt = info.lastIndexOf("/");
        int endInt = info.lastIndexOf(".");
        if(startInt != -1 && endInt > startInt) {
            name = info.substring(startInt + 1, endInt);
        }
        return name;
    }

    /**
     * "/a/b.pdf" gives "b.pdf"; a string with no '/' is returned whole.
     */
    public static String getFileNameWithSuffix(String info){
        String name = null;
        int startInt = info.lastIndexOf("/");
        if(startInt != -1) {
            name = info.substring(startInt + 1);
        }else{
            name = info;
        }
        return name;
    }

    public static String getDirPath(String info){
        String name = null;
        int startInt = info.lastIndexOf("/");
        // Only one trailing '/' is removed: "/a/b/" gives "/a/b"; any other input is returned
        // unchanged.
        if(info.length() == startInt + 1) {
            name = info.substring(0, startInt);
        }else{
            name = info;
        }
        return name;
    }

    public static String getDirName(String info){
        String name = null;
        int startInt = info.lastIndexOf("/");
        // A trailing '/' is dropped first so "/a/b/" and "/a/b" both give "b".
        if(info.length() == startInt + 1) {
            info = info.substring(0, startInt);
            startInt = info.lastIndexOf("/");
        }
        if(startInt != -1) {
            name = info.substring(startInt + 1);
        }else{
            name = info;
        }
        return name;
    }

    public static String getParentDirName(String old) {
        String name = null;
        int startInt = old.lastIndexOf("/");
        if (old.length() == startInt + 1) {
            old = old.substring(0, startInt);
            startInt = old.lastIndexOf("/");
        }
        // "/a/b" and "/a/b/" both give "/a"; "/b" gives an empty string and a string with no '/'
        // gives null.
        if(startInt != -1){
            name = old.substring(0, startInt);
        }
        return name;
    }
}
