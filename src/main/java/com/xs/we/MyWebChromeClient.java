/*
 * Sends the WebView's file-input request through a single-Uri openFileChooser hook and wraps the
 * chosen Uri into the array form that onShowFileChooser's callback expects. The hook does nothing
 * here, so the picking itself comes from an override.
 */
package com.xs.we;

import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public class MyWebChromeClient extends WebChromeClient {
	public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
	}

	// Android 5.0及以上的文件选择，转给openFileChooser
	@Override
	public boolean onShowFileChooser(WebView webView, final ValueCallback<Uri[]> filePathCallback,
			FileChooserParams fileChooserParams) {
		openFileChooser(new ValueCallback<Uri>() {
			@Override
			public void onReceiveValue(Uri value) {
				// A null value, meaning nothing was picked, is passed on as null rather than an
				// empty array; a picked Uri becomes a one-element array.
				filePathCallback.onReceiveValue(value == null ? null : new Uri[] { value });
			}
		}, "", "");
		// Returning true tells the WebView that this callback will be answered later.
		return true;
	}
}
