package com.tencent.qqgamemi.plugin.support.v6.app;

import android.content.Context;

import com.tencent.qqgamemi.plugin.api.PluginHelper;

/**
 * Base of a plug-in that the host loads: the host hands it its Context and helper through attach,
 * then calls the lifecycle methods.
 */
public class SupportPlugin {

	private Context mContext;

	private PluginHelper mPluginHelper;

	public final void attach(Context context, PluginHelper pluginHelper) {
		mContext = context;
		mPluginHelper = pluginHelper;
	}

	public Context getContext() {
		return mContext;
	}

	public PluginHelper getPluginHelper() {
		return mPluginHelper;
	}

	public void onStart() {
	}

	public void onStop() {
	}

	public void onEnterBackground() {
	}

	protected void onGameResume(String packageName) {
	}
}
