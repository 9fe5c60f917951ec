/*
 * Shows one web page in a WebView and gives its script native features through an object
 * registered as APPJS. Each instance is added to MyActivityManager when created and removed when
 * destroyed. The page to load comes from the HTML_PATH extra, or else from the index_url resource
 * passed through CommonUtil.getFullHref. Script calls start more MainActivity instances, the
 * scanner, the version screen or the image chooser, and onActivityResult hands their results back
 * to the page by loading javascript: URLs or by completing the pending upload callback. The back
 * key and the script's goBack both go through quitConfirm, which acts on the flags the script set
 * with isNeedConfirmForBack.
 */
package com.xs.we;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import com.xs.we.version.CommonUtil;
import com.xs.we.version.DataCleanManager;
import com.xs.we.version.VersionActivity;

import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainActivity extends Activity {
	/**
	 * Intent extra key holding the URL a new instance loads; redirectTo and openPage set it.
	 */
	public static String HTML_PATH = "htmlPath";
	private String htmlPath;
	private WebView webView;
	/**
	 * Request code for the image chooser; it differs from the 0x01 and 0x03 codes below so
	 * onActivityResult can tell the results apart.
	 */
	private final static int FILECHOOSER_RESULTCODE = 2;

	/**
	 * Upload callback waiting on the chooser; it is set when the chooser opens and cleared after
	 * it receives one value.
	 */
	public ValueCallback<Uri> mUploadMessage;
	private String quitConfirmMsg;
	/**
	 * Set by the page through isNeedConfirmForBack; when false, back on a non-index page finishes
	 * without a dialog.
	 */
	private boolean isNeedConfirmForBack;
	/**
	 * File a camera app is asked to write to; it becomes the upload result when the chooser
	 * returns OK without a data URI.
	 */
	private Uri imageUri;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		CommonUtil.fetchOfflineResources(this);
		// 添加当前页
		MyActivityManager.getInstance().pushOneActivity(this);

		Intent intent = getIntent();
		if (intent != null) {
			htmlPath = intent.getStringExtra(HTML_PATH);
		}
		// A launch with no HTML_PATH extra falls back to the index page.
		if (htmlPath == null) {
			htmlPath = CommonUtil.getFullHref(this,
					this.getString(R.string.index_url));
		}
		initWebView();
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void initWebView() {
		webView = findViewById(R.id.webView);
		initCommonBind(webView);

		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);

		// cache
		webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
		webSettings.setDomStorageEnabled(true);

		// database support
		webSettings.setDatabaseEnabled(true);
		// One directory under internal files serves as both the database path and the app cache
		// path.
		final String dbPath = getFilesDir().getAbsolutePath() + "/webcache";
		webSettings.setDatabasePath(dbPath);

		// cache
		webSettings.setAppCachePath(dbPath);
		webSettings.setAppCacheEnabled(true);

		// video automatic playing
		webSettings.setMediaPlaybackRequiresUserGesture(false);

		webView.setWebViewClient(new MyWebViewClient());

		// The one- and two-argument openFileChooser overloads both end in the two-argument
		// version, which builds the chooser.
		webView.setWebChromeClient(new MyWebChromeClient() {
			// 选择图片：相机拍照或文件管理器
			public void openFileChooser(ValueCallback<Uri> uploadMsg,
					String acceptType) {
				//1. 相机拍照获取图片
				File imageStorageDir = new File(
						Environment
								.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
						"MyApp");

				if (!imageStorageDir.exists()) {
					imageStorageDir.mkdirs();
				}
				// Create camera captured image file path and name
				File file = new File(imageStorageDir + File.separator + "IMG_"
						+ System.currentTimeMillis() + ".jpg");
				// The timestamp gives each capture its own file, e.g. IMG_<millis>.jpg; the same
				// Uri goes into every camera intent and is kept for onActivityResult.
				imageUri = Uri.fromFile(file);
				
		        // 创建拍照意图 
		        final List<Intent> cameraIntents = new ArrayList<Intent>(); 
		        final Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		        final PackageManager packageManager = getPackageManager();
		        // One explicit intent per installed camera activity, so each shows as its own
		        // entry next to the gallery picker.
		        final List<ResolveInfo> listCam = packageManager.queryIntentActivities(captureIntent, 0);
		        for(ResolveInfo res : listCam) {
		            final String packageName = res.activityInfo.packageName;
		            final Intent i = new Intent(captureIntent);
		            i.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
		            i.setPackage(packageName);
		            i.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
		            cameraIntents.add(i);
		        }
				
				//2.文件管理器
				mUploadMessage = uploadMsg;
		        // The callback was stored before launch so onActivityResult can complete it later.
		        final Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT); 
		        galleryIntent.addCategory(Intent.CATEGORY_OPENABLE); 
		        galleryIntent.setType("image/*"); 
		 
		        // Chooser of filesystem options. 
		        final Intent chooserIntent = Intent.createChooser(galleryIntent, "选择图片"); 
		 
		        // Add the camera options. 
		        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[0])); 
				startActivityForResult(chooserIntent, FILECHOOSER_RESULTCODE);

			}

			public void openFileChooser(ValueCallback<Uri> uploadMsg) {
				openFileChooser(uploadMsg, "");
			}

			@Override
			public void openFileChooser(ValueCallback<Uri> uploadMsg,
					String acceptType, String capture) {
				openFileChooser(uploadMsg, acceptType);
			}
		});
		// Empty map, so the page loads with only the WebView's own default headers.
		Map<String, String> extraHeaders = new HashMap<String, String>();
		webView.loadUrl(htmlPath, extraHeaders);
	}

	/**
	 * JavascriptInterface methods are called off the UI thread, which is why goBack posts
	 * quitConfirm through runOnUiThread before any dialog is shown.
	 */
	private void initCommonBind(WebView webView) {
		//APPJS.方法	
		webView.addJavascriptInterface(new Object() {
			@JavascriptInterface
			public void redirectTo(String href) {
				// redirectTo starts a plain new instance, while openPage starts one for a result,
				// so that child's goBack value reaches openPageCallback here.
				Intent intent = new Intent(MainActivity.this,
						MainActivity.class);
				intent.putExtra(HTML_PATH, href);
				startActivity(intent);
			}
			
			@JavascriptInterface
			public void openPage(String href) {
				Intent intent = new Intent(MainActivity.this,
						MainActivity.class);
				intent.putExtra(HTML_PATH, href);
				startActivityForResult(intent, REQUEST_CODE_OPEN_PAGE);
			}
			
			@JavascriptInterface
			public void goBack(String jsonResult) {
				//回传值
				Intent intent = new Intent();
				// The result is set before quitConfirm, so it is in place whether the activity
				// finishes at once or after the dialog.
				intent.putExtra("jsonResult", jsonResult);
				setResult(Activity.RESULT_OK, intent);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						quitConfirm();
					}
				});
			}
			
			@JavascriptInterface
			public void isNeedConfirmForBack(boolean needConfirm,
					String confirmMsg) {
				isNeedConfirmForBack = needConfirm;
				quitConfirmMsg = confirmMsg;
			}
			
			@JavascriptInterface
			public void checkVersion(String version) {
				// Any difference, older or newer, opens VersionActivity; an empty name from a
				// failed lookup also differs from any non-empty version.
				if (!getVersionName().equals(version)) {
					Intent intent = new Intent(MainActivity.this,
							VersionActivity.class);
					intent.putExtra("isPageCheckVersion", true);
					startActivity(intent);
				}else{
					Toast.makeText(MainActivity.this, "当前已经是最新版本", Toast.LENGTH_SHORT).show();
				}
			}

			@JavascriptInterface
			public void sessionTimeout() {
				// Tracked activities are finished first, then a fresh instance starts with no
				// HTML_PATH extra, so it loads the index page.
				MyActivityManager.getInstance().finishAllActivity(false);
				Intent intent = new Intent(MainActivity.this,
						MainActivity.class);
				startActivity(intent);
			}
			
			@JavascriptInterface
			public String appVersion() {
				return getVersionName();
			}
			
			//启动Wifi并获取周围Wifi
			@JavascriptInterface
			public String getWifiList() {
				return CommonUtil.getWifiList(MainActivity.this);
			}
			
			//清理所有缓存
			@JavascriptInterface
			public void clearWebviewCache() {
				DataCleanManager.clearAllCache(MainActivity.this);
			}

			//条形码扫描
			@JavascriptInterface
			public void startScanDim() {
				Intent openCameraIntent = new Intent();
				Bundle bundle = new Bundle();
				openCameraIntent.putExtras(bundle);
				openCameraIntent.setClass(MainActivity.this, MipcaActivityCapture.class);
				openCameraIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivityForResult(openCameraIntent, REQUEST_CODE_SCANNIN_DIM);	
			}
			
			//震动。pattern=”100，200，400，1000“  repeat为开始重复的下标 -1表示不重复，0表示从头一直重复
			@JavascriptInterface
			public void startVibrate(String pattern,String repeat) {
				Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
				// Vibrator patterns alternate wait and vibrate times in milliseconds, so the
				// default waits 1 s, vibrates 1 s, and so on three times.
				long[] patternLong = {1000, 1000, 1000,1000, 1000, 1000 };//默认参数，可以根据需求修改
				if(pattern!=null&&!"".equals(pattern)){
					// Splits on either the ASCII or the full-width comma, so "100，200, 400" gives
					// {100, 200, 400}; an item that is not a number makes parseInt throw.
					String[] arr = pattern.split("[,，]");
					patternLong = new long[arr.length];
					for (int i = 0; i < arr.length; i++) {
						patternLong[i] =Integer.parseInt(arr[i].trim());
					}
				}
				int repeatIndex =-1;
				if(repeat!=null&&!"".equals(repeat)){
					repeatIndex = Integer.parseInt(repeat);
				}
				// Repeat index -1 plays the pattern once; 0 loops from the start until cancelled.
				vibrator.vibrate(patternLong, repeatIndex);
			}
			
		}, "APPJS");
	}
	
	//版本号
	private String getVersionName() {
		// Stays empty if the package lookup fails, so callers get "" rather than null.
		String versionName = "";
		try {   
			versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return versionName;
	}
	
	private static final int REQUEST_CODE_OPEN_PAGE = 0x01;
	private static final int REQUEST_CODE_SCANNIN_DIM = 0x03;
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Each case matches a request code passed to startActivityForResult above.
		switch (requestCode) {
		case REQUEST_CODE_OPEN_PAGE:
			// data is null when the child finished without goBack setting a result, and then the
			// callback is skipped.
			if(data!=null){
				String jsonResult = data.getStringExtra("jsonResult");
				// 回传值作为JS字符串字面量传入
				webView.loadUrl("javascript:openPageCallback("+JSONObject.quote(jsonResult)+")");
			}
			break;
		case FILECHOOSER_RESULTCODE:
			// With no pending callback there is nothing to deliver.
			if (null == mUploadMessage)
				return;
			//1.文件管理器回调，2.拍照取回传值
			Uri result = resultCode != RESULT_OK ? null
					: data == null || data.getData() == null ? imageUri : data.getData();
			// Cancel gives null; OK with a data URI is a gallery pick; OK without one is taken as
			// a camera shot saved to imageUri.
			mUploadMessage.onReceiveValue(result);
			// Cleared so a later result cannot send a second value to the same callback.
			mUploadMessage = null;
			break;
		case REQUEST_CODE_SCANNIN_DIM:
			//处理扫描结果（在界面上显示）
            if (Activity.RESULT_OK == resultCode) {
                // String.valueOf turns a missing "result" entry into the text "null" before
                // quoting.
                Bundle bundle = data.getExtras();
                // 扫描内容作为JS字符串字面量传入，避免注入
                webView.loadUrl("javascript:startScanDimCallback("+JSONObject.quote(String.valueOf(bundle.getString("result")))+")");
            }
            break;
		default:
			break;
		}
	}

	private void quitConfirm() {
		// Read once here and captured by the positive-button listener below.
		boolean isIndex = MyActivityManager.getInstance().isInIndex();
		String confirmMsg = "确认退出吗？";
		// On the index page the dialog always shows with the default text; on other pages the
		// activity finishes at once unless the page asked for confirmation, and then the page's
		// message is used if it is not empty.
		if (!isIndex) {
			if (!isNeedConfirmForBack) {
				finish();
				return;
			}

			if (quitConfirmMsg != null && !"".equals(quitConfirmMsg)) {
				confirmMsg = quitConfirmMsg;
			}
		}
		new AlertDialog.Builder(this)
				.setTitle(confirmMsg)
				.setIcon(android.R.drawable.ic_dialog_info)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (isIndex) {
							// Confirming on the index page ends the whole process, not just this
							// activity.
							System.exit(0);
						} else {
							MainActivity.this.finish();
						}
					}
				})
				.setNegativeButton("返回", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}).show();
	}

	@Override
	public void onBackPressed() {
		quitConfirm();
	}

	@Override
	protected void onDestroy() {
		// Removed from the manager before super.onDestroy, so its list no longer holds this
		// instance.
		MyActivityManager.getInstance().popOneActivity(this);
		super.onDestroy();
	}
}
