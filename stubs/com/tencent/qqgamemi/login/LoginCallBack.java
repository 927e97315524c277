// Stand-in for the host app's login callback: the host's login screen answers through it.
package com.tencent.qqgamemi.login;

public interface LoginCallBack {
    void onLoginSuccess();

    void onLoginCancel();

    void onLoginClose();
}
