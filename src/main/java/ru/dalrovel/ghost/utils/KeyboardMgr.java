/*
 * Keeps a static list of keyboard open/close listeners. Unregistering first tells a non-null
 * listener the keyboard is closed, then removes it.
 */
package ru.dalrovel.ghost.utils;

import java.util.ArrayList;
import java.util.List;

public class KeyboardMgr {

    public interface OnKeyboardChange
    {
        void onKeyboardChanged(boolean opened);
    }

    private static List<OnKeyboardChange> listeners = new ArrayList<>();

    public static void unregisterListener(OnKeyboardChange listener)
    {
        if(listener!=null)
            listener.onKeyboardChanged(false);
        listeners.remove(listener);
    }

}
