/*
 * Vertical picker that shows five rows of a string list, the middle row being the selection, and
 * lets the user drag and fling it. Touch moves set a drag delta that, added to the stored scroll
 * offset, gives the position; shiftValues turns that into an index and rotates the five TextViews
 * one row at a time, refilling the row that wraps around, while layoutSlots sets the top row's
 * margin for the part-row shift. On release a velocity is worked out and a timer-driven fling
 * moves the offset until it is slow and aligned, then tells the listener.
 */
package ru.dalrovel.ghost.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import ru.tecel.fancontrol.R;

public class CustomPicker extends RelativeLayout implements View.OnTouchListener
{
    private boolean dragging = false;
    /**
     * Offset of the current drag, not yet added to scrollOffset; position checks use scrollOffset
     * + dragDelta.
     */
    private float dragDelta;
    /**
     * -1 marks a press with no move yet and 0 a drag clamped at a bound; only positive times on
     * both let the release compute a velocity.
     */
    private long dragStartTime = 0;
    private long dragLastTime = 0;
    /**
     * Pixels per second, negative for upward motion toward later items; volatile because the fling
     * timer thread reads it.
     */
    private volatile int velocity;
    /**
     * 40 dp in pixels, the height of every row; e.g. 120 px at density 3.
     */
    private int itemHeight;
    private ArrayList<String> values;
    private int currentIndex;
    private String currentValue;
    private float lastDragDelta;
    private boolean bounded;

    private LinearLayout pickerLayout;
    private ArrayList<TextView> valueViews;

    private CustomPickerListener listener;

    // Offset within slot values (negative means upwards offset)
    private float scrollOffset;

    // Available offset range (negative means upwards offset) if bounded
    private int minOffset;
    private int maxOffset;

    private CustomPicker self;

    private Timer scrollTimer;
    private DisplayMetrics metrics;

    // Ordered by actual position starting from top
    // Maps to valueViews
    private ArrayList<Integer> slotOrder;

    private float touchStartY; // Touch Down coordinate

    public CustomPicker(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        inflate(context, R.layout.custom_picker, this);
        initViews();

        listener = null;
        self = this;
        scrollTimer = null;
    }

