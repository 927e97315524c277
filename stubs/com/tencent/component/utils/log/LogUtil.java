// Stand-in for the host's logging component: hands on to android.util.Log.
package com.tencent.component.utils.log;

import android.util.Log;

public class LogUtil {
    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
