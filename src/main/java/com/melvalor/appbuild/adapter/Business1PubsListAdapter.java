/*
 * Shows publication entries as grid cards with a title, a current price, a struck-through original
 * price and a thumbnail. AbsPubsListAdapter supplies the item list datas and
 * defaultDisplayImageOptions, and it calls the two overrides here. onCreatePubViewHolder inflates
 * a card and sets its image area to half the screen width. onBindPubViewHolder then sets the
 * card's side margins from its place in the row and fills in text, price styling and the image.
 */
package com.melvalor.appbuild.adapter;

import android.content.Context;
import android.graphics.Paint;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvalor.appbuild.R;
import com.melvalor.appbuild.core.MsgApplication;
import com.melvalor.appbuild.model.PubEntity;
import com.melvalor.appbuild.utils.CommonUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

public class Business1PubsListAdapter extends AbsPubsListAdapter {

	public Business1PubsListAdapter(Context cxt) {
		super(cxt);
	}

	@Override
	void onBindPubViewHolder(RecyclerView.ViewHolder holder, int pos) {
		ViewHolder viewHolder = (ViewHolder)holder;
		PubEntity pub = (PubEntity)datas.get(pos);

		GridLayoutManager.LayoutParams layoutParams = (GridLayoutManager.LayoutParams)viewHolder.itemView.getLayoutParams();
		int showPos = pos;
		// A LeafTop header at index 0 shifts every pub down one slot, so one is subtracted to make
		// the first pub count as even; for example, with a header, pos 1 gives showPos 0.
		if(datas.get(0) instanceof LeafTop) {
			showPos -= 1;
		}
		// Even slots get the full topMargin on the left and half on the right, and odd slots get
		// the mirror; with topMargin 10 that is 10/5 and 5/10, so the gap between neighbours
		// equals the outer edges.
		if(showPos % 2 == 0) {
			layoutParams.leftMargin = layoutParams.topMargin;
			layoutParams.rightMargin = layoutParams.topMargin / 2;
		}else {
			layoutParams.rightMargin = layoutParams.topMargin;
			layoutParams.leftMargin = layoutParams.topMargin / 2;
		}
		viewHolder.itemView.setLayoutParams(layoutParams);

		viewHolder.title.setText(pub.article.title);

		// desc holds the current price and source holds the original price; the text is set even
		// when a field is blank, and the visibility checks below decide what shows.
		viewHolder.price.setText("￥" + pub.article.desc);
		viewHolder.prePrice.setText("原价:￥" + pub.article.source);

		// With no current price, the original price is shown without strike-through; otherwise it
		// is struck. The flag is set or cleared on every bind because a recycled holder keeps its
		// paint flags from the row it showed before.
		if(CommonUtil.isBlank(pub.article.desc)) {
			viewHolder.price.setVisibility(View.INVISIBLE);
			viewHolder.prePrice.getPaint().setFlags(viewHolder.prePrice.getPaint().getFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
		}else {
			viewHolder.price.setVisibility(View.VISIBLE);
			viewHolder.prePrice.getPaint().setFlags(viewHolder.prePrice.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
		}

		if(CommonUtil.isBlank(pub.article.source)) {
			viewHolder.prePrice.setVisibility(View.INVISIBLE);
		}else {
			viewHolder.prePrice.setVisibility(View.VISIBLE);
		}

		ImageLoader.getInstance().displayImage(pub.article.thumbnailUrl, viewHolder.img, defaultDisplayImageOptions);
	}

	@Override
	ViewHolder onCreatePubViewHolder(ViewGroup parent, int type) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_pub_business1_qz, parent, false);
		View imgContainer = view.findViewById(R.id.img_container);
		RelativeLayout.LayoutParams imgLayoutParams = (RelativeLayout.LayoutParams)imgContainer.getLayoutParams();
		// The image container height is half the screen width.
		imgLayoutParams.height = MsgApplication.getInstance().getResources().getDisplayMetrics().widthPixels / 2;
		imgContainer.setLayoutParams(imgLayoutParams);
		return new ViewHolder(view);
	}

	public static class ViewHolder extends RecyclerView.ViewHolder {
		TextView title;
		TextView price;
		TextView prePrice;
		ImageView img;
		View imgContainer;

		public ViewHolder(View view) {
			super(view);
			title = (TextView)view.findViewById(R.id.title);
			price = (TextView)view.findViewById(R.id.price);
			prePrice = (TextView)view.findViewById(R.id.pre_price);
			img = (ImageView)view.findViewById(R.id.img);
			imgContainer = view.findViewById(R.id.img_container);
		}
	}

}
