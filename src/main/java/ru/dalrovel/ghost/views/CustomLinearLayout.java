/*
 * Guesses keyboard visibility on each measure pass by comparing the layout's current height with
 * the height it is offered, and reports the result to MainActivity's static handlers.
 */
package ru.dalrovel.ghost.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import ru.dalrovel.ghost.tabs.MainActivity;

public class CustomLinearLayout extends LinearLayout
{
    public CustomLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int hSize = View.MeasureSpec.getSize(heightMeasureSpec);
        // This is 0 before the first layout, so the first pass always calls onKeyboardHidden.
        int myHeight = getHeight();

        if (!getRootView().isInEditMode() && MainActivity.instance != null)
        {
            // E.g. laid out at 1800 px and offered 1100 px, it reports shown; handlers run on
            // every pass, not only on changes.
            if (myHeight > hSize)
                MainActivity.onKeyboardShown();
            else
                MainActivity.onKeyboardHidden();
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
