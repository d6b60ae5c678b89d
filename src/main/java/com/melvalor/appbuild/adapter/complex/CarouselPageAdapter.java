/*
 * Supplies the pages of an image carousel. Each page shows one item's title and its image, loaded
 * through Universal Image Loader. Inflated pages are reused through the recycled convertView.
 * setData copies the items in and refreshes the pager. A tap on a page image goes through the
 * adapter's own onClick to the single registered page listener, which receives the tapped item.
 */
package com.melvalor.appbuild.adapter.complex;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvalor.appbuild.R;
import com.melvalor.appbuild.core.MsgApplication;
import com.melvalor.appbuild.model.CarouselItemEntity;
import com.melvalor.appbuild.view.RecyclingPagerAdapter;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.ArrayList;
import java.util.List;

/**
 * 滚动图片的adapter
 *
 */
public class CarouselPageAdapter extends RecyclingPagerAdapter implements View.OnClickListener {

    private List<CarouselItemEntity> datas = new ArrayList<CarouselItemEntity>();
    private DisplayImageOptions options = null;
    private OnPageItemClickListener onPageItemClickListener = null;

    public CarouselPageAdapter() {
        super();
        // Images are cached in memory and on disk, downsampled by powers of two, decoded as
        // RGB_565 (two bytes per pixel) and faded in over 600 ms. resetViewBeforeLoading clears a
        // recycled page's old image while the new one loads.
        options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .resetViewBeforeLoading(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .displayer(new FadeInBitmapDisplayer(600))
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
    }

    public void setOnPageItemClickListener(OnPageItemClickListener l) {
        // A null listener is ignored, so once set the listener cannot be cleared through this
        // method.
        if (l != null) {
            onPageItemClickListener = l;
        }
    }

    public interface OnPageItemClickListener {
        void onPageItemClicked(CarouselItemEntity carousel);
    }

    public void setData(List<CarouselItemEntity> data) {
        // The items are copied into the adapter's own list. A null list leaves the current pages
        // unchanged.
        if (data != null) {
            datas.clear();
            datas.addAll(data);
            notifyDataSetChanged();
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup container) {
        ViewHolderCarouselPage holder;
        // A page is inflated only when there is none to reuse. Its views are kept in the tag so
        // reuse skips the lookups.
        if (convertView == null) {
            holder = new ViewHolderCarouselPage();
            convertView = LayoutInflater.from(MsgApplication.getInstance()).inflate(R.layout.page_top_image_item, container, false);
            holder.img = (ImageView) convertView.findViewById(R.id.img);
            holder.title = (TextView) convertView.findViewById(R.id.title);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolderCarouselPage) convertView.getTag();
        }
        CarouselItemEntity carouselItemEntity = datas.get(position);
        holder.title.setText(carouselItemEntity.title);
        String imgUrl = carouselItemEntity.img;
        ImageLoader.getInstance().displayImage(imgUrl, holder.img, options);
        // Tagging the image with its item lets the single shared click handler tell which page was
        // tapped.
        holder.img.setTag(carouselItemEntity);
        holder.img.setOnClickListener(this);
        return convertView;
    }

    @Override
    public void onClick(View v) {
        // Reads back the item stored by getView. Taps are dropped while no listener is set.
        CarouselItemEntity carouselItemEntity = (CarouselItemEntity) v.getTag();

        if (onPageItemClickListener != null) {
            onPageItemClickListener.onPageItemClicked(carouselItemEntity);
        }
    }

    @Override
    public int getCount() {
        return datas.size();
    }

    private static class ViewHolderCarouselPage {
        ImageView img;
        TextView title;
    }
}
