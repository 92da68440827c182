package com.bellero.new_sport.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves the data pages of the workout screens. The pages are the views handed to setViews, in
 * that order.
 */
public class MyPagerAdapter extends PagerAdapter {

	private List<View> mListViews = new ArrayList<View>();

	public void setViews(List<View> views) {
		mListViews = views;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mListViews.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		container.addView(mListViews.get(position), 0);
		return mListViews.get(position);
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView(mListViews.get(position));
	}
}
