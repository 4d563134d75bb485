/*
 * Receives the item whose action button was tapped on a MessageFlashPagerAdapter page.
 */
package ru.dalrovel.ghost.promo.adapter;

public interface MessageFlashItemCallback {
    void onItemClick(MessageFlashItem item);
}
