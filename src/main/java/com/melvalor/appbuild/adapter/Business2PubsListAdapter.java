/*
 * Binds publication rows showing a title, a current price, a struck-through original price, an
 * optional thumbnail and a distance. AbsPubsListAdapter provides datas and the image options and
 * calls these overrides. Unlike the grid variants, rows here get no position-based margins.
 */
package com.melvalor.appbuild.adapter;

import android.content.Context;
import android.graphics.Paint;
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

public class Business2PubsListAdapter extends AbsPubsListAdapter {

	public Business2PubsListAdapter(Context cxt) {
		super(cxt);
	}

	@Override
	void onBindPubViewHolder(RecyclerView.ViewHolder holder, int pos) {
		ViewHolder viewHolder = (ViewHolder)holder;
		PubEntity pub = (PubEntity)datas.get(pos);

		viewHolder.title.setText(pub.article.title);

		viewHolder.price.setText("￥" + pub.article.desc);
		viewHolder.prePrice.setText("原价:￥" + pub.article.source);

		// The strike-through flag is set or cleared on every bind, because a recycled row keeps
		// its paint flags.
		if(CommonUtil.isBlank(pub.article.desc)) {
			viewHolder.price.setVisibility(View.INVISIBLE);
			viewHolder.prePrice.getPaint().setFlags(viewHolder.prePrice.getPaint().getFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
		}else {
			viewHolder.price.setVisibility(View.VISIBLE);
			viewHolder.prePrice.getPaint().setFlags(viewHolder.prePrice.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
		}

		// INVISIBLE hides a blank original price but keeps its space, so the layout does not shift
		// between rows.
		if(CommonUtil.isBlank(pub.article.source)) {
			viewHolder.prePrice.setVisibility(View.INVISIBLE);
		}else {
			viewHolder.prePrice.setVisibility(View.VISIBLE);
		}

		// With no thumbnail URL, the image is hidden instead of loaded, and it still keeps its
		// space.
		if(CommonUtil.isBlank(pub.article.thumbnailUrl)) {
			viewHolder.img.setVisibility(View.INVISIBLE);
		}else {
			viewHolder.img.setVisibility(View.VISIBLE);
			ImageLoader.getInstance().displayImage(pub.article.thumbnailUrl, viewHolder.img, defaultDisplayImageOptions);
		}
		viewHolder.distance.setText(pub.article.getDistance());
	}

	@Override
	ViewHolder onCreatePubViewHolder(ViewGroup parent, int type) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_pub_business2_qz, parent, false);
		return new ViewHolder(view);
	}

	public static class ViewHolder extends RecyclerView.ViewHolder {
		TextView title;
		TextView price;
		TextView prePrice;
		ImageView img;

		TextView distance;

		public ViewHolder(View view) {
			super(view);
			title = (TextView)view.findViewById(R.id.title);
			price = (TextView)view.findViewById(R.id.price);
			prePrice = (TextView)view.findViewById(R.id.pre_price);
			img = (ImageView)view.findViewById(R.id.img);
			// The distance text goes into the view with id gps.
			distance = (TextView)view.findViewById(R.id.gps);
		}
	}

}
