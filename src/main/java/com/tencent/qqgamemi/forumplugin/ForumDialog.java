/*
 * Shows a game's forum page as a floating panel holding a title bar and a WebView, sized to the
 * screen width. Builder gathers the game info, inflates the layout, wires the title-bar buttons,
 * syncs login cookies into the WebView cookie store and loads the forum URL. The page can reach
 * Java through a JavaScriptInterface bound as "gamejoy". QMiForumWebViewClient keeps every link
 * inside the WebView and refreshes the title-bar buttons on each page start and finish. The panel
 * reads the builder's WebView to turn Back presses into history steps, so setBuilder must run
 * before key events arrive.
 */
package com.tencent.qqgamemi.forumplugin;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jg.EType;
import com.jg.JgClassChecked;
import com.qq.taf.jce.HexUtil;
import com.tencent.qqgamemi.plugin.api.QMiApi;
import com.tencent.qqgamemi.plugin.support.v6.app.FloatPanel;
import com.tencent.smtt.sdk.CookieManager;
import com.tencent.smtt.sdk.CookieSyncManager;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.util.HashMap;
import java.util.Map;

public class ForumDialog extends FloatPanel {
	
	static final String TAG = ForumDialog.class.getSimpleName();

	public ForumDialog(Context context) {
		super(context);
	}

	private Builder builder;
	
	/**
	 * Set only after super.finish() returns, so once it reads true the panel has already gone
	 * through finish; it is never reset to false.
	 */
	private boolean isDismiss = false;
	
	@Override
	public void finish() {
		super.finish();
		isDismiss = true;
	}
	
	public boolean isDismiss() {
		return isDismiss;
	}
	
