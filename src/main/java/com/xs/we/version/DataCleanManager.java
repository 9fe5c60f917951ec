/*
 * Empties the app's internal cache, external cache and files/webcache directories, keeping the
 * three directories themselves.
 */
package com.xs.we.version;

import android.content.Context;

import java.io.File;

public class DataCleanManager {

	// 清空缓存目录、外部缓存目录和WebView缓存（files/webcache）
	public static void clearAllCache(Context context) {
		deleteContents(context.getCacheDir());
		deleteContents(context.getExternalCacheDir());
		deleteContents(new File(context.getFilesDir(), "webcache"));
	}

	private static void deleteContents(File dir) {
		// A null directory, for example when there is no external storage, and a plain file, for
		// which listFiles returns null, both end the recursion.
		File[] files = dir == null ? null : dir.listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			// Children are deleted first because File.delete fails on a directory that is not
			// empty.
			deleteContents(file);
			file.delete();
		}
	}
}
