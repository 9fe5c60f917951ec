/*
 * Static helpers shared by the pages: resolving a page path to a local offline copy or to the
 * server base path, downloading bytes, unpacking a downloaded archive into app storage, and
 * listing nearby Wi-Fi networks as JSON. getFullHref reads the files under files/offline that
 * fetchOfflineResources writes, so pages switch to local copies once an archive has been unpacked.
 */
package com.xs.we.version;

import android.content.Context;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import com.xs.we.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class CommonUtil {

	// 带协议的地址不变；相对地址优先用离线资源，否则拼上服务器地址
	public static String getFullHref(Context context, String href) {
		if (Uri.parse(href).isAbsolute()) {
			return href;
		}
		// href may include subdirectories, such as "pages/a.html".
		File file = new File(getOfflineDir(context), href);
		if (file.isFile()) {
			return Uri.fromFile(file).toString();
		}
		return context.getString(R.string.server_path) + href;
	}

	private static File getOfflineDir(Context context) {
		return new File(context.getFilesDir(), "offline");
	}

	// 后台下载offline.zip并解压到files/offline；下载失败则保留原有资源
	public static void fetchOfflineResources(Context context) {
		final String url = context.getString(R.string.server_path) + "offline.zip";
		final File dir = getOfflineDir(context);
		new Thread() {
			@Override
			public void run() {
				try {
					// The whole archive is read into memory before any entry is written, so a
					// failed download throws before a file is touched and the existing offline
					// files stay as they were.
					ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(download(url)));
					for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
						File file = new File(dir, entry.getName());
						if (entry.isDirectory()) {
							file.mkdirs();
							continue;
						}
						// Parent directories are created because an entry such as "pages/a.html"
						// can arrive without a separate directory entry.
						file.getParentFile().mkdirs();
						// Each file in the archive is overwritten completely; files that are not
						// in the archive are left in place.
						try (FileOutputStream out = new FileOutputStream(file)) {
							copy(zip, out);
						}
					}
				} catch (IOException e) {
					// An error partway through keeps the files that were already written.
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * Reads the whole response body into memory; an HTTP error status makes openStream throw, so
	 * nothing is returned.
	 */
	public static byte[] download(String url) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (InputStream in = new URL(url).openStream()) {
			copy(in, out);
		}
		return out.toByteArray();
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		// read returns -1 only at end of stream; each pass copies 0 to 8192 bytes.
		for (int n; (n = in.read(buffer)) != -1;) {
			out.write(buffer, 0, n);
		}
	}

	// 打开Wifi，扫描并返回周围Wifi：[{ssid,bssid,level}]
	public static String getWifiList(Context context) {
		WifiManager wifiManager = (WifiManager) context.getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);
		// Listing networks switches Wi-Fi on as a side effect.
		if (!wifiManager.isWifiEnabled()) {
			wifiManager.setWifiEnabled(true);
		}
		// startScan only requests a scan; getScanResults returns whatever results the system holds
		// at that moment.
		wifiManager.startScan();
		JSONArray list = new JSONArray();
		try {
			for (ScanResult result : wifiManager.getScanResults()) {
				// A null SSID or BSSID leaves that key out, since JSONObject.put with a null value
				// removes the name.
				list.put(new JSONObject().put("ssid", result.SSID)
						.put("bssid", result.BSSID).put("level", result.level));
			}
		} catch (JSONException e) {
			// A failure stops the loop, and the networks added so far are still returned.
			e.printStackTrace();
		}
		return list.toString();
	}
}