	/**
	 * dispatchKeyEvent dereferences builder.webview, so this has to be called with the builder
	 * that created the panel before any key event arrives.
	 */
	public void setBuilder(Builder builder) {
		this.builder = builder;
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// A Back press first steps back through the page history; only when there is nothing to go
		// back to does the key fall through to FloatPanel's own handling.
		if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (builder.webview.canGoBack()) {
				builder.webview.goBack();
				return true;
			}
		} 
		return super.dispatchKeyEvent(event);
	}
	
	@JgClassChecked(author=1, fComment="确认已进行安全校验", lastDate="20140721", 
            reviewer=3, vComment=EType.ALL)
	public static class Builder {
		private Context context;
		private UrlHelper urlHelper;
		private DisplayMetrics dm = new DisplayMetrics();
		ForumDialog dialog;
		private TextView titleView = null;
		ProgressBar progressView = null;
		private View btn_back = null;
		View btn_back_layout = null;
		View btn_fresh = null;
		View btn_mini = null;
		View btn_close = null;
		View title_layout = null;
		WebView webview;
		ViewGroup.LayoutParams params;
		int originHeight = 0;
		/**
		 * Bound to the main looper, so hiding the progress bar always runs on the UI thread
		 * whatever thread posts HANDLER_HIDE_PROGRESS.
		 */
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == HANDLER_HIDE_PROGRESS && progressView != null) {
					progressView.setVisibility(View.GONE);
				}
			}
		};
		/**
		 * One listener serves all title-bar buttons and branches on view id; close and mini both
		 * just finish the panel, and null checks cover clicks that arrive before create() has run.
		 */
		private View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int id = v.getId();
				if (id == R.id.titlebar_back_parent) {
					if (webview != null && webview.canGoBack()) {
						webview.goBack();
					}
				} else if (id == R.id.titlebar_btn_fresh) {
					if (webview != null) {
						webview.reload();
					}
				} else if (id == R.id.titlebar_btn_close || id == R.id.titlebar_btn_mini) {
					if (dialog != null) {
						dialog.finish();
					}
				}
			}
		};
		int downY = 0;
		private GameItem gameInfo;
		int height = 0;
		private String domainUrl = "qq.com";
		private static final String JAVASCRIPT_FUNCTION = "gamejoy";
		private static final int HANDLER_HIDE_PROGRESS = 1;
		/**
		 * The display metrics are read once here, and create() later uses their width for the
		 * panel.
		 */
		public Builder(Context context) {
			this.context = context;
			WindowManager wm = (WindowManager) context
					.getSystemService(Context.WINDOW_SERVICE);
			wm.getDefaultDisplay().getMetrics(dm);
			urlHelper = new UrlHelper(context);
		}

		public Builder setContentView(View v) {
			return this;
		}

		public Builder setGameInfo(GameItem gameInfo) {
			this.gameInfo = gameInfo;
			return this;
		}
		
		@SuppressWarnings("deprecation")
		public ForumDialog create() {
			// The panel is created before init() because setWebView passes this instance into
			// JavaScriptInterface; reversing the order would hand the bridge a null panel.
			dialog = new ForumDialog(context);
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.forum_dialog, null);
			init(layout);
			dialog.setContentView(layout);
			dialog.setBackgroundResource(R.drawable.qmi_dialog_bg);
			WindowManager.LayoutParams lp = dialog.getAttributes();
			// Width equals the screen width captured in the constructor; height keeps whatever the
			// attributes already hold.
			lp.width = dm.widthPixels;
			return dialog;
		}

		@SuppressWarnings("deprecation")
		private void init(View layout) {
			titleView = (TextView)layout.findViewById(R.id.titlebar_title);
			// setGameInfo must have been called before create(), since both the title here and the
			// forum URL in setWebView read gameInfo.
			String title = gameInfo.name + context.getString(R.string.app_name);
			titleView.setText(title);
			btn_back = layout.findViewById(R.id.titlebar_btn_back);
			btn_back_layout = layout.findViewById(R.id.titlebar_back_parent);
			btn_back_layout.setOnClickListener(listener);
			btn_fresh = layout.findViewById(R.id.titlebar_btn_fresh);
			btn_fresh.setOnClickListener(listener);
			btn_close = layout.findViewById(R.id.titlebar_btn_close);
			btn_close.setOnClickListener(listener);
			btn_mini = layout.findViewById(R.id.titlebar_btn_mini);
			btn_mini.setOnClickListener(listener);
			title_layout = layout.findViewById(R.id.root_layout);
			// The root layout's original height is kept in originHeight only when the view exists
			// in the inflated layout.
			if (title_layout != null) {
				params = title_layout.getLayoutParams();
				originHeight = params.height;
			}
			setWebView(layout);
		}
		
		@SuppressLint("JavascriptInterface")
		@SuppressWarnings("deprecation")
		private void setWebView(View layout) {
			progressView = (ProgressBar)layout.findViewById(R.id.progress);
			progressView.setVisibility(View.GONE);
			webview = (WebView) layout.findViewById(R.id.context);
			if (webview != null) {
				// 屏蔽长按
				webview.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						return true;
					}
				});
                webview.getSettings().setAllowFileAccess(true);
				
				// Cookie sync through QMiApi runs only when the plugin version is at least 100;
				// the local syncLoginCookies below runs on every call but returns early below
				// version 16.
				if (MainPlugin.pf_Version >= 100) {
                    QMiApi.syncLoginCookies(context, domainUrl);
				}
				syncLoginCookies(context, domainUrl);
                
				webview.getSettings().setJavaScriptEnabled(true);
				// The bridge is registered before the first loadUrl, so the very first page can
				// already call it under the name "gamejoy".
				webview.addJavascriptInterface(new JavaScriptInterface(context,
						dialog, webview), JAVASCRIPT_FUNCTION);
				// Only API levels 11 to 16 get the extra interface removal, matching the same
				// range in shouldOverrideUrlLoading.
				if (Build.VERSION.SDK_INT > 10 && Build.VERSION.SDK_INT < 17)
					fixWebView();
				webview.setWebChromeClient(new WebChromeClient() {
					@Override
					public void onProgressChanged(WebView view, int newProgress) {
						super.onProgressChanged(view, newProgress);
						// Any value below 100 shows the bar at that percentage; 100 posts a
						// message to hide it instead of hiding it directly.
						if (newProgress < 100) {
							progressView.setVisibility(View.VISIBLE);
							progressView.setProgress(newProgress);
						} else {
							handler.sendEmptyMessage(HANDLER_HIDE_PROGRESS);
						}
					}
				});
				//为webview设置client
				webview.setWebViewClient(new QMiForumWebViewClient());
				
				//加载论坛
				Log.d(TAG, "load url:" + gameInfo.forumUrl);
                // The first load passes through updateUrlForLoginSign exactly as later link clicks
                // do in QMiForumWebViewClient.
                webview.loadUrl(urlHelper.updateUrlForLoginSign(gameInfo.forumUrl));
			}
			// 记录按下位置，不消费触摸事件
			webview.getView().setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						downY = (int) event.getY();
					}
					return false;
				}
			});
		}
		
		@TargetApi(11)
		private void fixWebView() {
			// removeJavascriptInterface exists only from API 11, which the @TargetApi(11)
			// annotation and the SDK check at the call site both respect.
			webview.removeJavascriptInterface("searchBoxJavaBridge_");
		}
		
		/**
		 * Empty or null URLs leave the buttons as they are. With history to go back to and a URL
		 * lacking the back sign, Back and mini are shown and refresh is hidden; otherwise the
		 * reverse, with the back area made unclickable.
		 */
		final void updateBtnStatus(String url) {
			if (!TextUtils.isEmpty(url)) {
    			final boolean canBack = webview.canGoBack();
    			if (canBack && !urlHelper.containBackSign(url)) {
    				btn_back.setVisibility(View.VISIBLE);
    				btn_back_layout.setClickable(true);
    				btn_mini.setVisibility(View.VISIBLE);
    				btn_fresh.setVisibility(View.INVISIBLE);
    			}
    			else {
    				btn_back.setVisibility(View.GONE);
    				btn_back_layout.setClickable(false);
    				btn_mini.setVisibility(View.INVISIBLE);
    				btn_fresh.setVisibility(View.VISIBLE);
    			}
			}
		}
		
        /**
         * Stays attached for the life of the WebView; oldUrl remembers the last URL it loaded so
         * the next navigation can send it as the Referer.
         */
        private class QMiForumWebViewClient extends WebViewClient {
            public String oldUrl;
            @Override
            //重写shouldOverrideUrlLoading方法，使点击链接后不使用其他的浏览器打开。
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
            	Log.d(TAG, "override load url:" + url);
            	final String newUrl = urlHelper.updateUrlForLoginSign(url);
            	// Below API 17 any page reaches all Java through the bridge: only qq.com pages get it.
            	if (Build.VERSION.SDK_INT > 10 && Build.VERSION.SDK_INT < 17) {
            		// Every navigation on API 11 to 16 re-decides the bridge: it is re-added for a
            		// qq.com host and removed for any other host.
            		if (JavaScriptInterface.isSidDomain(newUrl))
            			view.addJavascriptInterface(new JavaScriptInterface(context,
            					dialog, webview), JAVASCRIPT_FUNCTION);
            		else
            			view.removeJavascriptInterface(JAVASCRIPT_FUNCTION);
            	}
            	// The header map carries the previous URL as Referer, and oldUrl is advanced only
            	// on this branch.
            	if (Integer.parseInt(Build.VERSION.SDK) >= 8) { //该方法仅适用于系统版本大于等于2.2
            		Map<String, String> header = new HashMap<String, String>();
            		header.put("Referer", oldUrl);
            		view.loadUrl(newUrl, header);
                    oldUrl = newUrl;
            	} else {
            		view.loadUrl(newUrl);
    			}
            	// Returning true means this method has already loaded the rewritten URL itself, so
            	// the WebView does not load the original one.
            	return true;
            }
            
            @Override
            public void onReceivedError(WebView view, int errorCode,
            		String description, String failingUrl) {
            	Log.d(TAG, "onReceivedError");
            	super.onReceivedError(view, errorCode, description, failingUrl);
            	// Any load error replaces the page with the error HTML location supplied by
            	// UrlHelper.
            	view.loadUrl(urlHelper.getErrorHtml());
            }
            
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
            	Log.d(TAG, "onPageStarted");
            	super.onPageStarted(view, url, favicon);
            	// Calling updateBtnStatus both when a page starts and when it finishes lets the
            	// canGoBack state settle after the history changes.
            	updateBtnStatus(url);
    		}
            
            @Override
            public void onPageFinished(WebView view, String url) {
            	Log.d(TAG, "onPageFinished");
            	super.onPageFinished(view, url);
            	updateBtnStatus(url);
    		}
        }

		/**
		 * Writes six login cookies into the WebView cookie manager for the given domain. It does
		 * nothing when the domain is empty, the context is null, the plugin version is below 16 or
		 * QMiApi has no instance.
		 */
		public void syncLoginCookies(final Context mainCtx,
				final String domainUrl) {
			if (TextUtils.isEmpty(domainUrl) || mainCtx == null)
	        	return;
	        
	        if (MainPlugin.pf_Version < 16)
	        	return;
	        
	        QMiApi api = QMiApi.getInstance(mainCtx);
	        if (api == null) return;
			
			CookieSyncManager.createInstance(mainCtx);
			CookieSyncManager.getInstance().sync();
			
			CookieManager cookieMngr = CookieManager.getInstance();
			cookieMngr.setAcceptCookie(true);
			
			String iLoginType = "2";
			String sid = "";
			String syb_token = "";
			String syb_id = "";
			String wechat_token = "";
			String wechat_openid = "";
			
			// Null login fields become empty strings, so every cookie is still written. syb_token
			// is the hex form of the st bytes, and syb_id is the uin written as a decimal number.
			if (api.getSid() != null)
		        sid = api.getSid();
			if (api.getSybStData() != null)
				syb_token = HexUtil.bytes2HexStr(api.getSybStData());
			syb_id = Long.toString(api.getUin());
		    if (api.getOpenToken() != null)
		        wechat_token = api.getOpenToken();
		    if (api.getOpenId() != null)
		        wechat_openid = api.getOpenId();
		    
			final String toURL = String.format("https://www.%s/", domainUrl);
			String strCurCookies;
			
			// Each cookie names the bare domain, path "/" and the secure flag. For example, a sid
			// of "abc" gives "sid=abc;domain=qq.com; path=/; secure".
			strCurCookies = String.format("iLoginType=%1$s;domain=%2$s; path=/; secure", iLoginType, domainUrl);
			cookieMngr.setCookie(toURL, strCurCookies);
			
			strCurCookies = String.format("sid=%1$s;domain=%2$s; path=/; secure", sid, domainUrl);
			cookieMngr.setCookie(toURL, strCurCookies);
			
			strCurCookies = String.format("syb_token=%1$s;domain=%2$s; path=/; secure", syb_token, domainUrl);
			cookieMngr.setCookie(toURL, strCurCookies);
				
			strCurCookies = String.format("syb_id=%1$s;domain=%2$s; path=/; secure", syb_id, domainUrl);
			cookieMngr.setCookie(toURL, strCurCookies);
				
			strCurCookies = String.format("wechat_token=%1$s;domain=%2$s; path=/; secure", wechat_token, domainUrl);
			cookieMngr.setCookie(toURL, strCurCookies);
				
			strCurCookies = String.format("wechat_openid=%1$s;domain=%2$s; path=/; secure", wechat_openid, domainUrl);
			cookieMngr.setCookie(toURL, strCurCookies);
	    }
	
	}

}