    /**
     * Gives only the top row a top margin equal to the part-row remainder of the offset; e.g. at
     * -150 with 120 px rows, Java's remainder gives -30, so all rows sit 30 px up. With
     * boundsCheck in bounded mode the drag is clamped first.
     */
    private void layoutSlots(boolean boundsCheck)
    {
        if (bounded && boundsCheck)
        {
            // Only in bounded mode is the total offset kept within minOffset..maxOffset.
            if ((int)(scrollOffset + dragDelta) > minOffset)
            {
                // Clamping dragDelta makes the sum equal the bound; zeroing the drag times stops
                // the release from turning the clamped drag into a velocity.
                dragDelta = minOffset - scrollOffset;
                dragStartTime = 0;
                dragLastTime = 0;
            }
            else if ((int)(scrollOffset + dragDelta) < maxOffset)
            {
                dragDelta = maxOffset - scrollOffset;
                dragStartTime = 0;
                dragLastTime = 0;
            }
        }

        for (int i = 0; i < 5; i++)
        {
            int vi = slotOrder.get(i);

            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)valueViews.get(vi).getLayoutParams();

            if (i == 0)
                params.topMargin = ((int)(scrollOffset+dragDelta)) % itemHeight;
            else
                params.topMargin = 0;

            valueViews.get(vi).setLayoutParams(params);
        }
    }

    private void initViews()
    {
        metrics = getResources().getDisplayMetrics();

        valueViews = new ArrayList<>();
        values = new ArrayList<>();
        slotOrder = new ArrayList<>();

        pickerLayout = findViewById(R.id.picker_layout);

        itemHeight = (int)(40 * metrics.density);

        View v = findViewById(R.id.scroll_background1);
        // In the layout editor only the empty lists and row height are set up; rows, touch
        // handling and tag reading are skipped.
        if (v != null && v.isInEditMode())
            return;

        for (int i = 0; i < 5; i++)
        {
            // Rows are found by the ids picker_value1 to picker_value5, each gets one row height,
            // and slotOrder starts as 0..4 to match the child order.
            valueViews.add(i, findViewById(getResources().getIdentifier("picker_value" + (i+1), "id", getContext().getPackageName())));
            valueViews.get(i).setText("");
            valueViews.get(i).setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, itemHeight));
            slotOrder.add(i);
        }

        if (pickerLayout != null)
            pickerLayout.setOnTouchListener(this);

        // Resize highlight zone
        if (v != null)
        {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)v.getLayoutParams();
            params.height = itemHeight;
            v.setLayoutParams(params);
        }
        // Resize highlights top and bottom
        v = findViewById(R.id.scroll_background2);
        if (v != null)
        {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)v.getLayoutParams();
            params.height = itemHeight;
            v.setLayoutParams(params);
        }
        v = findViewById(R.id.scroll_background3);
        if (v != null)
        {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)v.getLayoutParams();
            params.height = itemHeight;
            v.setLayoutParams(params);
        }

        // The layout must give this view a tag. A tag of "1" selects bounded mode.
        if (getTag().toString().compareTo("1") == 0)
            setPickerType(true);
        else
            setPickerType(false);

        // The offset is 0 here, so this clears the top row's margin.
        layoutSlots(false);
    }

    /**
     * Timer with a 1 ms period. Each tick posts a step to the UI thread, and the timer cancels
     * itself once velocity is 0 or the view has left its window.
     */
    private void startFling()
    {
        scrollTimer = new Timer();
        scrollTimer.schedule(new TimerTask() {
            @Override
            public void run()
            {
                if (Math.abs(velocity) > 0 && isAttachedToWindow())
                {
                    pickerLayout.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Fraction of a row by which the offset is off alignment; e.g. offset
                            // -250 with 120 px rows gives 2.083 - 2 = 0.083.
                            float smallDelta = Math.abs(scrollOffset/itemHeight) - Math.abs((float)((int)scrollOffset / itemHeight));
                            if (Math.abs(velocity) > 300 || smallDelta > 0.01f)
                            {
                                // One tick is 1 ms, so velocity in px/s times 0.001 gives the
                                // pixels to move.
                                scrollOffset += velocity * 0.001f;

                                // Slowing stops near 300 px/s, so the picker creeps at that speed
                                // until it lines up; the int store drops fractions, e.g. 1000
                                // becomes 998.
                                if (Math.abs(velocity * 0.9985f) >= 300)
                                    velocity *= 0.9985f;

                                if (self != null)
                                {
                                    // Negative velocity means moving up, which is the forward
                                    // direction for shiftValues.
                                    self.shiftValues((velocity < 0));
                                    self.layoutSlots(true);
                                }
                            }
                            // Steps still queued after the fling settled find velocity 0 and do
                            // nothing.
                            else if (velocity != 0)
                            {
                                velocity = 0;
                                if (listener != null)
                                    listener.onScrollSettled();
                            }
                        }
                    });
                }
                else
                {
                    scrollTimer.cancel();
                }
            }
        }, 0, 1);
    }

    /**
     * Recomputes the selected index from the offset and rotates one slot per item, one item at a
     * time, until the selection reaches it.
     */
    private void shiftValues(boolean forward)
    {
        // The minus applies before the division, which truncates toward zero; e.g. offset -250
        // with 120 px rows gives index 2.
        int newIndex = -(int)((scrollOffset + dragDelta)) / itemHeight;

        if (bounded)
        {
            // Bounded mode clamps the index to 0..size-1; the other mode wraps it.
            if (newIndex < 0)
                newIndex = 0;
            else if (Math.abs(newIndex) > values.size()-1)
                newIndex = values.size()-1;
        }
        else
        {
            if (newIndex > 0)
            {
                newIndex = newIndex % values.size();
            }
            else if (newIndex % values.size() != 0)
            {
                // Negative indexes wrap from the end; e.g. with 12 values, -1 becomes 11 and -13
                // becomes 11.
                newIndex = values.size() + (newIndex % values.size());
            }
            else
            {
                newIndex = 0;
            }
        }

        if (currentIndex != newIndex && forward)
        {
            if (bounded && newIndex > (values.size() - 1))
            {
                return;
            }

            // Forward step: the top row moves to the bottom, both in slotOrder and in the layout's
            // child order, which must stay in step.
            currentIndex = (currentIndex + 1) % values.size();
            currentValue = values.get(currentIndex);

            int movedSlot = slotOrder.get(0);
            slotOrder.remove(0);
            slotOrder.add(movedSlot);

            TextView view = valueViews.get(movedSlot);
            pickerLayout.removeViewAt(0);
            pickerLayout.addView(view);
            // Re-laying out clears the margin the moved row carried and gives it to the new top
            // row.
            layoutSlots(false);

            if (bounded)
            {
                // The new bottom row shows the item two below the selection, or stays blank past
                // the end in bounded mode.
                if ((currentIndex + 2 < 0) || (currentIndex + 2 >= values.size()))
                    valueViews.get(movedSlot).setText("");
                else
                    valueViews.get(movedSlot).setText(values.get(currentIndex+2));
            }
            else
            {
                valueViews.get(movedSlot).setText(values.get((currentIndex+2) % values.size()));
            }
        }
        else if (currentIndex != newIndex && !forward)
        {
            if (bounded && newIndex < 0)
            {
                return;
            }

            // Backward step: the bottom row moves to the top and is filled with the item two above
            // the selection.
            currentIndex = (currentIndex - 1 + values.size()) % values.size();
            currentValue = values.get(currentIndex);

            int movedSlot = slotOrder.get(slotOrder.size()-1);
            slotOrder.remove(slotOrder.size()-1);
            slotOrder.add(0, movedSlot);

            TextView view = valueViews.get(movedSlot);
            pickerLayout.removeViewAt(pickerLayout.getChildCount()-1);
            pickerLayout.addView(view, 0);
            layoutSlots(false);

            if (bounded)
            {
                if ((currentIndex - 2 >= 0) && (currentIndex - 2 < values.size()))
                    valueViews.get(slotOrder.get(0)).setText(values.get(currentIndex-2));
                else
                    valueViews.get(movedSlot).setText("");
            }
            else
            {
                // In wrap mode, selections 1 and 0 reach back to the last and second-last items.
                if ((currentIndex >= 2) && (currentIndex - 2 < values.size()))
                    valueViews.get(slotOrder.get(0)).setText(values.get(currentIndex-2));
                else
                    if (currentIndex == 1)
                    {
                        valueViews.get(slotOrder.get(0)).setText(values.get(values.size()-1));
                    }
                    else if (currentIndex == 0)
                        valueViews.get(slotOrder.get(0)).setText(values.get(values.size()-2));
            }
        }

        // highlight selected value
        TextView selectedView = valueViews.get(slotOrder.get(2));
        highlightSelected(selectedView);

        // One row moves per call, so the method recurses until the index matches; a jump of three
        // items rotates three times.
        if (currentIndex != newIndex)
            shiftValues(forward);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }
    public String getCurrentValue() {
        return currentValue;
    }

    TextView highlighted = null;
    /**
     * Returns early if this view is already highlighted; otherwise resets every row to the gray
     * small font, then gives the selected row the larger font and text color.
     */
    void highlightSelected(TextView highlightView)
    {
        if (valueViews == null)
            return;

        if (highlighted == highlightView)
            return;

        highlighted = highlightView;

        for (int i = 0; i < valueViews.size(); i++)
        {
            valueViews.get(i).setTextColor(getResources().getColor(R.color.spiner_gray_color_ligth));
            valueViews.get(i).setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.info_panel_font_size));
        }

        highlightView.setTextColor(getResources().getColor(R.color.info_panel_text_color));
        highlightView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.info_panel_big_font_size));
    }

    @Override
    public boolean onTouch(View view, MotionEvent event)
    {
        if (view.getId() == R.id.picker_layout)
        {
            // Record when user presses the picker
            if (event.getAction() == MotionEvent.ACTION_DOWN)
            {
                dragging = true;
                dragDelta = 0;
                dragStartTime = -1;
                dragLastTime = -1;
                lastDragDelta = 0;
                velocity = 0;
                touchStartY = event.getRawY();
                // A new touch stops any running fling.
                if (scrollTimer != null)
                    scrollTimer.cancel();
                return true;
            }
            // Calculate picker velocity when user releases it
            else if (event.getAction() == MotionEvent.ACTION_UP ||
                     event.getAction() == MotionEvent.ACTION_CANCEL)
            {
                if (event.getAction() == MotionEvent.ACTION_UP)
                    view.performClick();

                dragging = false;

                if (dragStartTime > 0 && dragLastTime > 0)
                {
                    long deltaTime = dragLastTime - dragStartTime;
                    // E.g. a -300 px drag over 150 ms gives -2000 px/s.
                    if (deltaTime > 0)
                        velocity = (int)(dragDelta * 1000 / deltaTime);
                }

                // Limit velocity
                if (Math.abs(velocity) > 3000) {
                    if (velocity > 0)
                        velocity = 3000;
                    else
                        velocity = -3000;
                }
                else if (Math.abs(velocity) < 300)
                {
                    // Slow releases are raised to 300 px/s; a velocity of 0, as after a tap,
                    // becomes -300, so an aligned picker settles and reports on the first fling
                    // step.
                    if (velocity > 0)
                        velocity = 300;
                    else
                        velocity = -300;
                }

                layoutSlots(false);

                // Folding the drag into scrollOffset leaves the shown position unchanged while
                // letting the fling move a single stored value.
                scrollOffset += dragDelta;
                dragDelta = 0;
                startFling();
                return true;
            }
            else
            {
                // Actual list scrolling
                if (dragging && event.getAction() == MotionEvent.ACTION_MOVE)
                {
                    if (dragStartTime == -1)
                        dragStartTime = (new Date()).getTime();

                    dragLastTime = (new Date()).getTime();

                    // Measured on raw screen coordinates, so the delta does not depend on where
                    // the touched view has moved.
                    dragDelta = event.getRawY() - touchStartY;

                    // A shrinking delta means the finger moves up, which is forward.
                    boolean direction = (lastDragDelta > dragDelta);
                    shiftValues(direction);
                    layoutSlots(true);
                    lastDragDelta = dragDelta;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Steps one row at a time, moving scrollOffset by a row and rotating once per step; indexes
     * outside 0..size-1 or equal to the current one are ignored, and the listener is not called.
     */
    public void setCurrentIndex(int index)
    {
        if (currentIndex == index)
            return;

        if (index >= 0 && index <= (values.size()-1))
        {
            for (int i = currentIndex; i < index; i++)
            {
                scrollOffset -= itemHeight;
                shiftValues(true);
            }

            for (int i = currentIndex; i > index; i--)
            {
                scrollOffset += itemHeight;
                shiftValues(false);
            }
        }
    }


    public void setCurrentValue(String value)
    {
        // Matching is by whole word, so "5" finds "5 min" but not "15 min", and "10" finds "+10 °C".
        // Nothing moves if the current value already holds it.
        if (hasWord(currentValue, value))
            return;

        for (int i = 0; i < values.size(); i++)
        {
            if (hasWord(values.get(i), value))
            {
                setCurrentIndex(i);
                return;
            }
        }
    }


    /**
     * Padding with spaces bounds the match at word edges; a '+' becomes a space so a signed value
     * matches its bare number.
     */
    private static boolean hasWord(String text, String word)
    {
        return (" " + text + " ").replace('+', ' ').contains((" " + word + " ").replace('+', ' '));
    }


    public void setPickerListener(CustomPickerListener listener)
    {
        this.listener = listener;
    }


    /**
     * Switching mode resets selection, offset and drag to the start but leaves row texts and
     * slotOrder alone; row texts are refilled only by setValues.
     */
    public void setPickerType(boolean bounded)
    {
        this.bounded = bounded;

        if (this.bounded)
        {
            minOffset = 0;
            // E.g. 10 values with 120 px rows allow offsets from 0 down to -1080; an empty list,
            // as during initViews, gives +120, which setValues recomputes.
            maxOffset = -itemHeight * (values.size()-1);
        }
        else
        {
            minOffset = -1;
            maxOffset = -1;
        }

        currentValue = values.isEmpty() ? "" : values.get(0);
        currentIndex = 0;
        scrollOffset = 0;
        dragDelta = 0;
    }

    public void setValues(ArrayList<String> values)
    {
        this.values = values;

        // Wrap-mode filling reads indexes size-2, size-1, 0, 1 and 2, so shorter lists are
        // switched to bounded mode to avoid repeats.
        if (this.values.size() < 5 && !bounded)
            bounded = true;

        setPickerType(bounded);
        // Slots are filled in shown order, from an offset of 0.
        layoutSlots(false);

        if (bounded)
        {
            // The first value goes in the middle slot; the slots above it are emptied.
            for (int i = 0; i < 5; i++)
                valueViews.get(i).setText("");
            for (int i = 0; i < values.size() && i < 3; i++)
                valueViews.get(slotOrder.get(i+2)).setText(values.get(i));
        }
        else
        {
            // Rows from top read size-2, size-1, 0, 1, 2, so the first item sits in the middle row
            // with the list's end above it.
            valueViews.get(slotOrder.get(0)).setText(values.get(values.size()-2));
            valueViews.get(slotOrder.get(1)).setText(values.get(values.size()-1));
            valueViews.get(slotOrder.get(2)).setText(values.get(0));
            valueViews.get(slotOrder.get(3)).setText(values.get(1));
            valueViews.get(slotOrder.get(4)).setText(values.get(2));
        }
    }
}
