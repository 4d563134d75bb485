// Stand-in for the SlidingMenu library (not served by any registry): a FrameLayout holding a behind (menu) view and a content view above it; written from this app's callers.
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * The behind view fills the width less the behind offset. Showing the menu makes the behind view
 * visible and shifts the content right by the menu width, so the menu shows on the left with the
 * content's left edge (and its shadow) at its right. Showing the content moves it back and hides
 * the behind view. The switch is immediate.
 *
 * Touch mode above: TOUCHMODE_FULLSCREEN (1, what the app sets on its screens) lets a swipe to the
 * right anywhere on the content open the menu; any other mode (the app uses 2 on the map screens,
 * which handle touches themselves) leaves the content's touches alone. While the menu shows, a tap
 * on the visible part of the content shows the content again.
 */
public class SlidingMenu extends FrameLayout {

	public static final int TOUCHMODE_FULLSCREEN = 1;

	private View behindView;
	private View contentView;
	private boolean menuShowing;

	private int touchModeAbove = TOUCHMODE_FULLSCREEN;
	private int behindOffset;
	private int shadowWidth;
	private Drawable shadowDrawable;
	private float fadeDegree;

	private final int touchSlop;
	private float downX;
	private float downY;
	private boolean swiping;

	public SlidingMenu(Context context) {
		this(context, null);
	}

	public SlidingMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		setWillNotDraw(false);
	}

	/** Puts the behind (menu) view under the content, replacing the previous one. */
	public void setMenu(View view) {
		if (behindView != null) {
			removeView(behindView);
		}
		behindView = view;
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		params.rightMargin = behindOffset;
		addView(view, 0, params);
		view.setVisibility(menuShowing ? View.VISIBLE : View.GONE);
	}

	/** Puts the content view above the behind view, replacing the previous one. */
	public void setContent(View view) {
		if (contentView != null) {
			removeView(contentView);
		}
		contentView = view;
		addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		applyState();
	}

	public void showMenu(boolean animate) {
		menuShowing = true;
		applyState();
	}

	public void showContent() {
		menuShowing = false;
		applyState();
	}

	public void toggle() {
		if (menuShowing) {
			showContent();
		} else {
			showMenu(true);
		}
	}

	public boolean isMenuShowing() {
		return menuShowing;
	}

	public void setTouchModeAbove(int mode) {
		touchModeAbove = mode;
	}

	/** The part of the content left in sight while the menu shows. */
	public void setBehindOffsetRes(int resId) {
		behindOffset = getContext().getResources().getDimensionPixelSize(resId);
		if (behindView != null) {
			((LayoutParams) behindView.getLayoutParams()).rightMargin = behindOffset;
			behindView.requestLayout();
		}
		applyState();
	}

	public void setShadowWidthRes(int resId) {
		shadowWidth = getContext().getResources().getDimensionPixelSize(resId);
		invalidate();
	}

	public void setShadowDrawable(int resId) {
		shadowDrawable = getContext().getDrawable(resId);
		invalidate();
	}

	/** Kept only: the switch between menu and content is immediate, so there is nothing to fade. */
	public void setFadeDegree(float degree) {
		fadeDegree = degree;
	}

	private int menuWidth() {
		return Math.max(0, getWidth() - behindOffset);
	}

	private void applyState() {
		if (behindView != null) {
			int visibility = menuShowing ? View.VISIBLE : View.GONE;
			if (behindView.getVisibility() != visibility) {
				behindView.setVisibility(visibility);
			}
		}
		if (contentView != null) {
			contentView.setTranslationX(menuShowing ? menuWidth() : 0);
		}
		invalidate();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// The menu width depends on this view's width, known only now.
		if (contentView != null) {
			contentView.setTranslationX(menuShowing ? menuWidth() : 0);
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (menuShowing && contentView != null && shadowDrawable != null && shadowWidth > 0) {
			int edge = (int) (contentView.getLeft() + contentView.getTranslationX());
			shadowDrawable.setBounds(edge - shadowWidth, 0, edge, getHeight());
			shadowDrawable.draw(canvas);
		}
	}

	private boolean isOnContent(float x) {
		return contentView != null && x >= contentView.getLeft() + contentView.getTranslationX();
	}

	private boolean isSwipeToMenu(MotionEvent ev) {
		float dx = ev.getX() - downX;
		float dy = ev.getY() - downY;
		return dx > touchSlop && dx > Math.abs(dy);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			downY = ev.getY();
			swiping = false;
			// While the menu shows, the content only serves to close it.
			return menuShowing && isOnContent(ev.getX());
		case MotionEvent.ACTION_MOVE:
			if (!menuShowing && touchModeAbove == TOUCHMODE_FULLSCREEN && isSwipeToMenu(ev)) {
				swiping = true;
				return true;
			}
			return false;
		default:
			return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			downY = ev.getY();
			swiping = false;
			return menuShowing || touchModeAbove == TOUCHMODE_FULLSCREEN;
		case MotionEvent.ACTION_MOVE:
			if (!menuShowing && !swiping && touchModeAbove == TOUCHMODE_FULLSCREEN) {
				swiping = isSwipeToMenu(ev);
			}
			return true;
		case MotionEvent.ACTION_UP:
			if (menuShowing) {
				if (isOnContent(ev.getX())) {
					showContent();
				}
			} else if (swiping) {
				showMenu(true);
			}
			swiping = false;
			return true;
		case MotionEvent.ACTION_CANCEL:
			swiping = false;
			return true;
		default:
			return true;
		}
	}
}
