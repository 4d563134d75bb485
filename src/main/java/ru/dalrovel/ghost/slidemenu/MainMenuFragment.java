/*
 * Side menu list whose adapter and item clicks are both handed to the hosting MainActivity. Any
 * other host activity makes these casts throw ClassCastException.
 */
package ru.dalrovel.ghost.slidemenu;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;

import ru.dalrovel.ghost.tabs.MainActivity;
import ru.tecel.fancontrol.R;

public class MainMenuFragment extends ListFragment {

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {

		((MainActivity) getActivity()).onMenuItemClick(position);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Set here, not in onCreateView, because the activity is attached by this point.
		setListAdapter(((MainActivity) getActivity()).buildMenuAdapter());

	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// With a null root, the layout params of the list's root are not applied against a parent.
		return inflater.inflate(R.layout.list, null);
	}
}
