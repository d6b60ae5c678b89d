/*
 * Shows a splash carousel built from AppData's "splash" carousel, or goes straight to MainActivity
 * when that carousel is missing or has no items. Pages come from the inner adapter, whose page
 * titles feed the title text each time a page is selected. Selecting the last page starts a
 * two-second timer that opens MainActivity if the pager is still on that page. The skip button
 * opens it at once, and the back key is swallowed. Auto scrolling is started in onResume and
 * stopped in onPause.
 */
package com.melvalor.appbuild.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvalor.appbuild.R;
import com.melvalor.appbuild.manager.AppData;
import com.melvalor.appbuild.manager.OpenContentHelper;
import com.melvalor.appbuild.model.CarouselEntity;
import com.melvalor.appbuild.model.CarouselItemEntity;
import com.melvalor.appbuild.view.AutoScrollViewPager;
import com.melvalor.appbuild.view.RecyclingPagerAdapter;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.List;

public class AdsViewSplashActivity extends BaseActivity implements
        ViewPager.OnPageChangeListener, View.OnClickListener {

    private AutoScrollViewPager autoScrollViewPager = null;

    private CirclePageIndicator circlePageIndicator = null;

    private TextView title = null;

    private Handler mHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Swiping cannot dismiss the splash; with the back key also swallowed in onKeyDown, it is
        // left through the skip button or the last-page timer.
        setSwipeBackEnable(false);
        CarouselEntity carousel = AppData.getCarouselByType("splash");
        // A missing carousel and an empty item list both skip the splash; the size check also
        // guarantees that items.get(0) below exists.
        if (carousel != null && carousel.items.size() != 0) {
            setContentView(R.layout.activity_adsview_splash);
            autoScrollViewPager = (AutoScrollViewPager) findViewById(R.id.viewpager);
            circlePageIndicator = (CirclePageIndicator) findViewById(R.id.circle_vpi);
            title = (TextView) findViewById(R.id.title);
            title.setText(carousel.items.get(0).title);
            findViewById(R.id.skip).setOnClickListener(this);

            AdsViewPageAdapter adapter = new AdsViewPageAdapter();
            adapter.setDatas(carousel.items);
            autoScrollViewPager.setAdapter(adapter);
            autoScrollViewPager.setAutoScrollDurationFactor(4);
            autoScrollViewPager.setStopScrollWhenTouch(true);
            autoScrollViewPager.setInterval(carousel.getInterval());
            // 设置是否是循环滚动
            autoScrollViewPager.setCycle(false);

            // The listener goes on the indicator, which takes over the pager's page-change events
            // once setViewPager is called and passes them on here.
            circlePageIndicator.setOnPageChangeListener(this);
            circlePageIndicator.setStrokeWidth(0);
            circlePageIndicator.setFillColor(AppData.getAppGlobalColor());
            circlePageIndicator.setPageColor(getResources().getColor(
                    R.color.base_gray_color));
            circlePageIndicator.setViewPager(autoScrollViewPager);
            // No selection event comes for the first page; a single page is also the last one.
            onPageSelected(0);
        } else {
            openMainActivity();
        }

    }

    @Override
    protected void onResume() {
        autoScrollViewPager.startAutoScroll();
        super.onResume();

    }

    @Override
    protected void onPause() {
        autoScrollViewPager.stopAutoScroll();
        super.onPause();

    }

    @Override
    protected void onDestroy() {
        // Drops a pending last-page timer so it cannot open MainActivity after the activity is
        // destroyed.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.skip:
                openMainActivity();
                break;
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed and ignored, so the splash cannot be left except by going on to
        // MainActivity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Finishing right after the start keeps the splash out of the back stack.
     */
    private void openMainActivity() {
        openActivity(MainActivity.class);
        finish();
    }

    private class AdsViewPageAdapter extends RecyclingPagerAdapter implements
            View.OnClickListener {

        private List<CarouselItemEntity> datas = new ArrayList<CarouselItemEntity>();

        private DisplayImageOptions options = null;

        public AdsViewPageAdapter() {
            // Images are cached on disk but not in memory, decoded at reduced power-of-two sample
            // sizes in RGB_565, and faded in over 600 ms. Resetting before loading clears a
            // recycled view so it does not briefly show the previous page's image.
            options = new DisplayImageOptions.Builder().cacheInMemory(false)
                    .cacheOnDisk(true).resetViewBeforeLoading(true)
                    .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                    .displayer(new FadeInBitmapDisplayer(600))
                    .bitmapConfig(Bitmap.Config.RGB_565).build();
        }

        /**
         * Copies the items into the adapter's own list, so later changes to the caller's list do
         * not reach the pager until setDatas is called again.
         */
        public void setDatas(List<CarouselItemEntity> datas) {
            this.datas.clear();
            this.datas.addAll(datas);

            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup container) {
            ImageView imageView;
            if (convertView == null) {
                imageView = new ImageView(container.getContext());
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                convertView = imageView;
            } else {
                imageView = (ImageView) convertView;
            }
            CarouselItemEntity item = datas.get(position);
            // The item is stored as the view's tag because one shared click listener serves every
            // page and reads the item back from the clicked view.
            imageView.setTag(item);
            imageView.setOnClickListener(this);
            ImageLoader.getInstance().displayImage(item.img, imageView,
                    options);
            return convertView;
        }

        @Override
        public int getCount() {
            return datas.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return datas.get(position).title;
        }

        @Override
        public void onClick(View v) {
            CarouselItemEntity carouselItemEntity = (CarouselItemEntity) v
                    .getTag();
            // Only "pub" and "weblink" items open anything; clicking an item of any other type
            // does nothing and the splash stays.
            if (carouselItemEntity.type.equals("pub")) {
                OpenContentHelper.open(AdsViewSplashActivity.this, OpenContentHelper.TYPE_PUB,
                        carouselItemEntity.value);
            } else if (carouselItemEntity.type.equals("weblink")) {
                OpenContentHelper.openWebLink(AdsViewSplashActivity.this,
                        carouselItemEntity.value);
            }

        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset,
                               int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Example: with three items, selecting index 2 shows its title and schedules the timer,
        // while selecting index 0 or 1 only updates the title.
        title.setText(autoScrollViewPager.getAdapter().getPageTitle(position));
        if (position == autoScrollViewPager.getAdapter().getCount() - 1) {
            mHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    // The recheck matters because the user may swipe away within the two seconds.
                    // If the pager moved from index 2 back to 1, nothing happens, and returning to
                    // index 2 schedules a fresh timer.
                    if (!isFinishing()
                            && autoScrollViewPager.getCurrentItem() == autoScrollViewPager
                            .getAdapter().getCount() - 1) {
                        openMainActivity();
                    }
                }
            }, 2000);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

}
