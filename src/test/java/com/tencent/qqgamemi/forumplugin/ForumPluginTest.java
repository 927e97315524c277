/*
 * Each test fills the host API, starts MainPlugin through start and inspects the panel's window,
 * its WebView shadow, the cookies and the shadow log. The page bridge is taken from the WebView as
 * the object registered under "gamejoy", and its login calls are answered by invoking the login
 * callback it leaves on QMiApi. The last tests cover the host lifecycle, QMiToast and UrlHelper on
 * their own.
 */
package com.tencent.qqgamemi.forumplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tencent.qqgamemi.plugin.api.QMiApi;
import com.tencent.smtt.sdk.WebView;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

/** The forum plug-in: the host starts MainPlugin through the QMiApi stand-in, as ForumPluginHost does. */
@RunWith(RobolectricTestRunner.class)
public class ForumPluginTest {
    private static final String FORUM = "http://bbs.g.qq.com/forum-1.html";
    /**
     * Appended to every forum url: gqq_from and ADTAG name the app channel (sdk when embedSDK is
     * set), ADTAG ends in the host version and sid comes from api.sid.
     */
    private static final String PARAMS = "gqq_from=app.xiaomi&ADTAG=app.xiaomi.100&cssflag=2&styleflag=secret&sid=s1";

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The same instance the plug-in reads; fillHost resets the fields these tests change, so a
     * test that sets embedType or clears sid leaves nothing behind.
     */
    private final QMiApi api = QMiApi.getInstance(context);
    private final MainPlugin plugin = new MainPlugin();

    @Before
    public void fillHost() {
        api.currentPackageName = "com.example.game";
        api.currentGameName = "Game";
        api.forumUrl = FORUM;
        api.sid = "s1";
        api.uin = 42;
        api.sybStData = new byte[] {0x1f, (byte) 0xa0};
        api.openToken = "wt";
        api.openId = "wo";
        api.embedType = 0;
        api.embedSDK = false;
        // Cleared so the callback a test triggers is always the one its own login registered.
        api.loginCallBack = null;
    }

    /** Starts the plug-in as the host does and returns the panel's window view, or null. */
    private View start(int hostVersion) {
        plugin.attach(context, () -> hostVersion);
        plugin.onStart();
        // Opening the panel is posted, so windows are read only after the looper idles.
        shadowOf(Looper.getMainLooper()).idle();
        List<View> windows = windows();
        return windows.isEmpty() ? null : windows.get(windows.size() - 1);
    }

