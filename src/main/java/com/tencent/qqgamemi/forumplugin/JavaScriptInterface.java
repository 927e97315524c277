/*
 * Java side of the forum page's "gamejoy" bridge, carrying the calls a page makes back into the
 * host app. Pages can open the game hall or the GameJoy app, or start their download when they are
 * missing, and can ask whether either one is present. They can also start a QMiApi login whose
 * callback reloads the WebView or finishes the owning panel. isSidDomain limits sid handling to
 * http(s) hosts under qq.com; ForumDialog also uses it to decide on which pages this bridge stays
 * attached.
 */
package com.tencent.qqgamemi.forumplugin;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.tencent.component.utils.log.LogUtil;
import com.tencent.qqgamemi.login.LoginCallBack;
import com.tencent.qqgamemi.plugin.api.QMiApi;
import com.tencent.qqgamemi.plugin.support.v6.app.FloatPanel;
import com.tencent.smtt.sdk.WebView;

import java.util.Locale;

public class JavaScriptInterface {

	private static final String TAG = "JavaScriptInterface";
	public static final String SHOUYOUBAO_PACKAGE_NAME = "com.tencent.gamejoy";
	private Context context;
	private FloatPanel dialog;
	private WebView webview;
	private final static String URL_PARAM_SID = "sid=";
	// 捕获前面的 ? 或 &，替换时保留
	private final static String URL_PARAM_SID_REGULAR = "([?&])" + URL_PARAM_SID + "[^&]*";
	// sid 只附加到登录态 cookie 所在域下的页面
	private final static String SID_DOMAIN = "qq.com";
	
	JavaScriptInterface(Context context, FloatPanel floatPanel, WebView webview) {
		super();
		this.context = context;
		this.dialog = floatPanel;
		this.webview = webview;
	}

	@JavascriptInterface
	public void JumpToHall(String webMessage) {
		Log.d(TAG, "JumpToHall:" + webMessage);
		QMiApi qmiApi = QMiApi.getInstance(context);
		// Embed type 2 sends a search intent carrying the page's message as keyword; any other
		// type asks QMiApi to download the hall with that message.
		if (qmiApi.getEmbedType() == 2) {
			try 
		    {
				Intent intent = new Intent(
						"com.tencent.qqgame.SEARCH");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("INTENT_SEARCH_TYPE", 2);
				intent.putExtra("INTENT_SEARCH_KEYWORD",
						webMessage);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
		    }
		    catch (Exception exp) 
		    {
		    	Log.e(TAG, "JumpToHall", exp);
		    }
		} else {
			qmiApi.downloadHall(webMessage);
		}
	}
	
	@JavascriptInterface
	public void jumpToGameJoy(String webMsg) {
		LogUtil.d(TAG, "jumpToGameJoy");
		QMiApi.getInstance(context);
		// GameJoy counts as present only when isInstallGameJoy passes its version check; otherwise
		// the download starts, tagged "ForumPlugin".
		if (isExistGameJoy()) {
		    try 
		    {
		    	Intent intent = new Intent(
		    			"com.tencent.gamejoy.push");
		    	intent.addCategory(Intent.CATEGORY_DEFAULT);
		    	intent.putExtra("url", webMsg);
		    	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    	context.startActivity(intent);
		    }
		    catch (Exception exp) 
		    {
		    	Log.e(TAG, "jumpToGameJoy", exp);
		    }
		} else {
			QMiApi.startDownLoadGameJoy("ForumPlugin");
		}
	}
	
	/**
	 * 在webview客户端调用该方法
	 */
	@JavascriptInterface
	public boolean isExistGameJoy() {
		return isInstallGameJoy(context);
	}
	
