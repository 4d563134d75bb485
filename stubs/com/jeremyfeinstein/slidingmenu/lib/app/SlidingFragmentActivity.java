// Stand-in for the SlidingMenu library's fragment activity (not served by any registry): a FragmentActivity whose window holds a SlidingMenu; written from this app's callers.
package com.jeremyfeinstein.slidingmenu.lib.app;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

/**
 * The window's only view is the SlidingMenu. setContentView puts the layout in as the menu's
 * content, setBehindContentView as its behind (menu) view; either call may come first, and the
 * views are in the window at once, so fragments can be added to containers in either layout.
 */
public class SlidingFragmentActivity extends FragmentActivity {

	private SlidingMenu slidingMenu;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		slidingMenu = new SlidingMenu(this);
	}

	public SlidingMenu getSlidingMenu() {
		return slidingMenu;
	}

	@Override
	public void setContentView(int layoutResID) {
		View view = getLayoutInflater().inflate(layoutResID, slidingMenu, false);
		slidingMenu.setContent(view);
		attachSlidingMenu();
	}

	public void setBehindContentView(int layoutResID) {
		View view = getLayoutInflater().inflate(layoutResID, slidingMenu, false);
		slidingMenu.setMenu(view);
		attachSlidingMenu();
	}

	private void attachSlidingMenu() {
		if (slidingMenu.getParent() == null) {
			super.setContentView(slidingMenu);
		}
	}
}