    private List<View> windows() {
        return ((ShadowWindowManagerImpl) shadowOf(
                (WindowManager) context.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    private static WebView webView(View panel) {
        return (WebView) panel.findViewById(R.id.context);
    }

    /**
     * A back press needs both halves; FloatPanelTest shows the panel acting on the up event.
     */
    private static void pressBack(View panel) {
        panel.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        panel.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Matches whole messages under the tag, not substrings.
     */
    private static boolean logged(String tag, String message) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.equals(message)) {
                return true;
            }
        }
        return false;
    }

    private static JavaScriptInterface gamejoy(View panel) {
        // Null once the page bridge has been removed from the WebView.
        return (JavaScriptInterface) shadowOf(webView(panel)).getJavascriptInterface("gamejoy");
    }

    /**
     * The version code decides isExistGameJoy: 10501 counts as present, 10500 as absent.
     */
    private void installGameJoy(int versionCode) {
        PackageInfo gameJoy = new PackageInfo();
        gameJoy.packageName = "com.tencent.gamejoy";
        gameJoy.versionCode = versionCode;
        shadowOf(context.getPackageManager()).installPackage(gameJoy);
    }

    /**
     * login registers api.loginCallBack; on success the panel in the first window reloads the url
     * with the login sign, and that url is returned.
     */
    private String loginSuccess(JavaScriptInterface js, String url) {
        js.login(url, "http://bbs.g.qq.com/cancel");
        api.loginCallBack.onLoginSuccess();
        return shadowOf(webView(windows().get(0))).getLastLoadedUrl();
    }

    /**
     * The title is the game name followed by a fixed suffix; the https cookie string holds sid,
     * syb_token (the sybStData bytes in upper-case hex, 0x1f 0xa0 giving 1FA0), syb_id from uin
     * and the open token and id.
     */
    @Test
    public void onStartOpensTheGamesForum() {
        View panel = start(100);

        assertEquals("Game论坛", ((TextView) panel.findViewById(R.id.titlebar_title)).getText().toString());
        assertEquals(FORUM + "?" + PARAMS, shadowOf(webView(panel)).getLastLoadedUrl());
        assertEquals("iLoginType=2; sid=s1; syb_token=1FA0; syb_id=42; wechat_token=wt; wechat_openid=wo",
                CookieManager.getInstance().getCookie("https://www.qq.com/"));
        assertNull(CookieManager.getInstance().getCookie("http://www.qq.com/"));
        assertTrue(logged("QMiApi", "syncLoginCookies qq.com"));
    }

    /**
     * Version 15 sets no cookies; 16 sets them without the host sync log. The close click in
     * between makes the second start build a new panel.
     */
    @Test
    public void loginCookiesByHostVersion() {
        start(15);
        assertNull(CookieManager.getInstance().getCookie("https://www.qq.com/"));

        windows().get(0).findViewById(R.id.titlebar_btn_close).performClick();
        start(16);
        assertTrue(CookieManager.getInstance().getCookie("https://www.qq.com/").contains("syb_id=42"));
        assertFalse(logged("QMiApi", "syncLoginCookies qq.com"));
    }

    /**
     * An empty forum url opens nothing; a second start while the panel is open returns the same
     * view with one window, and only after close and idle does start build a new one.
     */
    @Test
    public void onStartReusesTheOpenPanelAndRebuildsAfterClose() {
        api.forumUrl = "";
        assertNull(start(100));

        api.forumUrl = FORUM;
        View first = start(100);
        assertSame(first, start(100));
        assertEquals(1, windows().size());

        first.findViewById(R.id.titlebar_btn_close).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(windows().isEmpty());
        assertNotSame(first, start(100));
    }

    /**
     * Returning true means the panel loads the link itself: PARAMS joins with ? or with & after an
     * existing query, and the previous url is sent as Referer.
     */
    @Test
    public void webViewClientsBrowseInsideThePanel() {
        View panel = start(100);
        WebView webview = webView(panel);
        ShadowWebView shadow = shadowOf(webview);
        android.webkit.WebViewClient client = shadow.getWebViewClient();

        assertTrue(client.shouldOverrideUrlLoading(webview, "http://bbs.g.qq.com/t-1.html"));
        String first = shadow.getLastLoadedUrl();
        assertEquals("http://bbs.g.qq.com/t-1.html?" + PARAMS, first);
        client.shouldOverrideUrlLoading(webview, "http://bbs.g.qq.com/t-2.html?page=2");
        assertEquals("http://bbs.g.qq.com/t-2.html?page=2&" + PARAMS, shadow.getLastLoadedUrl());
        assertEquals(first, shadow.getLastAdditionalHttpHeaders().get("Referer"));

        // With history, a finished page shows back and mini and hides refresh.
        shadow.setCanGoBack(true);
        client.onPageFinished(webview, "http://bbs.g.qq.com/t-2.html");
        assertEquals(View.VISIBLE, panel.findViewById(R.id.titlebar_btn_back).getVisibility());
        assertEquals(View.VISIBLE, panel.findViewById(R.id.titlebar_btn_mini).getVisibility());
        assertEquals(View.INVISIBLE, panel.findViewById(R.id.titlebar_btn_fresh).getVisibility());

        ProgressBar progress = (ProgressBar) panel.findViewById(R.id.progress);
        // Below 100 the bar shows the value; at 100 it hides only after the looper idles.
        shadow.getWebChromeClient().onProgressChanged(webview, 40);
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertEquals(40, progress.getProgress());
        shadow.getWebChromeClient().onProgressChanged(webview, 100);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, progress.getVisibility());

        // Any load error swaps in the asset error page.
        client.onReceivedError(webview, -2, "offline", "http://bbs.g.qq.com/t-3.html");
        assertEquals("file:///android_asset/error.html", shadow.getLastLoadedUrl());

        // Below API 17 a page reaches all Java through the bridge: only qq.com pages keep it.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 16);
        client.shouldOverrideUrlLoading(webview, "http://example.com/");
        assertNull(gamejoy(panel));
        client.shouldOverrideUrlLoading(webview, "http://bbs.g.qq.com/t-4.html");
        assertNotNull(gamejoy(panel));
    }

