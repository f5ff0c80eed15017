/*
 * Hosts one web page in a full-screen WebView and exposes a JavaScript bridge named AndroidJS.
 * Through it the page drives native work: status-bar colour, key-value data, sharing, permission
 * checks, saving images, closing, and analytics events. WebView calls bridge methods off the main
 * thread, so replies to the page and status-bar changes are posted to the Handler, which applies
 * them on the main thread. Permission and image-picker results come back through
 * onRequestPermissionsResult and onActivityResult, which report either to the page or to the
 * pending file-chooser callback. The start URL from the launching Intent decides which host stays
 * inside the WebView; without a valid one the activity finishes.
 */
package com.veldatia.tsridiopen.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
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
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.appsflyer.AppsFlyerLib;
import com.appsflyer.attribution.AppsFlyerRequestListener;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.veldatia.tsridiopen.R;
import com.veldatia.tsridiopen.common.ShareUtil;
import com.veldatia.tsridiopen.common.ToastUtil;
import com.veldatia.tsridiopen.common.Utils;
import com.veldatia.tsridiopen.data.ConfigFileManager;
import com.veldatia.tsridiopen.data.ConfigInfo;
import com.veldatia.tsridiopen.data.DataInfo;
import com.veldatia.tsridiopen.data.RequestCode;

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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShowViewActivity extends BaseActivity {
	private static final String TAG = ShowViewActivity.class.getSimpleName();
	private ViewGroup mViewParent;
	private WebView mWebView;
	private View mErrorView;
	/**
	 * Start page parsed from the Intent's "url" extra; it stays null when the extra is missing or
	 * malformed. Its host is what shouldOverrideUrlLoading compares links against.
	 */
	private URL mIntentUrl;
	private ValueCallback<Uri> mUploadMessage;
	/**
	 * Pending file-chooser callback from onShowFileChooser. onActivityResult must answer it
	 * exactly once, with a value or null, and then clear it.
	 */
	public ValueCallback<Uri[]> uploadMessage;
	ShareDialog shareDialog;
	/**
	 * Message codes for the handler below; each one must match a case in handleMessage or the
	 * message is silently ignored.
	 */
	private final int hand_showToast = -1;
	private final int hand_js_doJsFunction = 108;
	private final int hand_js_SetBatteryColor = 103;

	/**
	 * The Handler is created during field initialisation of the activity, so it is bound to the
	 * main thread's looper. Posting here is what lets bridge calls from WebView's background
	 * thread touch the WebView and the window.
	 */
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {

			// Runs the given script in the page by loading a javascript: URL, for example
			// "GetDataSuc('k','v')". This is how every reply built by doJsFunction reaches the
			// page.
			case hand_js_doJsFunction:
				String url = msg.getData().getString("url");
				mWebView.loadUrl("javascript:" + url);
				break;
			case hand_showToast:
				String messageStr = msg.getData().getString("msg");
				ToastUtil.show(mContext, messageStr);
				break;
			case hand_js_SetBatteryColor:
				String color = msg.getData().getString("color");
				setStatusBarColor(color);
				break;
			default:
				break;
			}
		}
	};

	public final Object appToJsObject = new Object() {
		@JavascriptInterface
		public void SetBatteryColor(String value) {
			Message msg = new Message();
			msg.what = hand_js_SetBatteryColor;
			Bundle bundle = new Bundle();
			bundle.putString("color", value);
			msg.setData(bundle);
			handler.sendMessage(msg);

		}

		@JavascriptInterface
		public void SetData(String key, String value) {
			DataInfo.getInstance().setData(key, value);

		}

		@JavascriptInterface
		public void GetData(String key) {
			String value = DataInfo.getInstance().getData(key);
			doJsFunction("GetDataSuc('" + escapeJsString(key) + "','" + escapeJsString(value) + "')");
		}

		@JavascriptInterface
		public void UserShareByType(String shareType, String shareText, String shareQuote, String shareImgUrl, String url, String title, String shareImgBase64) {
			String messageStr = ToastUtil.getRstringValue(mContext, R.string.share_to);
			try {
				//1、获取分享图片 shareImgUrl为空，用shareImgBase64 谁有值 用谁
				ShareUtil shareUtil = new ShareUtil(ShowViewActivity.this);
				String filePath = "";
				// shareImgUrl is checked first, so when both image sources are given, the URL wins
				// and the Base64 data is ignored.
				if (shareImgUrl.isEmpty()) {
					if (!shareImgBase64.isEmpty()) {
						filePath = ConfigFileManager.getInstance().getExitFilePath(ConfigInfo.saveTztFile) + System.currentTimeMillis() + ".jpg";
						decoderBase64File(shareImgBase64, filePath);
					}
				} else {
					String fileTempPath = ConfigFileManager.getInstance().getExitFilePath(ConfigInfo.saveTztFile);
					// Blocking network download; it runs on the bridge thread. A null bitmap
					// leaves filePath empty, so the share falls back to text.
					Bitmap bitmap = returnBitMap(shareImgUrl);
					if (bitmap != null) {
						filePath = fileTempPath + System.currentTimeMillis() + ".jpg";
						saveImageTemp(mContext, bitmap, filePath);
					}
				}
				String packageName = "";
				// Maps share codes 0 to 5 to fixed target package names. Any other code leaves
				// packageName empty.
				int type = Integer.parseInt(shareType);
				switch (type) {
					case 0:
						packageName = "com.tencent.tim";
						break;
					case 1:
						packageName = "com.whatsapp";
						break;
					case 2:
						packageName = "com.facebook.katana";
						break;
					case 3:
						packageName = "com.google.android.gm";
						break;
					case 4:
						packageName = "com.microsoft.office.outlook";
						break;
					case 5:
						packageName = "com.facebook.orca";
						break;
					default:
						break;
				}
				// Nothing is shared, and the page gets no reply, when the target app is not
				// installed.
				if (!shareUtil.isAppInstalled(packageName)) {// 检测安装
					return;
				}

				// The link dialog is used only for type "2" with no image. If the dialog cannot
				// show, control falls through to the text branches below.
				if (shareType.equals("2") && filePath.isEmpty()) {//facebook share link
					if (shareDialog.canShow(ShareLinkContent.class)) {
						ShareLinkContent content = new ShareLinkContent.Builder().setContentUrl(Uri.parse(url))
								.setQuote(shareQuote)
								.build();
						shareDialog.show(content);
						return;
					}
				}

				// Content is picked in priority order: image file, then quote, then plain text.
				// When all three are empty, nothing is shared.
				if (!filePath.isEmpty()) {
					shareUtil.shareImg(packageName, "", new File(filePath));
				} else if (!shareQuote.isEmpty()) {
					shareUtil.shareText(packageName, "", shareQuote, messageStr);
				} else if (!shareText.isEmpty()) {
					shareUtil.shareText(packageName, "", shareText, messageStr);
				}
			} catch (Exception e) {
				ToastUtil.show(mContext, e.toString());
			}
		}

		@JavascriptInterface
		public void checkAppRight(String type) {
			//1.存储 2.相机
			String resultType = "2";
			if (type.equals("1")) {
				String[] list = new String[]{
						Manifest.permission.READ_EXTERNAL_STORAGE};
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
					list = new String[]{
							Manifest.permission.READ_MEDIA_IMAGES};
				}
				boolean p = OpenPermissions(list, false);
				if (!p) {
					resultType = "1";//没有权限
				}
			} else if (type.equals("2")) {
				String[] list = new String[]{
						Manifest.permission.CAMERA};
				boolean p = OpenPermissions(list, false);
				if (!p) {
					resultType = "1";//没有权限
				}
			} else if (type.equals("3")) {
				String[] list = new String[]{
						Manifest.permission.READ_EXTERNAL_STORAGE};
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
					list = new String[]{
							Manifest.permission.READ_MEDIA_IMAGES};
				}
				boolean p = OpenPermissions(list, false);
				if (!p) {
					resultType = "1";//没有权限
				}
			}
			// The type is kept so that showDialog_SetPermissions can later tell the page which
			// check ended with "0" after the user's answer.
			checkAppRightType = type;
			doJsFunction("checkUserAppRightSuc('" + escapeJsString(type) + "','" + resultType + "')");
		}

		@JavascriptInterface
		public void SavePic(String imgURl, String type) {
			try {
				SaveImagePhoto(imgURl, type);
			} catch (Exception e) {
				ToastUtil.show(mContext, e.toString());
			}
		}

		@JavascriptInterface
		public void closeApp() {
			ExitApp();
		}

		@JavascriptInterface
		public void CloseView() {
			try {
				finish();
			} catch (Exception e) {
				ToastUtil.show(mContext, e.toString());
			}
		}

		@JavascriptInterface
		public void CloseViewToJSMethod(String jsmethod) {
			Log.e(TAG, "CloseViewToJSMethod: " + jsmethod);
			try {
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putString("jsMethod", jsmethod);
				intent.putExtras(bundle);
				setResult(RESULT_OK, intent);
				finish();
			} catch (Exception e) {
				ToastUtil.show(mContext, e.toString());
			}
		}

		@JavascriptInterface
		public void setAppRight(String type) {
			try {
				Utils.openDefaultSetting(ShowViewActivity.this);
			} catch (Exception e) {
				ToastUtil.show(mContext, e.toString());
			}
		}

		@JavascriptInterface
		public void getAppVersion() {
			try {
				String appVersion = Utils.getVersionName(mContext).toLowerCase().replace("v", "");//获取app版本 v 去掉
				// 返回数据
				doJsFunction("GetAppVersionSuc('" + appVersion + "')");
			} catch (Exception e) {
				ToastUtil.show(mContext, e.toString());
			}
		}

		@JavascriptInterface
		public void SendAppsFlyerEvent(String eventName) {
			try {
				if (APPAplication.appsflyer_key == null) {
					return;
				}
				Map<String, Object> eventValue = new HashMap<String, Object>();
				AppsFlyerLib.getInstance().logEvent(getApplicationContext(), eventName, eventValue, new AppsFlyerRequestListener() {
					@Override
					public void onSuccess() {
					}

					@Override
					public void onError(int i, String s) {

					}
				});
			} catch (Exception e) {
				ToastUtil.show(mContext, e.toString());
			}
		}
	};

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only the last requested orientation takes effect, so the activity follows the sensor.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		setContentView(R.layout.activity_view);
		Intent intent = getIntent();
		if (null != intent) {
			try {
				mIntentUrl = new URL(intent.getStringExtra("url"));
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (Exception ex) {
			}
		}
		mViewParent = findViewById(R.id.webView1);
		IniteWebView();
		// The bridge is added after IniteWebView, which may already have called finish() when the
		// start URL was invalid.
		mWebView.addJavascriptInterface(appToJsObject, "AndroidJS");
		IniteView();
		setStatusBarColor("#1e87dd");
		// Must exist before the page calls UserShareByType, which uses it for link shares.
		shareDialog = new ShareDialog(this);
	}

	@SuppressLint("JavascriptInterface")
	private void IniteWebView() {
		mWebView = new WebView(this, null);
		mViewParent.addView(mWebView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		mWebView.setWebViewClient(new WebViewClient() {

			// Set on each page start and cleared after each error. Only the first error after a
			// page start can therefore show the error page.
			private boolean startToBeConsumed = false;

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// tel: links go to the system dialer via ACTION_VIEW. Returning true keeps the
				// WebView from loading them itself.
				if (url.startsWith("tel:")) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(intent);
				} else if (url.startsWith("http") && !mIntentUrl.getHost().equals(Uri.parse(url).getHost())) {
					// A page of another host opens outside, so that it never gets the AndroidJS bridge.
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				} else {
					// Same-host and non-http URLs are left to the default handling, which loads
					// them in this WebView.
					return super.shouldOverrideUrlLoading(view, url);
				}
				return true;
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
										String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				// This legacy callback acts only below API 23, where the request-based overload
				// below is not delivered. The error page appears only when there is no network.
				if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
					Log.i(TAG, "onReceivedError: ------->errorCode" + errorCode + ":" + description);
					if (!Utils.isNetworkAvaiableNotips(mContext))
						showErrorPage();
				}
			}

			@TargetApi(Build.VERSION_CODES.M)
			@Override
			public void onReceivedError(WebView view,
										WebResourceRequest request, WebResourceError error) {
				super.onReceivedError(view, request, error);
				Log.i(TAG, "onReceivedError: ");
				if (!Utils.isNetworkAvaiableNotips(mContext) && startToBeConsumed)
					showErrorPage();
				startToBeConsumed = false;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				startToBeConsumed = true;
			}


			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);

			}
		});

		mWebView.setWebChromeClient(new WebChromeClient() {

			@Override
			public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
				// The callback is stored so that onActivityResult can deliver the picked image.
				// Returning true tells WebView that the chooser is handled here.
				uploadMessage = filePathCallback;
				openFileChooseProcess();
				return true;
			}

			@Override
			public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
				return super.onJsConfirm(view, url, message, result);
			}

			@Override
			public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
				return super.onJsAlert(null, url, message, result);
			}
		});
		// Consumes every long press, so the WebView's default long-press behaviour never starts.
		mWebView.setOnLongClickListener(new View.OnLongClickListener() {
			// 长按屏蔽
			@Override
			public boolean onLongClick(View arg0) {
				return true;
			}
		});
		// 本地存储开关
		WebSettings setting = mWebView.getSettings();
		setting.setAllowFileAccess(true);
		setting.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
		setting.setSupportZoom(false);
		setting.setBuiltInZoomControls(false);
		setting.setUseWideViewPort(true);
		setting.setSupportMultipleWindows(false);
		setting.setCacheMode(WebSettings.LOAD_DEFAULT);
		setting.setDomStorageEnabled(true);
		setting.setJavaScriptEnabled(true);
		setting.setGeolocationEnabled(true);
		setting.setDatabasePath(getDir("databases", Context.MODE_PRIVATE).getPath());
		setting.setGeolocationDatabasePath(getDir("geolocation", Context.MODE_PRIVATE).getPath());
		setting.setPluginState(WebSettings.PluginState.ON_DEMAND);
		setting.setCacheMode(WebSettings.LOAD_DEFAULT);
		setting.setAllowFileAccess(true);
		// Pages loaded from file URLs may not read other files or other origins, even though
		// general file access is on.
		setting.setAllowFileAccessFromFileURLs(false);
		setting.setAllowUniversalAccessFromFileURLs(false);
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				mWebView.setVerticalScrollBarEnabled(true);
			}
		} catch (Exception e) {
		}
		// Without a valid start URL nothing is loaded and the error page is never created, so
		// showErrorPage becomes a no-op.
		if (mIntentUrl == null) {
			finish();
			return;
		}
		mWebView.loadUrl(mIntentUrl.toString());
		initErrorPage();
	}

	View loadingLayoutType1;
	View loadingLayoutType2;
	ImageView loadingIvType2;
	TextView cancelTv;
	ImageView loadingIvType1;

	private void IniteView() {
		loadingLayoutType1 = findViewById(R.id.loadingLayoutType1);
		loadingLayoutType2 = findViewById(R.id.loadingLayoutType2);
		loadingIvType2 = this.findViewById(R.id.loadingIvType2);
		cancelTv = this.findViewById(R.id.cancelTv);
		loadingIvType1 = this.findViewById(R.id.loadingIvType1);
		// Setting a null listener still marks these overlays clickable, so taps on them do not
		// reach the WebView underneath.
		loadingLayoutType1.setOnClickListener(null);
		loadingLayoutType2.setOnClickListener(null);
	}

	/**
	 * Creates the offline overlay once and stacks it hidden above the WebView in the same parent.
	 * Retry hides it, shows the WebView again and reloads the current page.
	 */
	protected void initErrorPage() {
		if (mErrorView == null) {

			mErrorView = View.inflate(this, R.layout.activity_net_out, null);
			mErrorView.findViewById(R.id.retry).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mErrorView.setVisibility(View.GONE);
					mWebView.setVisibility(View.VISIBLE);
					mWebView.reload();

				}
			});
			mErrorView.setOnClickListener(null);
			mErrorView.setVisibility(View.GONE);
			mViewParent.addView(mErrorView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		}

	}

	/**
	 * Checks the network again before swapping views, so the overlay never covers the page while a
	 * connection is available.
	 */
	protected void showErrorPage() {
		if (mErrorView != null) {
			if (!Utils.isNetworkAvaiableNotips(mContext)) {
				mErrorView.setVisibility(View.VISIBLE);
				mWebView.setVisibility(View.GONE);
			}
		}
	}

	@Override
	protected void setStatusBarColor(String hexColorString) {
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				Window window = getWindow();
				window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
				window.setStatusBarColor(Color.parseColor(hexColorString));                //设置状态栏颜色
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Opens the system gallery for one image. The result comes back to onActivityResult under the
	 * PickH5File request code.
	 */
	private void openFileChooseProcess() {
		Intent pickIntent = new Intent(Intent.ACTION_PICK);
		pickIntent.setType("image/*");
		pickIntent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		mActivity.startActivityForResult(pickIntent, RequestCode.PickH5File.getCode());
	}

	/**
	 * Sends a message with no data; it only has an effect for codes that handleMessage handles
	 * without a bundle.
	 */
	public void setHand(int what) {
		Message msg = new Message();
		msg.what = what;
		handler.sendMessage(msg);
	}

	public void setToastHand(String messageStr) {
		Message msg = new Message();
		msg.what = hand_showToast;
		Bundle bundle = new Bundle();
		bundle.putString("msg", messageStr);
		msg.setData(bundle);
		handler.sendMessage(msg); // 显示文本
	}

	public void setObsHand(int what, String fileID) {
		Message msg = new Message();
		msg.what = what;
		Bundle bundle = new Bundle();
		bundle.putString("fileID", fileID);
		msg.setData(bundle);
		handler.sendMessage(msg);
	}

	@Override
	public void ExitApp() {
		ActivityManager am = (ActivityManager) mActivity.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.AppTask> appTaskList;
		appTaskList = am.getAppTasks();
		for (ActivityManager.AppTask appTask : appTaskList) {
			appTask.finishAndRemoveTask();
		}
		android.os.Process.killProcess(android.os.Process.myPid());
		System.exit(0);
	}

	/**
	 * Every page callback goes through here, so it runs on the main thread in posting order. The
	 * string is a script body, not a URL.
	 */
	public void doJsFunction(String url) {
		Message msg = new Message();
		msg.what = hand_js_doJsFunction;
		Bundle bundle = new Bundle();
		bundle.putString("url", url);
		msg.setData(bundle);
		handler.sendMessage(msg);
	}

	private void js_GetDataSuc(String key, String value) {
		doJsFunction("GetDataSuc('" + escapeJsString(key) + "','" + escapeJsString(value) + "')");
	}

	private static String escapeJsString(String value) {
		String text = String.valueOf(value);
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '\'' || c == '"' || c == '\\' || c == '%' || c == '<' || c == '>'
					|| c < 0x20 || c == 0x2028 || c == 0x2029) {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * save image to photos
	 * 保存图片到相冊
	 *
	 * @param imgURl
	 */
	protected void SaveImagePhoto(final String imgURl, final String type) {
		// Runs on a new thread, because both the download and the file writes block. Type "1"
		// treats the argument as an image URL and type "2" as Base64 data; any other type does
		// nothing.
		new Thread(new Runnable() {

			@Override
			public void run() {
				if (type.equals("1")) {// url
					Bitmap bitmap = returnBitMap(imgURl);
					if (bitmap != null) {
						saveImageToPhotos(mContext, bitmap);
					}
				} else if (type.equals("2")) {// str
					// Tries the Base64 data as an encoded image first. Only when BitmapFactory
					// returns null does it fall back to Base64toBitmap.
					Bitmap bitmap = stringtoBitmap(imgURl);
					if (bitmap != null) {
						saveImageToPhotos(mContext, bitmap);
					} else {
						Bitmap bitmap2 = Base64toBitmap(imgURl);
						if (bitmap2 != null) {
							saveImageToPhotos(mContext, bitmap2);
						}
					}
				}
			}
		}).start();
	}

	/**
	 * Fetches the URL over a plain connection and decodes the body. It returns null on I/O or URL
	 * errors, and also when the bytes are not a decodable image.
	 */
	public static final Bitmap returnBitMap(String url) {
		URL myFileUrl = null;
		Bitmap bitmap = null;
		try {
			myFileUrl = new URL(url);
			HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection();
			conn.setDoInput(true);
			conn.connect();
			InputStream is = conn.getInputStream();
			bitmap = BitmapFactory.decodeStream(is);
			is.close();
			conn.disconnect();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	/**
	 * Writes the bitmap as a quality-100 JPEG, named by the current millisecond, into the
	 * saveTztFile directory. mkdir creates only the last path level. It then registers the file
	 * with MediaStore and asks the media scanner to index it.
	 */
	private void saveImageToPhotos(Context context, Bitmap bitmap) {
		String saveDir = ConfigInfo.saveTztFile;
		File dir = new File(saveDir);
		if (!dir.exists()) {
			dir.mkdir();
		}
		// 获取文件名
		String fileName = System.currentTimeMillis() + ".jpg";
		// 获取文件
		File file = new File(dir, fileName);
		FileOutputStream outputStream;
		try {
			outputStream = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
			outputStream.flush();
			outputStream.close();
		} catch (FileNotFoundException e) {

			e.printStackTrace();

		} catch (IOException e) {

			e.printStackTrace();

		}

		// 通知图库更新
		try {
			MediaStore.Images.Media.insertImage(context.getContentResolver(), file.getAbsolutePath(), fileName, null);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return;
		}

		Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		Uri uri = Uri.fromFile(file);
		intent.setData(uri);
		context.sendBroadcast(intent);
	}

	/**
	 * Same JPEG encoding as saveImageToPhotos, but to a caller-given path, with no gallery
	 * registration. It is used for share images.
	 */
	private void saveImageTemp(Context context, Bitmap bitmap, String savePath) {
		FileOutputStream outputStream;
		try {
			File file = new File(savePath);
			outputStream = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
			outputStream.flush();
			outputStream.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * String to base64 store file
	 * str转为 存储图片
	 *
	 * @param base64
	 * @param fileName
	 * @throws Exception
	 */
	public void decoderBase64File(String base64, String fileName) throws Exception {
		// Keeps the part after the last comma, so a data URL like "data:image/png;base64,AAAA"
		// decodes only "AAAA". Input without a comma is decoded whole.
		String[] sourceStrArray = base64.split(",");
		byte[] buffer = Base64.decode(sourceStrArray[sourceStrArray.length - 1], Base64.DEFAULT);

		FileOutputStream out = new FileOutputStream(fileName);// 新建一个文件输出流
		try {
			out.write(buffer);
			out.close();
		} catch (Exception ex) {
			// Closes the stream on a failed write too, then rethrows so that UserShareByType
			// reports the error.
			out.close();
			throw ex;
		}
	}

	/**
	 * Base64 turn Bitmap
	 * base64转为bitmap
	 *
	 * @param base64Data
	 * @return
	 */
	public Bitmap Base64toBitmap(String base64Data) {
		try {
			String[] sourceStrArray = base64Data.split(",");
			byte[] data = Base64.decode(sourceStrArray[sourceStrArray.length - 1], Base64.DEFAULT);
			// Treats the decoded bytes as an NV21 frame of 250 by 250 pixels. Only the 20 by 20
			// region at the top-left is compressed to JPEG and decoded back.
			YuvImage image = new YuvImage(data, ImageFormat.NV21, 250, 250, null);
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			image.compressToJpeg(new Rect(0, 0, 20, 20), 100, stream);
			byte[] rawImage = stream.toByteArray();
			Bitmap bitmap = BitmapFactory.decodeByteArray(rawImage, 0,
					rawImage.length);
			return bitmap;
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * String to bitimap
	 * str转为 bitimap
	 *
	 * @param base64
	 * @return
	 */
	public Bitmap stringtoBitmap(String base64) {
		try {
			String[] sourceStrArray = base64.split(",");
			byte[] data = Base64.decode(sourceStrArray[sourceStrArray.length - 1], Base64.DEFAULT);

			// Returns null when the bytes are not a known image format; Base64 decoding errors are
			// rethrown.
			Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
			return bitmap;
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Unless a version update is pending, it calls the page's popClosed(1) one second later
	 * through the Handler.
	 */
	private void popClosed() {
		if (!DataInfo.isNeedUpdateVersion) {
			Message msg = new Message();
			msg.what = hand_js_doJsFunction;
			Bundle b = new Bundle();
			b.putString("url", "popClosed(1)");
			msg.setData(b);
			handler.sendMessageDelayed(msg, 1000);
		}
	}

	/**
	 * 通知H5 权限未授予
	 */
	public void showDialog_SetPermissions(String errString) {
		// Reports code "0" for the type saved by checkAppRight, meaning access was refused in a
		// way the app can no longer ask about.
		doJsFunction("checkUserAppRightSuc('" + escapeJsString(checkAppRightType) + "','0')");

	}

	// 设置back键功能
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// finish() is called first, and the key still goes on to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		List<String> errorTips = new ArrayList<>();
		int failed_size = 0;
		// A permission counts as failed only when it is still not granted and no rationale should
		// be shown. For example, a camera request refused with "don't ask again" gives failed_size
		// 1 out of 1, so the page gets "0". A first plain refusal is not counted.
		for (int i = 0; i < permissions.length; i++) {
			String permission = permissions[i];
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M && checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
				if (!ActivityCompat.shouldShowRequestPermissionRationale(mActivity, permission)) {// permission 即包括“授权”也包括“今后不提示”都为真
					failed_size++;
					switch (permission) {
						case Manifest.permission.READ_EXTERNAL_STORAGE:
						case Manifest.permission.READ_MEDIA_IMAGES:
							errorTips.add(ToastUtil.getRstringValue(this, R.string.permissions_type_WRITE));
							break;
						case Manifest.permission.CAMERA:
							errorTips.add(ToastUtil.getRstringValue(this, R.string.permissions_type_CAMERA));
							break;
					}
				}
			}
		}
		// Only when every requested permission failed is the page told "0"; in every other case,
		// popClosed may be sent instead. An empty result array also takes the popClosed path.
		if ((failed_size >= permissions.length) && (permissions.length > 0)) {
			showDialog_SetPermissions("");
		} else {
			popClosed();
		}
		isPermissionClosed = true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == RequestCode.PickH5File.getCode()) {
			if (resultCode == Activity.RESULT_OK) {// 系统选图后返回码
				if (null != uploadMessage) {
					// The picked image's URI is wrapped in a one-element array. When no URI comes
					// back, null is delivered instead, so that the WebView can open a chooser
					// again.
					Uri result = data == null || resultCode != Activity.RESULT_OK ? null : data.getData();
					if (result != null) {
						Uri[] results = new Uri[]{result};
						uploadMessage.onReceiveValue(results);
					} else {
						uploadMessage.onReceiveValue(null);
					}
					uploadMessage = null;
				}
			} else {// 取消选择
				// A cancelled pick still answers the callback with null and clears it; otherwise
				// the page's file input would stay waiting.
				if (null != uploadMessage) {
					uploadMessage.onReceiveValue(null);
					uploadMessage = null;
				}
			}
		}

	}
}
