// Stand-in for the outside web engine's WebChromeClient: the progress callback that WebView hands on.
package com.tencent.smtt.sdk;

public class WebChromeClient {
    public void onProgressChanged(WebView view, int newProgress) {
    }
}
