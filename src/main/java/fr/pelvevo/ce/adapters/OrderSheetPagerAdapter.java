/*
 * Supplies the two pages of an order sheet and hands the same Order to a follow fragment and an
 * info fragment.
 */
package fr.pelvevo.ce.adapters;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import fr.pelvevo.ce.fragments.OrderFollowFragment;
import fr.pelvevo.ce.fragments.OrderInfoFragment;
import fr.pelvevo.ce.models.Order;

/**
 * Pages of the order sheet: 0 follow (history, items, actions), 1 infos (the event's text).
 */
public class OrderSheetPagerAdapter extends FragmentPagerAdapter {
    private final Order order;

    public OrderSheetPagerAdapter(FragmentManager fragmentManager, Order order) {
        // With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, only the page on screen reaches RESUMED, and
        // its neighbour stops at STARTED.
        super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.order = order;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        // Any position other than 0 gives the info page, and getCount limits positions to 0 and 1.
        if (position == 0) {
            OrderFollowFragment fragment = new OrderFollowFragment();
            fragment.order = order;
            return fragment;
        }
        OrderInfoFragment fragment = new OrderInfoFragment();
        fragment.order = order;
        return fragment;
    }

    @Override
    public int getCount() {
        return 2;
    }
}
