/*
 * Application subclass whose startup only runs the platform's default initialization.
 */
package com.xs.we;

import android.app.Application;

public class BaseApplication extends Application {
	
	@SuppressWarnings("unused")
	@Override
	public void onCreate() {
		super.onCreate();
	}

}
