/*
 * Keeps a static text log in which each appended set of four bytes becomes one tab-separated line
 * placed in front of the older lines.
 */
package ru.dalrovel.ghost.tabs;

public class DebugFragment extends BaseFragment {

    static volatile String log = "";
    static DebugFragment instance;

    public static void appendLog(byte b0, byte b1, byte b2, byte b3) {
        log = b0 + "  \t  " + b1 + "  \t  " + b2 + "  \t  " + b3 + "  \n" + log;
        if (instance != null) {
            throw null;
        }
    }
}
