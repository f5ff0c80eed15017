/*
 * Hosts one WebView page and gives it native features through the bridge object registered as
 * AndroidJS: storage, sharing, file picking and cloud upload, QR scanning, permissions, analytics,
 * Facebook and Google sign-in, and Google Play in-app purchases. Bridge calls come from the page
 * and start native work. Results go back as a JavaScript call string that doJsFunction posts to
 * the handler, which runs it with loadUrl on the main thread. Pickers, the scanner and sign-in
 * answer through onActivityResult, which turns each request code's result into one of those page
 * callbacks. Picked files are registered in the shared OsUploadConfig list under a generated file
 * ID, and later upload, progress and cancel calls use that ID. A purchase runs from GooglePay
 * through client setup, connection, product query and billing flow to onPurchasesUpdated, and the
 * pending order stays in DataInfo until the server notice succeeds.
 */
package com.veldatia.tsridiopen.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.appsflyer.AppsFlyerLib;
import com.appsflyer.attribution.AppsFlyerRequestListener;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.ProfileTracker;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.model.ShareHashtag;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.veldatia.tsridiopen.R;
import com.veldatia.tsridiopen.common.DeviceInfoUtils;
import com.veldatia.tsridiopen.common.FileUtil;
import com.veldatia.tsridiopen.common.MD5Utility;
import com.veldatia.tsridiopen.common.MediaStoreUtil;
import com.veldatia.tsridiopen.common.ShareUtil;
import com.veldatia.tsridiopen.common.ToastUtil;
import com.veldatia.tsridiopen.common.Utils;
import com.veldatia.tsridiopen.common.ZipRarHelper;
import com.veldatia.tsridiopen.data.ConfigFileManager;
import com.veldatia.tsridiopen.data.ConfigInfo;
import com.veldatia.tsridiopen.data.DataInfo;
import com.veldatia.tsridiopen.data.RequestCode;
import com.veldatia.tsridiopen.http.CallBack;
import com.veldatia.tsridiopen.module.obs.AliOssOper;
import com.veldatia.tsridiopen.module.obs.AwsOsOper;
import com.veldatia.tsridiopen.module.obs.OsUploadConfig;
import com.veldatia.tsridiopen.module.obs.obsFileInfo;
import com.veldatia.tsridiopen.pay.GooglePayActivity;
import com.veldatia.tsridiopen.pay.payDataInfo;
import com.veldatia.tsridiopen.webapi.Webapi;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Members used here but not declared here, such as mContext, mActivity, OpenPermissions,
 * CheckAppUpdate and isPermissionClosed, come from BaseActivity.
 */
public class ViewActivity extends BaseActivity {

    /**
     * Log tag; many calls below pass the same text "AppLog" as a literal instead.
     */
    private static final String TAG = "AppLog";

    /**
     * Offline view, inflated once by initErrorPage and stacked over the WebView in mViewParent. It
     * stays null when no start URL was loaded, and then showErrorPage does nothing.
     */
    private View mErrorView;
    /**
     * Container found in onCreate. It holds both the WebView and the error view, each at full
     * size.
     */
    private ViewGroup mViewParent;
    private ValueCallback<Uri> mUploadMessage;
    /**
     * Pending WebView file-chooser callback. onShowFileChooser sets it; onActivityResult answers
     * it and then nulls it. WebView only opens another chooser once the previous callback has been
     * answered, even with null.
     */
    public ValueCallback<Uri[]> uploadMessage;
    /**
     * Start URL taken from the launching intent's "url" extra. It stays null when the extra is
     * missing or is not a valid URL, and then IniteWebView opens the home activity instead of
     * loading a page.
     */
    private URL mIntentUrl;
    private WebView mWebView;


    //region 内部类 appToJsObject
    public final Object appToJsObject = new Object() {
        // Page script can call these methods as AndroidJS.<name> once onCreate registers the
        // object. WebView runs them on its own background thread, not on the main thread, so UI
        // and WebView work here goes through the handler or runOnUiThread. SetData stores a
        // key/value pair in DataInfo.
        @JavascriptInterface
        public void SetData(String key, String value) {
            DataInfo.getInstance().setData(key, value);
        }

        @JavascriptInterface
        public void GetData(String key) {
            // Nothing is returned to the script directly. The value arrives later as
            // GetDataSuc(key, value), with both parts escaped by jsQuote.
            String value = DataInfo.getInstance().getData(key);
            js_GetDataSuc(key, value);
        }
        @JavascriptInterface
        public void GotoWebSite(String url) {
            // Opens the URL in whichever app handles ACTION_VIEW. A scheme that no app handles
            // throws ActivityNotFoundException back into the bridge call.
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        }

        @JavascriptInterface
        public void SetBatteryColor(String color) {
            // The color goes to the handler because setStatusBarColor changes the window, which
            // has to happen on the main thread. This method runs on the bridge thread.
            Message msg = new Message();
            msg.what = ViewActivity.this.hand_js_SetBatteryColor;
            Bundle b = new Bundle();// 存放数据
            b.putString("color", color);
            msg.setData(b);
            handler.sendMessage(msg);
        }

        @JavascriptInterface
        public void UserShareByType(String type, String title, String content, String path, String url, String avatar, String base64Str) {
            // Shares to one app chosen by the numeric type. An image is prepared first: from
            // base64Str when path is empty, otherwise from a bitmap downloaded from path. Either
            // way it is written as <millis>.jpg in the saveTztFile folder. A non-numeric type
            // throws NumberFormatException, which the catch turns into a toast.
            String toastStr = ToastUtil.getRstringValue(mContext,R.string.share_to);
            try {

                ShareUtil su = new ShareUtil(ViewActivity.this);
                String imgTempPath = "";
                // When both path and base64Str are empty, no image is made and the share falls
                // back to text.
                if (path.isEmpty()) {
                    if (!base64Str.isEmpty()) {
                        String saveFile = ConfigFileManager.getInstance().getExitFilePath(ConfigInfo.saveTztFile)+System.currentTimeMillis()+".jpg";
                        decoderBase64File(base64Str,saveFile);
                        imgTempPath = saveFile;
                    }

                } else {
                    String saveFile = ConfigFileManager.getInstance().getExitFilePath(ConfigInfo.saveTztFile);
                    // returnBitMap blocks on the network here, on the bridge thread. A null
                    // bitmap, from a failed download or undecodable data, leaves imgTempPath
                    // empty.
                    Bitmap myBitmap = returnBitMap(path);
                    if (myBitmap != null) {
                        saveFile +=System.currentTimeMillis()+".jpg";
                        saveImageTemp(mContext, myBitmap, saveFile);
                        imgTempPath = saveFile;
                    }
                }

                String pkgName = "";
                // Types 0 to 5 each select one target package name; any other number leaves the
                // name empty.
                switch (Integer.parseInt(type)) {
                    case 0:
                        pkgName = "com.tencent.tim";
                        break;
                    case 1:
                        pkgName = "com.whatsapp";
                        break;
                    case 2:
                        pkgName = "com.facebook.katana";
                        break;
                    case 3:
                        pkgName = "com.google.android.gm";
                        break;
                    case 4:
                        pkgName = "com.microsoft.office.outlook";
                        break;
                    case 5:
                        pkgName = "com.facebook.orca";
                        break;
                }

                // Returns without any reply to the page when the target app is not installed.
                if (!su.isAppInstalled(pkgName)) {
                    return;
                }


                // Type 2 skips the file share. It shows the Facebook ShareDialog with url as the
                // link and content as the quote, and does not use the prepared image.
                if (type.equals("2")) {
                    ShareLinkContent linkContent = new ShareLinkContent.Builder()
                            .setContentUrl(Uri.parse(url))
                            .setShareHashtag((new ShareHashtag.Builder()).setHashtag("").build())
                            .setQuote(content)
                            .build();

                    ViewActivity.this.shareDialog.show(linkContent);

                    return;
                }

                // Order of precedence is image, then content, then title; when all three are empty
                // nothing is shared.
                if (!imgTempPath.isEmpty()) {
                    su.shareImg(pkgName, "", new File(imgTempPath));
                } else if (!content.isEmpty()) {
                    su.shareText(pkgName, "", content, toastStr);
                } else if (!title.isEmpty()) {
                    su.shareText(pkgName, "", title, toastStr);
                }

            } catch (Exception ex) {
                String str = ex.toString();
                ToastUtil.show(mContext, str);
            }
        }

        @JavascriptInterface
        public void getOtherAppFileName() {

            // Reports, through setUploadFileName, the file this app was opened with (kept in
            // DataInfo.actionViewStr). Android 13 (TIRAMISU) and later check READ_MEDIA_IMAGES
            // instead of READ_EXTERNAL_STORAGE.
            String[] permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                permissions = new String[]{Manifest.permission.READ_MEDIA_IMAGES};
            }
            // A true result here leads to FileType -10, and the file is then not examined at all.
            boolean openPermission = permissionNoGranted(permissions, false);
            // -10 未打开权限  -1 无可用文件  其余为 CheckFileUpload 的结果
            int FileType = -1;
            String fileName = "";
            String FileUrl = "";
            String view_path_md5 = "";
            String view_id = "";
            double Filesize = 0;
            if (!openPermission) {
                // An empty path, a missing file or a directory leaves FileType at -1 and all other
                // values empty or zero.
                if (!DataInfo.actionViewStr.isEmpty()) {
                    String data_fileUrl = DataInfo.actionViewStr;
                    File fileInfo = new File(DataInfo.actionViewStr);
                    if (fileInfo.exists() && fileInfo.isFile()) {
                        // Type "2" makes CheckFileUpload load the drawing extension list. A result
                        // of 1 or -9 accepts the file.
                        FileType = CheckFileUpload(data_fileUrl, "2");

                        fileName = fileInfo.getName();
                        if (FileType == 1 || FileType == -9) {
                            Filesize = Utils.getFileSizeInKb(fileInfo);
                            view_path_md5 = MD5Utility.getFileMD5(fileInfo);
                            // The source URL is sent only when DataInfo.actionSourceUrl is set,
                            // and then base64 encoded.
                            if (!DataInfo.actionSourceUrl.isEmpty()) {
                                FileUrl = DataInfo.actionSourceUrl;
                                FileUrl = Utils.Base64Encode(FileUrl);
                            }
                            // Registers the file in the upload list. The generated ID is what
                            // later UploadToAmazon, UploadToOSS and GetUploadProcess calls take.
                            view_id = AddObsUpload(DataInfo.actionViewStr).fileID;
                        } else {
                            // A rejected file is forgotten, so the next call reports -1.
                            DataInfo.actionViewStr = "";
                        }

                    }
                }
            } else {
                FileType = -10;
            }
            String fs = Utils.Base64Encode(fileName);
            // Of the six arguments only the file name and the source URL are base64 encoded; the
            // others go in raw between single quotes. Filesize is a double, so a size of 12
            // appears as '12.0'.
            String js = "setUploadFileName('" + fs + "','" + FileType + "','" + Filesize + "','" + view_path_md5 + "','" + FileUrl + "','" + view_id + "')";
            doJsFunction(js);
        }

