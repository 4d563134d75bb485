/*
 * List adapter that shows an array of strings, one title view per row. setItems keeps the full
 * array plus a filtered copy that every read uses. Because isItemVisible accepts every string, the
 * copy holds the same entries as the input. notifyDataSetChanged filters again from the stored
 * array before the list refreshes. setItems must be called before the list asks for a count, since
 * getCount reads the filtered array.
 */
package ru.dalrovel.ghost.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.tecel.fancontrol.R;

public class CarMalfunctionViewAdapters extends BaseAdapter {

    Context context;
    String[] items;
    String[] filteredItems;
    public CarMalfunctionViewAdapters(Context context) {
        this.context = context;
    }

    public void setItems(String[] items) {
        this.items = items;
        List<String> desiredItems = new ArrayList<String>();
        for (String item : items) {
            if (isItemVisible(item)) {
                desiredItems.add(item);
            }
        }
        filteredItems = desiredItems.toArray(new String[desiredItems.size()]);
    }

    @Override
    public int getCount() {
        return filteredItems.length;
    }

    @Override
    public Object getItem(int position) {
        // In range it returns the string; exactly at the end it returns null, and past it an empty
        // string; with 3 items, 3 gives null and 4 gives "".
        return position < filteredItems.length ? filteredItems[position] : position == filteredItems.length ? null : "";
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // A recycled row brings its holder in its tag, so the title view is not looked up again.
        CodeInfoViewContainer holder = (convertView == null || convertView.getTag() == null) ? null : ((CodeInfoViewContainer) convertView.getTag());

        if (holder == null) {
            holder = new CodeInfoViewContainer();

            if (position < this.filteredItems.length) {
                view = View.inflate(context, R.layout.car_malfunction_screen_item, null);
                holder.titleView = (TextView) view.findViewById(R.id.InfoTitleName);
            }
            view.setTag(holder);
        }
        // Reads the filtered array, so the position must be below its length.
        String item = this.filteredItems[position];

        holder.titleView.setText(item);

        return view;
    }

    @Override
    public void notifyDataSetChanged() {
        // Filters again from the stored array, so a changed array or visibility rule shows on
        // refresh.
        setItems(items);
        super.notifyDataSetChanged();
    }

    private boolean isItemVisible(String item) {
        return true;
    }

    public class CodeInfoViewContainer {
        TextView titleView;
    }
}
