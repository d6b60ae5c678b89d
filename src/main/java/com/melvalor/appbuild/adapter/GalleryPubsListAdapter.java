/*
 * Fills gallery grid cells with a like count, a title, a description and a thumbnail.
 * onCreatePubViewHolder sets each cell's height from the screen width and the item margin.
 * onBindPubViewHolder alternates the left and right margins by slot, like the other grid adapter,
 * and binds the text and image from datas, which AbsPubsListAdapter supplies.
 */
package com.melvalor.appbuild.adapter;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvalor.appbuild.R;
import com.melvalor.appbuild.model.PubEntity;
import com.melvalor.appbuild.utils.CommonUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

public class GalleryPubsListAdapter extends AbsPubsListAdapter{

	public GalleryPubsListAdapter(Context cxt) {
		super(cxt);
	}

	@Override
	void onBindPubViewHolder(RecyclerView.ViewHolder holder, int pos) {
		ViewHolder viewHolder = (ViewHolder)holder;
		PubEntity pub = (PubEntity)datas.get(pos);

		GridLayoutManager.LayoutParams layoutParams = (GridLayoutManager.LayoutParams)viewHolder.itemView.getLayoutParams();
		int showPos = pos;
		// A LeafTop header at index 0 shifts positions by one, so the first pub is treated as the
		// even, left-hand slot.
		if(datas.get(0) instanceof LeafTop) {
			showPos -= 1;
		}
		// Even slots get the full topMargin on the left and half on the right, and odd slots the
		// reverse, so an inner gap is half plus half.
		if(showPos % 2 == 0) {
			layoutParams.leftMargin = layoutParams.topMargin;
			layoutParams.rightMargin = layoutParams.topMargin / 2;
		}else {
			layoutParams.rightMargin = layoutParams.topMargin;
			layoutParams.leftMargin = layoutParams.topMargin / 2;
		}
		viewHolder.itemView.setLayoutParams(layoutParams);

		// A blank like value is shown as "0" instead of an empty label.
		if(CommonUtil.isBlank(pub.article.like)) {
			viewHolder.like.setText("0");
		}else {
			viewHolder.like.setText(pub.article.like);
		}
		viewHolder.title.setText(pub.article.title);
		viewHolder.descr.setText(pub.article.desc);
		ImageLoader.getInstance().displayImage(pub.article.thumbnailUrl, viewHolder.img, defaultDisplayImageOptions);
	}

	@Override
	ViewHolder onCreatePubViewHolder(ViewGroup parent, int type) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_pub_gallery_qz, parent, false);

		GridLayoutManager.LayoutParams layoutParams = (GridLayoutManager.LayoutParams)view.getLayoutParams();
		// The outer margin on each side plus the inner gap add up to three topMargins, and half of
		// what is left gives the height; with a width of 1080 and topMargin 12, that is (1080 -
		// 36) / 2 = 522.
		layoutParams.height = (parent.getContext().getResources().getDisplayMetrics().widthPixels - layoutParams.topMargin * 3) / 2;
		view.setLayoutParams(layoutParams);
		return new ViewHolder(view);
	}

	public static class ViewHolder extends RecyclerView.ViewHolder {
		TextView title;
		TextView descr;
		TextView like;
		ImageView img;

		public ViewHolder(View view) {
			super(view);

			title = (TextView)view.findViewById(R.id.title);
			descr = (TextView)view.findViewById(R.id.descr);
			like = (TextView)view.findViewById(R.id.like);
			img = (ImageView)view.findViewById(R.id.img);

		}
	}

}
