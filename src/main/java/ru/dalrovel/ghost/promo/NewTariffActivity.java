/*
 * Shows a swipeable promo screen of two image pages with a page indicator, a close button and a
 * "don't show again" checkbox. onCreate sets the layout first and then calls initViews, because
 * every findViewById in initViews needs that layout in place. Taps on a page's action button reach
 * openItemLink through the adapter's callback. Each checkbox click writes the checkbox state
 * straight to Prefs.
 */
package ru.dalrovel.ghost.promo;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.hrskrs.instadotlib.InstaDotView;

import java.util.ArrayList;
import java.util.List;

import ru.dalrovel.ghost.promo.adapter.MessageFlashItem;
import ru.dalrovel.ghost.promo.adapter.MessageFlashItemCallback;
import ru.dalrovel.ghost.promo.adapter.MessageFlashPagerAdapter;
import ru.dalrovel.ghost.utils.Prefs;
import ru.tecel.fancontrol.R;

public class NewTariffActivity extends AppCompatActivity {

    /**
     * Method reference given to the pager adapter, so action button taps on any page end up in
     * openItemLink.
     */
    private final MessageFlashItemCallback itemCallback = this::openItemLink;

    private void onCloseClick(View view) {
        finish();
    }

    private void openItemLink(MessageFlashItem item) {
        // An item with no URL is ignored instead of firing a view intent.
        if (item.getUrl() != null) {
            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(item.getUrl()));
            startActivity(intent);
        }

    }

    public void initViews() {
        final CheckBox checkBox = findViewById(R.id.dontShowAgain);
        checkBox.setOnClickListener(view -> {
            CheckBox checkBox1 = (CheckBox) view;
            // Stores 1 when checked and 0 when cleared, on every click and not only when the
            // screen closes.
            Prefs.setNewTariffMessage(checkBox1.isChecked() ? 1 : 0);
        });

        findViewById(R.id.close).setOnClickListener(this::onCloseClick);

        List<MessageFlashItem> items = new ArrayList<>();
        items.add(new MessageFlashItem(R.drawable.new_tariff_1_2, "", ""));
        items.add(new MessageFlashItem(R.drawable.new_tariff_2_2, "", ""));

        final InstaDotView indicator = findViewById(R.id.pagerIndicator);

        final MessageFlashPagerAdapter adapter = new MessageFlashPagerAdapter(NewTariffActivity.this, items
                , itemCallback);
        final ViewPager viewPager = findViewById(R.id.viewPager);
        viewPager.setAdapter(adapter);
        // Removes any earlier listener so a repeated initViews call leaves only this one attached.
        viewPager.clearOnPageChangeListeners();
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                indicator.onPageChange(position);
                // The checkbox appears only on the last page; with two items that is position 1.
                // onPageSelected is not called for the starting page, so the layout sets the
                // checkbox's first state.
                checkBox.setVisibility(position == items.size() - 1 ? View.VISIBLE : View.INVISIBLE);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        indicator.setNoOfPages(items.size());
        // With a single page there is nothing to indicate.
        if (items.size() < 2) {
            indicator.setVisibility(View.GONE);
        }

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_message_flash);
        initViews();
    }
}
