/*
 * Launch screen that first resolves a file opened from another app, shows a privacy notice when
 * needed, and then plays a splash animation before routing onward. The "agree_privacy" flag in the
 * "DWGFirstStart" preferences defaults to true, which shows the notice, and is set to false once
 * routing happens. Animation start checks the network and prefetches the home URL. Animation end
 * proceeds only if the network was available, then opens ViewPageActivity on a version's first
 * open or the home page otherwise.
 */
package com.veldatia.tsridiopen.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veldatia.tsridiopen.R;
import com.veldatia.tsridiopen.common.MediaStoreUtil;
import com.veldatia.tsridiopen.common.ToastUtil;
import com.veldatia.tsridiopen.common.Utils;
import com.veldatia.tsridiopen.data.ConfigInfo;
import com.veldatia.tsridiopen.data.DataInfo;

import java.util.HashMap;

@SuppressLint("CustomSplashScreen")
public class BootinActivity extends BaseActivity {
    private boolean isTaskRoot = false;
    private HashMap<String, String> mInstall_params;
    private boolean netEnabled = false;
    private boolean animationFinished = false;
    
    /**
     * Parallel to splash_bg_value: getApproximate picks a ratio index, and the same index chooses
     * the drawable here.
     */
    private int[] splash_bg_lab = {R.drawable.splash_bg_1_78, R.drawable.splash_bg_1_98, R.drawable.splash_bg_2_16};
    private double[] splash_bg_value = {1.78, 1.98, 2.16};
    WebView mWebView;
    TextView wv_title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 其他应用用本应用打开的文件
        if (Intent.ACTION_VIEW.equals(getIntent().getAction()) && getIntent().getData() != null) {
            // Kept in a static field for a later screen; it is stored before the task-root check,
            // so it survives even when this instance finishes.
            String viewPath = MediaStoreUtil.getFilesByUri(mContext, getIntent().getData());
            if (viewPath != null) {
                DataInfo.actionViewStr = viewPath;
            }
        }
        isTaskRoot = this.isTaskRoot();
        // A launch onto an existing task closes at once, leaving the screens already running in
        // place.
        if (!isTaskRoot) {
            finish();
            return;
        }
        getWindow().getDecorView().setBackground(null);
        setContentView(R.layout.activity_bootin);
        SetFullScreen();
        BindWebview();
        if(IsAgree_privacy()) {
            showFirstStart();
        }else{
            execAnim();
        }
    }

    private boolean IsAgree_privacy(){//APP用户隐私声明
        //用户第一次执行代码
        SharedPreferences sp1 = getSharedPreferences("DWGFirstStart", Context.MODE_PRIVATE);
        // The default true means no value has been stored yet, so the notice is shown.
        return sp1.getBoolean("agree_privacy",true);
    }

    private void setAgree_privacy()
    {

        //用户第一次执行代码
        SharedPreferences sp1 = getSharedPreferences("DWGFirstStart", Context.MODE_PRIVATE);
        // commit writes synchronously, so the flag is saved before routing starts.
        sp1.edit().putBoolean("agree_privacy", false).commit();
    }

    //绑定内容加载
    private void BindWebview(){
        wv_title=findViewById(R.id.wv_title);
        mWebView=findViewById(R.id.wv_content);
        wv_title.setText(R.string.privacy_title);
        // The full privacy page loads in the hidden panel now, so it is ready when the link is
        // tapped.
        mWebView.loadUrl(ConfigInfo.SERVER_DOMAIN_Pri);
    }

    private void showFirstStart(){
        LinearLayout ll_msg1=findViewById(R.id.ll_msg1);
        LinearLayout ll_msg2=findViewById(R.id.ll_msg2);
        ll_msg1.setVisibility(View.VISIBLE);
       try {
           ClickableSpan clickPriv = new ClickableSpan() {
               public void updateDrawState(TextPaint ds) {
                   ds.setColor(Color.parseColor("#009ad6"));
               }
               public void onClick(View widget) {
                   ll_msg1.setVisibility(View.GONE);
                   ll_msg2.setVisibility(View.VISIBLE);
               }
           };

           //获取text内容
           String text_content=ToastUtil.getRstringValue(mContext,R.string.privacy_content_link);
           //复用字符串，获取SpannableString对象
           SpannableString spanStr = new SpannableString(text_content);
           //高亮范围第1次点击
           if(ConfigInfo.loc_lang.equals("CN")) {
               // Characters 13 to 27 of the link text become a tap target that swaps the summary
               // for the full page; both languages use the same range, so the localized strings
               // must place the link there.
               spanStr.setSpan(clickPriv, 13, 27, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
           }else if(ConfigInfo.loc_lang.equals("EN")){
               spanStr.setSpan(clickPriv, 13, 27, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
           }
            //必须要设置，否则没有点击效果
            TextView tv_content=findViewById(R.id.txt_detail);
            tv_content.setText(spanStr);
            tv_content.setMovementMethod(LinkMovementMethod.getInstance());

            /**
             * 隐私页面返回按钮
             */
            LinearLayout lay_back=findViewById(R.id.lay_back);
            lay_back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ll_msg2.setVisibility(View.GONE);
                    ll_msg1.setVisibility(View.VISIBLE);
                }
            });

            /**
             * "退出APP"按钮
             */
            Button btn_quit=findViewById(R.id.btn_quit);
           btn_quit.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View v) {
                   showAlertDialog_notAgree();
               }
           });

            /**
             * "继续使用按钮"
             */
            Button btn_ok=findViewById(R.id.btn_ok);
            btn_ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ll_msg1.setVisibility(View.GONE);
                    // Accepting hides the notice and starts the splash; the flag itself is written
                    // later, in onAsyncActionsFinishedNext.
                    execAnim();
                }
            });
        }catch (Exception e){
        }
    }

    private void execAnim() {
        Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.splash_alpha_in);
        ImageView iv_content = findViewById(R.id.iv_content);
        // Example: on a 1080x2340 screen the ratio 2.17 is closest to 2.16, so splash_bg_2_16 is
        // used.
        iv_content.setBackgroundResource(splash_bg_lab[getApproximate(splash_bg_value)]);
        iv_content.setAnimation(animation);
        animation.start();
        animation.setAnimationListener(new Animation.AnimationListener() {
            // 动画的开始
            @SuppressLint("HardwareIds")
            @Override
            public void onAnimationStart(Animation animation) {

                // Runs at animation start so the home URL request overlaps the animation instead
                // of delaying it.
                initeAfterPermissions();
            }
            // 动画的结束
            @Override
            public void onAnimationEnd(Animation animation) {
                animationFinished = true;
                handleResult();
            }
            // 动画的重复
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    private void initeAfterPermissions() {
        netEnabled = Utils.isNetworkAvaiableNotips(mContext);
        if(netEnabled) {
            IniteHomePageUrl();
        }else{
            GoToNetOutActivity();
        }
    }

    private void handleResult() {
        if (!animationFinished) {
            return;
        }
        // When offline, initeAfterPermissions has already opened the offline screen, so routing
        // stops here.
        if (!netEnabled) {
            return;
        }
        onAsyncActionsFinishedNext();
    }

    private void onAsyncActionsFinishedNext() {
        setAgree_privacy();
        boolean isFirst = true;
        // The key includes the version name, so each new version counts as a first open again.
        String FirstOpenKey=DataInfo.getInstance().getAppVersionName()+"_first_open";
        SharedPreferences sp = getSharedPreferences("DWGFirstStart", Context.MODE_PRIVATE);
        isFirst = sp.getBoolean(FirstOpenKey, true);
        // First open goes to ViewPageActivity; later opens go to the cached or freshly fetched
        // home page.
        if (isFirst) {
            //第一次执行代码
            goTopActivity(null, ViewPageActivity.class);
        } else {
            goHomeActivity();
        }
    }


}
