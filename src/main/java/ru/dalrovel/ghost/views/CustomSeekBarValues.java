/*
 * Draws a row of text labels across the view's inner width and records each label's left x as a
 * snap point for the seek bar. The gap between labels is computed once, at the first layout after
 * labels exist, from the width left after measuring every label. Points are rebuilt only on
 * layouts that change the bounds. setValues must be called before that layout, since it creates
 * the point list.
 */
package ru.dalrovel.ghost.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.ArrayList;

public class CustomSeekBarValues extends TextView {
    private int textX;
    private int textY;

    private ArrayList<String> values = null;
    private ArrayList<Integer> valuesPoints = null;
    /**
     * -1 means the gap is not computed yet; once set, later layouts keep it.
     */
    private int spacing = -1;
    private Paint paint;

    public CustomSeekBarValues(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint();
        paint.setFlags(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
        paint.setColor(Color.rgb(77, 77, 77));
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        paint.setTextSize(this.getTextSize());
        paint.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/Roboto-Light.ttf"));
        paint.setTextAlign(Paint.Align.LEFT);
    }

    public ArrayList<Integer> getValuesPoints() {
        return valuesPoints;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float xShift = 0;
        if (spacing == -1)
            return;
        if (values == null)
            return;
        if (values.size() <= 0)
            return;
        for (int i = 0; i < values.size(); i++) {
            // Each label starts after the widths of all earlier labels plus i gaps, the same
            // formula used for the points, so text and snap points line up. The baseline centres
            // the ascent-to-descent box vertically.
            textX = (int) (getPaddingLeft() + xShift + spacing * i);
            textY = (int) ((getHeight() - paint.descent() - paint.ascent()) * 0.5f);
            xShift += paint.measureText(values.get(i));
            canvas.drawText(values.get(i), textX, textY, paint);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        float xShift = 0;
        if (spacing == -1) {
            if (values == null)
                return;
            if (values.size() <= 0)
                return;
            float labelsWidth = 0;
            for (int i = 0; i < values.size(); i++) {
                labelsWidth += paint.measureText(values.get(i));
            }
            // Free width left after all labels, split evenly between them; a single label keeps it
            // all.
            spacing = ((int) (this.getWidth() - this.getPaddingLeft() - this.getPaddingRight() - labelsWidth)) / Math.max(1, values.size() - 1);
        }
        if (spacing == -1)
            return;
        if (values == null)
            return;
        if (values.size() <= 0)
            return;
        // Example: width 300 with no padding and labels 40, 50 and 30 px wide give spacing (300 -
        // 120) / 2 = 90 and points 0, 130, 270, so the last label ends at the right edge.
        if (changed) {
            valuesPoints.clear();
            for (int i = 0; i < values.size(); i++) {
                textX = (int) (getPaddingLeft() + xShift + spacing * i);
                textY = (int) ((getHeight() - paint.descent() - paint.ascent()) * 0.5f);
                valuesPoints.add((int) (getPaddingLeft() + xShift + spacing * i));
                xShift += paint.measureText(values.get(i));
            }
        }
    }

    public void setValues(ArrayList<String> values) {
        this.values = values;
        valuesPoints = new ArrayList<Integer>();
    }
}
