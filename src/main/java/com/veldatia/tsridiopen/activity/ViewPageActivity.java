/*
 * Shows the first-open guide page. Tapping the start button stores false under "<app version
 * name>_first_open" in the "DWGFirstStart" preferences and then goes home through BaseActivity's
 * goHomeActivity.
 */
package com.veldatia.tsridiopen.activity;

import android.content.Context;
import android.os.Bundle;

import com.veldatia.tsridiopen.R;
import com.veldatia.tsridiopen.data.DataInfo;

/**
 * 本版本首次打开时的引导页
 */
public class ViewPageActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_page);
        findViewById(R.id.btn_start).setOnClickListener(v -> {
            // The key carries the version name, so the stored flag applies only to the version
            // that wrote it.
            String firstOpenKey = DataInfo.getInstance().getAppVersionName() + "_first_open";
            // commit() writes synchronously, so the flag is on disk before the home screen starts.
            getSharedPreferences("DWGFirstStart", Context.MODE_PRIVATE).edit().putBoolean(firstOpenKey, false).commit();
            goHomeActivity();
        });
    }
}
