/*
 * Callback through which CustomSeekBar reports each label selection.
 */
package ru.dalrovel.ghost.views;

public interface CustomSeekBarListener {
    void onValueChanged(CustomSeekBar seekBar);
}
