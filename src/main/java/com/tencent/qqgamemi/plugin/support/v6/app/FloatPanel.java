/*
 * A panel drawn in its own system-alert window over other apps, with an activity-like lifecycle.
 * FloatViewManager drives it through the dispatch methods and receives reports of create, start,
 * hide and finish. Each step is moved onto the main thread, and subclass hooks must call super or
 * a RuntimeException follows. show() adds the FloatViewContainer to the window manager the first
 * time and afterwards only toggles its visibility; finish() removes it and hands the result code
 * and data back to the manager.
 */
package com.tencent.qqgamemi.plugin.support.v6.app;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

public class FloatPanel implements KeyEvent.Callback, FloatViewContainer.FloatContainerListener {

	/**
	 * Same values as the platform's activity result codes; the result stays canceled until
	 * setResult is called.
	 */
	public static final int RESULT_CANCELED = 0;

	public static final int RESULT_OK = -1;

	private Context mContext;

	private Handler mUIHandler;

	private FloatViewIntent mIntent;

	/**
	 * Root view added to the window manager; all content goes inside it, and it forwards key and
	 * touch events back to this panel.
	 */
	FloatViewContainer mViewContainer;

	private LayoutInflater mLayoutInflater;

	private FloatViewManager mPluginViewManager;

	private OnKeyListener mOnKeyListener;

	/**
	 * Reused for the whole life of the panel and passed to the window manager only in addView, so
	 * changes made after the panel is attached are not pushed to the window here.
	 */
	private final WindowManager.LayoutParams mWindowAttributes = new WindowManager.LayoutParams();

	WindowManager mWindowManager;

	private Intent mResultData;

	private int mResultCode = RESULT_CANCELED;

	private boolean mFinished;

	private boolean mCreated;

	private boolean mShowing;

	private boolean mAttached;

	/**
	 * Cleared before each lifecycle hook and set by the base hook, so checkSuperMethodCalled can
	 * tell whether an override called super.
	 */
	private volatile boolean mCalled;

	/**
	 * Screen size is measured once in the constructor and not refreshed afterwards.
	 */
	int mScreenWidth;

	int mScreenHeight;

	private DisplayMetrics mDisplayMetrics;

	public FloatPanel(Context context) {
		mContext = context;
		// Bound to the main Looper so runOnUIThread can post lifecycle work there from any thread.
		mUIHandler = new Handler(Looper.getMainLooper());
		mViewContainer = new FloatViewContainer(context);
		mViewContainer.setFloatContainerListener(this);
		mPluginViewManager = FloatViewManager.getDefaultViewManager();
		mWindowManager = (WindowManager) context.getApplicationContext().getSystemService(
				Context.WINDOW_SERVICE);
		mDisplayMetrics = new DisplayMetrics();
		mWindowManager.getDefaultDisplay().getMetrics(mDisplayMetrics);
		mScreenWidth = mDisplayMetrics.widthPixels;
		mScreenHeight = mDisplayMetrics.heightPixels;
		initAttributes();
	}

	private void initAttributes() {
		WindowManager.LayoutParams attributes = mWindowAttributes;
		attributes.x = 0;
		attributes.y = 0;
		attributes.format = PixelFormat.RGBA_8888;
		attributes.gravity = Gravity.LEFT | Gravity.TOP;
		// A system-alert window draws over other apps; SOFT_INPUT_ADJUST_RESIZE resizes the window
		// when a soft keyboard appears.
		attributes.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
		attributes.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
				| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
	}

	public FloatViewIntent getIntent() {
		return mIntent;
	}

	public void setIntent(FloatViewIntent newIntent) {
		mIntent = newIntent;
	}

	/**
	 * mCreated is checked here and again inside mCreateAction because, off the main thread, two
	 * posts can be queued before either runs; the inner check limits onCreate to one call.
	 */
	void dispatchOnCreate() {
		if (!mCreated) {
			runOnUIThread(mCreateAction);
		}
	}

	void dispatchOnStart() {
		runOnUIThread(mStartAction);
	}

	void dispatchOnStop() {
		runOnUIThread(mStopAction);
	}

	void dispatchOnNewIntent(final FloatViewIntent intent) {
		runOnUIThread(new Runnable() {
			public void run() {
				onNewIntent(intent);
			}
		});
	}

	protected void onCreate() {
		mCalled = true;
	}

