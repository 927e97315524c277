/*
 * Recorder panels are built either directly or by the shared FloatViewManager through reflection,
 * and all write into the static events and made lists so a test can check lifecycle order and
 * reach manager-built panels by index. Work posted by show, hide and finish runs only when the
 * main looper idles, so every step is followed by idle before windows or events are read.
 */
package com.tencent.qqgamemi.plugin.support.v6.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** Panel lifecycle, launch modes and results: panels made here as a plug-in makes them, in the application's window manager. */
@RunWith(RobolectricTestRunner.class)
public class FloatPanelTest {
    /**
     * Static because panels the manager builds by reflection cannot reach a test instance.
     */
    static final List<String> events = new ArrayList<>();
    /**
     * Every Recorder built, in order; index 0 is the panel a test opened itself.
     */
    static final List<Recorder> made = new ArrayList<>();

    /**
     * newPanel needs a public static class with a Context constructor, so panels from
     * FloatViewIntent can be made.
     */
    public static class Recorder extends FloatPanel {
        public Recorder(Context context) {
            super(context);
            made.add(this);
        }

        private void record(String event) {
            // The simple name lets subclasses record as Second or Third.
            events.add(getClass().getSimpleName() + " " + event);
        }

        @Override protected void onCreate() { super.onCreate(); record("create"); }
        @Override protected void onStart() { super.onStart(); record("start"); }
        @Override protected void onStop() { super.onStop(); record("stop"); }
        @Override protected void onDestroy() { super.onDestroy(); record("destroy"); }
        @Override protected void onNewIntent(FloatViewIntent intent) { record("newIntent"); }
        @Override protected void onFloatPanelResult(int requestCode, int resultCode, Intent data) {
            record("result " + requestCode + " " + resultCode + " " + (data == null ? null : data.getAction()));
        }
    }

    /**
     * Distinct classes because launch modes match panels by runtime class name.
     */
    public static class Second extends Recorder {
        public Second(Context context) { super(context); }
    }

    public static class Third extends Recorder {
        public Third(Context context) { super(context); }
    }

    /** Skips super in the one lifecycle method named by skip. */
    public static class SkipsSuper extends FloatPanel {
        /**
         * Static because the manager's constructor takes only a Context.
         */
        static String skip;
        public SkipsSuper(Context context) { super(context); }
        @Override protected void onCreate() { if (!"onCreate".equals(skip)) super.onCreate(); }
        @Override protected void onStart() { if (!"onStart".equals(skip)) super.onStart(); }
        @Override protected void onStop() { if (!"onStop".equals(skip)) super.onStop(); }
        @Override protected void onDestroy() { if (!"onDestroy".equals(skip)) super.onDestroy(); }
    }

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void clear() {
        events.clear();
        made.clear();
    }

    /** The manager outlives a test: what a test opened is finished. */
    @After
    public void finishAll() {
        // Panels left in the singleton manager would be found by the next test's single-top or
        // single-task opens.
        for (Recorder panel : made) {
            panel.finish();
        }
        idle();
    }

