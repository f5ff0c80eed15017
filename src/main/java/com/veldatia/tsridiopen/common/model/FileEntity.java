/*
 * Plain data holder for one file or directory entry, with its size and times kept as strings.
 */
package com.veldatia.tsridiopen.common.model;

public class FileEntity {

    public int id;
    public String path;
    public String dirPath;
    public String displayName;
    public boolean isDirectory;
    public String size;
    public String time;
    public String stime;

}