        @JavascriptInterface
        public void goToHomePage() {
            // Does nothing without a network. After the first successful GetPageInfo("1", ...) the
            // home URL is cached in ConfigInfo.URL_Home_Page, so later calls skip the request.
            // loadUrl is wrapped in runOnUiThread because WebView methods must run on the main
            // thread.
            if (Utils.isNetworkAvaiable(mContext)) {
                if (ConfigInfo.URL_Home_Page == null) {
                    GetPageInfo("1","",(done, results) -> {
                        if (done) {
                            ConfigInfo.URL_Home_Page = (String) results[0];
                            if (results != null && results.length > 0) {
                                runOnUiThread(() -> {
                                    mWebView.loadUrl((String) results[0]);
                                });
                            }
                        }else{
                            // A failed lookup leaves the cache null and opens the offline screen,
                            // so the next call asks again.
                            GoToNetOutActivity();
                        }
                    });
                } else {
                    runOnUiThread(() -> {
                        mWebView.loadUrl(ConfigInfo.URL_Home_Page);
                    });
                }
            }
        }

        @JavascriptInterface
        public void SavePic(String imgURl,String type) {
            try {
                // The save runs on a new thread inside SaveImagePhoto. This catch only covers
                // starting that thread.
                Log.d(TAG, "url=" + imgURl);//存储图片
                SaveImagePhoto(imgURl,type);
            } catch (Exception ex) {
                ToastUtil.show(mContext, ex.toString());
            }
        }

        @JavascriptInterface
        public void Scan() {
            try {
                // scanQrcode checks the camera permission first, and the result comes back through
                // onActivityResult as setScanresult. Exceptions are swallowed, so on failure the
                // page gets no reply.
                scanQrcode();
            } catch (Exception ex) {
            }
        }

        @JavascriptInterface
        public void closeApp() {
            ExitApp();
        }

