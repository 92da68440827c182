/*
 * Only a cached TextView is reused; each text comes from the item's toString.
 */
package kankan.wheel.widget.adapters;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Stand-in for the kankan android-wheel library's ArrayWheelAdapter: one TextView per item of
 * an array, shaped by configureTextView.
 */
public class ArrayWheelAdapter<T> {

	private final Context mContext;
	private final T[] mItems;

	public ArrayWheelAdapter(Context context, T[] items) {
		mContext = context;
		mItems = items;
	}

	public int getItemsCount() {
		return mItems.length;
	}

	public View getItem(int index, View cachedView, ViewGroup parent) {
		TextView view = cachedView instanceof TextView ? (TextView) cachedView : new TextView(mContext);
		view.setText(mItems[index].toString());
		configureTextView(view);
		return view;
	}

	protected void configureTextView(TextView view) {
		view.setGravity(Gravity.CENTER);
		view.setTextSize(24);
	}
}
