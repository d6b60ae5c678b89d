/*
 * Shows the current shop's orders in two swipeable tabs, one list fragment per payment kind.
 * onCreate sets the pager's adapter before binding the tab indicator, which reads page titles from
 * that adapter.
 */
package com.melvalor.appbuild.activity.shopmanagement;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;

import com.melvalor.appbuild.R;
import com.melvalor.appbuild.activity.BaseToolBarActivity;
import com.melvalor.appbuild.fragment.shopmanagement.OrderListFragment;
import com.melvalor.appbuild.manager.shopmanagement.ShopManager;
import com.melvalor.appbuild.model.ShopEntity;
import com.viewpagerindicator.TabPageIndicator;

public class OrderManageActivity extends BaseToolBarActivity {

    private TabPageIndicator tabPageIndicator = null;
    private ViewPager viewPager = null;
    private OrderPagerAdapter adapter = new OrderPagerAdapter();
    private ShopEntity shop = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        shop = ShopManager.getInstance().getCurrentShop();

        setContentView(R.layout.activity_order_manage);
        tabPageIndicator = (TabPageIndicator) findViewById(R.id.tab_indicator);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        viewPager.setAdapter(adapter);
        tabPageIndicator.setViewPager(viewPager);
    }

    private class OrderPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Tab titles; their length sets the page count, so the pager asks getItem only for
         * positions 0 and 1.
         */
        private String[] itemsTitle = {"现金支付", "积分支付"};

        public OrderPagerAdapter() {
            // Pages are managed by the activity's support fragment manager; the state adapter may
            // destroy off-screen pages and rebuild them through getItem.
            super(getSupportFragmentManager());
        }

        @Override
        public Fragment getItem(int position) {
            // Position 0 lists orders with filter "all" and position 1 with "POINTS"; any other
            // position gets an empty Fragment.
            return position == 0 ? OrderListFragment.newInstance("all")
                    : position == 1 ? OrderListFragment.newInstance("POINTS") : new Fragment();
        }

        @Override
        public int getCount() {
            return itemsTitle.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return itemsTitle[position];
        }
    }
}
