// Stand-in for the customprogressbar library's CircleProgressBar (not served by any registry): a ring with an arc drawn clockwise from the top for progress/max; written from this app's callers.
package com.mrn.customprogressbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class CircleProgressBar extends View {

	private static final int STROKE_WIDTH_DP = 4;
	private static final int RING_COLOR = 0x33FFFFFF;
	private static final int PROGRESS_COLOR = 0xFFFFFFFF;

	private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF oval = new RectF();
	private float progress;
	private int max = 100;

	public CircleProgressBar(Context context) {
		this(context, null);
	}

	public CircleProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		float strokeWidth = STROKE_WIDTH_DP * context.getResources().getDisplayMetrics().density;
		ringPaint.setStyle(Paint.Style.STROKE);
		ringPaint.setStrokeWidth(strokeWidth);
		ringPaint.setColor(RING_COLOR);
		progressPaint.setStyle(Paint.Style.STROKE);
		progressPaint.setStrokeWidth(strokeWidth);
		progressPaint.setStrokeCap(Paint.Cap.ROUND);
		progressPaint.setColor(PROGRESS_COLOR);
	}

	public void setProgress(float progress) {
		this.progress = progress;
		invalidate();
	}

	public void setMax(int max) {
		this.max = max;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float inset = ringPaint.getStrokeWidth() / 2;
		float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
				getHeight() - getPaddingTop() - getPaddingBottom()) - 2 * inset;
		if (size <= 0) {
			return;
		}
		float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - size) / 2;
		float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - size) / 2;
		oval.set(left, top, left + size, top + size);
		canvas.drawOval(oval, ringPaint);
		if (max > 0 && progress > 0) {
			float sweep = 360f * Math.min(progress, max) / max;
			canvas.drawArc(oval, -90f, sweep, false, progressPaint);
		}
	}
}
