/*
 * The drawer lies over three quarters of the width and shows at once; call
 * setLeftBehindContentView before the other methods.
 */
package com.navdrawer;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Stand-in for the SimpleSideDrawer library, which no registry serves: a left drawer laid over
 * the activity's content, shown and hidden by toggleLeftDrawer.
 */
public class SimpleSideDrawer {

	private final Activity mActivity;
	private View mLeftBehindView;

	public SimpleSideDrawer(Activity activity) {
		mActivity = activity;
	}

	public void setLeftBehindContentView(int layoutId) {
		FrameLayout content = (FrameLayout) mActivity.findViewById(android.R.id.content);
		mLeftBehindView = LayoutInflater.from(mActivity).inflate(layoutId, content, false);
		int width = mActivity.getResources().getDisplayMetrics().widthPixels * 3 / 4;
		content.addView(mLeftBehindView, new FrameLayout.LayoutParams(width,
				ViewGroup.LayoutParams.MATCH_PARENT, Gravity.LEFT));
		mLeftBehindView.setVisibility(View.GONE);
	}

	public View getLeftBehindView() {
		return mLeftBehindView;
	}

	public void toggleLeftDrawer() {
		mLeftBehindView.setVisibility(isClosed() ? View.VISIBLE : View.GONE);
	}

	public boolean isClosed() {
		return mLeftBehindView.getVisibility() != View.VISIBLE;
	}
}
