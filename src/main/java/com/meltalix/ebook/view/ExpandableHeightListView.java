package com.meltalix.ebook.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

/**
 * ListView that is as tall as all its rows, so it can sit inside a ScrollView.
 */
public class ExpandableHeightListView extends ListView {

	public ExpandableHeightListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec,
				View.MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, View.MeasureSpec.AT_MOST));
		// Storing the measured height keeps later layouts at full height.
		getLayoutParams().height = getMeasuredHeight();
	}
}
