/*
 * A horizontal selector over a fixed list of string labels. The slider view and the active line
 * move by changing the slider's left margin and the line's width, and every final position snaps
 * to the x of the nearest label as measured by CustomSeekBarValues. A touch on the slider drags it
 * freely, and a touch elsewhere jumps to the tapped x. On release the position snaps, and the
 * label at that point becomes the current value, reported to the listener. setValues must run
 * before layout so the label points get measured; a value set earlier is only stored, and onLayout
 * applies it once the size is known.
 */
package ru.dalrovel.ghost.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import java.util.ArrayList;

import ru.tecel.fancontrol.R;

public class CustomSeekBar extends RelativeLayout implements OnTouchListener {

    private CustomSeekBarSlider slider;
    private View activeLine;
    private View inactiveLine;
    private CustomSeekBarValues valuesView;
    private ArrayList<String> values;
    /**
     * Slider left offset in pixels inside this view; after any snap it equals one entry of the
     * label points.
     */
    private int position;
    private int selectedIndex;
    private String currentValue;
    private CustomSeekBarListener listener;
    private Paint paint;
    private RelativeLayout container;
    /**
     * Only a down event on the slider itself sets this. touchStartX is the raw screen x at that
     * down, and dragOffset is the distance moved since; the offset is added to position only on
     * release.
     */
    private boolean dragging = false;
    private float touchStartX;
    private float dragOffset;

