/*
 * Application singleton that on start initialises stored data, config, the AppsFlyer SDK and cache
 * cleanup, and keeps a list of live activities so exit() can finish them. onCreate sets the static
 * instance and initialises DataInfo before ConfigInfo.inite and IniteSdk, because IniteSdk reads
 * the stored domain through DataInfo. Any exception in that sequence is swallowed. IniteSdk reads
 * two manifest meta-data entries and starts AppsFlyer only when a key exists. Unless app_status is
 * 1, it repoints the ConfigInfo endpoints at a stored domain.
 */
package com.veldatia.tsridiopen.activity;

import android.app.Activity;
import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.appsflyer.AppsFlyerLib;
import com.veldatia.tsridiopen.common.FileUtil;
import com.veldatia.tsridiopen.data.ConfigInfo;
import com.veldatia.tsridiopen.data.DataInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class APPAplication extends Application {
	/**
	 * Set in onCreate; static so activities can reach exit() and the SDK helpers without passing a
	 * context.
	 */
	public static APPAplication instance;
	public static String appsflyer_key;
	/**
	 * Stays 0 when the meta-data entry is absent, and any value other than 1 lets the
	 * stored-domain override run.
	 */
	public static int app_status=0;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		DataInfo.getInstance().initContext(this);
		try {
			ConfigInfo.inite(this);
			IniteSdk();
			FileUtil.clearCatcheData();
		} catch (Exception ex) {
		}
	}

	private List<Activity> activities = new ArrayList<Activity>();

	public void IniteSdk() {
		try {
			PackageManager pm = getPackageManager();
			if(pm != null) {
				ApplicationInfo mApInfo = pm.getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
				if (null != mApInfo && null != mApInfo.metaData) {
					appsflyer_key = mApInfo.metaData.getString("appsflyer_key");
					// Throws if "app_status" is missing or not numeric; the catch then leaves
					// app_status at 0, while appsflyer_key, read first, keeps its value.
					app_status = Integer.valueOf(mApInfo.metaData.get("app_status").toString());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if(appsflyer_key!=null) {
			AppsFlyerLib.getInstance().init(appsflyer_key, null, this);
		}
		if(app_status!=1){
			// An empty stored value keeps the ConfigInfo defaults; otherwise each endpoint is
			// rebuilt as the domain, a slash and its fixed path.
			String appdomain = DataInfo.getInstance().getData("app_domain_url");
			if(!appdomain.isEmpty()){
				ConfigInfo.SERVER_DOMAIN=appdomain;
				ConfigInfo.URL_HEAD_BASE=appdomain+"/";
				ConfigInfo.URL_GetPageInfo = ConfigInfo.URL_HEAD_BASE+"api/common/GetPageInfo";
				ConfigInfo.URL_GetVersionInfo = ConfigInfo.URL_HEAD_BASE+"api/common/GetVersionInfo";
				ConfigInfo.URL_ErrorLog = ConfigInfo.URL_HEAD_BASE+"api/common/ErrorLog";
				ConfigInfo.URL_GetOssToken = ConfigInfo.URL_HEAD_BASE+"api/common/GetUploadToken";
				ConfigInfo.URL_GetOrderGooglePayURL=ConfigInfo.URL_HEAD_BASE+"order/common/GetOrderPayURL";
			}
		}
	}

	/**
	 * Starts tracking only when IniteSdk found a key, so it is a no-op without the meta-data.
	 */
	public void startSdk(Activity activity){
		if(appsflyer_key!=null) {
			AppsFlyerLib.getInstance().start(activity);
		}
	}
	//保存当前得activity
	public void saveActivity(Activity instAct) {
		activities.add(instAct);
	}

	public void onDestroy(Activity instAct) {
		activities.remove(instAct);
	}

	public void updateActivity(String language)
	{
		Resources resources = getBaseContext().getResources();
		Configuration config = resources.getConfiguration();
		// Any language other than "CN", compared case-insensitively, falls back to English.
		if(language.toUpperCase().equals("CN")==true)
		{
			ConfigInfo.loc_lang="CN";
			config.locale= Locale.SIMPLIFIED_CHINESE;
		}
		else{
			ConfigInfo.loc_lang="EN";
			config.locale= Locale.ENGLISH;

		}
		resources.updateConfiguration(config, resources.getDisplayMetrics());
	}

	//退出应用程序的时候，finish掉集合里面的所有activity
	public void exit() {
		// Activities stay in the list until onDestroy(Activity) removes them, and already
		// destroyed ones are skipped.
		for (Activity act : activities) {
			if(act!=null&& !act.isDestroyed()){act.finish();}
		}
	}
}
