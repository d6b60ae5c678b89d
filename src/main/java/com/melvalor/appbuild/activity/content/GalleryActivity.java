/*
 * Full-screen image viewer for an article's images. onCreate lets BaseContentActivity load the
 * article, then initData picks the image list and title from it, and initView binds the bars, the
 * counter and the pager. GalleryPageAdapter shows each image in a zoomable PhotoView through the
 * image loader. Tapping a photo calls toggleBar, which fades the top and bottom bars in or out,
 * and paging updates the counter and description. The bar buttons reuse the base class's share
 * panel and its collect and like actions.
 */
package com.melvalor.appbuild.activity.content;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPropertyAnimatorListener;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melvalor.appbuild.R;
import com.melvalor.appbuild.activity.CommentListActivity;
import com.melvalor.appbuild.manager.Account;
import com.melvalor.appbuild.manager.AppData;
import com.melvalor.appbuild.manager.DialogManager;
import com.melvalor.appbuild.model.ArticleImageEntity;
import com.melvalor.appbuild.utils.FileUtils;
import com.melvalor.appbuild.utils.ViewUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;

import fr.castorflex.android.circularprogressbar.CircularProgressDrawable;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class GalleryActivity extends BaseContentActivity implements View.OnClickListener, ViewPager.OnPageChangeListener {

    private ViewPager viewPager = null;
    private GalleryPageAdapter adapter = null;
    private TextView pageCount = null;
    private TextView title = null;
    private TextView descr = null;

    /**
     * The images being shown; initData sets this list and the adapter gets a copy of it.
     */
    private List<ArticleImageEntity> imgs = null;
    private String strTitle = "";
    /**
     * Also the pager's starting item.
     */
    private int pageIndex = 0;

    /**
     * The visibility of topbar is the state toggleBar reads to decide between hiding and showing
     * both bars.
     */
    private View topbar = null;
    private View bottomBar = null;
    private ImageView back;
    private ImageView comment;
    private ImageView download;
    private ImageView share;
    private ImageView collect;
    private ImageView like;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);
        // The action bar is hidden because this screen uses its own top and bottom bars.
        getSupportActionBar().hide();

        // initData must run first because initView reads imgs and strTitle, and both depend on the
        // article set by the base onCreate.
        initData();
        initView();

        // After 800 ms the bars flip once, so bars that are shown at start fade away and leave the
        // image alone on screen.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                toggleBar();
            }
        }, 800);
    }

    private void initData() {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // Zero-based. initView shows the description of that image, if there is one.
            pageIndex = bundle.getInt("page_index", 0);

            // "img_set" shows the article's image set, "imgs" shows its inline images, and any
            // other value gives an empty list.
            String showWhat = bundle.getString("show_what", "img_set");

            if (showWhat.equals("img_set")) {
                imgs = article.imageset.images;
                strTitle = article.imageset.title;
            } else if (showWhat.equals("imgs")) {
                imgs = article.images;
                strTitle = article.title;
            } else {
                imgs = new ArrayList<>();
            }
        }
    }

    private void initView() {
        topbar = findViewById(R.id.topbar);
        bottomBar = findViewById(R.id.bottom_bar);

        back = (ImageView) findViewById(R.id.back);
        comment = (ImageView) findViewById(R.id.comment);
        pageCount = (TextView) findViewById(R.id.page_count);
        title = (TextView) findViewById(R.id.title);
        descr = (TextView) findViewById(R.id.descr);
        download = (ImageView) findViewById(R.id.download);
        share = (ImageView) findViewById(R.id.share);
        collect = (ImageView) findViewById(R.id.star);
        like = (ImageView) findViewById(R.id.like);

        back.setOnClickListener(this);
        comment.setOnClickListener(this);
        download.setOnClickListener(this);
        share.setOnClickListener(this);
        collect.setOnClickListener(this);
        like.setOnClickListener(this);

        descr.setMovementMethod(ScrollingMovementMethod.getInstance());

        title.setText(strTitle);
        // The counter is one-based, and pageIndex + 1 is computed before the string join. For
        // example, pageIndex 2 with 5 images reads "3/5".
        pageCount.setText(pageIndex + 1 + "/" + imgs.size());
        // An image set without images has no description to show.
        if (pageIndex < imgs.size()) {
            descr.setText(imgs.get(pageIndex).descr);
        }

        if (!article.enableComment) {
            // The button is hidden when comments are off, and onClick checks the flag again.
            comment.setVisibility(View.GONE);
        }

        adapter = new GalleryPageAdapter();
        // The data goes in before setAdapter, so the pager sees the full count at once.
        adapter.setDatas(imgs);

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        viewPager.setOnPageChangeListener(this);
        viewPager.setAdapter(adapter);
        // Opens at the requested image instead of the first.
        viewPager.setCurrentItem(pageIndex);
    }

    private void toggleBar() {
        // When fading out, the bars stay VISIBLE until the 300 ms animation ends and then become
        // GONE. When fading in, they become VISIBLE at the start.
        if (topbar.getVisibility() == View.VISIBLE) {
            //隐藏bar
            ViewCompat.animate(topbar).alpha(0).setDuration(300).setListener(new ViewPropertyAnimatorListener() {

                @Override
                public void onAnimationStart(View view) {
                    // The fade-out always starts from fully opaque.
                    ViewUtils.setAlpha(view, 1);
                }

                @Override
                public void onAnimationEnd(View view) {
                    // GONE takes the bar out of layout and touch handling, and tells the next
                    // toggleBar call to show it.
                    view.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationCancel(View view) {

                }
            }).start();
            ViewCompat.animate(bottomBar).alpha(0).setDuration(300).setListener(new ViewPropertyAnimatorListener() {

                @Override
                public void onAnimationStart(View view) {
                    ViewUtils.setAlpha(view, 1);
                }

                @Override
                public void onAnimationEnd(View view) {
                    view.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationCancel(View view) {

                }
            }).start();
        } else {
            //显示bar
            ViewCompat.animate(topbar).alpha(1.0f).setDuration(300).setListener(new ViewPropertyAnimatorListener() {

                @Override
                public void onAnimationStart(View view) {
                    // Setting alpha to 0 before VISIBLE keeps the bar from flashing at full
                    // opacity before the fade begins.
                    ViewUtils.setAlpha(view, 0);
                    view.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(View view) {

                }

                @Override
                public void onAnimationCancel(View view) {

                }
            }).start();
            ViewCompat.animate(bottomBar).alpha(1.0f).setDuration(300).setListener(new ViewPropertyAnimatorListener() {

                @Override
                public void onAnimationStart(View view) {
                    ViewUtils.setAlpha(view, 0);
                    view.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(View view) {

                }

                @Override
                public void onAnimationCancel(View view) {

                }
            }).start();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                onBackPressed();
                break;
            case R.id.comment:
                if (article.enableComment) {
                    // Temporary users get a dialog instead of the comment list.
                    if (Account.isTempUser()) {
                        DialogManager.showTempUserDialog(this);
                    } else {
                        Bundle bundle = new Bundle();
                        bundle.putString("article_id", article.id);
                        // The comment list needs only the article id.
                        openActivity(CommentListActivity.class, bundle);
                    }
                }
                break;
            case R.id.download:
                // Guards against an empty list, where the current item has no image.
                if (imgs.size() > 0) {
                    // The file comes from the image loader's disk cache, which the adapter's
                    // cacheOnDisk option fills when the page is shown, so nothing is downloaded
                    // again.
                    File file = DiskCacheUtils.findInCache(imgs.get(viewPager.getCurrentItem()).mediaFile.url, ImageLoader.getInstance().getDiskCache());
                    FileUtils.savePic(file);
                }
                break;
            case R.id.share:
                // The base class built the panel with the pub, article and share it found.
                sharePanelView.show();
                break;
            case R.id.star:
                doCollect();
                break;
            case R.id.like:
                doLike();
                break;
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        pageCount.setText(position + 1 + "/" + imgs.size());
        // Read from the adapter's copy, which holds the same images as imgs.
        descr.setText(adapter.getImgDescr(position));
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Builds one page per image, each a PhotoView with its own progress spinner. The adapter
     * itself is the tap listener for every photo and the loading listener for every image request.
     */
    private class GalleryPageAdapter extends PagerAdapter implements PhotoViewAttacher.OnPhotoTapListener, ImageLoadingListener {

        private List<ArticleImageEntity> datas = new ArrayList<>();
        private DisplayImageOptions options = null;

        public GalleryPageAdapter() {
            // Caches images in memory and on disk, decodes them at a power-of-two sample size, and
            // uses RGB_565 at 2 bytes per pixel instead of 4. Each image fades in over 600 ms.
            options = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                    .displayer(new FadeInBitmapDisplayer(600))
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .build();
        }

        /**
         * Copies the entries, so later changes to the caller's list do not reach the pager.
         */
        public void setDatas(List<ArticleImageEntity> datas) {
            this.datas.clear();
            this.datas.addAll(datas);
            notifyDataSetChanged();
        }

        public String getImgDescr(int position) {
            return datas.get(position).descr;
        }

        @Override
        public int getCount() {
            return datas.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as its key, so the two are matched by
            // identity.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = LayoutInflater.from(container.getContext()).inflate(R.layout.page_gallery_item, container, false);
            ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progress);
            // Each spinner gets a new drawable tinted with the app's global color.
            progressBar.setIndeterminateDrawable(new CircularProgressDrawable.Builder(container.getContext()).color(AppData.getAppGlobalColor()).build());
            PhotoView photoView = (PhotoView) view.findViewById(R.id.img);
            // The spinner is stored in the photo's tag because the loading callbacks receive only
            // the PhotoView.
            photoView.setTag(progressBar);
            photoView.setOnPhotoTapListener(this);
            // Starts the load asynchronously; this adapter's callbacks show and hide the spinner.
            ImageLoader.getInstance().displayImage(datas.get(position).mediaFile.url, photoView, options, this);
            // The page fills the whole pager.
            container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The key is the page view, so removing it frees the page.
            container.removeView((View) object);
        }

        @Override
        public void onPhotoTap(View view, float x, float y) {
            // A tap on any photo shows or hides the bars.
            toggleBar();
        }

        @Override
        public void onLoadingStarted(String imageUri, View view) {
            // The view here is the PhotoView passed to displayImage. Its tag holds the page's
            // spinner, and a missing tag is skipped.
            ProgressBar progress = (ProgressBar) view.getTag();
            if (progress != null) {
                ((CircularProgressDrawable) progress.getIndeterminateDrawable()).start();
                progress.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            ProgressBar progress = (ProgressBar) view.getTag();
            if (progress != null) {
                ((CircularProgressDrawable) progress.getIndeterminateDrawable()).stop();
                progress.setVisibility(View.GONE);
            }
        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            ProgressBar progress = (ProgressBar) view.getTag();
            if (progress != null) {
                ((CircularProgressDrawable) progress.getIndeterminateDrawable()).stop();
                progress.setVisibility(View.GONE);
            }
        }

        @Override
        public void onLoadingCancelled(String imageUri, View view) {
            ProgressBar progress = (ProgressBar) view.getTag();
            if (progress != null) {
                ((CircularProgressDrawable) progress.getIndeterminateDrawable()).stop();
                progress.setVisibility(View.GONE);
            }
        }
    }
}
