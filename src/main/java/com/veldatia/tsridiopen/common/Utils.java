/*
 * Static Android helpers with no shared state: reading the app's version name and comparing dotted
 * version strings, checking connectivity through ConnectivityManager, converting between dp and
 * px, reading the screen height, opening this app's system settings page, and formatting file
 * sizes, URLs, file suffixes, dates and Base64 text. Each method works on its own arguments,
 * except isNetworkAvaiable, which tries getNetLinkStatus first and then
 * isNetworkAvailable(Context), and shows a toast only when both report no network.
 * isNetworkAvailable(Activity) and isMobileConnected are instance methods and need a Utils object;
 * all the others are static.
 */
package com.veldatia.tsridiopen.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.Settings;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.veldatia.tsridiopen.R;

import java.io.File;
import java.util.Date;

/**
 * 工具类
 * 
 */
public class Utils {
	/**
	 * get App versionName
	 * 
	 * @param context
	 * @return
	 * @throws PackageManager.NameNotFoundException
	 */
	public static String getVersionName(Context context) throws PackageManager.NameNotFoundException {
		// 获取packagemanager的实例
		PackageManager packageManager = context.getPackageManager();
		// getPackageName()是当前应用的包名
		PackageInfo packInfo = packageManager.getPackageInfo(
				context.getPackageName(), 0);
		return packInfo.versionName;
	}

	/**
	 * 版本比较
	 * 
	 * @param oldVersion
	 * @param newVersion
	 * @return 如果相等，返回值为0，如果version1大于version2，返回值为1，若version1小于version2返回值为-1
	 */
	public static int compareVersion(String oldVersion, String newVersion) {
		// Equal strings return 0 at once. Otherwise each dot-separated part is parsed as an int,
		// so a non-numeric part throws NumberFormatException.
		if (oldVersion.equals(newVersion)) {
			return 0;
		}
		String[] version1Array = oldVersion.split("\\.");
		String[] version2Array = newVersion.split("\\.");
		int index = 0;
		// 获取最小长度值
		int minLen = Math.min(version1Array.length, version2Array.length);
		int diff = 0;
		// 循环判断每位的大小
		while (index < minLen
				&& (diff = Integer.parseInt(version1Array[index])
						- Integer.parseInt(version2Array[index])) == 0) {
			index++;
		}
		// All shared parts are equal. The longer version counts as greater only if one of its
		// extra parts is non-zero. For "1.2" against "1.2.0" the extra part is 0, so the result is
		// 0.
		if (diff == 0) {
			for (int i = index; i < version1Array.length; i++) {
				if (Integer.parseInt(version1Array[i]) > 0) {
					return 1;
				}
			}

			for (int i = index; i < version2Array.length; i++) {
				if (Integer.parseInt(version2Array[i]) > 0) {
					return -1;
				}
			}
			return 0;
		} else {
			return diff > 0 ? 1 : -1;
		}
	}

	/**
	 * 网络是否有效判断
	 * 
	 * @param ctx
	 * @return
	 */
	public static boolean isNetworkAvaiable(Context ctx) {
		// Any positive code from getNetLinkStatus (1, 2 or 3) means usable. Only if that fails is
		// the full scan tried, and the offline toast appears only after both checks fail.
		boolean result = getNetLinkStatus(ctx) > 0 ? true : false;
		if (!result) {
			result = isNetworkAvailable(ctx);
			if (!result) {
				ToastUtil.show(ctx, R.string.netout_tips);
			}
		}
		return result;
	}

	/**
	 * 网络是否有效，无显示判断
	 * 
	 * @param ctx
	 * @return
	 */
	public static boolean isNetworkAvaiableNotips(Context ctx) {
		// 获取手机所有连接管理对象（包括对wi-fi,net等连接的管理）
		ConnectivityManager connectivity = (ConnectivityManager) ctx
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		// 获取网络连接管理的对象
		NetworkInfo info = connectivity.getActiveNetworkInfo();

		// The active network must be both available and CONNECTED to return early. Otherwise the
		// method falls back to scanning every network, and it never shows a toast.
		if (info != null && info.isAvailable()) {

			// 判断当前网络是否已经连接
			if (info.getState() == NetworkInfo.State.CONNECTED) {
				return true;
			}
		}
		return isNetworkAvailable(ctx);
	}

