/*
 * Binds plain publication rows showing a title, a description, a comment count, a like count, a
 * distance and an optional thumbnail. AbsPubsListAdapter supplies datas and the image options and
 * calls these overrides to create and fill rows.
 */
package com.melvalor.appbuild.adapter;

import android.content.Context;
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

public class NormalPubsListAdapter extends AbsPubsListAdapter {

	public NormalPubsListAdapter(Context cxt) {
		super(cxt);
	}

	@Override
	void onBindPubViewHolder(RecyclerView.ViewHolder holder, int pos) {
		ViewHolder viewHolder = (ViewHolder)holder;
		PubEntity pub = (PubEntity)datas.get(pos);

		viewHolder.title.setText(pub.article.title);
		viewHolder.descr.setText(pub.article.desc);

		String comment = "0";
		// A comment count of zero is shown as "0"; any other count is turned into text, so 12
		// shows as "12".
		if(pub.article.commentCount != 0) {
			comment = pub.article.commentCount + "";
		}
		viewHolder.cmt.setText(comment);

		// A blank like value falls back to "0".
		if(CommonUtil.isBlank(pub.article.like)) {
			viewHolder.like.setText("0");
		}else {
			viewHolder.like.setText(pub.article.like);
		}

		viewHolder.distance.setText(pub.article.getDistance());

		// GONE takes the image out of the layout entirely when there is no thumbnail URL, rather
		// than leaving an empty space.
		if(CommonUtil.isBlank(pub.article.thumbnailUrl)) {
			viewHolder.img.setVisibility(View.GONE);
		}else {
			viewHolder.img.setVisibility(View.VISIBLE);
			ImageLoader.getInstance().displayImage(pub.article.thumbnailUrl, viewHolder.img, defaultDisplayImageOptions);
		}
	}

	@Override
	RecyclerView.ViewHolder onCreatePubViewHolder(ViewGroup parent, int type) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_pub_normal_qz, parent, false);
		return new ViewHolder(view);
	}

	public static class ViewHolder extends RecyclerView.ViewHolder {
		TextView title;
		TextView descr;
		TextView cmt;
		TextView like;
		ImageView img;

		TextView distance;

		public ViewHolder(View view) {
			super(view);

			title = (TextView)view.findViewById(R.id.title);
			descr = (TextView)view.findViewById(R.id.descr);
			cmt = (TextView)view.findViewById(R.id.comment);
			like = (TextView)view.findViewById(R.id.like);
			img = (ImageView)view.findViewById(R.id.img);

			distance = (TextView)view.findViewById(R.id.gps);
		}
	}

}
