/*
 * Shows a list of image URLs as swipeable, zoomable pages with a "current/total" counter, starting
 * at a chosen index. Tapping a photo closes the screen. onCreate takes the list and the index from
 * the extras and closes when the list is missing or empty. Otherwise the pager adapter inflates a
 * page per position on demand and loads its image through Universal Image Loader, with a spinner
 * while loading. It removes pages the pager discards. The counter is refreshed in onPageSelected,
 * which is also called once by hand after the first page is set.
 */
package com.melvalor.appbuild.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melvalor.appbuild.R;
import com.melvalor.appbuild.manager.AppData;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import fr.castorflex.android.circularprogressbar.CircularProgressDrawable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * 通用图片浏览。extras: data (ArrayList&lt;CommonImgEntity&gt;)，index (首先显示的图片，从0开始)。
 * 点击图片关闭界面。
 */
public class CommonGalleryActivity extends BaseActivity implements ViewPager.OnPageChangeListener {

    /**
     * Serializable so that a list of these can travel in the Intent extras under "data".
     */
    public static class CommonImgEntity implements Serializable {
        public String url;
    }

    private TextView pageCount = null;
    /**
     * Starts as an empty list, so the isEmpty check below also covers a missing data extra.
     */
    private List<CommonImgEntity> imgs = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int index = 0;
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // The extra is read as a Serializable and cast to the list type. A null result keeps
            // the empty default.
            List<CommonImgEntity> data = (List<CommonImgEntity>) bundle.getSerializable("data");
            if (data != null) {
                imgs = data;
            }
            index = bundle.getInt("index", 0);
        }

        if (imgs.isEmpty()) {
            finish();
            return;
        }

        setContentView(R.layout.activity_common_gallery);
        pageCount = (TextView) findViewById(R.id.page_count);
        ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
        viewPager.setAdapter(new CommonGalleryPageAdapter());
        viewPager.setOnPageChangeListener(this);
        // ViewPager clamps the position to the adapter range. For example, index 7 with 3 images
        // selects the last page.
        viewPager.setCurrentItem(index);
        // Reading back getCurrentItem uses the clamped position. Calling onPageSelected directly
        // makes sure the counter is filled for the first page, e.g. index 0 with 5 images shows
        // "1/5".
        onPageSelected(viewPager.getCurrentItem());
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Evaluation runs left to right, so position + 1 is added as integers before the string is
        // built. Position 2 of 5 shows "3/5", not "21/5".
        pageCount.setText(position + 1 + "/" + imgs.size());
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    private class CommonGalleryPageAdapter extends PagerAdapter implements PhotoViewAttacher.OnPhotoTapListener {

        /**
         * One options set is shared by all pages. It caches in memory and on disk, downsamples by
         * powers of two, fades in over 600 ms, and decodes as RGB_565, which takes two bytes per
         * pixel instead of four for ARGB_8888.
         */
        private DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .displayer(new FadeInBitmapDisplayer(600))
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        @Override
        public int getCount() {
            return imgs.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as the key, so the key is matched by
            // identity.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = LayoutInflater.from(container.getContext()).inflate(R.layout.page_gallery_item, container, false);
            final ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progress);
            // Each page gets its own spinner drawable in the app's global colour. The listener
            // starts it when loading begins, then stops it and hides the bar on completion,
            // failure or cancellation.
            final CircularProgressDrawable drawable = new CircularProgressDrawable.Builder(container.getContext()).color(AppData.getAppGlobalColor()).build();
            progressBar.setIndeterminateDrawable(drawable);
            PhotoView photoView = (PhotoView) view.findViewById(R.id.img);
            photoView.setOnPhotoTapListener(this);
            ImageLoader.getInstance().displayImage(imgs.get(position).url, photoView, options, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    drawable.start();
                    progressBar.setVisibility(View.VISIBLE);
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    drawable.stop();
                    progressBar.setVisibility(View.GONE);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    drawable.stop();
                    progressBar.setVisibility(View.GONE);
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                    drawable.stop();
                    progressBar.setVisibility(View.GONE);
                }
            });
            // -1 is the value of MATCH_PARENT, so the page fills the pager in both directions.
            container.addView(view, -1, -1);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The object is the view returned by instantiateItem, so removing it undoes exactly
            // what that method added.
            container.removeView((View) object);
        }

        @Override
        public void onPhotoTap(View view, float x, float y) {
            // A tap on any photo closes the whole gallery.
            finish();
        }
    }
}
