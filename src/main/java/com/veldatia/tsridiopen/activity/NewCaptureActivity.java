/*
 * Scans a QR code with the camera view, or decodes one from an image picked from the gallery, and
 * hands the decoded text back to the calling activity. The camera follows the activity lifecycle:
 * it starts in onStart, stops in onStop and is released in onDestroy. A gallery pick first needs
 * read permission, then starts the system picker; onActivityResult turns the returned Uri into a
 * file path, and parsePhoto decodes it on a background QrCodeAsyncTask. Every successful decode,
 * from the camera or from an image, ends in handleResult, which sets RESULT_OK with the text under
 * "codedContent" and finishes.
 */
package com.veldatia.tsridiopen.activity;

import android.Manifest;
import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import cn.bingoogolapple.qrcode.core.QRCodeView;
import cn.bingoogolapple.qrcode.zxing.QRCodeDecoder;
import cn.bingoogolapple.qrcode.zxing.ZXingView;

import com.veldatia.tsridiopen.R;
import com.veldatia.tsridiopen.common.ToastUtil;
import com.veldatia.tsridiopen.common.Utils;
import com.veldatia.tsridiopen.data.ConfigInfo;
import com.veldatia.tsridiopen.data.RequestCode;
import com.veldatia.tsridiopen.ui.UIAlertDialog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class NewCaptureActivity extends AppCompatActivity implements QRCodeView.Delegate {
    private Context mContext;
    private Activity mActivity;

    /**
     * Only the first branch of onActivityResult tests this code; that branch reads the file path
     * through getRealFilePath instead of ActivityResultUri.
     */
    private static final int REQUEST_CODE_CHOOSE_QRCODE_FROM_GALLERY = 666;
    private ZXingView zxingview;//二维码界面
    private ImageButton imageButton_back;//返回键
    private TextView open_photo;//从相册中选图
    private LinearLayout scan_error_lay;//二维码识别错误提示框
    private TextView scan_error_txt;//二维码识别错误提示文字
    private Uri uri;//相册返回的图片uri

    private ActivityResultLauncher<Intent> startActivityLauncher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The application context is used for toasts and for DocumentsContract.isDocumentUri in
        // ActivityResultUri.
        mContext = this.getApplicationContext();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_capture);
        zxingview = findViewById(R.id.zxingview);
        //初始化界面
        initView();
        setStatusBarColor(ConfigInfo.app_top_color);
        // mActivity is set after initView, but the gallery click listener reads it only when
        // tapped, so it is already set by then.
        mActivity = this;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The camera is reopened each time the activity becomes visible again, for example after
        // returning from the gallery picker, and decoding resumes with startSpot.
        zxingview.startCamera();
        zxingview.showScanRect();
        zxingview.startSpot();
    }

    @Override
    protected void onStop() {
        // The camera is released whenever the activity is hidden, and reopened by onStart.
        zxingview.stopCamera();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        zxingview.onDestroy();
        super.onDestroy();
    }

    private void initView() {
        zxingview.setDelegate(this);
        open_photo = findViewById(R.id.open_photo);
        open_photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // On Android 13 and later, READ_MEDIA_IMAGES replaces READ_EXTERNAL_STORAGE for
                // reading images, so the single array slot is swapped.
                String[] needPermission = {Manifest.permission.READ_EXTERNAL_STORAGE};
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
                    needPermission[0] = Manifest.permission.READ_MEDIA_IMAGES;
                }
                // OpenPermissions returns true when it had to ask for permission; the picker is
                // then not opened, and the user must tap again once it is granted.
                if(!OpenPermissions(needPermission)) {
                    Intent innerIntent = new Intent(Intent.ACTION_PICK);
                    innerIntent.setType("image/*");
                    innerIntent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    // The pick comes back to onActivityResult under the PickPhoto code and is
                    // resolved by ActivityResultUri.
                    mActivity.startActivityForResult(innerIntent, RequestCode.PickPhoto.getCode());
                }
            }
        });
        imageButton_back = findViewById(R.id.capture_imageview_back);
        imageButton_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        scan_error_lay = findViewById(R.id.scan_error_lay);
        scan_error_txt = findViewById(R.id.scan_error_txt);
        scan_error_lay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                scan_error_lay.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onScanQRCodeSuccess(String result) {
        // The phone vibrates on every callback; an empty result returns nothing and calls
        // startSpot so camera decoding continues.
        vibrator();
        if (!"".equals(result)) {
            handleResult(result);
        }else {
            zxingview.startSpot();
        }
    }

    private void vibrator() {
        Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        // Vibrates for 200 milliseconds.
        vibrator.vibrate(200);
    }

    @Override
    public void onScanQRCodeOpenCameraError() {
        // A camera failure only shows a toast, and the activity stays open so the gallery can
        // still be used.
        ToastUtil.show(mContext, R.string.qrcode_show_text1);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The scan frame is redrawn whichever request returned, including cancelled ones.
        zxingview.showScanRect();
        if (resultCode == RESULT_OK && requestCode == REQUEST_CODE_CHOOSE_QRCODE_FROM_GALLERY) {
            uri = data.getData();
            // getRealFilePath queries the DATA column; a null path means the Uri did not map to a
            // real file.
            String imagestr = getRealFilePath(this, data.getData());
            //如果imagestr为空，说明手机返回的url不是真是的绝对路径
            if (imagestr == null) {
                ToastUtil.show(mContext, R.string.file_path_error);
            } else {
                parsePhoto(imagestr);
            }
        }else if (resultCode == RESULT_OK && requestCode == RequestCode.PickPhoto.getCode()){  //RequestCode.PickPhoto.getCode() 相册选图
            ActivityResultUri(data.getData());
        }
    }

    /**
     * Returns the DATA column of the first row, or null when the query gives no cursor, no rows or
     * no DATA column.
     */
    private String getImagePath(Uri uri, String selection){
        String path = null;
        Cursor cursor = getContentResolver().query(uri, null, selection, null, null);
        if(cursor != null){
            if(cursor.moveToFirst() && cursor.getColumnIndex(MediaStore.Images.Media.DATA) != -1){
                path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
            }
            cursor.close();
        }
        return path;
    };

    /**
     * 相册选图返回
     * @param data
     */
    private void ActivityResultUri(Uri data) {
        String path = "";
        // Media documents carry ids such as "image:42": the part after the colon gives the
        // selection "_id=42", which is looked up in the external images table.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (DocumentsContract.isDocumentUri(mContext, data)) {
                String docId = DocumentsContract.getDocumentId(data);
                if("com.android.providers.media.documents".equals(data.getAuthority())){
                    String id = docId.split(":")[1];
                    String selection = MediaStore.Images.Media._ID + "=" + id;
                    path = getImagePath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, selection);
                }else if("com.android.providers.downloads.documents".equals(data.getAuthority())){
                    // Downloads document ids are numeric, or "raw:<path>" / "msf:<media id>" on
                    // current Android.
                    if (docId.startsWith("raw:")) {
                        // For a document id such as "raw:/storage/emulated/0/Download/a.png", the
                        // path comes straight from the id once the 4-character prefix is dropped.
                        path = docId.substring(4);
                    } else {
                        // "msf:17" is looked up as id 17 in the external files table; a plain "17"
                        // is looked up as id 17 under the public downloads Uri.
                        Uri contentUri = docId.startsWith("msf:") ? ContentUris.withAppendedId(MediaStore.Files.getContentUri("external"), Long.valueOf(docId.substring(4)))
                                : ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(docId));
                        path = getImagePath(contentUri, null);
                    }
                }
            } else if ("content".equalsIgnoreCase(data.getScheme())) {
                // Any other scheme on KitKat and later leaves path as "", not null, so that value
                // passes the null check below.
                path = getImagePath(data, null);
            } else if ("file".equalsIgnoreCase(data.getScheme())) {
                path = data.getPath();
            }
        }else {
            path = getImagePath(data, null);
        }
        // null means the lookup found no cursor, no row or no DATA column.
        if(path == null){
            ToastUtil.show(mContext, R.string.file_path_error);
        }else {
            parsePhoto(path);
        }
    }

    //uri转字符串方法
    private String getRealFilePath(final Context context, final Uri uri) {
        String data;
        // When the query yields no cursor, the Uri's own path is used; otherwise the DATA value of
        // the first row is used.
        Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.ImageColumns.DATA}, null, null, null);
        if (null == cursor) {
            data = uri.getPath();
        } else {
            cursor.moveToFirst();
            data = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA));
            cursor.close();
        }
        return data;
    }
    private void parsePhoto(String imgPath) {
        // doInBackground decodes the path given to the constructor; the argument passed to execute
        // is not read.
        QrCodeAsyncTask asyncTask = new QrCodeAsyncTask(this, imgPath);
        asyncTask.execute(imgPath);
    }

    /**
     * 异步解析二维码图片
     */
    static class QrCodeAsyncTask extends AsyncTask<String, Integer, String> {
        private String path;
        private WeakReference<Activity> mWeakReference;


        public QrCodeAsyncTask(Activity activity, String path) {
            mWeakReference = new WeakReference<Activity>(activity);
            this.path = path;
        }

        @Override
        protected String doInBackground(String... strings) {
            // Runs off the main thread; a null return is treated as a failed decode by
            // handleQrCode.
            return QRCodeDecoder.syncDecodeQRCode(path);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // The cast holds because parsePhoto always passes this activity; if the activity has
            // been collected, the result is dropped.
            NewCaptureActivity handleQrActivity = (NewCaptureActivity) mWeakReference.get();
            if (null != handleQrActivity)
                handleQrActivity.handleQrCode(result);
        }
    }

    // 处理二维码图片的解析结果，解析失败时显示错误提示框
    public void handleQrCode(String result) {
        // On failure the activity stays open and shows the error panel, which a tap hides again.
        if (result == null) {
            scan_error_lay.setVisibility(View.VISIBLE);
        } else {
            handleResult(result);
        }
    }

    private void handleResult(String result) {
        // This is the only place where a result leaves the activity.
        Intent resultIntent = new Intent();
        resultIntent.putExtra("codedContent", result);
        setResult(Activity.RESULT_OK, resultIntent);
        finish();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Counts requested permissions that are still denied and for which no rationale should be
        // shown. If the user picked "don't ask again" for READ_MEDIA_IMAGES, denyCount is 1, which
        // is at least the length of 1, so the dialog opens. A plain first denial returns true from
        // shouldShowRequestPermissionRationale and is not counted.
        List<String> msgs = new ArrayList<>();
        int denyCount = 0;
        for (int i = 0; i < permissions.length; i++) {
            String perm = permissions[i];
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (PackageManager.PERMISSION_GRANTED != checkSelfPermission(perm)) {
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(this, perm)){   //判断是否拒绝过一次权限
                        denyCount++;
                        switch (perm){
                            case Manifest.permission.CAMERA:
                                // Only the camera and storage permissions add text. Other denied
                                // permissions still count, and when none add text the generic
                                // permissions_noprs message is shown.
                                msgs.add(ToastUtil.getRstringValue(this, R.string.permissions_type_CAMERA));
                                break;
                            case Manifest.permission.READ_EXTERNAL_STORAGE:
                            case Manifest.permission.READ_MEDIA_IMAGES:
                                msgs.add(ToastUtil.getRstringValue(this, R.string.permissions_type_WRITE));
                                break;
                        }
                    }
                }
            }
        }
        // requestCode is not checked, so any permission request answered here can open the dialog.
        if (denyCount >= permissions.length) {   //是否都拒绝
            String sub_msg = "";
            if (msgs.size() > 1) {
                sub_msg = TextUtils.join("/n ", msgs);
            } else if (msgs.size() > 0) {
                sub_msg = msgs.get(0);
            } else {
                sub_msg = ToastUtil.getRstringValue(this, R.string.permissions_noprs);
            }
            showDialog_SetPermissions(sub_msg);
        }

    }

    /**
     * 开启权限
     * @param permissions   主要的权限列表  必须权限
     * @return  返回true 表示有权限未开启
     */
    protected boolean OpenPermissions(String[] permissions) {

        // Below Android M, permissions are granted at install, so the method reports nothing
        // missing.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> permission_list = new ArrayList<>();
            for (String permission : permissions) {
                if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    permission_list.add(permission);
                }
            }
            if (permission_list.size() > 0) {
                // Only missing permissions are requested, under code 103, and the answer arrives
                // later in onRequestPermissionsResult.
                requestPermissions(permission_list.toArray(new String[permission_list.size()]), 103);
                return true;
            }
        }

        return false;
    }

    /**
     * 设置权限提示框
     * @param permission_text   权限
     */
    public void showDialog_SetPermissions(String permission_text){
        UIAlertDialog dialog = new UIAlertDialog(this, new UIAlertDialog.ConformListener() {
            @Override
            public void confirm() {
                // Confirm opens the system settings through Utils; cancel only closes the dialog.
                Utils.openDefaultSetting(NewCaptureActivity.this);
            }

            @Override
            public void cancel() {

            }
        });
        dialog.setContent(permission_text);
        dialog.setTitle("");
        dialog.setRightButtonText(R.string.btn_go_set);
        dialog.setLeftButtonText(R.string.btn_cancel);
        dialog.show();
    }

    protected void setStatusBarColor(String color_str) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = getWindow();
                //允许绘制状态栏背景
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                // Color.parseColor throws on a malformed colour string; the catch leaves the
                // status bar unchanged.
                window.setStatusBarColor(Color.parseColor(color_str));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {

    }
}