	private static boolean isInstallGameJoy(Context context) 
	{
		boolean isInstallShouYouBao = false;
		// Any failure, including an uninstalled package that makes getPackageInfo throw, is
		// swallowed and reported as not installed.
		PackageManager pm = context.getPackageManager();
		try 
		{
			//指定获取相应包名的PackageInfo
			PackageInfo pInfo = pm.getPackageInfo(SHOUYOUBAO_PACKAGE_NAME, 0);
			// 判断手游宝版本，versionCode低于10501的按不存在处理
			if (null != pInfo && pInfo.versionCode >= 10501) {
				isInstallShouYouBao = true;
			}
		} catch (Exception exception) 
		{
			
		}
		
		return isInstallShouYouBao;
	}

	@JavascriptInterface
	public boolean isExistHall() {
		QMiApi qmiApi = QMiApi.getInstance(context);
		boolean isExistHall = false;
		if (qmiApi.getEmbedType() == 2) {
			isExistHall = true;
    	}
    	LogUtil.d(TAG, "isExistHall:" + isExistHall);
    	return isExistHall;
	}

	@JavascriptInterface
	public void login(final String url, final String cancelUrl) {
		Log.w(TAG, "url:" + url + " cancelUrl:" + cancelUrl);
		final QMiApi qmiApi = QMiApi.getInstance(context);
		// On success the target URL is reloaded with the current sid appended when its host
		// qualifies; cancel loads cancelUrl, and closing the login finishes the panel.
		qmiApi.login(new LoginCallBack() {
			@Override
			public void onLoginSuccess() {
				webview.loadUrl(appendSid(url, qmiApi));
			}

			@Override
			public void onLoginCancel() {
				webview.loadUrl(cancelUrl);
			}

			@Override
			public void onLoginClose() {
				if (dialog != null) {
					dialog.finish();
				}
			}
		});
	}
	
	@JavascriptInterface
	public void login(final String url, final String cancelUrl, final boolean isClose) {
		Log.w(TAG, "url:" + url + " ,cancelUrl:" + cancelUrl + " ,isClose" + isClose);
		final QMiApi qmiApi = QMiApi.getInstance(context);
		qmiApi.login(new LoginCallBack() {
			@Override
			public void onLoginSuccess() {
				Log.w(TAG, "onLoginSuccess load:" + url);
				webview.loadUrl(appendSid(url, qmiApi));
			}

			@Override
			public void onLoginCancel() {
				Log.w(TAG, "onLoginCancel load:" + cancelUrl);
				
				// With isClose set, a cancelled login closes the panel instead of loading
				// cancelUrl.
				if (isClose) {
					if (dialog != null) {
						dialog.finish();
					}
				} else {
					webview.loadUrl(cancelUrl);
				}
			}

			@Override
			public void onLoginClose() {
				if (dialog != null) {
					dialog.finish();
				}
			}
		});
	}
	
	static boolean isSidDomain(String url) {
		// Any URL holding a backslash is refused before parsing, so only a plain http or https URL
		// with a host can qualify.
		if (url == null || url.indexOf('\\') >= 0) {
			return false;
		}
		Uri uri = Uri.parse(url);
		String scheme = uri.getScheme();
		String host = uri.getHost();
		if (scheme == null || host == null) {
			return false;
		}
		scheme = scheme.toLowerCase(Locale.US);
		if (!"http".equals(scheme) && !"https".equals(scheme)) {
			return false;
		}
		host = host.toLowerCase(Locale.US);
		return host.equals(SID_DOMAIN) || host.endsWith("." + SID_DOMAIN);
	}

	private String appendSid(String url, QMiApi api) {
		if (!isSidDomain(url)) {
			return url;
		}
		if (url.contains("?" + URL_PARAM_SID) || url.contains("&" + URL_PARAM_SID)) {
			url = url.replaceFirst(URL_PARAM_SID_REGULAR, "$1" + URL_PARAM_SID + api.getSid());
		} else {
			url += (url.contains("?") ? "&" : "?") + URL_PARAM_SID + api.getSid();
		}
		return url;
	}
}
