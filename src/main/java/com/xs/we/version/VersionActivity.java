/*
 * Shows the installed version name and, when started with isPageCheckVersion set to true, checks
 * the server's version on a background thread. The JSON reply is handed to the UI thread, which
 * shows a toast when the check failed or the versions match and otherwise offers the download in a
 * dialog. versionName is set in onCreate before the check starts and is compared when the reply
 * arrives.
 */
package com.xs.we.version;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import com.xs.we.R;

import org.json.JSONObject;

public class VersionActivity extends Activity {
	/**
	 * Stays empty if the package lookup fails.
	 */
	private String versionName = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.version);
		try {
			versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		((TextView) findViewById(R.id.about_version_code)).setText(versionName);
		if (getIntent().getBooleanExtra("isPageCheckVersion", false)) {
			// The URL goes through getFullHref, so a relative path is served from the offline copy
			// when one exists and from server_path otherwise.
			checkVersion(CommonUtil.getFullHref(this, getString(R.string.get_version_url)));
		}
	}

	// 后台请求服务器最新版本 {"version":"…","url":"…"}
	private void checkVersion(final String url) {
		new Thread() {
			@Override
			public void run() {
				JSONObject json = null;
				try {
					// Any failure, whether network, text decoding or JSON parsing, leaves json
					// null.
					json = new JSONObject(new String(CommonUtil.download(url), "UTF-8"));
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Copied into a final local so the anonymous Runnable can capture it.
				final JSONObject result = json;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showResult(result);
					}
				});
			}
		}.start();
	}

	private void showResult(JSONObject json) {
		// A reply without a "version" field counts as a failed check.
		if (json == null || !json.has("version")) {
			Toast.makeText(this, "检查更新失败", Toast.LENGTH_SHORT).show();
		} else if (versionName.equals(json.optString("version"))) {
			Toast.makeText(this, "当前已经是最新版本", Toast.LENGTH_SHORT).show();
		} else {
			final Uri apkUri = Uri.parse(json.optString("url"));
			new AlertDialog.Builder(this)
					.setTitle(R.string.check_version_tips)
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The system chooses which app handles the URI.
							startActivity(new Intent(Intent.ACTION_VIEW, apkUri));
						}
					})
					.setNegativeButton("取消", null).show();
		}
	}
}
