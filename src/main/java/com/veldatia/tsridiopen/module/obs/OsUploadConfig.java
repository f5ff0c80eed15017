/*
 * Process-wide registry of upload files keyed by fileID, where AwsOsOper finds files and records
 * their progress and results. Lookup is a linear scan calling equals on each stored ID, and
 * addUpload keeps the first entry for an ID.
 */
package com.veldatia.tsridiopen.module.obs;

import java.util.ArrayList;
import java.util.List;

/**
 * 上传文件信息列表
 */
public class OsUploadConfig {
    private static final OsUploadConfig instance = new OsUploadConfig();
    public static OsUploadConfig getInstance() {
        return instance;
    }
    public List<obsFileInfo> obsList = new ArrayList<obsFileInfo>();
    public  int obsFileCount = 1;

    public  boolean addUpload( obsFileInfo oInfo){
        // Counted on every call, including duplicates that are rejected with false.
        obsFileCount++;
        obsFileInfo tmpOs = getObsFile(oInfo.fileID);
        if (tmpOs == null) {
            obsList.add(oInfo);
            return true;
        }
        return false;
    }

    public obsFileInfo getObsFile(String fileID){
        for (int i=0; i < obsList.size(); i++ ) {
            if (obsList.get(i).fileID.equals(fileID)) {
                return obsList.get(i);
            }
        }
        return  null;
    }
}
