/*
 * Builds ViewPager pages on demand from a list of MessageFlashItem, each with an image and an
 * optional action button whose taps go to the given callback. The adapter keeps the caller's list
 * by reference, so getCount always returns that list's current size. instantiateItem returns each
 * page view as its own key object, and isViewFromObject and destroyItem rely on that.
 */
package ru.dalrovel.ghost.promo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import java.util.List;

import ru.tecel.fancontrol.R;

public class MessageFlashPagerAdapter extends PagerAdapter {
    private final Context context;
    private final List<MessageFlashItem> items;
    private final MessageFlashItemCallback callback;

    public MessageFlashPagerAdapter(Context context, List<MessageFlashItem> items, MessageFlashItemCallback callback) {
        this.context = context;
        this.items = items;
        this.callback = callback;
    }

    /**
     * The view argument is not used; only the item bound when the page was built is passed on.
     */
    private void onButtonClick(MessageFlashItem item, View view) {
        callback.onItemClick(item);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The cast assumes the item layout's root is a FrameLayout; object is the view returned by
        // instantiateItem.
        container.removeView((FrameLayout) object);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without attaching so that it can be added to the container explicitly below.
        View itemView = inflater.inflate(R.layout.item_message_flash, container, false);
        final MessageFlashItem item = items.get(position);

        final Button actionButton = (Button) itemView.findViewById(R.id.action);
        actionButton.setText(item.getActionTitle());
        // INVISIBLE rather than GONE keeps the button's space, so pages with and without an action
        // line up. getActionTitle must not return null, or isEmpty throws.
        actionButton.setVisibility(item.getActionTitle().isEmpty() ? View.INVISIBLE : View.VISIBLE);
        actionButton.setOnClickListener(view -> onButtonClick(item, view));

        final ImageView image = (ImageView) itemView.findViewById(R.id.image);
        image.setImageResource(item.getImageRes());
        container.addView(itemView);

        return itemView;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Plain identity works because instantiateItem returns the page view itself as the key.
        return view == object;
    }
}
