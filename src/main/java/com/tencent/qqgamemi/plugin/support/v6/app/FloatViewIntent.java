/*
 * Intent that also carries a launch mode for starting a float panel; the mode defaults to
 * standard.
 */
package com.tencent.qqgamemi.plugin.support.v6.app;

import android.content.Context;
import android.content.Intent;

public class FloatViewIntent extends Intent {

	/**
	 * 标准模式
	 */
	public static final int LAUNCH_MODE_STANDARD = 1;

	/**
	 * 栈顶复用
	 */
	public static final int LAUNCH_MODE_SINGLE_TOP = 2;

	/**
	 * 单例模式
	 */
	public static final int LAUNCH_MODE_SINGLE_TASK = 3;

	private int mLaunchMode = LAUNCH_MODE_STANDARD;

	public FloatViewIntent() {
		super();
	}

	public FloatViewIntent(Context packageContext, Class<?> cls) {
		super(packageContext, cls);
	}

	public FloatViewIntent(Context packageContext, Class<?> cls, int launchMode) {
		super(packageContext, cls);
		setLaunchMode(launchMode);
	}

	/**
	 * The value is stored as given, with no check against the three constants.
	 */
	public void setLaunchMode(int launchMode) {
		mLaunchMode = launchMode;
	}

	public int getLaunchMode() {
		return mLaunchMode;
	}
}
