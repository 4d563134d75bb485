package ru.dalrovel.ghost.promo.adapter;

/**
 * One page of the promo pager: an image, the caption of its action button (empty hides the button)
 * and the link that button opens (null opens nothing).
 */
public class MessageFlashItem {
    private final int imageRes;
    private final String actionTitle;
    private final String url;

    public MessageFlashItem(int imageRes, String actionTitle, String url) {
        this.imageRes = imageRes;
        this.actionTitle = actionTitle;
        this.url = url;
    }

    public int getImageRes() {
        return imageRes;
    }

    public String getActionTitle() {
        return actionTitle;
    }

    public String getUrl() {
        return url;
    }
}