	protected void onStart() {
		mCalled = true;
	}

	protected void onStop() {
		mCalled = true;
	}

	protected void onDestroy() {
		mCalled = true;
	}

	protected void onNewIntent(FloatViewIntent intent) {

	}

	protected void onFloatPanelResult(int requestCode, int resultCode, Intent data) {

	}

	void dispatchPanelResult(final int requestCode, final int resultCode, final Intent data) {
		runOnUIThread(new Runnable() {
			public void run() {
				onFloatPanelResult(requestCode, resultCode, data);
			}
		});
	}

	public void startFloatPanel(FloatViewIntent intent) {
		mPluginViewManager.startFloatPanel(this, intent);
	}

	public void startFloatPanelForResult(FloatViewIntent intent, int requestCode) {
		mPluginViewManager.startFloatPanelForResult(this, intent, requestCode);
	}

	public void show() {
		runOnUIThread(mShowAction);
	}

	private Runnable mShowAction = new Runnable() {
		@Override
		public void run() {
			showInner();
		}
	};

	/**
	 * Three cases. If the panel is already showing, the container is only made visible again. If
	 * it is hidden but attached, start is reported and it becomes visible without being re-added.
	 * If it is not attached, create is reported when still uncreated, start is reported, and the
	 * container is added with the current attributes.
	 */
	private void showInner() {
		if (mViewContainer != null) {
			if (mShowing) {
				mViewContainer.setVisibility(View.VISIBLE);
			} else {
				if (!mCreated) {
					mPluginViewManager.reportPanelCreate(this);
				}
				mPluginViewManager.reportPanelStart(this);
				if (!mAttached) {
					mWindowManager.addView(mViewContainer, getAttributes());
					mShowing = true;
					mAttached = true;
				} else {
					mShowing = true;
				}

				mViewContainer.setVisibility(View.VISIBLE);
			}
		}
	}

	public View getViewContainer() {
		return mViewContainer;
	}

	private Runnable mCreateAction = new Runnable() {

		@Override
		public void run() {
			if (!mCreated) {
				// Reset first so that a subclass onCreate which skips super leaves it false and
				// checkSuperMethodCalled throws.
				mCalled = false;
				onCreate();
				checkSuperMethodCalled("onCreate()");
				mCreated = true;
			}
		}
	};

	private Runnable mStartAction = new Runnable() {

		@Override
		public void run() {
			mCalled = false;
			onStart();
			checkSuperMethodCalled("onStart()");
		}
	};

	private Runnable mStopAction = new Runnable() {

		@Override
		public void run() {
			mCalled = false;
			onStop();
			checkSuperMethodCalled("onStop()");
		}
	};

	/**
	 * Unlike create, destroy has no guard, so each dispatch runs onDestroy again.
	 */
	void dispatchOnDestroy() {
		runOnUIThread(mDestroyAction);
	}

	private Runnable mDestroyAction = new Runnable() {

		@Override
		public void run() {
			destroyInner();
		}
	};

	private void destroyInner() {
		mCalled = false;
		onDestroy();
		checkSuperMethodCalled("onDestroy()");
	}

	public void finish() {
		runOnUIThread(mFinishAction);
	}

	private Runnable mFinishAction = new Runnable() {
		@Override
		public void run() {
			finishInner();
		}
	};

	/**
	 * A panel that is not attached is left alone and nothing is reported, so calling finish()
	 * twice reports only once.
	 */
	private void finishInner() {
		// An attached panel is removed, hidden or not.
		if (mViewContainer != null && mAttached) {
			// The finally block reports the finish and clears the flags even if removeView throws;
			// mFinished is set only when removal succeeds.
			try {
				mWindowManager.removeView(mViewContainer);
				mFinished = true;
			} finally {
				mPluginViewManager.reportPanelFinish(this, mResultCode, mResultData);
				mShowing = false;
				mAttached = false;
			}
		}
	}

	public void hide() {
		hide(true);
	}

	/**
	 * manual is passed on to reportPanelHide; the public hide() passes true.
	 */
	void hide(final boolean manual) {
		runOnUIThread(new Runnable() {

			@Override
			public void run() {
				// mShowing is cleared even when the container is already gone, but the hide report
				// goes out only on the change to GONE, so repeated hides report once.
				mShowing = false;
				if (mViewContainer != null && mViewContainer.getVisibility() != View.GONE) {
					mViewContainer.setVisibility(View.GONE);
					mPluginViewManager.reportPanelHide(FloatPanel.this, manual);
				}
			}
		});
	}

