/*
 * Describes one row of the file picker, wrapping either a File or a DocumentFile (one constructor
 * for each, the other stays null), plus public name, date, size, path and flag fields.
 */
package com.veldatia.tsridiopen.module.obs;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;

public class ListItem {
    public File mFile = null;
    public DocumentFile dFile = null;
    public String mName;
    public String mDatetime;
    public String mSize;
    public String mPathWithoutName;
    public boolean isChecked;
    public  boolean isGrayShow;
    public ListItem(File f){
        super();
        mFile = f;
    }
    public ListItem(DocumentFile f){
        super();
        dFile = f;
    }
}
