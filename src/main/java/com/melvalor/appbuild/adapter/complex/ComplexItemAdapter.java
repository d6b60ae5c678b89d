/*
 * Backs a RecyclerView that mixes two kinds of rows. CarouselEntity items become image carousels,
 * and every other item is treated as a LeafEntity tile with an icon and title. The tile height is
 * fixed once in the constructor from the screen width and the layout type string. Each carousel
 * row gets a fresh CarouselPageAdapter when bound. Clicks arrive by two paths: tile taps go
 * through this adapter's onClick to the item listener, while carousel page taps are relayed from
 * the inner page adapters through onPageItemClicked to the page listener.
 */
package com.melvalor.appbuild.adapter.complex;

import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvalor.appbuild.R;
import com.melvalor.appbuild.core.MsgApplication;
import com.melvalor.appbuild.model.CarouselEntity;
import com.melvalor.appbuild.model.CarouselItemEntity;
import com.melvalor.appbuild.model.LeafEntity;
import com.melvalor.appbuild.view.AutoScrollViewPager;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.List;

public class ComplexItemAdapter extends
        RecyclerView.Adapter<RecyclerView.ViewHolder> implements
        View.OnClickListener, CarouselPageAdapter.OnPageItemClickListener {

    public static final int TYPE_CAROUSEL = 1;
    public static final int TYPE_NORMAL = 2;

    private OnItemClickListener onItemClickListener = null;
    private CarouselPageAdapter.OnPageItemClickListener onPageItemClickListener = null;
    private List<Object> datas = new ArrayList<Object>();
    private DisplayImageOptions options = null;
    private String type = "";
    /**
     * Tile height in pixels, set once in the constructor and applied to each tile when its view is
     * created.
     */
    private int itemHeight = 0;

    public ComplexItemAdapter(String type) {
        super();
        options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .resetViewBeforeLoading(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .displayer(new FadeInBitmapDisplayer(600))
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        this.type = type;
        // The width is read only here. On a 1080 px wide screen, win8 and any unknown type give
        // 540 px tiles, and stand gives 360 px.
        int screenWidth = MsgApplication.getInstance().getResources().getDisplayMetrics().widthPixels;
        if (TextUtils.equals(type, "win8")) { // win8
            itemHeight = screenWidth / 2;
        } else if (TextUtils.equals(type, "stand")) { //stand
            itemHeight = screenWidth / 3;
        } else { // default
            itemHeight = screenWidth / 2;
        }
    }

    public void setOnItemClickListener(OnItemClickListener l) {
        if (l != null) {
            onItemClickListener = l;
        }
    }

    /**
     * A null listener is ignored, so an existing listener stays in place.
     */
    public void setOnPageItemClickListener(CarouselPageAdapter.OnPageItemClickListener l) {
        if (l != null) {
            onPageItemClickListener = l;
        }
    }

    /**
     * Receives page clicks from every inner CarouselPageAdapter and hands them to the outside
     * listener, if one is set.
     */
    @Override
    public void onPageItemClicked(CarouselItemEntity carousel) {
        if (onPageItemClickListener != null) {
            onPageItemClickListener.onPageItemClicked(carousel);
        }
    }

    public interface OnItemClickListener {
        void onItemClicked(LeafEntity item);
    }

    /**
     * The argument must be non-null. Its elements are copied into the adapter's list, so later
     * changes to the caller's list do not reach the adapter.
     */
    public void setDatas(List<Object> datas) {
        this.datas.clear();
        this.datas.addAll(datas);
        // The old items are gone and the new ones replace them, so the whole list is reported as changed.
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        int type = TYPE_NORMAL;
        // Any item that is not a CarouselEntity is treated as a tile, and onBindViewHolder casts
        // it to LeafEntity.
        if (datas.get(position) instanceof CarouselEntity) {
            type = TYPE_CAROUSEL;
        }
        return type;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                      int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        if (viewType == TYPE_NORMAL) {
            View view = LayoutInflater.from(MsgApplication.getInstance()).inflate(R.layout.grid_complex_item, parent, false);
            // The inflated tile's height is replaced with itemHeight so every tile matches the
            // chosen layout type.
            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            layoutParams.height = itemHeight;
            view.setLayoutParams(layoutParams);
            viewHolder = new ViewHolderComplex(view);
        } else if (viewType == TYPE_CAROUSEL) {
            // A view type other than the two constants leaves the holder null.
            viewHolder = new ViewHolderCarousel(LayoutInflater.from(MsgApplication.getInstance()).inflate(R.layout.view_common_carousel_viewpager, parent, false));
        }
        return viewHolder;
    }

    public static class ViewHolderComplex extends RecyclerView.ViewHolder {
        private ImageView icon;
        private TextView title;

        public ViewHolderComplex(View view) {
            super(view);
            icon = (ImageView) view.findViewById(R.id.icon);
            title = (TextView) view.findViewById(R.id.title);
        }
    }

    public static class ViewHolderCarousel extends RecyclerView.ViewHolder {
        private AutoScrollViewPager viewPager = null;
        private CirclePageIndicator circlePageIndicator = null;

        public ViewHolderCarousel(View view) {
            super(view);
            viewPager = (AutoScrollViewPager) view.findViewById(R.id.header_vp);
            circlePageIndicator = (CirclePageIndicator) view.findViewById(R.id.circle_vpi);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder oriHolder, int position) {
        if (getItemViewType(position) == TYPE_NORMAL) {
            ViewHolderComplex holder = (ViewHolderComplex) oriHolder;
            LeafEntity leaf = (LeafEntity) datas.get(position);
            holder.title.setText(leaf.title);
            String imgUrl = leaf.placeholder.url;
            ImageLoader.getInstance().displayImage(imgUrl, holder.icon, options);
            // Storing the leaf on the row view lets the shared onClick know which tile was tapped.
            holder.itemView.setTag(leaf);
            holder.itemView.setOnClickListener(this);

        } else {
            CarouselEntity carouselEntity = (CarouselEntity) datas.get(position);
            ViewHolderCarousel holder = (ViewHolderCarousel)oriHolder;
            // The cast requires the pager's parent in the carousel layout to be a RelativeLayout.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.viewPager.getLayoutParams();
            // The default height is 9/16 of the screen width. On 1080 px that is 1080 * 9 / 16 =
            // 607 after integer division.
            int dstHeight = MsgApplication.getInstance().getResources().getDisplayMetrics().widthPixels * 9 / 16;
            if (carouselEntity.dstH > 0 && carouselEntity.dstW > 0) {
                int screenWidth = MsgApplication.getInstance().getResources().getDisplayMetrics().widthPixels;
                // When the entity gives both dimensions, the height keeps their ratio at full
                // screen width. For example, 400 by 800 on 1080 px gives 400 * 1080 / 800 = 540.
                // Multiplying first avoids losing the fraction to integer division.
                dstHeight = carouselEntity.dstH * screenWidth / carouselEntity.dstW;
            }
            params.height = dstHeight;
            holder.viewPager.setLayoutParams(params);
            // A new page adapter is made on every bind, with this adapter as its click listener so
            // that page taps are relayed outward.
            CarouselPageAdapter carouselPageAdapter = new CarouselPageAdapter();
            carouselPageAdapter.setData(carouselEntity.items);
            carouselPageAdapter.setOnPageItemClickListener(this);
            holder.viewPager.setAdapter(carouselPageAdapter);

            // Auto-scrolling is started only for a non-zero interval, which is both stored on the
            // pager and passed to startAutoScroll.
            if (carouselEntity.getInterval() != 0) {
                holder.viewPager.setAutoScrollDurationFactor(4.0);
                holder.viewPager.setInterval(carouselEntity.getInterval());
                holder.viewPager.startAutoScroll(carouselEntity.getInterval());
            }
            // The indicator is attached only after the pager has its adapter, which
            // CirclePageIndicator requires.
            holder.circlePageIndicator.setViewPager(holder.viewPager);
        }
    }

    @Override
    public void onClick(View v) {
        // The tag is the LeafEntity set during binding. Taps are ignored while no item listener is
        // set.
        LeafEntity leaf = (LeafEntity) v.getTag();
        if (onItemClickListener != null) {
            onItemClickListener.onItemClicked(leaf);
        }
    }

    @Override
    public int getItemCount() {
        return datas.size();
    }
}
