/*
 * Base activity shared by the app's screens: it fixes portrait orientation and keyboard behaviour,
 * creates a progress dialog, and provides navigation to the home page, the offline screen and the
 * update flow. The home URL is cached in the static ConfigInfo.URL_Home_Page, filled from
 * Webapi.GetPageInfo on first need and reused afterwards. Permission helpers check and request
 * runtime permissions and record refused ones as a comma-joined string in DataInfo. Two back
 * presses within 800 ms end the whole process.
 */
package com.veldatia.tsridiopen.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;

import com.veldatia.tsridiopen.BuildConfig;
import com.veldatia.tsridiopen.R;
import com.veldatia.tsridiopen.common.DownloadAppUtils;
import com.veldatia.tsridiopen.common.TimeUtil;
import com.veldatia.tsridiopen.common.ToastUtil;
import com.veldatia.tsridiopen.common.Utils;
import com.veldatia.tsridiopen.data.ConfigInfo;
import com.veldatia.tsridiopen.data.DataInfo;
import com.veldatia.tsridiopen.http.CallBack;
import com.veldatia.tsridiopen.http.UpdateCallBack;
import com.veldatia.tsridiopen.module.obs.SelectFileObsActivity;
import com.veldatia.tsridiopen.ui.UIAlertDialog;
import com.veldatia.tsridiopen.ui.UIProgressDialog;
import com.veldatia.tsridiopen.ui.UIUpdateDialog;
import com.veldatia.tsridiopen.webapi.Webapi;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class BaseActivity extends AppCompatActivity {

    /**
     * Same object as this, set in InitePage so anonymous listeners and dialogs can refer to the
     * activity.
     */
    protected Activity mActivity;
    /**
     * Application context, used for network checks, toasts and string lookups so they do not hold
     * on to the activity.
     */
    protected Context mContext;
    protected UIProgressDialog uiProgressDialog;
    protected String versionName = "";
    /**
     * False while a request issued by OpenPermissions is pending, true otherwise.
     */
    protected boolean isPermissionClosed = true;
    protected String checkAppRightType="0";
    /**
     * Set once an APK download starts so dismissUIProgressDialog leaves the download progress on
     * screen.
     */
    protected boolean isUpdateApp=false;
    private static final String TAG = "AppLog";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // The keyboard resizes the layout instead of covering it and starts hidden.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        try {
            versionName = BuildConfig.VERSION_NAME;
        } catch (Exception e) {
            Log.e("VersionInfo", "Exception", e);
        }
        // Runs after super.onCreate because the progress dialog is built on this activity.
        InitePage();
    }

    /**
     * Initialize Interface
     */
    private void InitePage(){
        mActivity = this;
        mContext = getApplicationContext();
        uiProgressDialog = new UIProgressDialog(mActivity);
        uiProgressDialog.setMessage("正在加载...");
    }

    /**
     * Requires API 28 because the display-cutout mode was added there. Lays content under the
     * status bar, colours the bar from ConfigInfo.app_top_color and lets the window extend into
     * the notch on the short edges.
     */
    @RequiresApi(api = Build.VERSION_CODES.P)
    public static void setFullScreenWindowLayout(Window window) {
        View decorView = window.getDecorView();
        int option = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        decorView.setSystemUiVisibility(option);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // ConfigInfo.app_top_color must be a string Color.parseColor accepts, such as #RRGGBB.
        window.setStatusBarColor(Color.parseColor(ConfigInfo.app_top_color));
        WindowManager.LayoutParams windowManager = window.getAttributes();
        windowManager.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        window.setAttributes(windowManager);
    }

    protected void SetFullScreen(){
        // Older devices cannot use the cutout layout, so they hide the status bar entirely
        // instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            setFullScreenWindowLayout(getWindow());
        }else{
            BaseHideBattery();
        }
    }

    public void BaseHideBattery() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        View decorView = getWindow().getDecorView();
        int uiOption = View.SYSTEM_UI_FLAG_FULLSCREEN;
        decorView.setSystemUiVisibility(uiOption);
    }
    
    /**
     * Returns false and opens the offline screen when there is no network; callers should stop
     * their work on false.
     */
    protected boolean checkNet(){
        boolean isNetEnable = Utils.isNetworkAvaiableNotips(mContext);
        if (isNetEnable == false) {//断网
            GoToNetOutActivity();
            return false;
        }
        return true;
    }
    
    protected void goTopActivity(String url, Class cls) {
        Intent intent = new Intent(mActivity, cls);
        // CLEAR_TOP removes activities above an existing instance of cls, and finish() below drops
        // this one, so the target ends up on top.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The url extra is omitted for null or empty strings, so the target must cope with its
        // absence.
        if(url!=null&&!"".equals(url)){
            intent.putExtra("url", url);
        }
        startActivity(intent);
        finish();
    }

    protected void goHomeActivity(){
        // With no cached URL, page "1" is fetched when online. A failure or no network leads to
        // the offline screen, and a success with an empty result leaves this screen as it is.
        if( ConfigInfo.URL_Home_Page ==null){
            boolean isNetEnable = Utils.isNetworkAvaiableNotips(mContext);
            if(isNetEnable)
            {
                GetPageInfo("1","", (success, result) -> {
                    if (success){
                        if(result!=null&&result.length>0){
                            ConfigInfo.URL_Home_Page =(String)result[0];
                            goTopActivity((String) result[0],ViewActivity.class);
                        }
                    }else{
                        GoToNetOutActivity();
                    }
                });
            }else{
                GoToNetOutActivity();
            }
        }else{
            // A URL cached by an earlier fetch is reused without another request.
            goTopActivity(ConfigInfo.URL_Home_Page,ViewActivity.class);
        }
    }

    protected void GoToNetOutActivity(){
        //断网时跳转
        if (this.getClass() != NetOutActivity.class) {
            Intent intent = new Intent(getApplicationContext(), NetOutActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Prefetches and caches the home URL only. Unlike goHomeActivity, it never navigates on
     * success and does nothing when offline.
     */
    protected void IniteHomePageUrl(){
        Log.d("Tztlog", "ConfigInfo.URL_Home_Page=" + ConfigInfo.URL_Home_Page);
        if ( ConfigInfo.URL_Home_Page ==null) {
            boolean isNetEnable = Utils.isNetworkAvaiableNotips(mContext);
            if(isNetEnable)
            {
                GetPageInfo("1","", (success, result) -> {
                    if (success){
                        // A success is expected to carry the URL as its first element.
                        ConfigInfo.URL_Home_Page =(String)result[0];
                    }else{
                        GoToNetOutActivity();
                    }
                });
            }
        }
    }

    /**
     * Shows the update dialog. Confirming either opens the store listing or downloads and installs
     * the APK. Cancelling a forced update ends the process; cancelling an optional one records
     * when it was skipped and reports done(false).
     */
    protected void UpdataAPK(String app_url,boolean forceUp, String detailText,String version, CallBack callBack){
        UIUpdateDialog uiUpdateDialog = new UIUpdateDialog(mActivity, new UIUpdateDialog.ConformListener() {
            @Override
            public void confirm() {
                DataInfo.isNeedUpdateVersion=false;
                // Is_playstore 1 sends the user to the Play Store listing; any other value
                // downloads the APK from app_url directly.
                if (ConfigInfo.Is_playstore == 1){
                    //跳转Google play
                    launchAppDetail("com.veldatia.tsridiopen", "com.android.vending");
                }else{
                    //版本更新完成后自动安装
                    DownloadAppUtils.downloadForAutoInstall(mContext, app_url, "tsridiopen.apk","update");
                    if (uiProgressDialog == null) {
                        return;
                    }
                    // Switches the shared dialog to download text, and isUpdateApp below keeps
                    // dismissUIProgressDialog from closing it.
                    uiProgressDialog.setMessage(ToastUtil.getRstringValue(mContext,R.string.btn_progress_downloading));
                    uiProgressDialog.show();
                    isUpdateApp=true;
                }
            }
            @Override
            public void cancel() {
                if (forceUp) {
                    android.os.Process.killProcess(android.os.Process.myPid());
                    callBack.done(true);
                    APPAplication.instance.exit();
                }else{
                   try{
                       String cur_time=TimeUtil.getInstance().getCurrentTime();
                       // Stores the skip time under "update_" plus the version, e.g.
                       // "update_2.2.1", so later checks can see when this version was declined; a
                       // failure here is ignored.
                       DataInfo.getInstance().setData("update_"+version,cur_time);
                   }catch (Exception e){
                   }
                    DataInfo.isNeedUpdateVersion=false;
                    callBack.done(false);
                }
            }
        });
        if(!detailText.isEmpty()) {
            uiUpdateDialog.setDetailText(detailText);
        }
        
        // Both cases use the same button texts; only the optional update can be dismissed with the
        // back button.
        if (forceUp) {
            uiUpdateDialog.setLeftButtonText(R.string.btn_update_notnow);
            uiUpdateDialog.setRightButtonText(R.string.btn_update_now);
        } else {
            uiUpdateDialog.setLeftButtonText(R.string.btn_update_notnow);
            uiUpdateDialog.setRightButtonText(R.string.btn_update_now);
            uiUpdateDialog.setCancelable(true);
        }
        uiUpdateDialog.setVersionText(version);
        uiUpdateDialog.isClickHide=false;
        // Outside touches never close the dialog, so the user must pick a button.
        uiUpdateDialog.setCanceledOnTouchOutside(false);
        uiUpdateDialog.show();
    }

    /**
     * Opens the market details page for appPkg, restricted to marketPkg when one is given. An
     * empty appPkg is a no-op, and a missing store app is caught, so the call never throws.
     */
    public void launchAppDetail(String appPkg, String marketPkg) {
        try {
            if (TextUtils.isEmpty(appPkg)) return;
            Uri uri = Uri.parse("market://details?id=" + appPkg);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            if (!TextUtils.isEmpty(marketPkg)) {
                intent.setPackage(marketPkg);
            }
            // NEW_TASK lets the store open in its own task rather than on this app's back stack.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showAlertDialog() {
        UIAlertDialog uiAlertDialog = new UIAlertDialog(mActivity, new UIAlertDialog.ConformListener() {
            @Override
            public void confirm() {
                ExitApp();
            }
            @Override
            public void cancel() {
            }
        });
        uiAlertDialog.setContent(R.string.exit_tips);
        uiAlertDialog.setTitle(R.string.dialog_tips);
        uiAlertDialog.setRightButtonText(R.string.btn_sure);
        uiAlertDialog.setLeftButtonText(R.string.btn_cancel);
        uiAlertDialog.show();
    }

    /**
     * Shown when the user declines the privacy terms: confirming kills the app, and cancelling
     * does nothing further.
     */
    public void showAlertDialog_notAgree() {
        UIAlertDialog uiAlertDialog = new UIAlertDialog(mActivity, new UIAlertDialog.ConformListener() {
            @Override
            public void confirm() {
                ExitApp();
            }
            @Override
            public void cancel() {
            }
        });
        uiAlertDialog.setContent(ToastUtil.getRstringValue(mContext,R.string.dialog_Privacy));
        uiAlertDialog.setTitle(R.string.dialog_Privacy);
        uiAlertDialog.setRightButtonText(R.string.btn_yes);
        uiAlertDialog.setLeftButtonText(R.string.btn_cancel);
        uiAlertDialog.show();
    }

    /**
     * Appends PermissionStr to the comma-joined "refusePermiss" record. The duplicate check is a
     * substring test, so adding a name already stored leaves the record unchanged.
     */
    protected void SetRefusePermissions(String PermissionStr){
        String RefusePermissionStr = DataInfo.getInstance().getData("refusePermiss");
        if(RefusePermissionStr.isEmpty()){
            DataInfo.getInstance().setData("refusePermiss",PermissionStr);
        }else{
            if(RefusePermissionStr.contains(PermissionStr)==false){
                DataInfo.getInstance().setData("refusePermiss",RefusePermissionStr+","+PermissionStr);
            }
        }
    }

    /**
     * True when any name in the list appears as a substring of the stored record; an empty record
     * or an empty list gives false.
     */
    protected boolean HaseRefusePermissions(List<String> PermissionStr_List){
        String RefusePermissionStr = DataInfo.getInstance().getData("refusePermiss");
        if(RefusePermissionStr.isEmpty()){
            return false;
        }else{
            for (String s : PermissionStr_List) {
                if(RefusePermissionStr.contains(s)==true){
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * On API 23+, requests only the permissions not yet granted, using request code 103 for the
     * result callback, and returns true while that request is pending. Returns false when
     * everything is already granted or on older APIs, where permissions are granted at install.
     */
    protected boolean OpenPermissions(String[] permission,boolean isShowMsg){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> requestPermissionCode = new ArrayList<String>();
            for (String permissionStr : permission) {
                Log.d(TAG, "Log_permissions:" + permissionStr);
                Log.d(TAG, "checkSelfPermission:" + checkSelfPermission(permissionStr));
                if (checkSelfPermission(permissionStr) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissionCode.add(permissionStr);
                }
            }
            if (requestPermissionCode.size() > 0) {
                //动态申请权限
                requestPermissions(requestPermissionCode.toArray(new String[requestPermissionCode.size()]), 103);
                isPermissionClosed = false;
                return true;
            }
        }
        isPermissionClosed=true;
        return false;
    }
    /**
     * Like OpenPermissions but only checks: true if any permission is still denied, with an
     * optional toast, and it never requests.
     */
    protected boolean permissionNoGranted(String[] permission,boolean isShowMsg){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        List<String> requestPermissionCode = new ArrayList<String>();
        for (String permissionStr : permission) {
            if (checkSelfPermission(permissionStr) != PackageManager.PERMISSION_GRANTED) {
                requestPermissionCode.add(permissionStr);
            }
        }
            if (requestPermissionCode.size() > 0) {
                if(isShowMsg){
                    ToastUtil.show(mContext, R.string.permissions_noprs);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Needs API 21 for status bar colouring; an unparsable colour is caught and printed, leaving
     * the bar unchanged.
     */
    protected void setStatusBarColor(String newcolor){
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(Color.parseColor(newcolor));
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Finishes and removes every task of this app from the recents list, then ends the process.
     */
    public void ExitApp() {
        ActivityManager am = (ActivityManager) mActivity.getSystemService(Context.ACTIVITY_SERVICE);
        // Get a list of tasks associated with the calling application
        List<ActivityManager.AppTask> tasks = am.getAppTasks();
        // Iterate over the task to remove it from history
        for(ActivityManager.AppTask task:tasks) {
            task.finishAndRemoveTask();
        }
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }

    @Override 
    public boolean onTouchEvent(MotionEvent event) {

           InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        // Activity.onTouchEvent only sees touches no view consumed, so a tap on empty space hides
        // the keyboard of the focused view, if it is attached to a window.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {  
                if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {  
                        inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);  
                    }  
            }  

           return super.onTouchEvent(event);  
    } 
    
    // 再点一次退出程序时间设置  
    private static final long WAIT_TIME = 800;
    /**
     * Read by showUIProgressDialog; starts true.
     */
    private boolean isActive = true;
    /**
     * Time of the last accepted back press; the initial 0 makes the very first press count as a
     * single press.
     */
    private long TOUCH_TIME = 0;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Example: a press at t and another at t+500 ms gives 500 < 800, so the second press
            // calls ExitApp; a press at t+900 is treated as a fresh single press.
            if ((System.currentTimeMillis() - TOUCH_TIME) >= WAIT_TIME) {
                TOUCH_TIME = System.currentTimeMillis();
                // A single press is forwarded only to ViewActivity and SelectFileObsActivity; on
                // other screens it is consumed without effect.
                if (this instanceof ViewActivity) {
                    ViewActivity main = (ViewActivity) this;
                    main.singleBackPressed();
                }
                if(this instanceof SelectFileObsActivity){
                    SelectFileObsActivity main = (SelectFileObsActivity) this;
                    main.onBackPressed();
                }
            } else {
                ExitApp();
            }
            // The back key is always consumed here, so the default finish-on-back never runs.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Returns the index of the entry closest to the screen's height/width ratio rounded to two
     * decimals. Example: 1080x2340 gives 2.17, and against {1.78, 1.98, 2.16} the differences are
     * 0.39, 0.19 and 0.01, so the result is 2. Null or one-element input returns 0.
     */
    public int getApproximate(double[] value_val1){
        int screenWidth =mContext.getResources().getDisplayMetrics().widthPixels;
        double getCurrentScreenVal =deciMal(mContext.getResources().getDisplayMetrics().heightPixels,screenWidth);
        int getIndex=0;
        if(value_val1==null){
            return getIndex;
        }
        if(value_val1.length==1){
            return getIndex;
        }
     double dif_val=Math.abs(value_val1[0]-getCurrentScreenVal);
        for (int i=1;i<value_val1.length;i++){
            double dif_val2=Math.abs(value_val1[i]-getCurrentScreenVal);
            // Strict less-than keeps the earlier index on ties.
            if(dif_val2<dif_val){
                dif_val=dif_val2;
                getIndex=i;
            }
        }
        return getIndex;
    }

    private double deciMal(int val1,int val2){
        // Float division then half-up rounding to two places, e.g. 1920/1080 = 1.777… becomes
        // 1.78.
        float val_num=(float) val1/(float)val2;
        BigDecimal b1 = new BigDecimal(val_num);
        return b1.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
    }

    /**
     * goHomeActivity and IniteHomePageUrl pass "1" here and treat result[0] as the home page URL.
     */
    protected void GetPageInfo(String Sn, String user_token, CallBack callBack){
        Webapi.GetPageInfo(Sn,user_token,callBack);
    }

    protected void CheckAppUpdate(UpdateCallBack callBack){
        Webapi.GetVersionInfo(mContext, callBack);
    }
    
    protected void GetUploadToken(String token_type, CallBack callBack){
        Webapi.GetUploadToken(token_type,callBack);
    }

    protected void tryGetTypeList(){
        if(DataInfo.FileTypeList!=null && DataInfo.FileTypeList.length>0){
        }
    }

    /**
     * Returns silently when inactive or when no dialog exists; otherwise it shows the generic
     * loading text, replacing any earlier message.
     */
    public void showUIProgressDialog() {
        if (isActive==false){
            return;
        }
        if (mActivity == null) {
            return;
        }
        if (uiProgressDialog == null) {
            return;
        }
        uiProgressDialog.setMessage(ToastUtil.getRstringValue(mContext,R.string.btn_progress_loading));
        uiProgressDialog.show();
    }

    public void dismissUIProgressDialog() {
        if (uiProgressDialog != null) {
            // Left open while an APK download runs, because UpdataAPK reuses this dialog for
            // download progress.
            if(uiProgressDialog.isShowing()==true && isUpdateApp==false) {
                uiProgressDialog.dismiss();
            }
        }
    }


}
