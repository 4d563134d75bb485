/*
 * An EditText that draws gray line segments from underlinePoints over its own content and, while
 * empty, draws its tag text in gray as a hint. A single Paint is set up once with the Roboto Light
 * font and the text size, and onDraw restyles it for the lines and then for the hint.
 */
package ru.dalrovel.ghost.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

public class UnderlineEditText extends EditText {

    private final int segmentLength = 4;
    private final int origin = 0;

    private Paint paint;
    /**
     * Groups of four floats, x1, y1, x2, y2, one group per segment; the length must be a multiple
     * of 4.
     */
    private float[] underlinePoints;
    private String hintText;
    private float textPaddingLeft;
    private float textY;
    private float density;

    public UnderlineEditText(Context context, AttributeSet attrs) {
        super(context, attrs);

        paint = new Paint();
        paint.setFlags(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
        paint.setTextSize(this.getTextSize());
        // The font is loaded from the app's assets, so the file must exist there or construction
        // fails.
        paint.setTypeface(Typeface.createFromAsset(this.getContext().getAssets(), "fonts/Roboto-Light.ttf"));
        paint.setTextAlign(Paint.Align.LEFT);
        density = getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (underlinePoints != null) {
            paint.setStrokeWidth(1.f);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.rgb(179, 179, 179));
            // The same Paint draws lines and text, so anti-aliasing is turned off here for the
            // 1-pixel line and back on below for the hint.
            paint.setAntiAlias(false);
            for (int i = 0; i < underlinePoints.length; i += segmentLength) {
                // The x values are shifted by the scroll offset so the lines stay under the text
                // when the field scrolls horizontally.
                canvas.drawLine(getScrollX() + underlinePoints[i], underlinePoints[i + 1],
                        getScrollX() + underlinePoints[i + 2], underlinePoints[i + 3],
                        paint);
            }
        }

        // Draws the tag text as a hint while the field is empty
        if (getTag() != null &&
                getTag().toString().length() > 0 &&
                getText().length() == 0) {
            hintText = getTag().toString();

            paint.setColor(Color.rgb(179, 179, 179));
            paint.setStyle(Paint.Style.FILL);
            paint.setAntiAlias(true);
            textPaddingLeft = getPaddingLeft();
            // Centers the text vertically: ascent is negative, so this puts the baseline at half
            // the height plus half the text's visual height. Example: height 40, ascent -15,
            // descent 4 gives (40 - 4 + 15) * 0.5 = 25.5.
            textY = (getHeight() - paint.descent() - paint.ascent()) * 0.5f;
            canvas.drawText(hintText,
                    textPaddingLeft,
                    textY,
                    paint);
        }
    }

}
