/*
 * Adds to a page URL the query parameters the forum needs for login detection: a source tag, an ad
 * tag carrying the plugin version, style flags and the session id from QMiApi. Whether the host
 * embeds the SDK is read once in the constructor and selects between the two source values. The
 * back-button helpers only test for a fixed substring.
 */
package com.tencent.qqgamemi.forumplugin;

import android.content.Context;

import com.tencent.qqgamemi.plugin.api.QMiApi;

public class UrlHelper {
	private final static String APP_XIAOMI = "app.xiaomi";
	private final static String SDK_XIAOMI = "sdk.xiaomi";
	private final static String errorHtml= "file:///android_asset/error.html";
	
	//检测需要添加返回按钮
	private static final String BACK_SIGN = "pageneedback=0";
	
	private static final String URL_PARAM_GQQ_FROM = "gqq_from=";
	private static final String URL_PARAM_ADTAG = "ADTAG=";
	private static final String URL_PARAM_CSS = "cssflag=2";
	
	//css样式
	private static final String URL_PARAM_STYLE = "styleflag=secret";
	//SID
	private static final String URL_PARAM_SID = "sid=";
	/**
	 * Matches a leading ? or &, the sid key and its value up to the next ampersand.
	 */
	private static final String URL_PARAM_SID_REGULAR = "[?&]" + URL_PARAM_SID + "[^&]*";
	

    private Context context = null;
    private boolean isSDK = false;
    /**
     * Copied from MainPlugin.pf_Version at construction, so the helper should be created after the
     * plugin's onStart has run.
     */
    private int versionCode =0;
    public UrlHelper(Context con) {
        context = con;
        isSDK = QMiApi.getInstance(con).isEmbedSDK();
        versionCode = MainPlugin.pf_Version;
    }
    public String getErrorHtml() {
    	return errorHtml;
    }
    
    /**
     * 获取需要返回按钮的标识参数
     * @return
     */
    public String getBackSign() {
    	return BACK_SIGN;
    }
    
    /**
     * 判断是否包含返回标识串
     * @param url 需要检测的url
     * @return true包含标识串
     */
    public boolean containBackSign(String url) {
    	return url.contains(BACK_SIGN);
    }
    
    /**
     * 修改url添加sid和逻辑Gamemi来源等参数，用于检测登录
     * @param url 需要检测登录url
     * @return 检测的登录的url
     */
    public String updateUrlForLoginSign(String url) {
    	//处理错误页面，和已经含有登录信息的情况
    	if(url.equals(errorHtml) 
    			|| url.contains(URL_PARAM_GQQ_FROM) && url.contains(URL_PARAM_ADTAG) 
    			&& url.contains(URL_PARAM_CSS) && url.contains(URL_PARAM_STYLE) 
    			&& url.contains(URL_PARAM_SID)) {
    		return url;
    	}
    	
    	url += this.getUrlParam(url);
    	
    	return url;
    }

    //获取url参数
    private String getUrlParam(String url) {
    	String param = "";
    	// The leading separator is ? when the URL has no query yet and & otherwise.
    	param += url.contains("?") ? "&":"?";
		param += URL_PARAM_GQQ_FROM +(isSDK?SDK_XIAOMI:APP_XIAOMI) + "&";
		 param += URL_PARAM_ADTAG+(isSDK?SDK_XIAOMI:APP_XIAOMI)+"."+String.valueOf(versionCode)+"&";
		 param += URL_PARAM_CSS + "&";
		 param += URL_PARAM_STYLE + "&";
		 param += URL_PARAM_SID + getSID();
		 return param;
    }
    //获取sid
    private String getSID() {
    	QMiApi qmiApi = QMiApi.getInstance(context);
    	// A null sid becomes an empty value, so the URL still ends in "sid=".
    	return qmiApi.getSid() == null ? "" : qmiApi.getSid();
    }
    //添加sid
    private String appendSid(String url, QMiApi qmiApi) {
      //如果已经含有SID，则替换
      if(url.contains(URL_PARAM_SID)) {
     	 return url.replaceFirst(URL_PARAM_SID_REGULAR, URL_PARAM_SID+getSID());
      }
      return url + (url.contains("?") ? "&":"?") + URL_PARAM_SID + getSID();
 }
    
}
