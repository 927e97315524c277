/*
 * FrameLayout that roots a FloatPanel's window. It offers key and touch events to its listener
 * before normal view dispatch, and holds one content view at a time.
 */
package com.tencent.qqgamemi.plugin.support.v6.app;

import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

class FloatViewContainer extends FrameLayout {
	private FloatContainerListener mListener;

	public FloatViewContainer(Context context) {
		super(context);
	}

	public void setFloatContainerListener(FloatContainerListener listener) {
		mListener = listener;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// The listener gets the event first; only when it returns false does normal FrameLayout
		// dispatch to child views run.
		if (mListener != null && mListener.dispatchKeyEvent(event)) {
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (mListener != null && mListener.dispatchTouchEvent(ev)) {
			return true;
		}
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * Existing children are cleared first, so new content replaces the old instead of stacking on
	 * it.
	 */
	public void setContentView(int layoutResID) {
		removeAllViews();
		LayoutInflater.from(getContext()).inflate(layoutResID, this);
	}

	public void setContentView(View view) {
		ViewGroup.LayoutParams params = view.getLayoutParams();
		// A view with no layout params fills the container; a view that already has params keeps
		// them.
		if (params == null) {
			params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT);
		}
		setContentView(view, params);
	}

	public void setContentView(View view, ViewGroup.LayoutParams params) {
		removeAllViews();
		addView(view, params);
	}

	public View getWrappedChild() {
		// Returns null when no content has been set.
		return getChildCount() > 0 ? getChildAt(0) : null;
	}

	public static interface FloatContainerListener {
		public boolean dispatchKeyEvent(KeyEvent event);

		public boolean dispatchTouchEvent(MotionEvent ev);
	}
}