        @JavascriptInterface
        public void SelectFile(String str, int type) {

            // The permission request is made, but its outcome is not awaited; the document picker
            // opens right after it.
            String[] permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                permissions = new String[]{Manifest.permission.READ_MEDIA_IMAGES};
            }
            OpenPermissions(permissions, true);
            try {
                // Three fixed types are put before the MIME types derived from str. The replaceAll
                // drops a dot that follows a comma, so ".stl,.obj" becomes ".stl,obj" before
                // FileUtil.getMimeList maps the entries.
                str = "application/octet-stream,model/*,application/vnd.ms-pki.stl," + FileUtil.getMimeList(str.replaceAll(",\\.",",").split(","));
                String[] exts = str.split(",");

                // EXTRA_INITIAL_URI only suggests a starting folder to the picker. The chosen
                // document comes back under PickDocumentFile.
                Uri fileUri = Uri.parse("content://com.android.externalstorage.documents/document/primary:" + "%2fDCIM%2fDownload%2f");

                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("*/*");
                intent.putExtra(Intent.EXTRA_MIME_TYPES, exts);
                intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, fileUri);
                mActivity.startActivityForResult(intent, RequestCode.PickDocumentFile.getCode());//选择文件
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @JavascriptInterface
        public void UploadToAmazon(String fileID) {
            try {
                // Starts an AwsOsOper upload for a registered file unless its record has status
                // -1. An ID with no record is passed to NewUpload as well. GetUploadProcess reads
                // the progress from the same shared list.
                obsFileInfo obs  = OsUploadConfig.getInstance().getObsFile(fileID);
                if (obs != null) {
                    if (obs.status != -1) {
                        AwsOsOper.getInstance().NewUpload(fileID,mContext,ViewActivity.this);
                    }
                }else{
                    AwsOsOper.getInstance().NewUpload(fileID,mContext,ViewActivity.this);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @JavascriptInterface
        public void UploadToOSS(String fileID) {
            try {
                // Same gating as UploadToAmazon, but the upload goes through AliOssOper.
                obsFileInfo obs  = OsUploadConfig.getInstance().getObsFile(fileID);
                if (obs != null) {
                    if (obs.status != -1) {
                        AliOssOper.getInstance().NewUpload(fileID,mContext,ViewActivity.this);
                    }
                }else{
                    AliOssOper.getInstance().NewUpload(fileID,mContext,ViewActivity.this);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @JavascriptInterface
        public void getZipFileList(String fileID) {
            try {
                // canZipRar records whether the stored name ends in .zip or .rar; the check
                // ignores case, so "A.ZIP" counts. Any other name, an unknown ID, an empty listing
                // or a listing error all answer selectComplete('-1',...).
                boolean canZipRar = false;
                obsFileInfo obs  = OsUploadConfig.getInstance().getObsFile(fileID);
                if (obs != null) {
                    if (obs.fileName.toLowerCase().endsWith(".zip") || obs.fileName.toLowerCase().endsWith(".rar")) {
                        canZipRar = true;
                        try {
                            JSONArray fileList = ZipRarHelper.getInstance().listFiles(obs.filePath);
                            if (fileList.length() > 0) {
                                // The JSONObject is put into the call as a literal object
                                // argument, so fileList reaches the page as a real array. Only
                                // fileName is base64 encoded.
                                JSONObject fileInfo = new JSONObject();
                                fileInfo.put("fileID",obs.fileID);
                                fileInfo.put("md5",obs.md5);
                                fileInfo.put("fileName",Utils.Base64Encode(obs.fileName));
                                fileInfo.put("fileSize",obs.fileSize);
                                fileInfo.put("fileList",fileList);
                                doJsFunction("selectCompleteZipRar("+fileInfo+")");
                            }else{
                                Obs_selectComplete(null);
                            }
                        }catch (Exception e) {
                            Obs_selectComplete(null);
                        }
                    }
                    if (!canZipRar) {
                        Obs_selectComplete(null);
                    }
                }else{
                    Obs_selectComplete(null);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @JavascriptInterface
        public void SelectZipRarFile(String fileID,String password) {
            try {
                obsFileInfo obs  = OsUploadConfig.getInstance().getObsFile(fileID);
                if (obs != null) {
                    // Extraction runs on its own thread; doJsFunction only posts a message, so it
                    // may be called from there. A non-empty path means extraction with this
                    // password worked: the extracted file is registered as a new upload and
                    // reported with flag '1'. Otherwise the archive itself is reported with '0'.
                    new Thread(() -> {
                        String path = ZipRarHelper.getInstance().getUnZipRarFile(obs.filePath,obs.md5,password);
                        if (!path.isEmpty()) {
                            obsFileInfo file2Obs = AddObsUpload(path);
                            doJsFunction("selectSingleFile('"+file2Obs.fileID+"','"+file2Obs.md5+"','"+Utils.Base64Encode(file2Obs.fileName)+"','"+file2Obs.fileSize+"','1')");
                        }else{
                            doJsFunction("selectSingleFile('"+obs.fileID+"','"+obs.md5+"','"+Utils.Base64Encode(obs.fileName)+"','"+obs.fileSize+"','0')");
                        }
                    }).start();

                }else{
                    // An unknown archive ID is reported back with empty fields and flag '0'.
                    doJsFunction("selectSingleFile('"+fileID+"','','','','0')");
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @JavascriptInterface
        public void GetUploadProcess(String fileIDs) {
            try {
                JSONArray StrArray = new JSONArray();
                // Both the ID list and each probe are wrapped in commas, so only whole IDs match.
                // With fileIDs "fID_1,fID_12" the text is ",fID_1,fID_12,", and the probe
                // ",fID_2," finds nothing.
                String itemList = ","+fileIDs+",";


                for (int i=0;i<OsUploadConfig.getInstance().obsList.size();i++) {
                    obsFileInfo obs = OsUploadConfig.getInstance().obsList.get(i);
                    if (itemList.indexOf(","+obs.fileID+",") > -1) {
                        Map<String, Object> map = new HashMap<>();
                        map.put("fileID", OsUploadConfig.getInstance().obsList.get(i).fileID);
                        map.put("process", OsUploadConfig.getInstance().obsList.get(i).progress);
                        map.put("status", OsUploadConfig.getInstance().obsList.get(i).status);
                        map.put("message", OsUploadConfig.getInstance().obsList.get(i).message);
                        map.put("url", OsUploadConfig.getInstance().obsList.get(i).url);
                        JSONObject jsonObject = new JSONObject(map);
                        StrArray.put(jsonObject);
                    }
                }
                // The page gets the array as a JSON string to parse; IDs without a record add no
                // entry, so no match yields '[]'. Any exception is swallowed and no reply is sent.
                doJsFunction("UploadProcessCallBack('"+StrArray.toString()+"')");
            } catch (Exception ex) {
            }
        }

        @JavascriptInterface
        public void CancelUpload(String fileIDs) {
            try {
                // Uses the same comma matching as GetUploadProcess. Removal goes through the
                // iterator, because removing from the list inside a for-each loop throws
                // ConcurrentModificationException. Only the records are dropped; no upload
                // operator is called here.
                String itemList = ","+fileIDs+",";
                Iterator<obsFileInfo> it = OsUploadConfig.getInstance().obsList.iterator();//返回迭代器
                while(it.hasNext()) {
                    obsFileInfo info = it.next();
                    if (itemList.indexOf(","+info.fileID+",") > -1) {
                        it.remove(); //用迭代器本身的remove()方法实现删除
                    }
                }
            } catch (Exception ex) {
            }
        }

        @JavascriptInterface
        public void ThirdPartLogin(String type) {
            try {
                // Type 1 starts Facebook login and 2 Google login; both answer later through
                // ThirdPartLoginCallback(id, email, name, flag). Any other number does nothing,
                // and a non-numeric type is only logged.
                switch (Integer.parseInt(type)) {
                    case 1:
                        facebook_Login();
                        break;
                    case 2:
                        google_Login();
                        break;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @JavascriptInterface
        public void SendEmail(String userEmail) {
            try {
                try {
                    // ACTION_SENDTO with a mailto: URI limits the choice to mail apps. The
                    // localized email_to text is used as both the subject and the chooser title.
                    Uri uri = Uri.parse("mailto:" + userEmail);
                    Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
                    String RString = ToastUtil.getRstringValue(mContext,R.string.email_to);
                    intent.putExtra(Intent.EXTRA_SUBJECT, RString); // 主题
                    startActivity(Intent.createChooser(intent,RString));
                } catch (ActivityNotFoundException e) {
                    ToastUtil.show(mContext, R.string.email_no_app);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @JavascriptInterface
        public void checkAppRight(String type) {
            //CAMERA //STORAGE
            String isSuc = "1";
            // Replies with checkUserAppRightSuc(type, isSuc). Type 1 checks storage
            // (READ_MEDIA_IMAGES on Android 13 and later) and type 2 checks the camera; in both, a
            // true return from OpenPermissions changes isSuc from "1" to "2". Type 3 answers "1"
            // and any other type answers "2".
            if (type.equals("1")) {
                String[] permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
                Log.d(TAG, "SDK_INT=" + Build.VERSION.SDK_INT);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    permissions = new String[]{Manifest.permission.READ_MEDIA_IMAGES};
                }
                boolean openPermission = OpenPermissions(permissions,false);
                if (openPermission) {
                    isSuc = "2";
                }
            } else if (type.equals("2")) {
                String[] permissions = new String[]{Manifest.permission.CAMERA};
                boolean openPermission = OpenPermissions(permissions,false);
                if (openPermission) {
                    isSuc = "2";
                }
            } else if (!type.equals("3")) {
                isSuc = "2";
            }

            // Kept so that later replies from showDialog_SetPermissions and from the permissions
            // branch of onActivityResult name the same type.
            checkAppRightType = type;
            String njs = "checkUserAppRightSuc('" + type + "','" + isSuc + "')";
            doJsFunction(njs);
        }

        @JavascriptInterface
        public void setAppRight(String type) {
            try {
                // The type argument is ignored; Utils.openDefaultSetting opens the settings
                // screen.
                Utils.openDefaultSetting(ViewActivity.this);
            } catch (Exception ex) {
                ToastUtil.show(mContext, ex.toString());
            }
        }

        @JavascriptInterface
        public void getAppVersion() {
            try {
                // Lowercases the name and removes every "v", so a version name "V1.2.0" is
                // reported as "1.2.0".
                String versionName = Utils.getVersionName(mContext).toLowerCase().replace("v", "");
                String JS_Data = "GetAppVersionSuc('" + versionName + "')";
                doJsFunction(JS_Data);
            } catch (Exception ex) {
                ToastUtil.show(mContext, ex.toString());
            }
        }

        @JavascriptInterface
        public void OpenView(String menuURL) {
            Log.e("AppLog", "OpenView: "+menuURL );
            try {
                // Launches ShowViewActivity through intentActivityResultLauncher, so its result
                // can run a page function named by the returned intent. The url extra is left out
                // when menuURL is null or empty.
                Intent intent = new Intent(mActivity, ShowViewActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                if (menuURL != null && !"".equals(menuURL)) {
                    intent.putExtra("url", menuURL);
                }
                intentActivityResultLauncher.launch(intent);
            } catch (Exception ex) {
                ToastUtil.show(mContext, ex.toString());
            }
        }

        @JavascriptInterface
        public void GetDeviceInfo() {
            try {
                // The device information text goes between single quotes as it is, with no
                // encoding.
                String DeviceInfo = DeviceInfoUtils.getDeviceAllInfo(mContext);
                String JS_Data = "GetDeviceInfoSuc('" + DeviceInfo + "')";
                doJsFunction(JS_Data);
            } catch (Exception ex) {
                ToastUtil.show(mContext, ex.toString());
            }
        }

        @JavascriptInterface
        public void SendAppsFlyerEvent(String EventName) {
            try {
                // Logging is skipped while APPAplication.appsflyer_key is null. Events carry an
                // empty value map, and both listener results are ignored.
                if (APPAplication.appsflyer_key == null) {
                    return;
                }
                Map<String, Object> eventValues = new HashMap<String, Object>();
                AppsFlyerLib.getInstance().logEvent(getApplicationContext(), EventName, eventValues,new AppsFlyerRequestListener() {
                    @Override
                    public void onSuccess() {
                    }

                    @Override
                    public void onError(int i, @NonNull String s) {
                    }
                });
            } catch (Exception ex) {
                ToastUtil.show(mContext, ex.toString());
            }
        }

        @JavascriptInterface
        public void SetGoogleAnalytics(String EventName, String EventValue) {
            try {

                // EventValue is sent under the parameter name "method" in a Firebase event named
                // EventName.
                Bundle bundle = new Bundle();
                bundle.putString("method", EventValue);
                FirebaseAnalytics.getInstance(mContext).logEvent(EventName,bundle);
            } catch (Exception ex) {
                ToastUtil.show(mContext, ex.toString());
            }
        }

        @JavascriptInterface
        public void SetAppDomainUrl(String _url) {
            // Allowed only when APPAplication.app_status is not 1. The new address is saved and a
            // toast warns of the restart. hand_exit is posted one second later so the toast can
            // show before ExitApp runs.
            if (APPAplication.app_status != 1) {
                DataInfo.getInstance().setData("app_domain_url", _url);
                ToastUtil.show(mContext,"修改服务端地址配置将会重启app！");
                Message msg = new Message();
                msg.what = ViewActivity.this.hand_exit;
                handler.sendMessageDelayed(msg, 1000);
            }
        }

        @JavascriptInterface
        public void OrderAndroidPay(String productID, String orderID, String notifyUrl,String userId) {
            // Starts a new purchase; the outcome comes back to the page as OrderPaySuc or
            // OrderPayFail.
            Log.d("AppLog", "GooglePay,productId="+productID+" orderId="+orderID+" userId="+userId);
            GooglePay(productID, orderID, notifyUrl,userId);
        }

        @JavascriptInterface
        public void restoreTransaction(String userId) {
            // A restore uses type 1, which filters stored orders by userId and answers
            // restoreTransactionCallback with '1' or '0'.
            Log.i("AppLog","restoreTransaction -IN");
            CheckOrderInfo(1,userId);
        }
    };
    //endregion

    //region activity 返回值注册  intentActivityResultLauncher
    private ActivityResultLauncher<Intent> intentActivityResultLauncher;
    //endregion

    //region Hand常量
    private final int hand_showToast = -1;
    /**
     * Message codes read by handler. hand_showUIProgress2 and hand_loadWebView reach cases that do
     * nothing.
     */
    private final int hand_showUIProgress = 0;
    private final int hand_hideUIProgress = 1;
    private final int hand_loadWebView = 2;
    private final int hand_showUIProgress2 = 3;
    private final int hand_exit = 9;

    /**
     * For each code of 103 and up, the sender puts its argument in the message Bundle under the
     * key the matching case reads: "color", "url" or "fileID".
     */
    private final int hand_js_SetBatteryColor = 103;
    private final int hand_js_doJsFunction = 108;
    /**
     * Public, like setObsHand, which posts any code with a "fileID" extra. This case turns that
     * message into uploadComplete for the page.
     */
    public final int hand_js_obsUploadFinish = 111;//上传完成


    private final int hand_js_WifiChange_1 = 201;
    private final int hand_js_WifiChange_2 = 202;

    private String chooseFileType = "";
    private boolean uploadLocalFile = false;

    /**
     * Set by onPageFinished once the home page or the source page has loaded.
     */
    private boolean isViewLoadFinish = false;
    /**
     * Last page name seen by onPageFinished. A repeated finish of the same page skips the
     * home/source comparison.
     */
    private String paegTitle = "";
    /**
     * False until popClosed first runs, so only the first popClosed call passes 1 to the page.
     */
    private boolean isShowAD = false;
    //endregion

    //region intentBack
    Handler handler = new Handler() {
        // Built with the no-argument constructor while the activity is being constructed on the
        // main thread, so handleMessage runs on the main thread. Every UI and WebView step posted
        // from bridge or worker threads ends here, in posting order.
        public void handleMessage(Message msg) {
            switch (msg.what) {

                case hand_showToast: {
                    Bundle b = msg.getData();
                    String str = b.getString("msg");
                    ToastUtil.show(mContext, str);
                    break;
                }
                case hand_exit: {
                    ExitApp();
                    break;
                }
                case hand_showUIProgress: {
                    showUIProgressDialog();
                    break;
                }
                case hand_showUIProgress2: {
                    break;
                }
                case hand_hideUIProgress: {
                    dismissUIProgressDialog();
                    break;
                }
                case hand_loadWebView: {
                    break;
                }

                case hand_js_SetBatteryColor: {
                    Bundle b = msg.getData();
                    String color = b.getString("color");
                    setStatusBarColor(color);
                    break;
                }

                case hand_js_doJsFunction: {
                    Bundle b = msg.getData();
                    String url = b.getString("url");

                    // Runs the script by loading a javascript: URL. The string is used exactly as
                    // given, so callers must quote their own arguments, for example with jsQuote
                    // or Base64Encode.
                    mWebView.loadUrl("javascript:" + url);
                    break;
                }


                //region obs 上传 View.js方法
                case hand_js_obsUploadFinish: {
                    Bundle b = msg.getData();
                    String fID = b.getString("fileID");
                    Obs_uploadFinish(fID);
                    break;
                }
                //endregion

            }
        }
    };
//endregion

    //region onCreate

    ImageView loadingIvType1;
    ImageView loadingIvType2;

    View loadingLayoutType1;
    View loadingLayoutType2;
    TextView  cancelTv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters. The intent is parsed first because IniteWebView reads mIntentUrl. The
        // content view is set and mViewParent found before IniteWebView adds views to it, and the
        // bridge is registered right after the WebView exists.
        super.onCreate(savedInstanceState);
        APPAplication.instance.saveActivity(this);
        APPAplication.instance.startSdk(this);
        getWindow().setFormat(PixelFormat.TRANSLUCENT);//对应窗口控件模式为透明
        Intent i = getIntent();
        if (i != null) {
            try {

                // A null or malformed extra is caught; in both cases mIntentUrl stays null.
                mIntentUrl = new URL(i.getStringExtra("url"));
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (Exception e) {
            }
        }

        setContentView(R.layout.activity_view);
        try {
            // Build.VERSION.SDK holds the API level as a string. The parse and the catch only
            // guard turning on hardware acceleration for the window.
            if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.HONEYCOMB) {
                getWindow().setFlags(
                        WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                        WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        mViewParent = findViewById(R.id.webView1);

        IniteWebView();


        // Only methods of appToJsObject marked @JavascriptInterface are visible to page script
        // under this name.
        mWebView.addJavascriptInterface(appToJsObject, "AndroidJS");//js调用对象
        // IniteView also starts the update check and sets up Facebook and Google sign-in, which
        // ThirdPartLogin depends on.
        IniteView();

        setStatusBarColor(ConfigInfo.app_top_color);

        // The payment notify URL is fetched now so that it is in URL_GoogleOrderUse before any
        // purchase reaches GooglePayNotify.
        GetOrderGooglePayURL();
        // registerForActivityResult must be called before the activity is started, hence its place
        // in onCreate. On RESULT_OK the returned intent's "jsMethod" extra names a page function
        // that is called with no arguments, so "refreshList" runs refreshList().
        intentActivityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                Log.e("AppLog", "registerForActivityResult: "  );
                if(null!=result){
                    Intent data = result.getData();

                    if(null != result && Activity.RESULT_OK == result.getResultCode()){
                        String tag = data.getExtras().getString("jsMethod");
                        Log.e("AppLog", "registerForActivityResult: "+tag );
                        if (tag != null && !"".equals(tag)) {
                            doJsFunction(tag+"()");
                        }
                    }
                }
            }
        });
    }
    //endregion

    // 创建WebView
    @SuppressLint("SetJavaScriptEnabled")
    private void IniteWebView() {
        // The WebView is created in code and added to mViewParent at full size. The error view
        // that initErrorPage adds later to the same parent sits above it.
        mWebView = new WebView(this, null);
        mViewParent.addView(mWebView, new FrameLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));

        mWebView.setWebViewClient(new WebViewClient() {

            // True from onPageStarted until the first resource error of that load, so one load
            // shows the error page at most once.
            private boolean startToBeConsumed = false;

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // tel: links go to the dialer instead of loading.
                if (url.startsWith("tel:")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                    return true;
                }
                // A page of another host opens outside, so that it never gets the AndroidJS bridge.
                if (url.startsWith("http") && !mIntentUrl.getHost().equals(Uri.parse(url).getHost())) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    return true;
                }

                // The default returns false, so same-host pages, and schemes other than http and
                // tel:, load inside this WebView.
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onReceivedError(final WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // This older callback is deprecated from Android 6 (M), where the
                // WebResourceRequest overload below handles errors. Returning here avoids handling
                // the same error twice.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    return;
                }
                showErrorPage();
            }


            @Override
            public void onReceivedError(final WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                Log.i(TAG,"onReceivedError: ");
                // showErrorPage only shows the view when there is no network, so a failing
                // resource on a working connection leaves the page visible.
                if (this.startToBeConsumed) {
                    showErrorPage();
                }

                startToBeConsumed = false;
            }

            @Override
            public void onPageStarted(WebView view, String url,
                                      Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                this.startToBeConsumed = true;
            }


            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Any finished load hides the progress dialog.
                handler.sendEmptyMessage(hand_hideUIProgress);

                // Page names come from Utils.getPageNameByWebUrl. An empty name, or the same name
                // as last time, skips the check.
                String pName = Utils.getPageNameByWebUrl(url);
                if (!pName.isEmpty() && !pName.equals(paegTitle)) {
                    paegTitle = pName;


                    if (Utils.getPageNameByWebUrl(ConfigInfo.URL_Home_Page).equals(paegTitle)
                    || Utils.getPageNameByWebUrl(ConfigInfo.URL_Source_Page).equals(paegTitle))
                    {
                        isViewLoadFinish = true;
                    }
                }
            }
        });


        // 设置Web视图
        mWebView.setWebChromeClient(new WebChromeClient() {


            @Override
            public boolean onJsConfirm(WebView view, String url, String message,
                                       final JsResult result) {
                return super.onJsConfirm(view, url, message, result);
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                             FileChooserParams fileChooserParams) {
                // The callback is kept for onActivityResult, and returning true tells WebView that
                // the app will answer it. Only gallery images can be picked, whatever accept types
                // the page asks for.
                uploadMessage = filePathCallback;
                openFileChooseProcess();
                return true;
            }


            // 旧版WebView的文件选择回调，不做处理
            @SuppressWarnings("unused")
            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message,
                                     JsResult result) {
                return super.onJsAlert(null, url, message, result);
            }
        });

        //长按后不显示弹出框
        mWebView.setOnLongClickListener(new View.OnLongClickListener() {
            // 长按WebView时
            public boolean onLongClick(View v) {
                // Consuming the long click stops the WebView's default selection and context menu.
                return true;
            }
        });


        // 启用javascript
        WebSettings settings = mWebView.getSettings();
        // File access is on for the WebView, but the two settings below stop file: pages from
        // reading other file: URLs or other origins.
        settings.setAllowFileAccess(true);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        settings.setUseWideViewPort(true);
        settings.setSupportMultipleWindows(false);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setDomStorageEnabled(true);
        // 支持javascript脚本
        settings.setJavaScriptEnabled(true);
        // 设置启用地理定位
        settings.setGeolocationEnabled(true);
        // 设置地理定位数据库的路径
        settings.setDatabasePath(getDir("databases", Context.MODE_PRIVATE).getPath());
        settings.setGeolocationDatabasePath(getDir("geolocation", Context.MODE_PRIVATE).getPath());

        settings.setPluginState(WebSettings.PluginState.ON_DEMAND);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);


        settings.setAllowFileAccess(true);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        try {
            mWebView.setVerticalScrollBarEnabled(true);
        } catch (Exception ex) {
        }



        // Without a start URL the home activity opens and no error view is prepared. With one, the
        // page starts loading and the error view is added on top, hidden.
        if (mIntentUrl == null) {
            goHomeActivity();
        } else {
            // 加载页面
            mWebView.loadUrl(mIntentUrl.toString());
            initErrorPage();
        }
    }



    //region 判断更新弹窗
    private void popClosed() {
        // Runs only once the update check has cleared DataInfo.isNeedUpdateVersion. The first call
        // sends popClosed(1) and every later call sends popClosed(0), each posted one second late
        // through the handler.
        if (!DataInfo.isNeedUpdateVersion) {
            int isShow = 0;
            if (!isShowAD) {
                isShow = 1;
            }
            isShowAD = true;
            String URL = "popClosed("+isShow+")";


            Message msg = new Message();
            msg.what = ViewActivity.this.hand_js_doJsFunction;
            Bundle b = new Bundle();// 存放数据
            b.putString("url", URL);
            msg.setData(b);
            handler.sendMessageDelayed(msg, 1000);
        }
    }
    //endregion


    //region 页面加载
    private void IniteView() {
        // Views must be found before use. setOnClickListener(null) still marks a view clickable,
        // so while the loading layouts are shown they take touches instead of passing them to the
        // WebView.
        loadingLayoutType1 = findViewById(R.id.loadingLayoutType1);
        loadingLayoutType2 = findViewById(R.id.loadingLayoutType2);
        loadingIvType2 = findViewById(R.id.loadingIvType2);
        cancelTv = findViewById(R.id.cancelTv);
        loadingIvType1 = findViewById(R.id.loadingIvType1);
        loadingLayoutType1.setOnClickListener(null);
        loadingLayoutType2.setOnClickListener(null);

        bindAppUpdate();
        facebookLoginInite();
        googleLoginInite();
    }
    private void bindAppUpdate() {
        // The flag is raised before the check so popClosed stays silent until the result is known.
        // It is lowered only when no update URL comes back; a detailText of "error" shows the
        // error page and keeps the flag raised.
        DataInfo.isNeedUpdateVersion = true;
        CheckAppUpdate((force, url, detailText, version) -> {
            if (detailText.equals("error")) {
                showErrorPage();
                return;
            }
            if (url !=null && !"".equals(url)) {
                // The update callback is empty, so the flag stays set while an update is offered.
                UpdataAPK(url,force,detailText,version,(done2, results2) -> {

                });
            } else{
                DataInfo.isNeedUpdateVersion = false;
            }
        });
    }
    //endregion

    //region 404页面
    protected void initErrorPage() {
        // Inflated once. Retry hides the error view and reloads only when the network is back;
        // otherwise the tap does nothing. The null click listener on the root keeps taps from
        // reaching the hidden WebView.
        if (mErrorView == null) {
            mErrorView = View.inflate(this, R.layout.activity_net_out, null);

            // 设置点击事件
            mErrorView.findViewById(R.id.retry).setOnClickListener(view -> {
                if (Utils.isNetworkAvaiableNotips(mContext)) {
                    mErrorView.setVisibility(View.GONE);
                    mWebView.setVisibility(View.VISIBLE);
                    mWebView.reload();
                }
            });

            mErrorView.setOnClickListener(null);
            mErrorView.setVisibility(View.GONE);
            mViewParent.addView(mErrorView, new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        }
    }

    //---------------------------------------

    protected void showErrorPage() {
        // Shows the error view only when initErrorPage has run and the device is offline. An error
        // while the network is up changes nothing.
        if ((mErrorView != null) && !Utils.isNetworkAvaiableNotips(mContext)) {
            mErrorView.setVisibility(View.VISIBLE);
            mWebView.setVisibility(View.GONE);
        }
    }

    //endregion

    //region Intent 类型选择
    private void openFileChooseProcess() {
        // Opens the gallery image picker for the WebView chooser. The result returns under
        // PickH5File and answers uploadMessage.
        Intent intent_photo = new Intent(
                Intent.ACTION_PICK);
        intent_photo.setType("image/*");
        intent_photo
                .setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        mActivity.startActivityForResult(intent_photo, RequestCode.PickH5File.getCode());
    }
    //endregion

    //region Handler 调用
    public void setHand(int flag) {
        // These helpers let any thread reach the main thread: each one builds a Message and posts
        // it to handler.
        Message msg = new Message();
        msg.what = flag;
        handler.sendMessage(msg);
    }

    public void setToastHand(String _str) {
        Message msg = new Message();
        msg.what = ViewActivity.this.hand_showToast;
        Bundle b = new Bundle();// 存放数据
        b.putString("msg", _str);
        msg.setData(b);
        handler.sendMessage(msg);
    }

    /**
     * st is used directly as the message code, so callers pass a handler constant such as
     * hand_js_obsUploadFinish.
     */
    public void setObsHand(int st, String fileID) {
        Message msg = new Message();
        msg.what = st;
        Bundle b = new Bundle();// 存放数据
        b.putString("fileID", fileID);
        msg.setData(b);
        handler.sendMessage(msg);
    }

    public void doJsFunction(String url)
    {
        // The argument is a complete JS statement such as "GetDataSuc('a','b')". The "javascript:"
        // prefix is added in handler, and calls run in posting order.
        Message msg = new Message();
        msg.what = ViewActivity.this.hand_js_doJsFunction;
        Bundle b = new Bundle();// 存放数据
        b.putString("url", url);
        msg.setData(b);
        handler.sendMessage(msg);
    }
    //endregion

    //region js调用方法
//JS得到缓存的值
    private void js_GetDataSuc(String key, String value) {
        // Both parts are escaped with jsQuote, so a quote in a value cannot end the JS string
        // early. A null value arrives as the string 'null'.
        String URL = "GetDataSuc('" + jsQuote(key) + "','" + jsQuote(value) + "')";
        doJsFunction(URL);
    }

    //转义单引号和反斜杠，避免破坏JS字符串
    private static String jsQuote(String value) {
        // Backslashes are doubled first and quotes escaped after; the reverse order would double
        // the backslash just added for each quote. Example: a'b\c becomes a\'b\\c.
        return value == null ? "null" : value.replace("\\", "\\\\").replace("'", "\\'");
    }

    //保存图片
    protected void SaveImagePhoto(String imgURl,String type) {
        // Runs on a new thread because returnBitMap opens a network connection, which Android
        // forbids on the main thread. Type "1" downloads imgURl. Type "2" treats it as base64: it
        // tries a normal image decode and falls back to Base64toBitmap when that yields null.
        // Other types do nothing.
        new Thread(new Runnable() {//开一个子线程进行网络请求
            @Override
            public void run() {
                if (type.equals("1")) {
                    Bitmap myBitmap = returnBitMap(imgURl);
                    if (myBitmap != null) {
                        saveImageToPhotos(mContext, myBitmap);
                    }
                }else if (type.equals("2")) {
                    Bitmap myBitmap = stringtoBitmap(imgURl);
                    if (myBitmap != null) {
                        saveImageToPhotos(mContext, myBitmap);
                    }else{
                        Bitmap myBitmap2= Base64toBitmap(imgURl);
                        if (myBitmap2 != null) {
                            saveImageToPhotos(mContext, myBitmap2);
                        }
                    }
                }
            }
        }).start();
    }

    //得到图片bitmap
    public final static Bitmap returnBitMap(String url) {
        // Returns null on a bad URL, an I/O error, or data BitmapFactory cannot decode.
        // try-with-resources closes the stream and finally disconnects, both before the result is
        // handed back.
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url)
                    .openConnection();
            conn.setDoInput(true);
            conn.connect();
            try (InputStream in = conn.getInputStream()) {
                return BitmapFactory.decodeStream(in);
            } finally {
                conn.disconnect();
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    //图片保存到本地后再显示到相册 android 设备
    private void saveImageToPhotos(Context context, Bitmap bmp) {
        //保存图片
        String saveTztFile = ConfigInfo.saveTztFile;

        // mkdir creates only the last folder level. Each file is named <millis>.jpg after the
        // current time.
        File appDir = new File(saveTztFile);
        if (!appDir.exists()) {
            appDir.mkdir();
        }
        String fileName = System.currentTimeMillis() + ".jpg";
        File file = new File(appDir, fileName);
        try {
            FileOutputStream fos = new FileOutputStream(file);
            // Quality 100 is the highest JPEG setting. A write failure is only logged, and the
            // gallery insert below still runs.
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // 其次把文件插入到系统图库
        try {
            // insertImage adds the saved image to the system gallery. If it throws
            // FileNotFoundException, the scan broadcast is skipped.
            MediaStore.Images.Media.insertImage(context.getContentResolver(),
                    file.getAbsolutePath(), fileName, null);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return;
        }
        // 最后通知图库更新
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        // The broadcast asks the media scanner to index the saved file as well.
        intent.setData(Uri.fromFile(file));
        context.sendBroadcast(intent);
    }

    //图片保存到指定位置
    private void saveImageTemp(Context context, Bitmap bmp,String saveFile) {
        //保存图片
        File file = new File(saveFile);

        // Writes the bitmap as a quality-100 JPEG to saveFile. Failures are only logged, so
        // UserShareByType still shares the path.
        try {
            FileOutputStream fos = new FileOutputStream(file);
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    //将base64数据保存为文件
    public void decoderBase64File(String base64Code, String targetPath)
            throws Exception {
        // Everything up to the first comma is dropped, so "data:image/png;base64,XYZ" keeps "XYZ".
        // With no comma, indexOf gives -1 and the whole string is kept. The decoded bytes are
        // written in whatever format they have; a write failure closes the stream and rethrows.
        base64Code = base64Code.substring(base64Code.indexOf(",") + 1);
        byte[] buffer = Base64.decode(base64Code, Base64.DEFAULT);
        FileOutputStream out = new FileOutputStream(targetPath);
        try {
            out.write(buffer);
            out.close();
        } catch (Exception ex) {
            out.close();
            throw ex;
        }
    }

    //将base64转换成图片
    public Bitmap Base64toBitmap(String base64Data) {
        try {
            // Strips the data-URL header the same way. The bytes are then treated as a 250 by 250
            // NV21 frame, whose top-left 20 by 20 pixels are compressed to JPEG and decoded.
            // Exceptions are logged and rethrown.
            base64Data = base64Data.substring(base64Data.indexOf(",") + 1);
            byte[] bytes = Base64.decode(base64Data, Base64.DEFAULT);
            YuvImage image = new YuvImage(bytes, ImageFormat.NV21, 250, 250, null);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            image.compressToJpeg(new Rect(0, 0, 20, 20), 100, stream);

            byte[] b = stream.toByteArray();
            Bitmap bmp = BitmapFactory.decodeByteArray(b, 0, b.length);

            return bmp;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw ex;
        }
    }

    //将base64转换成图片
    public Bitmap stringtoBitmap(String string) {
        //将字符串转换成Bitmap类型
        Bitmap bitmap = null;
        try {
            // Same header stripping. decodeByteArray returns null when the bytes are not a
            // supported image, which is how SaveImagePhoto knows to try Base64toBitmap. Invalid
            // base64 throws IllegalArgumentException, which is rethrown to the caller.
            string = string.substring(string.indexOf(",") + 1);
            byte[] bitmapArray;
            bitmapArray = Base64.decode(string,Base64.DEFAULT);
            bitmap = BitmapFactory.decodeByteArray(bitmapArray, 0,
                    bitmapArray.length);
        } catch (Exception ex) {
            ex.printStackTrace();
            throw  ex;
        }

        return bitmap;
    }
    //endregion

    //region 页面返回
    public void uploadFail(String type, String msg) {
        // msg is base64 encoded; type is put in raw.
        String URL = "uploadFileFail('" + type + "','"+ Utils.Base64Encode(msg)+"')";
        doJsFunction(URL);
    }

    public void showDialog_SetPermissions(String type) {
        // Reports permission refused ('0') for the type last passed to checkAppRight; the
        // parameter itself is ignored.
        String URL = "checkUserAppRightSuc('"+checkAppRightType+"','0')";
        doJsFunction(URL);
    }

    //返回时
    public void singleBackPressed() {
        // Lets the page handle back navigation through AndroidPageBack().
        String URL = "AndroidPageBack()";
        doJsFunction(URL);
    }
    //endregion

    //region  回调 接收到页面返回值

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results are matched by request code, and each branch turns its result into a page
        // callback. When checkNet() is false the result is dropped. Any exception ends in a toast
        // of its message.
        super.onActivityResult(requestCode, resultCode, data);
        Log.e("AppLog", "onActivityResult: "+resultCode );
        try {
            if (!checkNet()) {
                return;
            }

            if (FacebookSdk.isFacebookRequestCode(requestCode)) {
                // Only the login request code reaches callbackManager, which then runs the
                // FacebookCallback registered in facebookLoginInite.
                if (requestCode == CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode()) {
                    callbackManager.onActivityResult(requestCode, resultCode, data);
                } else if (requestCode == CallbackManagerImpl.RequestCodeOffset.Share.toRequestCode()) {
                }
            }else if (requestCode == RequestCode.google_login.getCode()) {
                // handleGoogleSignInResult reports both success and failure of the sign-in task.
                Task<GoogleSignInAccount> account = GoogleSignIn.getSignedInAccountFromIntent(data);
                handleGoogleSignInResult(account);
            }else if (requestCode == RequestCode.PickH5File.getCode()) {
                //相册
                Uri uri = null;
                // uploadMessage is answered with the picked URI, or with null after a cancel or
                // empty data, and then cleared so the next chooser can open.
                if (data != null && resultCode == RESULT_OK) {
                    uri = data.getData();
                }
                if (resultCode == RESULT_OK) {
                    if (uploadMessage != null) {
                        if (uri != null) {
                            uploadMessage.onReceiveValue(new Uri[]{uri});
                        } else {
                            uploadMessage.onReceiveValue(null);
                        }
                        uploadMessage = null;
                    }
                } else {
                    if (uploadMessage != null) {
                        uploadMessage.onReceiveValue(null);
                        uploadMessage = null;
                    }
                }
            }else if (requestCode == RequestCode.Scan_qrcode.getCode()) {
                // Only an OK result replies. A missing data intent is reported as an empty scan,
                // with isExist 0.
                if (resultCode == RESULT_OK) {
                    if (data != null)
                        checkQrcodeIsExist(data.getStringExtra("codedContent"));
                    else
                        checkQrcodeIsExist("");
                }
            } else if (requestCode == RequestCode.PickH5File.getCode()) {
                if (mUploadMessage != null) {
                    mUploadMessage.onReceiveValue(null);
                    mUploadMessage = null;
                }
                if (uploadMessage != null) {
                    uploadMessage.onReceiveValue(null);
                    uploadMessage = null;
                }
            }else if (requestCode == RequestCode.PickDocumentFile.getCode()) {


                // A cancelled pick (no URI) returns without telling the page, and so does a URI
                // that MediaStoreUtil cannot map to a path.
                Uri uri = null;
                if (data != null && resultCode == RESULT_OK) {
                    uri = data.getData();
                }
                if (uri == null) {
                    return;
                }
                String filePath = MediaStoreUtil.getFilesByUri(mContext,uri);
                if (!filePath.isEmpty()) {
                    obsFileInfo info = AddObsUpload(filePath);
                    Obs_selectComplete(info);
                }else{
                    return;
                }



            }else if (requestCode == RequestCode.PickHwos.getCode()
            ||  requestCode == RequestCode.PickAlioss.getCode()) {
                // The picked paths arrive in the "files" extra. An empty list reports uploadFail
                // with the no-file text, and more than one path is ignored. A single path is
                // registered and reported like a document pick.
                if (data == null) {
                    return;
                }
                ArrayList<String> arrays = data.getStringArrayListExtra("files");//选择的图片路径集合
                if (arrays == null || arrays.size() == 0) {
                    String msg = ToastUtil.getRstringValue(mContext,R.string.select_file_nofile);
                    uploadFail(msg,"");
                    return;
                }
                if (arrays.size() > 1) {
                    return;
                }
                obsFileInfo info = AddObsUpload(arrays.get(0));
                Obs_selectComplete(info);
            }else if (requestCode == RequestCode.permissions.getCode()) {
                // On Android 11 (R) and later, the page is told '3' for the last checked type when
                // the user comes back from the permission screen. Older versions only set
                // isPermissionClosed.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    String URL = "checkUserAppRightSuc('"+checkAppRightType+"','3')";
                    doJsFunction(URL);
                }
                isPermissionClosed = true;
            }else if (requestCode == RequestCode.googlePay.getCode()) {
                // Shows the text that GooglePayActivity put in the "google_pay_result" extra.
                if (data != null) {
                    String msg = data.getStringExtra("google_pay_result");
                    ToastUtil.show(mContext, msg);
                }
            }
            // Runs after the branch chain: a cancelled video pick or capture reports
            // selectComplete('-1',...).
            if(resultCode==RESULT_CANCELED&&(requestCode==RequestCode.PickVideo.getCode() || requestCode==RequestCode.takeVideo.getCode())){
                Obs_selectComplete(null);
            }

        } catch (Exception ex) {
            ToastUtil.show(mContext, ex.getMessage());
        }
    }
    //endregion

    //region 权限请求结果
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Counts requested permissions that are still denied and for which no rationale would be
        // shown; after a denial, that means the system will not ask again. Only when every
        // requested permission is in that state does the page hear '0' through
        // showDialog_SetPermissions. Otherwise, an empty array included, popClosed runs.
        int deniedCount = 0;
        List<String> mStringList = new ArrayList<>();

        for (int l = 0; l < permissions.length; l++) {
            String permission = permissions[l];

            // Before Android 6 (M) nothing is counted, since permissions are granted at install
            // time.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                int statusCode = checkSelfPermission(permission);
                if(statusCode == PackageManager.PERMISSION_GRANTED){
                }else{
                    boolean isRationPrompt = ActivityCompat.shouldShowRequestPermissionRationale(this, permission);
                    Log.d(TAG, "permissions:" + permission);
                    if (!isRationPrompt) {
                        deniedCount += 1;
                        switch (permission) {
                            case Manifest.permission.READ_EXTERNAL_STORAGE:
                                mStringList.add(ToastUtil.getRstringValue(this,R.string.permissions_type_WRITE));
                                break;
                            case Manifest.permission.READ_MEDIA_IMAGES:
                                mStringList.add(ToastUtil.getRstringValue(this,R.string.permissions_type_WRITE));
                                break;
                            case Manifest.permission.CAMERA:
                                mStringList.add(ToastUtil.getRstringValue(this,R.string.permissions_type_CAMERA));
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }

        if (deniedCount >= permissions.length && permissions.length > 0) {
            showDialog_SetPermissions("");
        }else{
            popClosed();
        }

        // Set on every result, whichever branch ran.
        isPermissionClosed = true;

    }
    //endregion

    //region onResume onPause 暂停运行
    protected void onResume() {
        super.onResume();
    }

    protected void onPause() {
        super.onPause();
    }


    //endregion


    private final String DECODED_CONTENT_KEY = "codedContent";
    private final String DECODED_BITMAP_KEY = "codedBitmap";


    public void scanQrcode() {
        // NewCaptureActivity starts only when OpenPermissions returns false for the camera. The
        // scanned text comes back in the "codedContent" extra under Scan_qrcode.
        String[] permissions = new String[]{Manifest.permission.CAMERA};

        boolean openPermission = OpenPermissions(permissions,false);
        if (!openPermission) {
            Intent intent = new Intent(mContext, NewCaptureActivity.class);
            mActivity.startActivityForResult(intent, RequestCode.Scan_qrcode.getCode());
        }
    }

    public void checkQrcodeIsExist(String code) {
        // setScanresult gets 1 and the base64 code when text was read, otherwise 0 and an empty
        // payload. A null code throws at isEmpty and ends in the "Qrcode3" toast instead.
        int isExist = 0;
        try {
            if (!code.isEmpty()) {
                isExist = 1;
            }

            String URL = "setScanresult('" + isExist + "','"+Utils.Base64Encode(code)+"')";

            doJsFunction(URL);
        } catch (Exception ex) {
            ToastUtil.show(mContext, "Qrcode3：" + ex.toString());
        }
    }




    /**
     * 已有有效的Access Token时先退出，再重新登录
     */
    public void facebook_Login() {
        // A valid session is logged out first, so login starts with no session and yields a new
        // token. The result reaches the callback registered in facebookLoginInite through
        // onActivityResult.
        AccessToken token = AccessToken.getCurrentAccessToken();
        boolean isLogin = token != null && !token.isExpired();

        if (isLogin) {
            LoginManager.getInstance().logOut();
        }
        LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile","email"));
    }

    public void facebook_LoginOut() {
        // With a token that has not expired, this reads its profile, so at start-up an existing
        // session is reported to the page through ThirdPartLoginCallback. Otherwise it does
        // nothing.
        AccessToken token = AccessToken.getCurrentAccessToken();
        boolean isLogin = token != null && !token.isExpired();
        if (isLogin) {
            readFacebookTokenInfo(token);
        }
    }

    /**
     * Created once in facebookLoginInite and given Facebook login results by onActivityResult.
     */
    CallbackManager callbackManager = null;
    /**
     * Used by the type 2 branch of UserShareByType.
     */
    ShareDialog shareDialog;




    ProfileTracker profileTracker = null;
    private boolean isLogin = false;

    public void facebookLoginInite() {
        // Cancel and error both report ThirdPartLoginCallback('','','','0'). Success goes on to a
        // Graph profile request.
        shareDialog = new ShareDialog(this);
        if (callbackManager == null) {
            callbackManager = CallbackManager.Factory.create();
        }
        facebook_LoginOut();
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                Log.e("AppLog", "onSuccess");
                readFacebookTokenInfo(loginResult.getAccessToken());
            }

            @Override
            public void onCancel() {
                doJsFunction("ThirdPartLoginCallback('','','','0')");
            }

            @Override
            public void onError(FacebookException error) {
                doJsFunction("ThirdPartLoginCallback('','','','0')");
            }
        });
    }

    public void readFacebookTokenInfo(final AccessToken _token) {
        // Asks the Graph API for the user's fields and replies only when a JSON object comes back,
        // so a failed request sends nothing. First and last name are joined without a space, so
        // Ann and Lee give "AnnLee". The user ID comes from the token, not from the response.
        GraphRequest request = GraphRequest.newMeRequest(_token, new GraphRequest.GraphJSONObjectCallback() {
            @Override
            public void onCompleted(JSONObject object, GraphResponse response) {
                String userid = "";
                String username = "";
                String email = "";
                AccessToken token = _token;
                if (object != null) {


                    email = object.optString("email");
                    String firstName = object.optString("first_name");
                    String lastName = object.optString("last_name");
                    username = firstName+lastName;
                    userid = token.getUserId();
                    if (token != null ) {
                        doJsFunction("ThirdPartLoginCallback('"+jsQuote(userid)+"','"+jsQuote(email)+"','"+jsQuote(username)+"','1')");

                    }
                }
            }
        });


        Bundle parameters = new Bundle();
        parameters.putString("fields", "id,name,link,gender,birthday,email,picture,locale,updated_time,timezone,age_range,first_name,last_name");
        request.setParameters(parameters);
        request.executeAsync();
    }


    //googleLogin
    GoogleSignInClient mGoogleSignInClient = null;
    public void google_Login() {
        // mGoogleSignInClient must already exist; googleLoginInite builds it during onCreate. A
        // signed-in, unexpired account is signed out first. The result returns under google_login.
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this);
        if (account != null && !account.isExpired()) {
            mGoogleSignInClient.signOut();
        }

        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        mActivity.startActivityForResult(signInIntent, RequestCode.google_login.getCode());
    }


    public void googleLoginInite() {
        // Asks for the email scope on top of the default sign-in, so account.getEmail() is filled
        // in the result.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();
        mGoogleSignInClient = GoogleSignIn.getClient(this, gso);
    }


    private void handleGoogleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            // getResult throws ApiException when sign-in failed or was cancelled; the status code
            // is logged and the page gets the failure callback. On success, ID, email and display
            // name are escaped with jsQuote.
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);

            String JS_Data = "ThirdPartLoginCallback('" + jsQuote(account.getId()) + "','" + jsQuote(account.getEmail()) + "','"+ jsQuote(account.getDisplayName())+"','1')";
            doJsFunction(JS_Data);

        } catch (ApiException e) {
            Log.w("AppLog", "signInResult:failed code=" + e.getStatusCode());

            String JS_Data = "ThirdPartLoginCallback('','','','0')";
            doJsFunction(JS_Data);

        }
    }


    //obs

    private obsFileInfo AddObsUpload(String filePath) {
        // Registers a file or folder in the shared upload list and returns its record; a null
        // path, a missing file or any exception gives null. The ID is "fID_" plus obsFileCount at
        // this moment, so a count of 3 gives fID_3. Folders get type 1 with no MD5 or length;
        // files get type 0, their MD5, their length and zero progress.
        try {
            obsFileInfo info = null;
            File fileInfo;
            if (filePath == null || (fileInfo = new File(filePath)) == null || !fileInfo.exists()) {
                return null;
            }
            info = new obsFileInfo();
            info.fileID = "fID_"+ OsUploadConfig.getInstance().obsFileCount;
            info.fileName = fileInfo.getName();
            info.ext = "";
            info.status = 0;
            info.filePath = fileInfo.getAbsolutePath();
            if (fileInfo.isDirectory()) {
                info.type = 1;
            }else{
                info.type = 0;
                info.md5 = MD5Utility.getFileMD5(fileInfo);

                info.setFileLength(fileInfo.length());
                info.setProgress(0);
            }
            OsUploadConfig.getInstance().addUpload(info);

            return info;
        } catch (Exception ex) {
        }
        return null;
    }

    private void Obs_uploadFinish(String fileID) {

        // Unknown IDs produce no reply. Only the URL is base64 encoded; status and message go in
        // raw.
        obsFileInfo item = OsUploadConfig.getInstance().getObsFile(fileID);
        if (item != null) {
            String u = "";
            if (!item.url.isEmpty()) {
                u = Utils.Base64Encode(item.url);
            }
            String doWebView = "uploadComplete('"+item.fileID+"','"+u+"','"+item.status+"','"+item.message+"')";
            doJsFunction(doWebView);
        }
    }

    private void Obs_selectComplete( obsFileInfo info) {
        // Sets the record's root to temp/upload/ before reporting. Null means nothing was selected
        // and is sent as ID '-1' with empty fields.
        if (info != null) {
            info.root = "temp/upload/";
            //selectComplete('文件ID','md5','文件名','文件长度')
            String doWebView = "selectComplete('"+info.fileID+"','"+info.md5+"','"+Utils.Base64Encode(info.fileName)+"','"+info.fileSize+"')";
            doJsFunction(doWebView);
        }else{
            String doWebView = "selectComplete('-1','','','')";
            doJsFunction(doWebView);
        }

    }

    // 1 可上传 -2 文件超过500MB -3 文件不存在
    public int CheckFileUpload(String filePath,String type) {
        //view装配体后缀名
        String[] AssemblyExtList = DataInfo.AssemblyExtList;
        // The result depends on existence and size. The limit is 1024 * 500 * 1024 = 524,288,000
        // bytes, and a file of exactly that size still returns 1.
        String[] DrawingExtList = null;
        if(type.equals("2"))
            DrawingExtList = DataInfo.DrawingExtList;
        File fileInfo = null;
        if ((fileInfo = new File(filePath)) != null && fileInfo.exists()) {//查询文件是否存在
            if (fileInfo.length() > 1024 * 500 * 1024) {
                return -2;
            }
            return 1;
        }
        return -3;
    }

    /**
     * 获取制定文件夹下的所有符合要求的文件
     * @param filePath      文件路径
     * @param suffixFormat  文件后缀
     * @return  jsonObject中包含name和path
     */
    public static JSONArray getAllFiles(String filePath,String suffixFormat){
        // Collects, recursively, files whose names end with suffixFormat. Returns null when the
        // folder is missing or cannot be listed; a subfolder that returns null adds nothing. Each
        // name loses its last four characters, so "part.stl" gives "part", which fits a
        // four-character suffix such as ".stl".
        File file = new File(filePath);
        if (!file.exists()){//如果文件夹不存在
            return null;
        }
        File[] files = file.listFiles();//将该文件夹下的所有文件放到一个File类型的数组中
        if (files==null){//无法列出文件
            return null;
        }
        JSONArray jsonArray = new JSONArray();
        for (File value : files) {//循环遍历
            if (value.isFile() && value.getName().endsWith(suffixFormat)) {//如果当前是文件
                String name = value.getName();
                String Path = value.getAbsolutePath();
                String baseName = value.getName().substring(0, name.length() - 4);
                JSONObject jsonObject;
                try {
                    jsonObject = new JSONObject();
                    jsonObject.put("name",baseName);
                    jsonObject.put("path",Path);
                    jsonArray.put(jsonObject);
                }catch (Exception ignored) {
                }
            }else if(value.isDirectory()){//如果文件夹，递归
                JSONArray subFiles = getAllFiles(value.getAbsolutePath(),suffixFormat);
                for (int i = 0; subFiles != null && i < subFiles.length(); i++) {
                    jsonArray.put(subFiles.opt(i));
                }
            }
        }
        return jsonArray;
    }


    //region GooglePay
    protected String URL_GoogleOrderUse = "";
    /**
     * Builds the billing client once. isGoogleInite stays false when building failed, so a later
     * call tries again.
     */
    private void GooglePayInite(){
        if (!isGoogleInite) {
            PayClientInite();
        }
    }
    /**
     * Opens GooglePayActivity; the googlePay branch of onActivityResult shows its result text as a
     * toast.
     */
    public void GooglePayTest() {
        Intent intent = new Intent(getApplicationContext(), GooglePayActivity.class);

        mActivity.startActivityForResult(intent,RequestCode.googlePay.getCode());
    }


    public void  GooglePay(String productId, String orderId, String notifyUrl,String userId) {
        Log.d("AppLog", "GooglePay,productId="+productId+" orderId="+orderId+" userId="+userId);
        // The new order replaces currentPayDataInfo, so only one purchase is tracked at a time.
        // Without a connection, the product query waits for startConnection to succeed. A failed
        // connection, or any exception here, ends in OrderPayFail.
        currentPayDataInfo = new payDataInfo();
        currentPayDataInfo.productId = productId;
        currentPayDataInfo.orderId = orderId;
        currentPayDataInfo.notifyUrl = notifyUrl;
        currentPayDataInfo.userId = userId;
        currentPayDataInfo.status = 0;
        try {
            if (!isGoogleInite) {
                PayClientInite();
            }
            if (!isGoogleConnet) {
                startConnection((done,results) -> {
                    if (done) {
                        currentPayDataInfo.status = 0;
                        String productType = BillingClient.ProductType.INAPP;
                        querySkuDetails(currentPayDataInfo.productId,productType);
                    }else{
                        PayFail("-3","后台消费失败");
                    }
                });
            }else{
                String productType = BillingClient.ProductType.INAPP;
                querySkuDetails(currentPayDataInfo.productId,productType);
            }


        }catch (Exception e) {
            PayFail("-3","无法购买您要的商品");
        }
    }


    //region PayClient
    private boolean isGoogleConnet = false;
    /**
     * isGoogleInite and isGoogleConnet record that the client was built and that a connection
     * reported OK. Later purchase and restore calls skip those steps when they are set.
     */
    private boolean isGoogleInite = false;
    private BillingClient billingClient = null;
    private PurchasesUpdatedListener purchasesUpdatedListener = null;
    /**
     * Order of the purchase in progress. GooglePay fills it, and processPurchases adds Google's
     * order ID and token.
     */
    private payDataInfo currentPayDataInfo = null;

    private void PayClientInite() {
        Log.i("AppLog", "PayClientInite");
        // The listener receives every billing flow result. OK with a list stores the order in
        // DataInfo under its product ID before processing, so CheckUserPurchases can find it
        // later. Cancel, already owned, developer error and any other code report OrderPayFail.
        purchasesUpdatedListener = new PurchasesUpdatedListener() {


            @Override
            public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> list) {
                Log.i("AppLog", "onPurchasesUpdated: --");
                if (billingResult == null) {
                    Log.i("AppLog", "onPurchasesUpdated: null BillingResult");
                    PayFail("-3","商品购买失败");
                    return;
                }
                int responseCode = billingResult.getResponseCode();
                String debugMessage = billingResult.getDebugMessage();
                Log.d("AppLog", String.format("onPurchasesUpdated: %s %s", responseCode, debugMessage));
                switch (responseCode) {
                    case BillingClient.BillingResponseCode.OK:

                        if (list == null) {
                            Log.i("AppLog", "onPurchasesUpdated: null purchase list");
                            PayFail("-3","商品购买失败");
                        } else {
                            DataInfo.getInstance().setGooglePayOrder(currentPayDataInfo.productId,currentPayDataInfo);
                            processPurchases(list);
                        }
                        break;
                    case BillingClient.BillingResponseCode.USER_CANCELED:
                        Log.i("AppLog", "onPurchasesUpdated: User canceled the purchase");

                        PayFail("-2","商品购买已取消");

                        break;
                    case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                        Log.i("AppLog", "onPurchasesUpdated: The user already owns this item");
                        PayFail("-3","无法购买您要的商品");
                        break;
                    case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                        Log.i("AppLog", "onPurchasesUpdated: Developer error means that Google Play does not recognize the configuration. If you are just getting started, make sure you have configured the application correctly in the Google Play Console. The SKU product ID must match and the APK you are using must be signed with release keys.");
                        PayFail("-3","无法购买您要的商品");
                        break;
                    default:

                        PayFail("-3","无法购买您要的商品");

                }


            }
        };

        try {
            // isGoogleInite is set only after build succeeds.
            billingClient = BillingClient.newBuilder(mContext).setListener( purchasesUpdatedListener).enablePendingPurchases().build();
            isGoogleInite = true;
        }catch (Exception ex) {
            Log.i("AppLog", "PayClientInite error"+ex.toString());
        }
    }


    private void PayFail(String code,String msg) {
        // code and msg only go to the log; the page always receives OrderPayFail('') with no
        // detail.
        Log.i("AppLog", "PayFail code=" + code+ " ,msg="+msg);
        String js = "OrderPayFail('')";
        doJsFunction(js);
    }

    private void PaySuccess() {
        Log.i("AppLog", "PaySuccess");
        // Called only after the server notice for a new purchase (a type other than 0 and 1)
        // succeeded.
        String js = "OrderPaySuc('')";
        doJsFunction(js);
    }

    private void startConnection(CallBack callBack) {
        // OK sets isGoogleConnet and reports true. Any other setup result reports false, and so
        // does a later disconnect, which also shows a toast.
        Log.i("AppLog", "startConnection");
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK){
                    isGoogleConnet = true;
                    Log.i("AppLog", "google 服务连接成功");
                    callBack.done(true,"");
                }else{
                    callBack.done(false,"");
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                callBack.done(false,"");
                ToastUtil.show(mContext,"Google Connection fail");
            }
        });
    }

    private void NoticePaySuccesss(Purchase purchase,payDataInfo payData,int type) {
        // Only a purchase in the PURCHASED state goes on to the server notice. Otherwise a restore
        // (type 1) reports restoreTransactionCallback('0'), while other types, a pending new
        // purchase for example, send nothing to the page.
        Log.i("AppLog", "NoticePaySuccesss: begin= PurchaseState:"+purchase.getPurchaseState());
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            GooglePayNotify(type,payData);
        }else {
            if (type == 1) {
                CheckPurchasesFail(type);
            }
        }
    }


    private void querySkuDetails(String productID,String productType) {
        // Queries one product of the given type. When Google returns that ID, the billing flow
        // starts for it and the method ends. Every other outcome ends in OrderPayFail: a failed
        // feature check, a non-OK query, an empty list or no matching ID.
        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        productList.add(QueryProductDetailsParams.Product.newBuilder()
                .setProductId(productID)
                .setProductType(productType).build());

        QueryProductDetailsParams skuDetailsParams = QueryProductDetailsParams.newBuilder()
                .setProductList(productList).build();


        int supportChange = billingClient.isFeatureSupported("fff").getResponseCode();

        if (supportChange == BillingClient.BillingResponseCode.OK) {
            Log.i("AppLog", "queryProductDetailsAsync start ");
            billingClient.queryProductDetailsAsync(skuDetailsParams, new ProductDetailsResponseListener() {
                @Override
                public void onProductDetailsResponse(@NonNull BillingResult billingResult, @NonNull List<ProductDetails> list) {
                    Log.i("AppLog", "queryProductDetailsAsync: billingResult="+billingResult.getResponseCode()+" productDetailsList.size="+list.size());
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        if (list.size() > 0) {
                            for (ProductDetails productDetails : list) {

                                String _pid = productDetails.getProductId();
                                Log.i("AppLog", "productID="+productID+": _pid="+_pid);
                                if (productID.equals(_pid)) {
                                    List<BillingFlowParams.ProductDetailsParams> productDetailsParams = new ArrayList<>();
                                    productDetailsParams.add(BillingFlowParams.ProductDetailsParams.newBuilder()
                                            .setProductDetails(productDetails).build());


                                    launchBillingFlow(productDetailsParams);



                                    return;
                                }
                            }
                        } else {
                            Log.i("AppLog", "onSkuDetailsResponse: 未找到订阅商品");
                        }
                    } else {
                        // -2 is the billing library's FEATURE_NOT_SUPPORTED code; it only changes
                        // the log text.
                        if(billingResult.getResponseCode() == -2){
                            Log.i("AppLog", "Feature not supported " );
                        }else
                            Log.i("AppLog", "queryProductDetailsAsync error: 未找到订阅商品" + billingResult.getDebugMessage());
                    }
                    PayFail("-1","未找到订阅商品");
                }
            });
        }else{
            Log.i("AppLog", "设备不支持查询商品 Feature not supported " );
            Toast.makeText(mContext, " Feature not supported ", Toast.LENGTH_SHORT).show();
            PayFail("-1","未找到订阅商品");
        }
    }

    private void launchBillingFlow(List<BillingFlowParams.ProductDetailsParams> productDetailsParams ) {
        Log.i("AppLog", "launchBillingFlow -start");
        // An OK response only means the purchase sheet was shown; the outcome arrives later in
        // onPurchasesUpdated. Any other code reports OrderPayFail at once.
        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParams)
                .build();
        int responseCode = billingClient.launchBillingFlow(mActivity, flowParams).getResponseCode();
        Log.i("AppLog", "launchBillingFlow: responseCode = "+responseCode);
        if (responseCode != BillingClient.BillingResponseCode.OK) {
            PayFail("-4","商品购买失败");
        }
    }

    private void processPurchases(List<Purchase> purchases) {
        // Only the first product ID of each purchase is compared with the current order. A match
        // is marked status 2, stored again with Google's order ID and token, and notified as a new
        // purchase (type 2).
        for (Purchase _purchase : purchases) {
            String productID = _purchase.getProducts().get(0);
            String orderId = _purchase.getOrderId();
            String purchaseToken = _purchase.getPurchaseToken();

            Log.i("AppLog",  "Register purchase with productID: " + productID + ", token: " + purchaseToken+", orderId: "+orderId);
            if (productID.equals(currentPayDataInfo.productId)) {
                currentPayDataInfo.status = 2;
                currentPayDataInfo.tradeNO = orderId;
                currentPayDataInfo.purchaseToken = purchaseToken;
                DataInfo.getInstance().setGooglePayOrder(currentPayDataInfo.productId,currentPayDataInfo);
                NoticePaySuccesss(_purchase,currentPayDataInfo,2);
            }
        }
    }

    public void GooglePayNotify(int type,payDataInfo data) {
        //type: 1 恢复购买 0 重启消费 其余为新购买
        try {
            // Sends the order and token as JSON to URL_GoogleOrderUse, which stays empty until
            // GetOrderGooglePayURL has answered. When the server accepts, the stored order is
            // removed so it is not restored again. The reply then depends on type: a restore
            // success callback, a log line, or OrderPaySuc.
            Log.d("AppLog", "通知api消费 type:"+type);

            JSONObject params = new JSONObject();

            try {
                // amount and developerPayload are sent as empty strings.
                params.put("orderId", data.orderId);
                params.put("amount", "");
                params.put("productId", data.productId);
                params.put("purchaseToken", data.purchaseToken);
                params.put("developerPayload", "");
                params.put("tradeNO", data.tradeNO);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Webapi.SetGooglePayNotify(params.toString(),URL_GoogleOrderUse, (done, results) -> {
                if (done) {
                    DataInfo.getInstance().RemoveGooglePayOrder(data.productId);
                    if (type == 1) {
                        CheckPurchasesSuccess(type);
                    }else if(type == 0) {
                        Log.d("AppLog", "重启消费");
                    }else{

                        PaySuccess();
                    }
                }else{
                    if (type == 1) {
                        CheckPurchasesFail(type);
                    }else if(type == 0) {
                        Log.d("AppLog", "重启消费失败");
                    } else {
                        PayFail("-3", "后台消费失败");
                    }
                }
            });
        } catch (Exception ex) {
            // A throw before the request is answered the same way as a failed server reply.
            ex.printStackTrace();
            Log.i("AppLog", "后台消费失败-"+ex.toString());
            if (type == 1) {
                CheckPurchasesFail(type);
            }else if(type == 0) {
                Log.d("AppLog", "重启消费失败-"+ex.getMessage());
            } else {
                PayFail("-3", "后台消费失败-"+ex.getMessage());
            }
        }
    }

    private void CheckOrderInfo(int type,String userId) {
        // Same build-then-connect steps as GooglePay, leading to CheckUserPurchases. A failed
        // connection reports failure for a restore.
        if (!isGoogleInite) {
            PayClientInite();
        }

        if (!isGoogleConnet) {
            startConnection((done,results) -> {
                if (done) {
                    CheckUserPurchases(type,userId);
                }else{
                    CheckPurchasesFail(type);
                }
            });
        }else{
            CheckUserPurchases(type,userId);
        }

    }

    private void CheckPurchasesFail(int type) {
        // Only restores (type 1) reply to the page.
        if (type == 1) {
            String URL = "restoreTransactionCallback ('0')";
            doJsFunction(URL);
        }
    }
    private void CheckPurchasesSuccess(int type) {
        // Called once for each matched purchase whose server notice succeeded, so restoring two
        // products sends two '1' replies.
        if (type == 1) {
            String URL = "restoreTransactionCallback ('1')";
            doJsFunction(URL);
        }
    }

    private void CheckUserPurchases(int type,String userId) {
        // Lists owned in-app purchases. A purchase in state 1 (PURCHASED) is used only when
        // DataInfo still holds its order and, for a restore, the order's userId matches; it is
        // filled with Google's data and notified. If none qualifies, or the list is empty, a
        // restore gets restoreTransactionCallback('0').
        Log.i("AppLog","queryPurchases begin");
        QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP).build();

        billingClient.queryPurchasesAsync(queryPurchasesParams, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> list) {
                Log.i("AppLog", "queryPurchasesAsync: billingResult=" + billingResult.getResponseCode() +" list.size="+list.size() );
                boolean isSuc = false;
                if (list.size() > 0) {
                    for (Purchase purchase : list) {
                        purchase.getAccountIdentifiers();
                        String productId = purchase.getProducts().get(0);
                        String googleOrderId = purchase.getOrderId();
                        String purchaseToken = purchase.getPurchaseToken();
                        int purchaseSate = purchase.getPurchaseState();
                        if (purchaseSate == 1) {
                            payDataInfo data = DataInfo.getInstance().getGooglePayOrder(productId);
                            if (data == null || (type == 1 && !data.userId.equals(userId))) {
                                continue;
                            }
                            Log.i("AppLog", "queryPurchasesAsync: userId="+data.userId+" productId="+data.productId+" purchaseToken="+data.purchaseToken+" orderId="+data.orderId);
                            data.purchaseToken = purchaseToken;
                            data.tradeNO = googleOrderId;
                            data.status = 2;
                            NoticePaySuccesss(purchase,data,type);
                            isSuc = true;
                        }
                        Log.i("AppLog", "queryPurchasesAsync: billingResult="+purchaseSate);
                    }
                    // Once any purchase has matched, no reply is sent here; each one is answered
                    // by its server notice.
                    if (isSuc) {
                        return;
                    }
                }
                CheckPurchasesFail(type);
            }

        });

    }
    //endregion
    //endregion

    public void GetOrderGooglePayURL() {
        // Stores the first result as URL_GoogleOrderUse. A failed request leaves it empty, and
        // only a thrown exception is logged.
        try {
            Webapi.GetOrderGooglePayURL((done, results) -> {
                if (done) {
                    URL_GoogleOrderUse = (String)results[0];
                    Log.i("AppLog", "GetOrderGooglePayURL,URL_GoogleOrderUse="+URL_GoogleOrderUse);
                }else{
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

}
