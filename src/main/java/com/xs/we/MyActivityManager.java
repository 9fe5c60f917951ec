/*
 * Process-wide stack of open activities, used to tell whether only one page is left and to finish
 * every page at once. Pages push themselves when opened and pop when closed, and the single
 * instance is created lazily under the class lock.
 */
package com.xs.we;

import android.app.Activity;

import java.util.Stack;

public class MyActivityManager {
	private static MyActivityManager instance;
	private final Stack<Activity> activityStack = new Stack<Activity>();

	public static synchronized MyActivityManager getInstance() {
		if (instance == null) {
			instance = new MyActivityManager();
		}
		return instance;
	}

	public void pushOneActivity(Activity activity) {
		activityStack.push(activity);
	}

	public void popOneActivity(Activity activity) {
		// Removes by equality from anywhere in the stack, not only the top; an activity that is
		// not present is ignored.
		activityStack.remove(activity);
	}

	// 当前页是否为首页（栈中只剩一页）
	public boolean isInIndex() {
		// Also true when the stack is empty.
		return activityStack.size() <= 1;
	}

	/**
	 * Finishes pages from the top of the stack down; with exitProcess the whole process then ends
	 * through System.exit(0).
	 */
	public void finishAllActivity(boolean exitProcess) {
		while (!activityStack.isEmpty()) {
			activityStack.pop().finish();
		}
		if (exitProcess) {
			System.exit(0);
		}
	}
}
