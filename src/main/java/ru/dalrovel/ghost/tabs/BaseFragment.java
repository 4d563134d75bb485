package ru.dalrovel.ghost.tabs;

import android.content.Context;

import androidx.fragment.app.Fragment;

/**
 * Base of every screen shown in MainActivity's tab content. It keeps the hosting activity at hand
 * and opens further screens through MainActivity's tab stacks, so the back key and the back arrow
 * return to the screen that opened them.
 */
public class BaseFragment extends Fragment {

    /**
     * The hosting MainActivity. activity is the same object; both names are used by subclasses.
     * Both are null until the fragment is attached.
     */
    protected MainActivity mainActivity;
    protected MainActivity activity;
    protected Context context;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Every BaseFragment is hosted by MainActivity.
        this.context = context;
        this.mainActivity = (MainActivity) context;
        this.activity = this.mainActivity;
    }

    /**
     * Opens the fragment on top of the current tab's stack, with the fade used when popping, so
     * back returns here. showFragment, openFragment and pushFragment are the one action under the
     * names the screens use.
     */
    public void showFragment(Fragment fragment) {
        mainActivity.showFragment(fragment, true, true, true);
    }

    public void openFragment(Fragment fragment) {
        showFragment(fragment);
    }

    public void pushFragment(Fragment fragment) {
        showFragment(fragment);
    }

    /**
     * Asked by MainActivity before a back step (onBackPressed, safePopFragment). False keeps the
     * screen. A settings screen always lets back through; otherwise every hook below is asked in
     * turn, and the first false stops the rest.
     */
    public boolean canGoBack() {
        if (isSettingsScreen())
            return true;
        return onBack() && handleBackPressed() && onBackRequested();
    }

    /**
     * Back hooks for subclasses. Each may act on the back press (leave a mode, step back a level)
     * and returns false to keep the screen.
     */
    public boolean onBack() {
        return true;
    }

    public boolean handleBackPressed() {
        return true;
    }

    public boolean onBackRequested() {
        return true;
    }

    /**
     * True for a settings screen, whose back press is never held.
     */
    public boolean isSettingsScreen() {
        return false;
    }
}
