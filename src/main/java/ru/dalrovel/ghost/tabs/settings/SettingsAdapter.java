/*
 * Shows a list of strings as text rows, either as written or resolved through
 * AppHelper.getStringResource, with empty strings drawn as separator rows. getView builds each row
 * itself and decides per row whether its bottom divider is shown.
 */
package ru.dalrovel.ghost.tabs.settings;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import ru.dalrovel.ghost.utils.AppHelper;
import ru.tecel.fancontrol.R;

public class SettingsAdapter extends BaseAdapter {

	Context context;
	ArrayList<String> items;
	boolean itemsAreKeys;

	public SettingsAdapter(Context context, ArrayList<String> items, boolean itemsAreKeys) {
		super();
		this.context = context;
		this.items = items;
		this.itemsAreKeys = itemsAreKeys;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A fresh row is inflated on every call and convertView is never reused, so each row
		// starts from the layout's default visibility.
		View view = View.inflate(context, R.layout.settings_item, null);
		if (items.get(position).length() > 0) {
			// When itemsAreKeys, each entry is a string resource name: it is passed to
			// AppHelper.getStringResource and that result is shown instead of the raw string.
			if(itemsAreKeys) {
				((TextView) view.findViewById(R.id.name)).setText(AppHelper.getStringResource(items.get(position)));
			} else {
				((TextView) view.findViewById(R.id.name)).setText(items.get(position));
			}
		} else {
			// an empty entry is shown as a separator
			view.findViewById(R.id.full_item).setVisibility(View.GONE);
			view.findViewById(R.id.void_item).setVisibility(View.VISIBLE);
		}
		// The divider is hidden under the last row and under any row followed by an empty entry;
		// for ["A", "", "B"] rows 0 and 2 lose it.
		if (position + 1 == items.size() || (position + 1 < items.size() && items.get(position + 1).length() == 0)) {
			view.findViewById(R.id.item_line).setVisibility(View.INVISIBLE);
		}
		return view;
	}

}
