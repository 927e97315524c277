package com.tencent.qqgamemi.forumplugin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.widget.TextView;

import com.tencent.qqgamemi.plugin.api.QMiApi;
import com.tencent.smtt.sdk.WebView;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * The README's start: plays the host app under Robolectric. It fills the host API from -D properties,
 * hands a MainPlugin the application context and a helper that gives the host's version, starts the
 * plug-in and prints what its panel shows. Surefire's default patterns leave it out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class ForumPluginHost {

    @Test
    public void start() {
        QMiApi api = QMiApi.getInstance(null);
        api.currentPackageName = System.getProperty("game.package", "");
        api.currentGameName = System.getProperty("game.name", "");
        api.forumUrl = System.getProperty("forum.url", "");
        // Unset sid, open.token and open.id stay null rather than empty.
        api.sid = System.getProperty("sid");
        api.uin = Long.getLong("uin", 0);
        String sybSt = System.getProperty("syb.st");
        // The text of syb.st becomes its UTF-8 bytes; without it the field stays null.
        api.sybStData = sybSt == null ? null : sybSt.getBytes(StandardCharsets.UTF_8);
        api.openToken = System.getProperty("open.token");
        api.openId = System.getProperty("open.id");
        api.embedType = Integer.getInteger("embed.type", 0);
        api.embedSDK = Boolean.getBoolean("embed.sdk");
        // With 100, ForumPluginTest shows the plug-in both setting the login cookies and asking
        // the host to sync them; 15 sets none and 16 sets them without the sync.
        int hostVersion = Integer.getInteger("host.version", 100);

        Context context = RuntimeEnvironment.getApplication();
        MainPlugin plugin = new MainPlugin();
        // The lambda is the whole PluginHelper: it answers with the host version.
        plugin.attach(context, () -> hostVersion);
        plugin.onStart();
        // Opening the panel is posted to the main looper; without idle no window would exist yet.
        shadowOf(Looper.getMainLooper()).idle();

        List<View> windows = ((ShadowWindowManagerImpl) shadowOf(
                (WindowManager) context.getSystemService(Context.WINDOW_SERVICE))).getViews();
        // An empty forum url opens no panel, as ForumPluginTest checks.
        if (windows.isEmpty()) {
            System.out.println("No panel: the host gave no forum url (-Dforum.url=...).");
            return;
        }
        // The last window added is the one on top.
        View panel = windows.get(windows.size() - 1);
        System.out.println("title: " + ((TextView) panel.findViewById(R.id.titlebar_title)).getText());
        // R.id.context is the panel's WebView; the url it loaded carries the login parameters
        // appended to the forum url.
        System.out.println("loaded: " + shadowOf((WebView) panel.findViewById(R.id.context)).getLastLoadedUrl());
        // The tests show cookies set for the https address only; the http one reads null.
        System.out.println("cookies for https://www.qq.com/: "
                + CookieManager.getInstance().getCookie("https://www.qq.com/"));
        StringBuilder buttons = new StringBuilder("title-bar buttons shown:");
        int[] ids = {R.id.titlebar_btn_back, R.id.titlebar_btn_fresh, R.id.titlebar_btn_mini, R.id.titlebar_btn_close};
        for (int id : ids) {
            View button = panel.findViewById(id);
            // INVISIBLE and GONE buttons are both left out.
            if (button.getVisibility() == View.VISIBLE) {
                buttons.append(' ').append(((TextView) button).getText());
            }
        }
        System.out.println(buttons);
    }
}