    /**
     * pageneedback=0 hides back and disables its parent even with history, and shows refresh
     * instead.
     */
    @Test
    public void titleBarFollowsHistoryAndBackSign() {
        View panel = start(100);
        WebView webview = webView(panel);
        android.webkit.WebViewClient client = shadowOf(webview).getWebViewClient();
        View back = panel.findViewById(R.id.titlebar_btn_back);
        View fresh = panel.findViewById(R.id.titlebar_btn_fresh);

        shadowOf(webview).setCanGoBack(true);
        client.onPageStarted(webview, "http://bbs.g.qq.com/t.html?pageneedback=0", null);
        assertEquals(View.GONE, back.getVisibility());
        assertEquals(View.VISIBLE, fresh.getVisibility());
        assertFalse(panel.findViewById(R.id.titlebar_back_parent).isClickable());

        client.onPageStarted(webview, "http://bbs.g.qq.com/t.html", null);
        assertEquals(View.VISIBLE, back.getVisibility());
        // An empty url on finish leaves the back button as the last page set it.
        client.onPageFinished(webview, "");
        assertEquals(View.VISIBLE, back.getVisibility());

        // Without history back goes away and mini turns invisible.
        shadowOf(webview).setCanGoBack(false);
        client.onPageFinished(webview, "http://bbs.g.qq.com/t.html");
        assertEquals(View.GONE, back.getVisibility());
        assertEquals(View.INVISIBLE, panel.findViewById(R.id.titlebar_btn_mini).getVisibility());
    }

    /**
     * Back key and back parent go back while there is history; with none the back key closes the
     * panel, and mini also leaves no window.
     */
    @Test
    public void titleBarAndBackKey() {
        View panel = start(100);
        ShadowWebView shadow = shadowOf(webView(panel));
        shadow.setCanGoBack(true);

        panel.findViewById(R.id.titlebar_back_parent).performClick();
        assertEquals(1, shadow.getGoBackInvocations());
        panel.findViewById(R.id.titlebar_btn_fresh).performClick();
        assertEquals(1, shadow.getReloadInvocations());
        pressBack(panel);
        assertEquals(2, shadow.getGoBackInvocations());
        assertEquals(1, windows().size());

        shadow.setCanGoBack(false);
        pressBack(panel);
        assertTrue(windows().isEmpty());

        panel = start(100);
        panel.findViewById(R.id.titlebar_btn_mini).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(windows().isEmpty());
    }

    /**
     * Success reloads the url with sid appended; cancel loads the cancel url; close shuts the
     * panel.
     */
    @Test
    public void pageLogsInThroughTheHost() {
        View panel = start(100);
        JavaScriptInterface js = gamejoy(panel);

        assertEquals("http://bbs.g.qq.com/a.html?x=1&sid=s1", loginSuccess(js, "http://bbs.g.qq.com/a.html?x=1"));
        api.loginCallBack.onLoginCancel();
        assertEquals("http://bbs.g.qq.com/cancel", shadowOf(webView(panel)).getLastLoadedUrl());
        api.loginCallBack.onLoginClose();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(windows().isEmpty());
    }

    /**
     * With isClose false cancel loads the cancel url; with true it closes the panel instead.
     */
    @Test
    public void loginWithIsCloseClosesOnCancel() {
        View panel = start(100);
        gamejoy(panel).login("http://bbs.g.qq.com/a.html", "http://bbs.g.qq.com/cancel", false);
        api.loginCallBack.onLoginCancel();
        assertEquals("http://bbs.g.qq.com/cancel", shadowOf(webView(panel)).getLastLoadedUrl());

        gamejoy(panel).login("http://bbs.g.qq.com/a.html", "http://bbs.g.qq.com/cancel", true);
        api.loginCallBack.onLoginSuccess();
        assertEquals("http://bbs.g.qq.com/a.html?sid=s1", shadowOf(webView(panel)).getLastLoadedUrl());
        api.loginCallBack.onLoginCancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(windows().isEmpty());
    }

    @Test
    public void sidOnLoginSuccessOnlyForQqPages() {
        JavaScriptInterface js = gamejoy(start(100));

        assertEquals("https://qq.com/a?sid=s1", loginSuccess(js, "https://qq.com/a"));
        assertEquals("http://g.qq.com/a?sid=s1&x=1", loginSuccess(js, "http://g.qq.com/a?sid=old&x=1"));
        assertEquals("http://g.qq.com/a?x=1&sid=s1", loginSuccess(js, "http://g.qq.com/a?x=1&sid=old"));
        String[] others = {"http://evilqq.com/a", "http://qq.com.evil.com/a", "ftp://qq.com/a",
                "http://evil.com\\@qq.com/a"};
        for (String other : others) {
            assertEquals(other, loginSuccess(js, other));
        }
    }

    /**
     * From API 17 a WebView exposes only annotated methods, so a public bridge method without the
     * annotation would be unreachable from pages.
     */
    @Test
    public void everyBridgeMethodIsExposedToPages() {
        for (Method method : JavaScriptInterface.class.getDeclaredMethods()) {
            if (Modifier.isPublic(method.getModifiers())) {
                assertTrue(method.toString(), method.isAnnotationPresent(JavascriptInterface.class));
            }
        }
    }

