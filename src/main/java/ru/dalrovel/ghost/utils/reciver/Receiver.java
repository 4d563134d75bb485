/*
 * Single callback through which each parser delivers its decoded object.
 */
package ru.dalrovel.ghost.utils.reciver;

public interface Receiver {

    void get(Object o);
}