	public View findViewById(int id) {
		return mViewContainer.findViewById(id);
	}

	public void setContentView(int layoutResID) {
		mViewContainer.setContentView(layoutResID);
		onContentChange();
	}

	public void setContentView(View view) {
		mViewContainer.setContentView(view);
		onContentChange();
	}

	public void setContentView(View view, ViewGroup.LayoutParams params) {
		mViewContainer.setContentView(view, params);
		onContentChange();
	}

	protected void setBackgroundResource(int resid) {
		mViewContainer.setBackgroundResource(resid);
	}

	protected void setBackground(Drawable background) {
		mViewContainer.setBackgroundDrawable(background);
	}

	protected void onContentChange() {

	}

	/**
	 * The panel's OnKeyListener sees each key first; if it does not consume the key,
	 * KeyEvent.dispatch calls this panel's onKeyDown and onKeyUp, using the container's dispatcher
	 * state for tracking.
	 */
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (mOnKeyListener != null && mOnKeyListener.onKey(event.getKeyCode(), event)) {
			return true;
		}
		return event.dispatch(
				this,
				mViewContainer != null ? mViewContainer.getKeyDispatcherState() : null,
				this);
	}

	/**
	 * Touches go to onTouchEvent, which returns false by default, so FloatViewContainer then
	 * passes them on to its child views.
	 */
	public boolean dispatchTouchEvent(MotionEvent ev) {
		return onTouchEvent(ev);
	}

	public boolean onTouchEvent(MotionEvent event) {
		return false;
	}

	public void setOnKeyListener(OnKeyListener onKeyListener) {
		mOnKeyListener = onKeyListener;
	}

	public LayoutInflater getLayoutInflater() {
		if (mLayoutInflater == null) {
			mLayoutInflater = LayoutInflater.from(mContext);
		}
		return mLayoutInflater;
	}

	protected Context getContext() {
		return mContext;
	}

	public void setAttributes(WindowManager.LayoutParams a) {
		mWindowAttributes.copyFrom(a);
	}

	public final WindowManager.LayoutParams getAttributes() {
		return mWindowAttributes;
	}

	/**
	 * Calling startTracking and returning true on back-key down lets the matching key-up be
	 * treated as a back press.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			event.startTracking();
			return true;
		}
		return false;
	}

	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		return false;
	}

	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// A back press fires only for a tracked, uncanceled back key-up, so an up without its
		// down, or a canceled one, is ignored.
		if (keyCode != KeyEvent.KEYCODE_BACK || !event.isTracking() || event.isCanceled()) {
			return false;
		}
		onBackPressed();
		return true;
	}

	public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
		return false;
	}

	/**
	 * By default a back press finishes the panel, which removes its window and reports the result.
	 */
	public void onBackPressed() {
		finish();
	}

	public boolean isFinishing() {
		return mFinished;
	}

	public static interface OnKeyListener {

		public boolean onKey(int keyCode, KeyEvent event);
	}

	public WindowManager getWindowManager() {
		return mWindowManager;
	}

	/**
	 * {@hide}
	 */
	public boolean isManualManage() {
		return false;
	}

	/**
	 * This overload also clears any data set earlier; the stored result is handed over only when
	 * finishInner reports the finish.
	 */
	public final void setResult(int resultCode) {
		synchronized (this) {
			mResultCode = resultCode;
			mResultData = null;
		}
	}

	public final void setResult(int resultCode, Intent data) {
		synchronized (this) {
			mResultCode = resultCode;
			mResultData = data;
		}
	}

	/**
	 * Runs the action at once on the main thread and posts it otherwise, so a call from a
	 * background thread returns before the work is done; a null action is ignored.
	 */
	private void runOnUIThread(Runnable action) {
		if (action != null) {
			if (Looper.myLooper() == Looper.getMainLooper()) {
				action.run();
			} else {
				mUIHandler.post(action);
			}
		}
	}

	/**
	 * Throws when the hook just run never reached the base method that sets mCalled.
	 */
	private void checkSuperMethodCalled(String method) {
		if (!mCalled) {
			throw new RuntimeException("FloatPanel " + getClass().getName()
					+ " did not call through to super." + method);
		}
	}
}
