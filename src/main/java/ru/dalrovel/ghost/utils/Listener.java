package ru.dalrovel.ghost.utils;

public interface Listener {
    /**
     * result carries the result code; the providers here pass 0 on success.
     */
    boolean onResult(int result);
}
