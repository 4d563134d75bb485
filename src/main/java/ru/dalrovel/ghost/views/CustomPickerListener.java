/*
 * Callback CustomPicker fires when a fling or tap finishes settling.
 */
package ru.dalrovel.ghost.views;

public interface CustomPickerListener {
    void onScrollSettled();
}
