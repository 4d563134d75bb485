// Stand-in for the InstaDotView page indicator library (not served by any registry): a row of dots, one per page, the current page's dot highlighted; written from this app's callers.
package com.hrskrs.instadotlib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class InstaDotView extends View {

	private static final int DOT_SIZE_DP = 8;
	private static final int DOT_GAP_DP = 8;
	private static final int ACTIVE_COLOR = 0xFFFFFFFF;
	private static final int INACTIVE_COLOR = 0x80FFFFFF;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float dotSize;
	private final float dotGap;
	private int noOfPages;
	private int activePage;

	public InstaDotView(Context context) {
		this(context, null);
	}

	public InstaDotView(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = context.getResources().getDisplayMetrics().density;
		dotSize = DOT_SIZE_DP * density;
		dotGap = DOT_GAP_DP * density;
	}

	public void setNoOfPages(int noOfPages) {
		this.noOfPages = noOfPages;
		if (activePage >= noOfPages) {
			activePage = 0;
		}
		requestLayout();
		invalidate();
	}

	/** Highlights the dot of the given page. */
	public void onPageChange(int position) {
		activePage = position;
		invalidate();
	}

	private float rowWidth() {
		return noOfPages > 0 ? noOfPages * dotSize + (noOfPages - 1) * dotGap : 0;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = (int) Math.ceil(rowWidth()) + getPaddingLeft() + getPaddingRight();
		int height = (int) Math.ceil(dotSize) + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float radius = dotSize / 2;
		float x = (getWidth() - rowWidth()) / 2 + radius;
		float y = getHeight() / 2f;
		for (int i = 0; i < noOfPages; i++) {
			paint.setColor(i == activePage ? ACTIVE_COLOR : INACTIVE_COLOR);
			canvas.drawCircle(x, y, radius, paint);
			x += dotSize + dotGap;
		}
	}
}
