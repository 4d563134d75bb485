/*
 * A Spinner that passes every setSelection call to an extra listener, even when the position does
 * not change, which the standard selection listener does not report.
 */
package ru.dalrovel.ghost.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AdapterView;
import android.widget.Spinner;

public class MainMenuSpinner extends Spinner
{
    AdapterView.OnItemSelectedListener itemSelectedListener;

    public MainMenuSpinner(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void setOnItemSelectedEvenIfUnchangedListener(
            AdapterView.OnItemSelectedListener listener) {
        itemSelectedListener = listener;
    }

    @Override
    public void setSelection(int position) {
        super.setSelection(position);
        if (itemSelectedListener != null) {
            // Parent and view are passed as null and the id as 0, so the listener may use only the
            // position.
            itemSelectedListener.onItemSelected(null, null, position, 0);
        }
    }
}
