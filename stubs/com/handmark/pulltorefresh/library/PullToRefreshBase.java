// Stand-in for the PullToRefresh library (not served by any registry): a vertical layout around a scrolling view that starts a refresh when pulled past its start or end; written from this app's callers.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

/**
 * Holds a progress indicator above and below the refreshable view. Pulling down while the view is
 * scrolled to its top (mode PULL_FROM_START or BOTH), or up while it is at its bottom
 * (PULL_FROM_END or BOTH), farther than the pull distance starts a refresh: the indicator at that
 * end shows and the listener's onRefresh is called, with getCurrentMode() telling which end was
 * pulled. onRefreshComplete hides the indicator. Views declared inside this one in a layout are
 * put into the refreshable view.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	public enum Mode {
		DISABLED, PULL_FROM_START, PULL_FROM_END, BOTH
	}

	public interface OnRefreshListener<V extends View> {
		void onRefresh(PullToRefreshBase<V> refreshView);
	}

	private static final int PULL_DISTANCE_DP = 48;

	private T refreshableView;
	private ProgressBar startIndicator;
	private ProgressBar endIndicator;
	private boolean built;

	private Mode mode = Mode.PULL_FROM_START;
	private Mode currentMode = Mode.PULL_FROM_START;
	private OnRefreshListener<T> onRefreshListener;
	private boolean refreshing;

	private int touchSlop;
	private float pullDistance;
	private float downY;
	private boolean pulling;

	public PullToRefreshBase(Context context) {
		super(context);
		init(context);
	}

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		setOrientation(VERTICAL);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		pullDistance = PULL_DISTANCE_DP * context.getResources().getDisplayMetrics().density;

		startIndicator = new ProgressBar(context);
		startIndicator.setVisibility(View.GONE);
		endIndicator = new ProgressBar(context);
		endIndicator.setVisibility(View.GONE);
		refreshableView = createRefreshableView(context);

		LayoutParams indicatorParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		indicatorParams.gravity = Gravity.CENTER_HORIZONTAL;
		addView(startIndicator, indicatorParams);
		addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
		indicatorParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		indicatorParams.gravity = Gravity.CENTER_HORIZONTAL;
		addView(endIndicator, indicatorParams);
		built = true;
	}

	/** Makes the scrolling view this layout wraps. */
	protected abstract T createRefreshableView(Context context);

	public T getRefreshableView() {
		return refreshableView;
	}

	/** Children added after construction (those declared inside this view in a layout) go into the refreshable view. */
	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params) {
		if (!built) {
			super.addView(child, index, params);
		} else {
			((ViewGroup) refreshableView).addView(child, index, params);
		}
	}

	public void setMode(Mode mode) {
		this.mode = mode;
		if (mode == Mode.DISABLED) {
			pulling = false;
		}
	}

	/** The end that was pulled for the refresh in progress (or the last one). */
	public Mode getCurrentMode() {
		return currentMode;
	}

	public void setOnRefreshListener(OnRefreshListener<T> listener) {
		onRefreshListener = listener;
	}

	/**
	 * Starts a refresh as if pulled (from the start unless only the end may be pulled). Does nothing
	 * while a refresh is already in progress, as inside onRefresh.
	 */
	public void setRefreshing() {
		if (refreshing) {
			return;
		}
		startRefresh(mode == Mode.PULL_FROM_END ? Mode.PULL_FROM_END : Mode.PULL_FROM_START);
	}

	/** Ends the refresh in progress and hides its indicator. */
	public void onRefreshComplete() {
		refreshing = false;
		pulling = false;
		startIndicator.setVisibility(View.GONE);
		endIndicator.setVisibility(View.GONE);
	}

	private void startRefresh(Mode from) {
		refreshing = true;
		currentMode = from;
		showIndicator(from);
		if (onRefreshListener != null) {
			onRefreshListener.onRefresh(this);
		}
	}

	private void showIndicator(Mode from) {
		startIndicator.setVisibility(from == Mode.PULL_FROM_START ? View.VISIBLE : View.GONE);
		endIndicator.setVisibility(from == Mode.PULL_FROM_END ? View.VISIBLE : View.GONE);
	}

	private boolean startAllowed() {
		return mode == Mode.PULL_FROM_START || mode == Mode.BOTH;
	}

	private boolean endAllowed() {
		return mode == Mode.PULL_FROM_END || mode == Mode.BOTH;
	}

	/** True when the move is a pull at an end of the view the mode allows; sets currentMode to that end. */
	private boolean checkPullStart(MotionEvent ev) {
		if (mode == Mode.DISABLED || refreshing) {
			return false;
		}
		float dy = ev.getY() - downY;
		if (dy > touchSlop && startAllowed() && !refreshableView.canScrollVertically(-1)) {
			currentMode = Mode.PULL_FROM_START;
			return true;
		}
		if (dy < -touchSlop && endAllowed() && !refreshableView.canScrollVertically(1)) {
			currentMode = Mode.PULL_FROM_END;
			return true;
		}
		return false;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downY = ev.getY();
			pulling = false;
			return false;
		case MotionEvent.ACTION_MOVE:
			if (!pulling) {
				pulling = checkPullStart(ev);
			}
			return pulling;
		default:
			return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downY = ev.getY();
			pulling = false;
			return mode != Mode.DISABLED && !refreshing;
		case MotionEvent.ACTION_MOVE:
			if (!pulling) {
				pulling = checkPullStart(ev);
			}
			if (pulling) {
				// The indicator shows once the pull is long enough to refresh on release.
				if (Math.abs(ev.getY() - downY) >= pullDistance) {
					showIndicator(currentMode);
				} else {
					showIndicator(Mode.DISABLED);
				}
			}
			return true;
		case MotionEvent.ACTION_UP:
			if (pulling) {
				pulling = false;
				if (Math.abs(ev.getY() - downY) >= pullDistance) {
					startRefresh(currentMode);
				} else {
					showIndicator(Mode.DISABLED);
				}
			}
			return true;
		case MotionEvent.ACTION_CANCEL:
			if (pulling) {
				pulling = false;
				showIndicator(Mode.DISABLED);
			}
			return true;
		default:
			return true;
		}
	}
}
