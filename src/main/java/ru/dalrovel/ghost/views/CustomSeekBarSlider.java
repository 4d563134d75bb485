package ru.dalrovel.ghost.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The knob of CustomSeekBar. CustomSeekBar moves it by its left margin and listens to its touches;
 * the knob itself only draws a filled circle in the middle of its bounds, as large as they allow.
 */
public class CustomSeekBarSlider extends View {
    private Paint paint;

    public CustomSeekBarSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint();
        paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.rgb(77, 77, 77));
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth() - getPaddingLeft() - getPaddingRight();
        float h = getHeight() - getPaddingTop() - getPaddingBottom();
        float radius = Math.min(w, h) * 0.5f;
        if (radius <= 0)
            return;
        canvas.drawCircle(getPaddingLeft() + w * 0.5f, getPaddingTop() + h * 0.5f, radius, paint);
    }
}