    /**
     * With GameJoy at 10501 the page starts its push action with the url as an extra.
     */
    @Test
    public void pageOpensGameJoy() {
        installGameJoy(10501);
        JavaScriptInterface js = gamejoy(start(100));

        assertTrue(js.isExistGameJoy());
        js.jumpToGameJoy("http://bbs.g.qq.com/t.html");
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.tencent.gamejoy.push", started.getAction());
        assertEquals("http://bbs.g.qq.com/t.html", started.getStringExtra("url"));
    }

    /**
     * embedType 2 counts as having the hall; the search intent carries that type and the keyword.
     */
    @Test
    public void pageOpensTheHall() {
        api.embedType = 2;
        JavaScriptInterface js = gamejoy(start(100));

        assertTrue(js.isExistHall());
        js.JumpToHall("keyword");
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.tencent.qqgame.SEARCH", started.getAction());
        assertEquals(2, started.getIntExtra("INTENT_SEARCH_TYPE", 0));
        assertEquals("keyword", started.getStringExtra("INTENT_SEARCH_KEYWORD"));
    }

    /**
     * 10500 is too old and embedType 1 lacks the hall, so both requests go to host downloads and
     * no activity starts.
     */
    @Test
    public void absentGameJoyOrHallIsDownloadedByTheHost() {
        installGameJoy(10500);
        JavaScriptInterface js = gamejoy(start(100));

        assertFalse(js.isExistGameJoy());
        js.jumpToGameJoy("http://bbs.g.qq.com/t.html");
        assertTrue(logged("QMiApi", "startDownLoadGameJoy ForumPlugin"));
        api.embedType = 1;
        assertFalse(js.isExistHall());
        js.JumpToHall("keyword");
        assertTrue(logged("QMiApi", "downloadHall keyword"));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /**
     * Runs without onStart; each call only has to log under the plug-in's tag.
     */
    @Test
    public void hostLifecycleReachesThePlugin() {
        plugin.onGameResume("com.example.game");
        plugin.onEnterBackground();
        plugin.onStop();
        assertTrue(logged("ForumPlugin", "onGameResume"));
        assertTrue(logged("ForumPlugin", "onEnterBackground"));
        assertTrue(logged("ForumPlugin", "onStop"));
    }

    /**
     * A 500 ms toast is still up at 499 ms and gone at 500; its system-alert window takes no focus
     * or touches.
     */
    @Test
    public void toastShowsTextThenDismissesAfterItsDelay() {
        QMiToast toast = QMiToast.makeText(context, "hello", 500);
        toast.show();

        assertTrue(toast.isShowing());
        assertEquals("hello", ((TextView) toast.findViewById(R.id.toast_text)).getText().toString());
        WindowManager.LayoutParams attributes = toast.getWindow().getAttributes();
        assertEquals(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, attributes.type);
        int untouchable = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        assertEquals(untouchable, attributes.flags & untouchable);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(499));
        assertTrue(toast.isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertFalse(toast.isShowing());
    }

    @Test
    public void urlHelperAddsLoginParameters() {
        // Static, so ADTAG carries 7 here instead of the host version.
        MainPlugin.pf_Version = 7;
        UrlHelper helper = new UrlHelper(context);
        String all = "http://a.qq.com/?gqq_from=x&ADTAG=y&cssflag=2&styleflag=secret&sid=z";

        // The error page and a url already holding all five parameters pass unchanged; sid=z alone
        // is not enough, so all five are appended, leaving two sid values.
        assertEquals(helper.getErrorHtml(), helper.updateUrlForLoginSign(helper.getErrorHtml()));
        assertEquals(all, helper.updateUrlForLoginSign(all));
        assertEquals("http://a.qq.com/?sid=z&gqq_from=app.xiaomi&ADTAG=app.xiaomi.7&cssflag=2&styleflag=secret&sid=s1",
                helper.updateUrlForLoginSign("http://a.qq.com/?sid=z"));

        api.embedSDK = true;
        api.sid = null;
        // Under the SDK gqq_from and ADTAG switch to sdk, and a null sid gives an empty sid=
        // rather than the text null.
        assertEquals("http://a.qq.com/?gqq_from=sdk.xiaomi&ADTAG=sdk.xiaomi.7&cssflag=2&styleflag=secret&sid=",
                new UrlHelper(context).updateUrlForLoginSign("http://a.qq.com/"));
    }
}
