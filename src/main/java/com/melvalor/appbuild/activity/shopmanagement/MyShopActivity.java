/*
 * Shows a shop's dashboard from the Serializable shop extra, titled with the shop's title, and
 * routes tile taps to the goods, order, wallet and shop-edit screens. onCreate makes every
 * LinearLayout directly under the parent view a square tile and registers this activity as its
 * click handler. onClick then picks the target screen by view id.
 */
package com.melvalor.appbuild.activity.shopmanagement;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.melvalor.appbuild.R;
import com.melvalor.appbuild.activity.BaseToolBarActivity;
import com.melvalor.appbuild.model.ShopEntity;

public class MyShopActivity extends BaseToolBarActivity implements View.OnClickListener {
    private ShopEntity shop = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            shop = (ShopEntity) bundle.getSerializable("shop");
        }

        // Without a shop extra the activity closes before inflating its layout.
        if (shop == null) {
            finish();
        } else {
            setContentView(R.layout.activity_my_shop);

            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle(shop.title);
            }

            ViewGroup container = (ViewGroup) findViewById(R.id.parent);
            int childSize = container.getChildCount();
            // Only direct LinearLayout children become tiles; other views keep their size and get
            // no click listener.
            for (int i = 0; i < childSize; i++) {
                View child = container.getChildAt(i);
                if (child instanceof LinearLayout) {
                    setViewSize(child.getLayoutParams());
                    child.setOnClickListener(this);
                }
            }
        }
    }

    private void setViewSize(ViewGroup.LayoutParams layoutParams) {
        // Each tile becomes a square half the screen width wide, for example 540 × 540 on a 1080
        // px screen. The layout params are edited in place.
        int size = getResources().getDisplayMetrics().widthPixels / 2;
        layoutParams.height = size;
        layoutParams.width = size;
    }

    @Override
    public void onClick(View v) {
        // A tile whose id matches none of these cases does nothing when tapped.
        switch (v.getId()) {
            case R.id.goods_manage:
                openActivity(GoodsManageActivity.class);
                break;
            case R.id.order_manage:
                openActivity(OrderManageActivity.class);
                break;
            case R.id.my_wallet:
                openActivity(MyWalletActivity.class);
                break;
            case R.id.shop_manage:
                openActivity(EditShopActivity.class);
                break;
        }
    }
}
