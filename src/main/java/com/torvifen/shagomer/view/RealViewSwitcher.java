/*
 * Horizontal pager that shows one child per full-width page. onMeasure sizes every child exactly
 * to the switcher, onLayout places child i at i times the width, and the scroll offset picks the
 * page shown. A tap-and-release whose horizontal travel exceeds the threshold moves one page
 * toward the swipe and tells the listener.
 */
package com.torvifen.shagomer.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ViewGroup;

/**
 * Horizontal pager: children side by side, one page per child, a swipe moves one page.
 */
public class RealViewSwitcher extends ViewGroup {
	private static final String TAG = "RealViewSwitcher";
	/**
	 * Travel in pixels between finger down and up; shorter moves leave the page unchanged.
	 */
	private static final int SWIPE_THRESHOLD = 50;

	public static interface OnScreenSwitchListener {
		void onScreenSwitched(int screen);
	}

	private int mCurrentScreen = 0;
	private float mDownX;
	private OnScreenSwitchListener mOnScreenSwitchListener;

	public RealViewSwitcher(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnScreenSwitchListener(OnScreenSwitchListener onScreenSwitchListener) {
		mOnScreenSwitchListener = onScreenSwitchListener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Each child gets an EXACTLY spec of the switcher's own measured size, so every page fills
		// the view.
		int width = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
		int height = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++)
			getChildAt(i).measure(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		for (int i = 0; i < getChildCount(); i++)
			getChildAt(i).layout(i * width, 0, (i + 1) * width, b - t);
		// Re-applies the page offset after every layout, so a width change keeps the same page in
		// view.
		scrollTo(mCurrentScreen * width, 0);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = event.getX();
			return true;
		case MotionEvent.ACTION_UP:
			float delta = event.getX() - mDownX;
			// A negative delta means the finger moved left, which shows the next page; the bounds
			// checks stop at the first and last child, e.g. with 3 children a left swipe on page 2
			// does nothing.
			if (delta < -SWIPE_THRESHOLD && mCurrentScreen < getChildCount() - 1)
				snapToScreen(mCurrentScreen + 1);
			else if (delta > SWIPE_THRESHOLD && mCurrentScreen > 0)
				snapToScreen(mCurrentScreen - 1);
			return true;
		}
		return true;
	}

	private void snapToScreen(int screen) {
		Log.v(TAG, "switch to screen " + screen);
		mCurrentScreen = screen;
		// scrollTo jumps without animation, and the listener is called after the page changes.
		scrollTo(screen * getWidth(), 0);
		if (mOnScreenSwitchListener != null)
			mOnScreenSwitchListener.onScreenSwitched(screen);
	}
}
