/*
 * Test screen that picks a file and queues it for upload through the OsUploadConfig singleton. The
 * first button opens SelectFileObsActivity and the second opens the system document picker.
 * onActivityResult takes either the browser's path list or a picker Uri, resolves it to a path and
 * passes it to AddObsUpload, which builds an obsFileInfo. onCreate also checks read permission,
 * builds a MIME list from a fixed extension string, reads the cache size and deletes the cache
 * directory.
 */
package com.veldatia.tsridiopen.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.text.TextUtils;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Button;

import com.veldatia.tsridiopen.R;
import com.veldatia.tsridiopen.common.MD5Utility;
import com.veldatia.tsridiopen.common.MediaStoreUtil;
import com.veldatia.tsridiopen.common.ToastUtil;
import com.veldatia.tsridiopen.common.Utils;
import com.veldatia.tsridiopen.data.ConfigFileManager;
import com.veldatia.tsridiopen.data.RequestCode;
import com.veldatia.tsridiopen.module.obs.OsUploadConfig;
import com.veldatia.tsridiopen.module.obs.SelectFileObsActivity;
import com.veldatia.tsridiopen.module.obs.obsFileInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class TestMainActivity extends BaseActivity implements View.OnClickListener{
    private Button item_button1,item_button2,item_button3,item_button4;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_main);

        if(permissionNoGranted(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},false)) {
            ToastUtil.show(mContext, "没有权限");
        }

        item_button1 = findViewById(R.id.item_button1);
        item_button2 = findViewById(R.id.item_button2);
        item_button3 = findViewById(R.id.item_button3);
        item_button4 = findViewById(R.id.item_button4);

        item_button1.setOnClickListener(this);
        item_button2.setOnClickListener(this);
        item_button3.setOnClickListener(this);
        item_button4.setOnClickListener(this);

        String exts = ".asm,.asm.*,.prt,.prt.*,.par,.psm,.zip,.rar";
        // The pattern is a regex, so "." matches any character and the character after each comma
        // is removed. ".asm,.asm.*,.prt" becomes ".asm,asm.*,prt"; the first entry keeps its
        // leading dot.
        exts = exts.replaceAll(",.", ",");
        String[] extlist = exts.split(",");
        getMimeList(extlist);

        ConfigFileManager.getAppCacheFilsize();
        ConfigFileManager.deleteCacheDir();
    }

    private String[] getMimeList(String[] extList){
        String mimeType;
        String ext;
        List<String> types=new ArrayList<>();
        for(int i=0;i<extList.length;i++){
            ext = extList[i].toLowerCase();
            if(ext.endsWith(".*")){
                ext = ext.replace(".*","");
                mimeType = (MimeTypeMap.getSingleton()).getMimeTypeFromExtension(ext);
                if(mimeType!=null&&!mimeType.isEmpty()){
                    mimeType+="/*";
                }
            }else{
                mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
            }
            if(mimeType!=null&&!mimeType.isEmpty()){
                types.add(mimeType);
            }
        }
        // Joining with ", " and splitting on "," leaves a leading space on every entry after the
        // first: ["a","b"] becomes "a, b", then ["a"," b"]. An empty list becomes a single empty
        // string.
        String fileListStr = TextUtils.join(", ", types);
        return  fileListStr.split(",");
    }

    private String getMimeType(String filePath) {
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        String mime = "*/*";
        if (filePath != null) {
            try {
                mmr.setDataSource(filePath);
                mime = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
            }
            catch (RuntimeException ex) {
            }
        }
        return mime;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.item_button1:
                SelectFile();
                break;
            case R.id.item_button2:
                test2();
                break;
        }
    }

    public void test2(){
        // The picker is opened whatever OpenPermissions returns.
        OpenPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},true);

        // The slashes are percent-encoded as %2f inside the document id; the Uri is passed only as
        // EXTRA_INITIAL_URI, a starting location for the picker.
        Uri uri = Uri.parse("content://com.android.externalstorage.documents/document/primary:" + "%2fDCIM%2fDownload%2f");
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, uri);
        mActivity.startActivityForResult(intent ,RequestCode.PickAlioss.getCode());
    }

    /**
     * 选择文件
     */
    public void SelectFile() {

        //判断有无权限
        OpenPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},true);
        try {
            Intent intent = new Intent(mActivity, SelectFileObsActivity.class);
            intent.putExtra("type","2");
            intent.putExtra("ext","*.*");
            // The static RESULT_CODE is set before launching so the browser replies with the code
            // that onActivityResult compares resultCode with.
            SelectFileObsActivity.RESULT_CODE = RequestCode.PickAlioss.getCode();
            mActivity.startActivityForResult(intent, RequestCode.PickAlioss.getCode());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        //选择文件回调
        try {
            if (requestCode == RequestCode.PickHwos.getCode() || requestCode == RequestCode.PickAlioss.getCode()) {
                // The file browser answers a path list under "files" with its RESULT_CODE.
                ArrayList<String> files = data == null ? null : data.getStringArrayListExtra(SelectFileObsActivity.KEY_FILES);
                // The browser's path list is checked first; only the first path is queued.
                if (resultCode == SelectFileObsActivity.RESULT_CODE && files != null && !files.isEmpty()) {
                    AddObsUpload(files.get(0));
                    return;
                }
                Uri uri = null;
                // Otherwise a standard picker Uri is used, but only on RESULT_OK.
                if (data != null && resultCode == Activity.RESULT_OK) {
                    uri = data.getData();
                }

                if (uri == null) {
                    return;
                }

                // An empty string means the Uri could not be resolved, so nothing is queued. Any
                // exception here is swallowed by the catch below.
                String filesByUri = MediaStoreUtil.getFilesByUri(mContext,uri);

                ConfigFileManager.getAppCacheFilsize();
                if(!filesByUri.isEmpty()){
                    AddObsUpload(filesByUri);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * 添加待上传文件
     * @param path
     */
    private obsFileInfo AddObsUpload(String path) {
        try {
            obsFileInfo fileInfo = new obsFileInfo();
            if (path != null) {
                File f = new File(path);
                if (f.exists()) {
                    // With obsFileCount at 3, the id is "fID_3"; this method does not change the
                    // count.
                    fileInfo.fileID = "fID_" + OsUploadConfig.getInstance().obsFileCount;
                    fileInfo.fileName = f.getName();
                    fileInfo.ext = "";
                    fileInfo.status = 0;
                    fileInfo.filePath = f.getAbsolutePath();
                    // Directories are queued as type 1 without MD5 or length; files are queued as
                    // type 0 with their MD5, length and progress 0.
                    if (f.isDirectory()) {
                        fileInfo.type = 1;
                    } else {
                        fileInfo.type = 0;
                        fileInfo.md5 = MD5Utility.getFileMD5(f);
                        fileInfo.setFileLength(f.length());
                        fileInfo.setProgress(0);
                    }
                    OsUploadConfig.getInstance().addUpload(fileInfo);
                    return fileInfo;
                }
            }
        } catch (Exception e) {
        }
        // null is returned when the path is null, the file does not exist or any step throws.
        return null;
    }

    private void Obs_uploadFinish(String fileID){
        // Looks up the queued file by its id and Base64-encodes its url when one is set.
        obsFileInfo fileInfo = OsUploadConfig.getInstance().getObsFile(fileID);
        if(fileInfo!= null && !fileInfo.url.isEmpty()){
            Utils.Base64Encode(fileInfo.url);
        }
    }

}
