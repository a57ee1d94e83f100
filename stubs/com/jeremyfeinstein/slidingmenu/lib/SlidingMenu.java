// Stand-in for SlidingMenu (com.jeremyfeinstein.slidingmenu.lib): the content with a menu view over
// its left part, shown (VISIBLE) or hidden (GONE) by toggle, showContent or a horizontal swipe.
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

	public static final int TOUCHMODE_MARGIN = 0;
	public static final int TOUCHMODE_FULLSCREEN = 1;

	/**
	 * Width of the left edge where a swipe may start in TOUCHMODE_MARGIN.
	 */
	private static final int MARGIN_DP = 48;

	private View mContent;
	private View mMenu;
	private final View mShadow;
	private int mBehindWidth;
	private int mShadowWidth;
	private int mTouchMode = TOUCHMODE_MARGIN;
	private float mBehindScrollScale;
	private float mFadeDegree;
	private float mDownX;
	private float mDownY;
	private boolean mCanSwipe;

	public SlidingMenu(Context context) {
		super(context);
		mShadow = new View(context);
		mShadow.setVisibility(GONE);
		addView(mShadow);
	}

	/**
	 * Puts the content under the menu, replacing the previous one.
	 */
	public void setContent(View content, ViewGroup.LayoutParams params) {
		if (mContent != null) removeView(mContent);
		mContent = content;
		addView(content, 0, params);
	}

	/**
	 * Puts the menu over the left part of the content, closed.
	 */
	public void setMenu(View menu) {
		if (mMenu != null) removeView(mMenu);
		mMenu = menu;
		menu.setClickable(true);
		addView(menu);
		arrange();
		show(false);
	}

	public void setBehindWidthRes(int resId) {
		mBehindWidth = getResources().getDimensionPixelSize(resId);
		arrange();
	}

	public void setShadowWidthRes(int resId) {
		mShadowWidth = getResources().getDimensionPixelSize(resId);
		arrange();
	}

	public void setShadowDrawable(int resId) {
		mShadow.setBackgroundResource(resId);
	}

	public void setBehindScrollScale(float scale) {
		mBehindScrollScale = scale;
	}

	public void setFadeDegree(float degree) {
		mFadeDegree = degree;
	}

	public void setTouchModeAbove(int mode) {
		mTouchMode = mode;
	}

	public void toggle() {
		show(!isOpen());
	}

	public void showContent() {
		show(false);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return swipe(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		swipe(ev);
		return true;
	}

	private boolean isOpen() {
		return mMenu != null && mMenu.getVisibility() == VISIBLE;
	}

	private void show(boolean open) {
		if (mMenu == null) return;
		mMenu.setVisibility(open ? VISIBLE : GONE);
		mShadow.setVisibility(open ? VISIBLE : GONE);
	}

	private void arrange() {
		if (mMenu != null) mMenu.setLayoutParams(new LayoutParams(mBehindWidth, LayoutParams.MATCH_PARENT));
		LayoutParams params = new LayoutParams(mShadowWidth, LayoutParams.MATCH_PARENT);
		params.leftMargin = mBehindWidth;
		mShadow.setLayoutParams(params);
	}

	/**
	 * Follows a gesture: true once it is a horizontal swipe that opens (rightward) or closes
	 * (leftward) the menu. It toggles the menu when the swipe passes a third of the menu width or
	 * ends as a fling.
	 */
	private boolean swipe(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			mDownX = ev.getX();
			mDownY = ev.getY();
			mCanSwipe = mMenu != null && (isOpen() || mTouchMode == TOUCHMODE_FULLSCREEN
					|| mDownX < MARGIN_DP * getResources().getDisplayMetrics().density);
			return false;
		}
		float dx = ev.getX() - mDownX;
		if (!mCanSwipe || Math.abs(dx) < Math.abs(ev.getY() - mDownY)) return false;
		float distance = isOpen() ? -dx : dx;
		ViewConfiguration config = ViewConfiguration.get(getContext());
		if (distance <= config.getScaledTouchSlop()) return false;
		if (distance > mBehindWidth / 3 || ev.getAction() == MotionEvent.ACTION_UP
				&& distance * 1000 / (ev.getEventTime() - ev.getDownTime()) > config.getScaledMinimumFlingVelocity()) {
			mCanSwipe = false;
			toggle();
		}
		return true;
	}
}
