/*
 * FloatPanel drives this singleton: reportPanelCreate, reportPanelStart, reportPanelHide and
 * reportPanelFinish map its show, hide and finish onto the dispatch calls. A hidden panel stays in
 * mPanels, so single-top and single-task lookups still find it. startFloatPanelForResult remembers
 * the opener until the opened panel finishes, and reportPanelFinish then calls the opener's
 * dispatchPanelResult after the finished panel's onDestroy.
 */
package com.tencent.qqgamemi.plugin.support.v6.app;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Keeps the open panels, the top one last, runs their lifecycle as FloatPanel reports it, opens
 * panels by the launch mode of their FloatViewIntent and hands results back to the opener.
 */
public class FloatViewManager {

	/**
	 * One instance for the process, so panels opened by earlier callers stay listed until they
	 * finish.
	 */
	private static final FloatViewManager sDefaultViewManager = new FloatViewManager();

	private final List<FloatPanel> mPanels = new ArrayList<FloatPanel>();

	/**
	 * Keyed by the opened panel; put replaces any earlier request when a single-top or single-task
	 * open reuses a panel.
	 */
	private final HashMap<FloatPanel, ResultRequest> mResultRequests = new HashMap<FloatPanel, ResultRequest>();

	public static FloatViewManager getDefaultViewManager() {
		return sDefaultViewManager;
	}

	void reportPanelCreate(FloatPanel panel) {
		panel.dispatchOnCreate();
		// The check keeps a panel that is created again from being listed twice.
		if (!mPanels.contains(panel)) {
			mPanels.add(panel);
		}
	}

	void reportPanelStart(FloatPanel panel) {
		panel.dispatchOnStart();
	}

	void reportPanelHide(FloatPanel panel, boolean manual) {
		panel.dispatchOnStop();
	}

	void reportPanelFinish(FloatPanel panel, int resultCode, Intent data) {
		// A hidden panel is GONE and already got onStop from reportPanelHide, so hide followed by
		// finish yields stop, destroy rather than two stops.
		if (panel.getViewContainer().getVisibility() != View.GONE) {
			panel.dispatchOnStop();
		}
		panel.dispatchOnDestroy();
		mPanels.remove(panel);
		ResultRequest request = mResultRequests.remove(panel);
		if (request != null) {
			request.from.dispatchPanelResult(request.requestCode, resultCode, data);
		}
	}

	void startFloatPanel(FloatPanel from, FloatViewIntent intent) {
		open(from, intent);
	}

	void startFloatPanelForResult(FloatPanel from, FloatViewIntent intent, int requestCode) {
		mResultRequests.put(open(from, intent), new ResultRequest(from, requestCode));
	}

	private FloatPanel open(FloatPanel from, FloatViewIntent intent) {
		String className = intent.getComponent().getClassName();
		FloatPanel panel = null;
		// Only the top panel is compared, by runtime class name, so a subclass never matches its
		// parent; an empty list or another class falls through to a new panel.
		if (intent.getLaunchMode() == FloatViewIntent.LAUNCH_MODE_SINGLE_TOP && !mPanels.isEmpty()) {
			FloatPanel top = mPanels.get(mPanels.size() - 1);
			if (top.getClass().getName().equals(className)) {
				panel = top;
			}
		} else if (intent.getLaunchMode() == FloatViewIntent.LAUNCH_MODE_SINGLE_TASK) {
			// Scans from the bottom and stops at the first match, then finishes every panel above
			// it, bottom first, over a copy of the list because each finish ends in
			// reportPanelFinish removing that panel from mPanels.
			for (int i = 0; i < mPanels.size() && panel == null; i++) {
				if (mPanels.get(i).getClass().getName().equals(className)) {
					panel = mPanels.get(i);
					for (FloatPanel above : new ArrayList<FloatPanel>(mPanels.subList(i + 1, mPanels.size()))) {
						above.finish();
					}
				}
			}
		}
		if (panel != null) {
			panel.dispatchOnNewIntent(intent);
		} else {
			// The opener's class loader resolves the panel class and the opener's Context is
			// passed to its constructor.
			panel = newPanel(className, from.getContext(), from.getClass().getClassLoader());
			panel.setIntent(intent);
		}
		panel.show();
		return panel;
	}

	/**
	 * Needs a constructor taking just a Context, of any visibility; any failure, including a class
	 * that is not a FloatPanel, surfaces as IllegalArgumentException.
	 */
	private static FloatPanel newPanel(String className, Context context, ClassLoader loader) {
		try {
			Constructor<?> constructor = Class.forName(className, true, loader).getDeclaredConstructor(Context.class);
			constructor.setAccessible(true);
			return (FloatPanel) constructor.newInstance(context);
		} catch (Exception e) {
			throw new IllegalArgumentException("Unable to open float panel " + className, e);
		}
	}

	private static class ResultRequest {
		final FloatPanel from;
		final int requestCode;

		ResultRequest(FloatPanel from, int requestCode) {
			this.from = from;
			this.requestCode = requestCode;
		}
	}
}
