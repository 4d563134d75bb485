/*
 * Base activity that sets a title and puts a sliding side menu holding MainMenuFragment behind the
 * content. A subclass passes its title resource to the constructor. onCreate then creates the menu
 * fragment or recovers the restored one, and styles the sliding menu.
 */
package ru.dalrovel.ghost.slidemenu;

import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.ListFragment;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;

import ru.tecel.fancontrol.R;

public class BaseSlidingFragmentActivity extends SlidingFragmentActivity {
	private int titleRes;
	protected ListFragment menuFragment;

	public BaseSlidingFragmentActivity(int titleRes) {
		this.titleRes = titleRes;
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTitle(titleRes);

		// set the Behind View
		setBehindContentView(R.layout.menu_frame);
		// After recreation the fragment manager has already restored the menu fragment, so it is
		// only looked up here; adding it again would stack a second copy.
		if (savedInstanceState == null) {
			FragmentTransaction t = getSupportFragmentManager().beginTransaction();
			menuFragment = new MainMenuFragment();
			t.replace(R.id.menu_frame, menuFragment);
			t.commit();
		} else {
			menuFragment = (ListFragment) getSupportFragmentManager().findFragmentById(R.id.menu_frame);
		}

		// customize the SlidingMenu
		SlidingMenu sm = getSlidingMenu();
		sm.setShadowWidthRes(R.dimen.shadow_width);
		sm.setShadowDrawable(R.drawable.shadow);
		sm.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		sm.setFadeDegree(0.35f);
		// Lets the menu be opened by swiping anywhere over the content.
		sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
	}

}
