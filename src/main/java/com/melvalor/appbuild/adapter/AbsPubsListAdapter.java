/*
 * Base RecyclerView adapter for a feed of PubEntity rows that may begin with one carousel row of
 * LeafTopEntity items. datas mixes the single LeafTop holder with PubEntity items. The final
 * getItemViewType, onCreateViewHolder and onBindViewHolder handle the carousel row here and hand
 * each pub row to the subclass's onCreatePubViewHolder and onBindPubViewHolder. Call setLeafTop
 * before setPubsData, because only setPubsData decides whether the carousel row is placed. Taps on
 * pub rows go to the OnPubItemClickListener with the tagged PubEntity.
 */
package com.melvalor.appbuild.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.melvalor.appbuild.R;
import com.melvalor.appbuild.model.LeafTopEntity;
import com.melvalor.appbuild.model.PubEntity;
import com.melvalor.appbuild.view.AutoScrollViewPager;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.List;

public abstract class AbsPubsListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {

	public static final int VIEW_TYPE_TOP = 1;
	public static final int VIEW_TYPE_NORMAL = 2;
	private OnPubItemClickListener onPubItemClickListener = null;
	private LeafTopPagerAdapter.OnLeafTopClickListener onLeafTopClickListener = null;
	protected Context cxt = null;
	protected DisplayImageOptions defaultDisplayImageOptions = null;
	protected List<Object> datas = new ArrayList<>();
	/**
	 * The one carousel holder. setLeafTop refills its list in place, so a row already showing it
	 * picks up the new items on its next bind.
	 */
	protected LeafTop leafTop = new LeafTop();

	public AbsPubsListAdapter(Context cxt) {
		this.cxt = cxt;
		defaultDisplayImageOptions = new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.resetViewBeforeLoading(true)
				.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
				.displayer(new FadeInBitmapDisplayer(600))
				.bitmapConfig(Bitmap.Config.RGB_565)
				.build();
	}

	/**
	 * Returns the internal list itself, so changes made through it reach the view without any
	 * notify call.
	 */
	public List<Object> getData() {
		return datas;
	}

	/**
	 * A null listener is ignored, so once set the listener cannot be cleared through this method.
	 */
	public void setOnPubItemClickListener(OnPubItemClickListener l) {
		if(null != l) {
			onPubItemClickListener = l;
		}
	}

	public void setOnLeafTopClickListener(LeafTopPagerAdapter.OnLeafTopClickListener l) {
		onLeafTopClickListener = l;
	}

	@Override
	public final int getItemViewType(int position) {
		// PubEntity rows take the subclass's type, the LeafTop row takes VIEW_TYPE_TOP, and
		// anything else gets 0. getPubItemViewType must not return VIEW_TYPE_TOP, or binding would
		// cast a PubEntity to LeafTop.
		return datas.get(position) instanceof PubEntity ? getPubItemViewType(position) : datas.get(position) instanceof LeafTop ? VIEW_TYPE_TOP : 0;
	}

	/**
	 * These are package-private, so subclasses must live in this package. They receive every view
	 * type except VIEW_TYPE_TOP.
	 */
	abstract RecyclerView.ViewHolder onCreatePubViewHolder(ViewGroup parent, int viewType);
	abstract void onBindPubViewHolder(RecyclerView.ViewHolder holder, int position);

	@Override
	public final void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {
		if(getItemViewType(pos) == VIEW_TYPE_TOP) {
			ViewHolderLeafTop viewHolderLeafTop = (ViewHolderLeafTop)holder;
			viewHolderLeafTop.leafTopAdapter.setData(((LeafTop)datas.get(pos)).data);
			viewHolderLeafTop.leafTopAdapter.setOnLeafTopClickListener(onLeafTopClickListener);
		} else {
			PubEntity pub = (PubEntity)datas.get(pos);
			// Only pub rows get a tag, and it is this PubEntity that onClick casts back.
			holder.itemView.setTag(pub);
			holder.itemView.setOnClickListener(this);
			onBindPubViewHolder(holder, pos);
		}
	}

	@Override
	public void onClick(View v) {
		if(null != onPubItemClickListener) {
			PubEntity pub = (PubEntity)v.getTag();
			onPubItemClickListener.onPubItemClicked(pub);
		}
	}

	class DefaultOnPubItemClickListener implements View.OnClickListener {

		private PubEntity pub = null;
		public DefaultOnPubItemClickListener(PubEntity pub) {
			this.pub = pub;
		}

		@Override
		public void onClick(View v) {
			if(null != pub) {

			}
		}
	}

	@Override
	public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
		RecyclerView.ViewHolder viewHolder;
		if(type == VIEW_TYPE_TOP) {
			viewHolder = new ViewHolderLeafTop(LayoutInflater.from(parent.getContext()).inflate(R.layout.view_common_carousel_viewpager, parent, false));
		} else {
			viewHolder = onCreatePubViewHolder(parent, type);
		}
		return viewHolder;
	}

	public int getPubItemViewType(int position) {
		return VIEW_TYPE_NORMAL;
	}

	@Override
	public int getItemCount() {
		return datas.size();
	}

	public static class ViewHolderLeafTop extends RecyclerView.ViewHolder {

		private AutoScrollViewPager viewPager = null;
		private CirclePageIndicator circlePageIndicator = null;
		private LeafTopPagerAdapter leafTopAdapter = null;

		public ViewHolderLeafTop(View view) {
			super(view);
			viewPager = (AutoScrollViewPager)view.findViewById(R.id.header_vp);

			{
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)viewPager.getLayoutParams();
				// The carousel is sized to 16:9 against the screen width: a 1080-pixel-wide screen
				// gives 9720 / 16 = 607 pixels after truncation.
				int dstHeight = (view.getContext().getResources().getDisplayMetrics().widthPixels * 9) / 16;
				params.height = dstHeight;
				viewPager.setLayoutParams(params);
			}

			leafTopAdapter = new LeafTopPagerAdapter(view.getContext().getApplicationContext());
			viewPager.setAdapter(leafTopAdapter);
			circlePageIndicator = (CirclePageIndicator)view.findViewById(R.id.circle_vpi);
			circlePageIndicator.setViewPager(viewPager);

			// Auto-scrolling starts as soon as the holder is built, before any pages have been
			// bound.
			viewPager.setAutoScrollDurationFactor(4);
			viewPager.startAutoScroll(1500);
		}
	}

	public void setLeafTop(List<LeafTopEntity> leafTops) {
		if(null != leafTops) {
			leafTop.data.clear();
			leafTop.data.addAll(leafTops);
		}
	}

	public class LeafTop {
		public List<LeafTopEntity> data = new ArrayList<>();
	}

	public void setPubsData(List<PubEntity> pubs) {
		if(null != pubs) {
			datas.clear();
			notifyDataSetChanged();
			// The carousel row goes first only when setLeafTop has already supplied at least one
			// item.
			if(leafTop.data.size() > 0) {
				datas.add(leafTop);
			}
			datas.addAll(pubs);
			notifyItemRangeInserted(0, getItemCount());
		}
	}

	public void appendPosts(List<PubEntity> pubs) {
		if(null != pubs) {
			// New pubs go to the end only. With 11 rows and 10 appended, the announced range is
			// start 11, count 10.
			int startPos = getItemCount();
			datas.addAll(pubs);
			notifyItemRangeInserted(startPos, pubs.size());
		}
	}

	public interface OnPubItemClickListener {
		void onPubItemClicked(PubEntity item);
	}
}