	/**
	 * Same scan as the static isNetworkAvailable(Context), but it uses the Activity's application
	 * context. It returns true for the first network in CONNECTED state and prints each network's
	 * state and type to standard output.
	 */
	public boolean isNetworkAvailable(Activity activity) {

		Context context = activity.getApplicationContext();
		// 获取手机所有连接管理对象（包括对wi-fi,net等连接的管理）
		ConnectivityManager connectivity = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivity == null) {
			return false;
		} else {

			// 获取网络连接管理的对象
			NetworkInfo[] info = connectivity.getAllNetworkInfo();
			if (info != null && info.length > 0) {
				for (int i = 0; i < info.length; i++) {
					System.out.println(i + "===状态===" + info[i].getState());
					System.out.println(i + "===类型===" + info[i].getTypeName());
					// 判断当前网络状态是否为连接状态
					if (info[i].getState() == NetworkInfo.State.CONNECTED) {

						return true;
					}
				}
			}
		}

		return false;
	}

	public static boolean isNetPingUsable() {
		Runtime runtime = Runtime.getRuntime();
		try {
			// Sends three pings and blocks the calling thread until the process exits. An exit
			// status of 0 means replies came back; any exception counts as unusable.
			Process process = runtime.exec("ping -c 3 www.baidu.com");
			int status = process.waitFor();
			process.destroy();
			if (status == 0) {
				return true;
			} else {
				return false;
			}

		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	public static boolean isWifiActive(Context context) {
		boolean iswifi = false;
		ConnectivityManager connectivity = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		// True only when there is an active network, it is available, and its type is Wi-Fi.
		if (connectivity.getActiveNetworkInfo() != null
				&& connectivity.getActiveNetworkInfo().isAvailable()
				&& (connectivity.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_WIFI)) {
			iswifi = true;
		}
		return iswifi;
	}

	public boolean isMobileConnected(Context context) {
		if (context != null) {
			ConnectivityManager mConnectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mMobileNetworkInfo = mConnectivityManager
					.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			if (mMobileNetworkInfo != null) {
				// Reports the mobile network's isAvailable flag, not whether it is connected. A
				// null context or missing mobile info gives false.
				return mMobileNetworkInfo.isAvailable();
			}
		}
		return false;
	}

	/**
	 * 获取手机当前连接网关状态
	 * 
	 * @param ctx
	 * @return 0不可用，1表示数据网关可用，2表示wifi网关可用，3表示网关都可用
	 */
	public static int getNetLinkStatus(Context ctx) {
		int netState = 0;

		// 获取手机所有连接管理对象（包括对wi-fi,net等连接的管理）
		ConnectivityManager connectivity = (ConnectivityManager) ctx
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		// Without an available active network the result stays 0. With one, the Wi-Fi and mobile
		// flags map to 3 (both), 1 (mobile only) or 2 (Wi-Fi only). If neither type is available
		// it also stays 0.
		if (connectivity.getActiveNetworkInfo() != null
				&& connectivity.getActiveNetworkInfo().isAvailable()) {
			NetworkInfo mWifiNetworkInfo = connectivity
					.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			NetworkInfo mMobileNetworkInfo = connectivity
					.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

			boolean wifiAvailable = mWifiNetworkInfo != null && mWifiNetworkInfo.isAvailable();
			boolean mobileAvailable = mMobileNetworkInfo != null && mMobileNetworkInfo.isAvailable();
			if (wifiAvailable && mobileAvailable) {
				netState = 3;  // 网络都可用
			} else if (!wifiAvailable && mobileAvailable) {
				netState = 1;  // 数据网关可用
			} else if (wifiAvailable && !mobileAvailable) {
				netState = 2; // wifi网络可用
			}
		}

		return netState;
	}

	/**
	 * 网络是否有效判断
	 * 
	 * @param context
	 * @return
	 */
	public static boolean isNetworkAvailable(Context context) {
		// 获取手机所有连接管理对象（包括对wi-fi,net等连接的管理）
		ConnectivityManager connectivity = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivity == null) {
			return false;
		} else {

			// 获取网络连接管理的对象
			NetworkInfo[] info = connectivity.getAllNetworkInfo();
			if (info != null && info.length > 0) {
				for (int i = 0; i < info.length; i++) {
					System.out.println(i + "===状态===" + info[i].getState());
					System.out.println(i + "===类型===" + info[i].getTypeName());
					// 判断当前网络状态是否为连接状态
					if (info[i].getState() == NetworkInfo.State.CONNECTED) {
						return true;
					}
				}
			}
		}

		return false;
	}

	/**
	 * PX转换dip
	 * 
	 * @param context
	 * @param pxValue
	 * @return
	 */
	public static int px2dip(Context context, float pxValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the int cast rounds non-negative results to the nearest integer. At
		// density 2.0, 45 px gives 22.5 + 0.5 = 23 dip.
		return (int) (pxValue / scale + 0.5f);
	}

	/**
	 * dip转为PX
	 * 
	 * @param context
	 * @param dipValue
	 * @return
	 */
	public static int dip2px(Context context, float dipValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dipValue * scale + 0.5f);
	}

	public static int getScreenHeight(Context context) {
		final WindowManager m = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		final DisplayMetrics dm = new DisplayMetrics();
		m.getDefaultDisplay().getMetrics(dm);
		return dm.heightPixels;
	}

	public static void openDefaultSetting(Context context) {
		// The "package:" URI makes ACTION_APPLICATION_DETAILS_SETTINGS open the details screen of
		// this app's own package.
		Uri packageURI = Uri.parse("package:" + context.getPackageName());
		Intent intent = new Intent(
				Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
		context.startActivity(intent);
	}

	public static double getFileSizeInKb(File file) {
		// Rounds to two decimals. 1000 bytes gives 0.9765625 KB, times 100 is 97.66, which rounds
		// to 98, so the result is 0.98.
		return Math.round(file.length() / 1024.0 * 100) / 100.0;
	}

	public static String getPageNameByWebUrl(String href) {
		if (href == null)
			return "";
		String sparate = "/";
		String[] hrefs = href.split(sparate);
		// 判断 *.aspx|*.html 获取指定位置字符串(以/为分隔符的字符串)
		String name = "";
		for (int i = 0; i < hrefs.length; i++) {
			name = hrefs[i];

			int iEndPos = name.indexOf(".aspx");
			if (iEndPos > 0) {
				return name.substring(0, name.indexOf(".aspx")) + ".aspx";
			}

			iEndPos = name.indexOf(".html");
			if (iEndPos > 0) {
				return name.substring(0, name.indexOf(".html")) + ".html";
			}
		}
		// After the loop, name holds only the last segment. This check catches a last segment that
		// is exactly the extension, which the position-greater-than-0 tests above skip.
		if (name.endsWith(".aspx") || name.endsWith(".html")) {
			return name;
		}
		return "";
	}

	public static final boolean isSuffixMatch(String[] suffix, String src) {
		try {
			int p = src.lastIndexOf(".");
			// No dot, or only a leading dot, means there is no extension to compare.
			if (p <= 0) {
				return false;
			}
			String ext = src.substring(p + 1);
			// A purely numeric extension is replaced by ".*". So "app.log.1" becomes "app.log.*"
			// and can match a suffix entry such as "log.*". The comparison is case-insensitive.
			if (ext.matches("[0-9]+")) {
				src = src.substring(0, p) + ".*";

			}
			src = src.toLowerCase();
			for (String s : suffix) {
				if (src.endsWith(s.toLowerCase())) {
					return true;
				}
			}
			return false;
		} catch (Exception e) {
			Log.e("CheckFileName", "checkSuffixMatch error, file Name = " + src, e);
			return false;
		}
	}

	public static String formatDateString(Date data) {
		// %tF %tT renders the date as yyyy-MM-dd HH:mm:ss.
		return String.format("%tF %tT", data, data);
	}


	public static String Base64Encode(String postJsonData){
		try {
			// Encodes the UTF-8 bytes. With Base64.DEFAULT the output contains line breaks. If the
			// UTF-8 conversion throws, the platform default charset is used instead.
			return Base64.encodeToString(postJsonData.getBytes( "UTF-8" ),Base64.DEFAULT) ;
		}
		catch (Exception e)
		{
			return Base64.encodeToString(postJsonData.getBytes( ),Base64.DEFAULT) ;
		}
	}

	public static int px2dip(Context context, int pxValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// The int is divided by a float density, so this overload rounds exactly like the float
		// version.
		return (int) (pxValue / scale + 0.5f);
	}

	public static int dp2Pix(Context context, float dp) {
		float scale;
		try {
			scale = context.getResources().getDisplayMetrics().density;
		}catch (Exception e){
			// If the density cannot be read, dp is returned truncated, as if the density were 1.
			return (int) dp;
		}

		return (int) (dp * scale + 0.5f);
	}

	/**
	 * 从网页链接取 ? 之前的文档名称
	 * @param webUrl
	 * @return
	 */
	public static  String getUrlPageHref(String webUrl)
	{
		String result = "";
		if (webUrl.isEmpty())
		{
			return result;
		}
		// Cuts at the last '?' only when it is not the first character. "?a=1" and URLs without
		// '?' come back unchanged; an empty string returns "".
		if (webUrl.lastIndexOf("?") > 0)
		{
			result = webUrl.substring( 0,webUrl.lastIndexOf("?"));
			return result;
		}
		return webUrl;
	}

}
