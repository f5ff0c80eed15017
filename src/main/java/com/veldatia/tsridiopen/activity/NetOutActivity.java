package com.veldatia.tsridiopen.activity;

import android.os.Bundle;

import com.veldatia.tsridiopen.R;
import com.veldatia.tsridiopen.common.Utils;
import com.veldatia.tsridiopen.data.ConfigInfo;

/**
 * 断网提醒
 */
public class NetOutActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_net_out);
        findViewById(R.id.retry).setOnClickListener(v -> {
            // Retry only acts when a network is present; otherwise the tap does nothing.
            if (Utils.isNetworkAvaiableNotips(mContext)) {
                CheckAppUpdate((force, url, detailText, version) -> {   //判断版本是否可更新
                    // A detail text of "error" leaves the user on this screen with no navigation.
                    if (detailText.equals("error")) {
                    } else if (url == null || "".equals(url)) {
                        // A null or empty url means no update is offered, so go straight home.
                        goHomeActivity();
                    } else {
                        UpdataAPK(url, force, detailText, version, (exiting, result) -> {
                            // A declined forced update closes the app, so it goes nowhere.
                            if (exiting) return;
                            goHomeActivity();
                        });
                    }
                });
            }
        });
        setStatusBarColor(ConfigInfo.app_top_color);
    }

}
