// Stand-in for the host app's API. It holds what the host knows, set by whoever plays the host; the
// host's login screen, its downloader and its cookie sync are not rebuilt: login keeps the callback
// for the host side to answer, and the others log what they were asked.
package com.tencent.qqgamemi.plugin.api;

import android.content.Context;
import android.util.Log;

import com.tencent.qqgamemi.login.LoginCallBack;

public class QMiApi {
    private static final String TAG = "QMiApi";
    private static final QMiApi INSTANCE = new QMiApi();

    public String currentPackageName;
    public String currentGameName;
    public String forumUrl;
    public String sid;
    public long uin;
    public byte[] sybStData;
    public String openToken;
    public String openId;
    public int embedType;
    public boolean embedSDK;
    /** The callback of the last login, for the host's login screen to answer. */
    public LoginCallBack loginCallBack;

    public static QMiApi getInstance(Context context) {
        return INSTANCE;
    }

    public String getCurrentPackageName() {
        return currentPackageName;
    }

    public String getCurrentGameName() {
        return currentGameName;
    }

    public String getForumUrl() {
        return forumUrl;
    }

    public String getSid() {
        return sid;
    }

    public long getUin() {
        return uin;
    }

    public byte[] getSybStData() {
        return sybStData;
    }

    public String getOpenToken() {
        return openToken;
    }

    public String getOpenId() {
        return openId;
    }

    public int getEmbedType() {
        return embedType;
    }

    public boolean isEmbedSDK() {
        return embedSDK;
    }

    public void login(LoginCallBack callBack) {
        loginCallBack = callBack;
    }

    public void downloadHall(String keyword) {
        Log.i(TAG, "downloadHall " + keyword);
    }

    public static void startDownLoadGameJoy(String from) {
        Log.i(TAG, "startDownLoadGameJoy " + from);
    }

    public static void syncLoginCookies(Context context, String domain) {
        Log.i(TAG, "syncLoginCookies " + domain);
    }
}