    private List<View> windows() {
        return ((ShadowWindowManagerImpl) shadowOf(
                (WindowManager) context.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void key(FloatPanel panel, int action, int flags) {
        panel.getViewContainer().dispatchKeyEvent(
                new KeyEvent(0, 0, action, KeyEvent.KEYCODE_BACK, 0, 0, 0, 0, flags));
        idle();
    }

    private Recorder open() {
        Recorder panel = new Recorder(context);
        panel.show();
        idle();
        return panel;
    }

    @Test
    public void showAndBackKeyRunThePanelsLifecycle() {
        Recorder panel = open();
        assertEquals(Arrays.asList(panel.getViewContainer()), windows());
        assertEquals(Arrays.asList("Recorder create", "Recorder start"), events);

        // The down alone does nothing; the up finishes the panel and removes its window.
        key(panel, KeyEvent.ACTION_DOWN, 0);
        key(panel, KeyEvent.ACTION_UP, 0);
        assertTrue(windows().isEmpty());
        assertTrue(panel.isFinishing());
        assertEquals(Arrays.asList("Recorder create", "Recorder start", "Recorder stop", "Recorder destroy"), events);
    }

    @Test
    public void hideAndShowAgainKeepOneViewAndFinishRemovesIt() {
        // Hide only turns the view GONE and stops it, and showing again starts it in the same
        // window; hide then finish stops once.
        Recorder panel = open();
        panel.hide();
        idle();
        assertEquals(View.GONE, panel.getViewContainer().getVisibility());
        panel.show();
        idle();
        assertEquals(View.VISIBLE, panel.getViewContainer().getVisibility());
        assertEquals(1, windows().size());

        panel.hide();
        panel.finish();
        idle();
        assertTrue(windows().isEmpty());
        assertEquals(Arrays.asList("Recorder create", "Recorder start", "Recorder stop", "Recorder start",
                "Recorder stop", "Recorder destroy"), events);
    }

    @Test
    public void lifecycleOverrideThatSkipsSuperThrows() {
        // Each skipped super call shows up as a RuntimeException whose message ends in that call.
        for (String method : new String[] {"onCreate", "onStart", "onStop", "onDestroy"}) {
            SkipsSuper.skip = method;
            SkipsSuper panel = new SkipsSuper(context);
            RuntimeException e = assertThrows(RuntimeException.class, () -> {
                panel.show();
                idle();
                panel.finish();
            });
            assertTrue(e.getMessage(), e.getMessage().endsWith("super." + method + "()"));
        }
        SkipsSuper.skip = null;
    }

    @Test
    public void keyListenerAndCanceledBackKeepThePanel() {
        Recorder panel = open();
        List<Integer> seen = new ArrayList<>();
        // List.add returns true, so the listener reports each key as handled and the panel stays.
        panel.setOnKeyListener((keyCode, event) -> seen.add(keyCode));
        key(panel, KeyEvent.ACTION_DOWN, 0);
        key(panel, KeyEvent.ACTION_UP, 0);
        assertEquals(Arrays.asList(KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_BACK), seen);
        assertEquals(1, windows().size());

        panel.setOnKeyListener(null);
        key(panel, KeyEvent.ACTION_DOWN, 0);
        // An up flagged canceled does not close the panel.
        key(panel, KeyEvent.ACTION_UP, KeyEvent.FLAG_CANCELED);
        assertEquals(1, windows().size());
    }

    @Test
    public void startFloatPanelOpensTheNamedPanel() {
        Recorder from = open();
        FloatViewIntent intent = new FloatViewIntent(context, Second.class);
        from.startFloatPanel(intent);
        idle();

        Recorder opened = made.get(1);
        assertTrue(opened instanceof Second);
        assertSame(intent, opened.getIntent());
        assertEquals(opened.getViewContainer(), windows().get(1));
    }

    /**
     * Default and STANDARD both add panels; single-top reuses the Second on top but makes a Third
     * over it; single-task for Second finishes both above made[1], bottom first, then hands it the
     * intent.
     */
    @Test
    public void launchModes() {
        Recorder from = open();
        from.startFloatPanel(new FloatViewIntent(context, Second.class));
        from.startFloatPanel(new FloatViewIntent(context, Second.class, FloatViewIntent.LAUNCH_MODE_STANDARD));
        idle();
        assertEquals(3, windows().size());
        assertNotSame(made.get(1), made.get(2));

        from.startFloatPanel(new FloatViewIntent(context, Second.class, FloatViewIntent.LAUNCH_MODE_SINGLE_TOP));
        from.startFloatPanel(new FloatViewIntent(context, Third.class, FloatViewIntent.LAUNCH_MODE_SINGLE_TOP));
        idle();
        assertEquals(4, made.size());
        assertTrue(events.contains("Second newIntent"));

        events.clear();
        from.startFloatPanel(new FloatViewIntent(context, Second.class, FloatViewIntent.LAUNCH_MODE_SINGLE_TASK));
        idle();
        assertEquals(4, made.size());
        assertEquals(Arrays.asList(made.get(0).getViewContainer(), made.get(1).getViewContainer()), windows());
        assertEquals(Arrays.asList("Second stop", "Second destroy", "Third stop", "Third destroy", "Second newIntent"),
                events);
    }

    @Test
    public void resultReachesTheOpener() {
        Recorder from = open();
        from.startFloatPanelForResult(new FloatViewIntent(context, Second.class), 7);
        idle();
        // RESULT_OK is recorded as -1.
        made.get(1).setResult(FloatPanel.RESULT_OK, new Intent("done"));
        made.get(1).finish();
        idle();
        assertTrue(events.contains("Recorder result 7 -1 done"));

        from.startFloatPanelForResult(new FloatViewIntent(context, Third.class), 8);
        idle();
        // Finishing with no setResult gives 0 and null data, and request 7 is not answered a
        // second time.
        made.get(2).finish();
        idle();
        assertTrue(events.contains("Recorder result 8 0 null"));
        assertFalse(events.contains("Recorder result 7 0 null"));
    }
}
