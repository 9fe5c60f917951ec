/*
 * Keeps link navigation inside the same WebView by loading each requested URL in it.
 */
package com.xs.we;

import android.webkit.WebView;
import android.webkit.WebViewClient;

public class MyWebViewClient extends WebViewClient {
	// 链接在本WebView中打开
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		view.loadUrl(url);
		// true marks the URL as handled here, so the WebView does not start its default handling.
		return true;
	}
}
