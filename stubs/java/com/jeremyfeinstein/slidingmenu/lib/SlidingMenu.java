// Stand-in for the SlidingMenu library's side menu (not served by any registry reached here):
// a small working overlay that shows the menu view on the mode's side, with only the members
// the app calls.
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

public class SlidingMenu extends FrameLayout {

	public static final int LEFT = 0;
	public static final int RIGHT = 1;
	public static final int TOUCHMODE_MARGIN = 0;
	public static final int TOUCHMODE_FULLSCREEN = 1;

	private final LinearLayout panel;
	private final View shadow;
	private final FrameLayout behind;
	private int mode = LEFT;
	private int behindWidth = -1;
	private int behindOffset = 0;
	private float fadeDegree = 0.33f;

	public SlidingMenu(Context context) {
		super(context);
		panel = new LinearLayout(context);
		shadow = new View(context);
		behind = new FrameLayout(context);
		behind.setBackgroundColor(Color.WHITE);
		behind.setClickable(true);
		addView(panel);
		setVisibility(GONE);
		// A tap on the dimmed content beside the menu closes it.
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showContent();
			}
		});
		layoutPanel();
	}

	/** The view shown in the menu. */
	public void setMenu(View v) {
		behind.removeAllViews();
		behind.addView(v, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setMode(int mode) {
		this.mode = mode;
		layoutPanel();
	}

	public void setBehindWidth(int width) {
		behindWidth = width;
		layoutPanel();
	}

	public void setBehindOffsetRes(int resId) {
		behindOffset = getResources().getDimensionPixelSize(resId);
		layoutPanel();
	}

	public void setShadowWidthRes(int resId) {
		shadow.setLayoutParams(new LinearLayout.LayoutParams(
				getResources().getDimensionPixelSize(resId), LayoutParams.MATCH_PARENT));
	}

	public void setShadowDrawable(int resId) {
		shadow.setBackgroundResource(resId);
	}

	public void setFadeDegree(float degree) {
		fadeDegree = degree;
	}

	/**
	 * Ignored here; the library uses this threshold for the margin touch mode.
	 */
	public void setTouchmodeMarginThreshold(int threshold) {
	}

	/**
	 * Ignored, so no swipe opens the menu; in the library this mode picks where a swipe does.
	 */
	public void setTouchModeAbove(int mode) {
	}

	public boolean isMenuShowing() {
		return getVisibility() == VISIBLE;
	}

	public void showMenu() {
		setBackgroundColor(Color.argb((int) (fadeDegree * 160), 0, 0, 0));
		setVisibility(VISIBLE);
		bringToFront();
	}

	/** The menu on the right-hand side; this stand-in has one menu, placed by the mode. */
	public void showSecondaryMenu() {
		showMenu();
	}

	public void showContent() {
		setVisibility(GONE);
	}

	public void toggle() {
		if (isMenuShowing())
			showContent();
		else
			showMenu();
	}

	private void layoutPanel() {
		int width = behindWidth > 0 ? behindWidth
				: getResources().getDisplayMetrics().widthPixels - behindOffset;
		panel.removeAllViews();
		if (mode == RIGHT) {
			panel.addView(shadow);
			panel.addView(behind, new LinearLayout.LayoutParams(width, LayoutParams.MATCH_PARENT));
		} else {
			panel.addView(behind, new LinearLayout.LayoutParams(width, LayoutParams.MATCH_PARENT));
			panel.addView(shadow);
		}
		panel.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT,
				mode == RIGHT ? Gravity.RIGHT : Gravity.LEFT));
	}
}