    public CustomSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.custom_seekbar, this);
        values = null;
        listener = null;
        selectedIndex = -1;
        position = 0;
        currentValue = "";
        paint = new Paint();
        paint.setFlags(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
        paint.setColor(Color.rgb(179, 179, 179));
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        paint.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/Roboto-Light.ttf"));
        paint.setTextAlign(Paint.Align.LEFT);
        container = this;
        slider = findViewById(R.id.seekBarSlider);
        valuesView = findViewById(R.id.seekBarValues);
        activeLine = findViewById(R.id.seekBarActiveLine);
        inactiveLine = findViewById(R.id.seekBarInactiveLine);
        slider.setOnTouchListener(this);
        valuesView.setOnTouchListener(this);
        activeLine.setOnTouchListener(this);
        inactiveLine.setOnTouchListener(this);
        this.setOnTouchListener(this);
        final ViewTreeObserver observer = this.getViewTreeObserver();
        // After the first global layout pass this asks for one more layout, so onLayout runs again
        // once the children have real sizes.
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (container != null) {
                    container.requestLayout();
                    container.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });
    }

    // Returns the value point nearest to the given x position.
    private int snapToValue(int position) {
        if (valuesView == null) {
            return 0;
        }
        ArrayList<Integer> valuesPoints = valuesView.getValuesPoints();
        if (valuesPoints == null) {
            return 0;
        }
        int nearestPoint = 0;
        // The starting distance is larger than any realistic pixel gap. A point wins only if it is
        // strictly closer, so on a tie the earlier label is kept. Example: points 10, 120, 230 and
        // position 170 give distances 160, 50, 60, so the result is 120.
        int min = 0xFFFFFF;
        for (int i = 0; i < valuesPoints.size(); i++) {
            if (Math.abs(position - valuesPoints.get(i)) < min) {
                min = Math.abs(position - valuesPoints.get(i));
                nearestPoint = valuesPoints.get(i);
            }
        }
        return nearestPoint;
    }

    /**
     * Makes current the label whose point equals position exactly, and notifies the listener even
     * if the value did not change. Values and points are paired by index, stopping at the shorter
     * list. If no point matches, currentValue keeps its old text.
     */
    private void updateCurrentValue() {
        if (valuesView == null)
            return;
        ArrayList<Integer> valuesPoints = valuesView.getValuesPoints();
        if (valuesPoints == null) {
            return;
        }
        if (values == null) {
            return;
        }
        for (int i = 0; i < values.size(); i++) {
            if (i >= valuesPoints.size()) {
                break;
            }
            if (valuesPoints.get(i) == position) {
                currentValue = values.get(i);
                if (listener != null) {
                    listener.onValueChanged(this);
                }
            }
        }
    }

    /**
     * Snaps first, so the slider margin and the active line width always land on a label point
     * before the value is looked up.
     */
    private void updateSliderLayout() {
        if (slider == null) return;
        if (activeLine == null) return;
        position = snapToValue(position);
        RelativeLayout.LayoutParams layoutParams = (LayoutParams) slider.getLayoutParams();
        layoutParams.setMargins(position, 0, 0, 0);
        slider.setLayoutParams(layoutParams);
        LayoutParams lineParams = (LayoutParams) activeLine.getLayoutParams();
        lineParams.width = position;
        activeLine.setLayoutParams(lineParams);
        this.requestLayout();
        updateCurrentValue();
    }

    /**
     * Drag preview: moves the slider without snapping and without changing position, so a release
     * can still add dragOffset to where the drag began. Outside 0 to the inactive line's width
     * minus 1 the old margin and width stay, so the slider holds its last in-range spot instead of
     * leaving the track.
     */
    private void setSliderPosition(int position) {
        if (slider == null) return;
        if (activeLine == null) return;
        RelativeLayout.LayoutParams layoutParams = (LayoutParams) slider.getLayoutParams();
        if ((position >= 0) && (position <= (inactiveLine.getWidth() - 1)))
            layoutParams.setMargins(position, 0, 0, 0);
        slider.setLayoutParams(layoutParams);
        LayoutParams lineParams = (LayoutParams) activeLine.getLayoutParams();
        if ((position >= 0) && (position <= (inactiveLine.getWidth() - 1)))
            lineParams.width = position;
        activeLine.setLayoutParams(lineParams);
        this.requestLayout();
        updateCurrentValue();
    }

    public String getCurrentValue() {
        return currentValue;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (changed) {
            if (currentValue.length() > 0) {
                this.setCurrentValue(currentValue);
            }
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (view == slider) {
                dragging = true;
            }
            dragOffset = 0;
            touchStartX = event.getRawX();
        } else if ((event.getAction() == MotionEvent.ACTION_UP) || (event.getAction() == MotionEvent.ACTION_CANCEL)) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                view.performClick();
            }
            if (dragging) {
                dragging = false;
                position += dragOffset;
                this.updateSliderLayout();
                dragOffset = 0;
            } else {
                position = (int) event.getX();
                this.updateSliderLayout();
            }
        } else if (dragging && (event.getAction() == MotionEvent.ACTION_MOVE)) {
            dragOffset = event.getRawX() - touchStartX;
            setSliderPosition((int) (position + dragOffset));
        } else {
            return false;
        }
        return true;
    }

    /**
     * The string is stored even if no label matches or no points exist yet, so onLayout can apply
     * it later. A label matches only on exact string equality, and then the slider moves to that
     * label's point.
     */
    public void setCurrentValue(String value) {
        if (valuesView == null)
            return;
        currentValue = value;
        ArrayList<Integer> valuesPoints = valuesView.getValuesPoints();
        if (valuesPoints == null) {
            return;
        }
        if (values == null) {
            return;
        }
        for (int i = 0; i < values.size(); i++) {
            if (i >= valuesPoints.size()) {
                break;
            }
            if (values.get(i).compareTo(value) == 0) {
                currentValue = values.get(i);
                position = valuesPoints.get(i);
                updateSliderLayout();
            }
        }
    }

    public void setSeekBarListener(CustomSeekBarListener listener) {
        this.listener = listener;
    }

    /**
     * The same list goes to the label view, which starts an empty point list that is filled at its
     * next layout.
     */
    public void setValues(ArrayList<String> values) {
        this.values = values;
        if (valuesView != null) {
            valuesView.setValues(values);
        }
    }
}
