/*
 * Narrow view of the provider for parameter messages and reset.
 */
package ru.dalrovel.ghost.utils;

public interface SmsSender {

    void sendParams(int face, int param);

    void reset();

    void sendParamsWithText(int face, int param, String text);

}
