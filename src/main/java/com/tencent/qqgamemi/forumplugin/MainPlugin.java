/*
 * Opens the forum dialog each time the plugin starts. A dialog that is still live is reused;
 * otherwise a new one is built from the forum URL and current game that QMiApi reports. It also
 * publishes the plugin helper's version in pf_Version for other classes to read.
 */
package com.tencent.qqgamemi.forumplugin;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.tencent.qqgamemi.plugin.api.QMiApi;
import com.tencent.qqgamemi.plugin.support.v6.app.SupportPlugin;

public class MainPlugin extends SupportPlugin 
{
	private static final String TAG = "ForumPlugin";

    private ForumDialog dialog = null;
    /**
     * Static and set on every onStart; UrlHelper copies it when constructed, so a helper built
     * before the first onStart sees 0.
     */
    public static int pf_Version=0;

    public void onStart()
    {
    	Log.d(TAG,"onStart");

        pf_Version = getPluginHelper().currentVersion();
        // A new dialog is built only when none exists or isDismiss() reports true; otherwise the
        // existing dialog is shown again.
        if(dialog == null || dialog.isDismiss()) {
            Context context = getContext();
            Log.d(TAG, "PackageName:"+context.getPackageName());
            QMiApi qmiApi = QMiApi.getInstance(context);
            String url = qmiApi.getForumUrl();
            Log.d(TAG, "forum url:"+url);
            // With an empty URL no dialog is built, but a dialog left from an earlier start, even
            // a dismissed one, is still shown below.
            if(!TextUtils.isEmpty(url)) {
                ForumDialog.Builder builder = new ForumDialog.Builder(context);
                dialog = builder.setGameInfo(new GameItem(qmiApi.getCurrentPackageName(),qmiApi.getCurrentGameName(), "",url))
                        .create();
                dialog.setBuilder(builder);
            }
        }
        if(dialog != null) {
            dialog.show();
        }
    }

    @Override
    protected void onGameResume(String packageName) {
        super.onGameResume(packageName);
        Log.d(TAG, "onGameResume");
    }
    public void onEnterBackground(){
    	super.onEnterBackground();
    	Log.d(TAG,"onEnterBackground");
    }
    public void onStop(){
    	super.onStop();
    	Log.d(TAG,"onStop");
    }

}
