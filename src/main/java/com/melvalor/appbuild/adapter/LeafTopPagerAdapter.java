/*
 * Supplies pages of LeafTopEntity items, each with an image and a caption, to a recycling pager.
 * setData replaces the adapter's own list, and getView builds or reuses a page view through a
 * holder kept in the view's tag. Each image carries its entity as a tag, and this adapter, as the
 * click listener, passes the tapped entity to an OnLeafTopClickListener if one is set.
 */
package com.melvalor.appbuild.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvalor.appbuild.R;
import com.melvalor.appbuild.model.LeafTopEntity;
import com.melvalor.appbuild.view.RecyclingPagerAdapter;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.ArrayList;
import java.util.List;

public class LeafTopPagerAdapter extends RecyclingPagerAdapter implements View.OnClickListener {
	private OnLeafTopClickListener onLeafTopClickListener = null;
	private DisplayImageOptions options = null;
	private List<LeafTopEntity> datas = new ArrayList<LeafTopEntity>();
	private Context cxt = null;

	public LeafTopPagerAdapter(Context cxt) {
		this.cxt = cxt;
		// Images are cached in memory and on disk, downsampled by powers of two, decoded as
		// RGB_565 and faded in over 600 ms.
		options = new DisplayImageOptions.Builder()
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.displayer(new FadeInBitmapDisplayer(600))
		.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.build();
	}

	public void setOnLeafTopClickListener(OnLeafTopClickListener l) {
		this.onLeafTopClickListener = l;
	}

	/**
	 * A null list is ignored and the old pages stay. Otherwise the items are copied into this
	 * adapter's own list, so a later change to the caller's list does not change the pages.
	 */
	public void setData(List<LeafTopEntity> data) {
		if(data != null) {
			this.datas.clear();
			this.datas.addAll(data);
			notifyDataSetChanged();
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup container) {
		ViewHolder holder;

		// A new page view is inflated and its holder stored in the tag; a recycled view gets its
		// holder back from the tag instead.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(cxt).inflate(R.layout.page_top_image_item, container, false);
			holder.img = (ImageView)convertView.findViewById(R.id.img);
			holder.title = (TextView)convertView.findViewById(R.id.title);
			convertView.setTag(holder);
		}else {
			holder = (ViewHolder)convertView.getTag();
		}

		LeafTopEntity leafTopEntity = datas.get(position);

		holder.title.setText(leafTopEntity.descr);
		// The entity is stored on the image so that onClick can read it without a position lookup;
		// every page shares this adapter as its listener.
		holder.img.setTag(leafTopEntity);
		holder.img.setOnClickListener(this);

		ImageLoader.getInstance().displayImage(leafTopEntity.img_url, holder.img, options);
		return convertView;
	}


	@Override
	public int getCount() {
		return datas.size();
	}

	private static class ViewHolder {
		ImageView img;
		TextView title;
	}

	public interface OnLeafTopClickListener {
		void onLeafTopClicked(LeafTopEntity leafTop);
	}

	@Override
	public void onClick(View v) {
		// The entity comes from the tag set in getView; if no listener is registered, the click is
		// dropped.
		LeafTopEntity leafTop = (LeafTopEntity)v.getTag();
		if(onLeafTopClickListener != null) {
			onLeafTopClickListener.onLeafTopClicked(leafTop);
		}
	}

}
