/*
 * Lists shares, each with a title, a description, a sender name, a thumbnail and an unread marker,
 * and supports a multi-select check mode. A long press enters check mode. In check mode a tap adds
 * the share to selectedShare or removes it; outside it, a tap opens the share through
 * OpenContentHelper. Callers read the selection with getSelectedList and drop it with
 * removeSelectList. A registered OnCheckModeChangeListener hears about mode changes from
 * toggleCheckMode and reset.
 */
package com.melvalor.appbuild.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvalor.appbuild.R;
import com.melvalor.appbuild.manager.EventManager;
import com.melvalor.appbuild.manager.OpenContentHelper;
import com.melvalor.appbuild.model.ArticleEntity;
import com.melvalor.appbuild.model.ShareEntity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.ArrayList;
import java.util.List;

public class ShareListAdapter extends RecyclerView.Adapter implements View.OnClickListener, View.OnLongClickListener {
	private OnCheckModeChangeListener onCheckModeChangeListener = null;
	private Activity activity = null;
	private List<ShareEntity> shareEntities = new ArrayList<ShareEntity>();
	/**
	 * Holds entities taken from shareEntities; membership is checked with contains, which uses
	 * equals.
	 */
	private List<ShareEntity> selectedShare = new ArrayList<ShareEntity>();
	private DisplayImageOptions options = null;
	private boolean isInCheck = false;

	public ShareListAdapter(Activity act) {
		activity = act;
		options = new DisplayImageOptions.Builder()
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.resetViewBeforeLoading(true)
		.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
		.displayer(new FadeInBitmapDisplayer(600, true, true, false))
		.bitmapConfig(Bitmap.Config.RGB_565)
		.build();
	}

	/**
	 * The selection is emptied on entry to check mode and on exit from it. The listener hears the
	 * new mode, and then every row is redrawn so the select icons appear or disappear.
	 */
	public void toggleCheckMode() {
		isInCheck = !isInCheck;
		selectedShare.clear();
		if(onCheckModeChangeListener != null) {
			onCheckModeChangeListener.onCheckModeChange(isInCheckMode());
		}
		notifyDataSetChanged();
	}

	public boolean isInCheckMode() {
		return isInCheck;
	}

	/**
	 * Leaves check mode and empties both the data and the selection, telling the listener the mode
	 * is now false.
	 */
	public void reset() {
		isInCheck = false;
		if(onCheckModeChangeListener != null) {
			onCheckModeChangeListener.onCheckModeChange(isInCheckMode());
		}
		shareEntities.clear();
		selectedShare.clear();
		notifyDataSetChanged();
	}

	/**
	 * The list is cleared and announced as changed while it is empty, then the new items are
	 * reported as inserted from 0 to their count.
	 */
	public void setDatas(List<ShareEntity> datas) {
		if(datas != null) {
			shareEntities.clear();
			notifyDataSetChanged();
			shareEntities.addAll(datas);
			notifyItemRangeInserted(0, getItemCount());
		}
	}

	public void appendDatas(List<ShareEntity> datas) {
		if(datas != null) {
			// The start is read before the items are added; with 20 rows and 10 new ones,
			// positions 20 to 29 are reported as inserted.
			int startPos = getItemCount();
			shareEntities.addAll(datas);
			notifyItemRangeInserted(startPos, datas.size());
		}
	}

	public List<ShareEntity> getSelectedList() {
		// The live selection list is returned, not a copy.
		return selectedShare;
	}

	public void removeSelectList() {
		if(selectedShare.size() > 0) {
			// removeAll matches selected entries by equals and then redraws the whole list.
			shareEntities.removeAll(selectedShare);
			notifyDataSetChanged();
		}
	}

	public void setOnCheckModeChangeListener(OnCheckModeChangeListener l) {
		this.onCheckModeChangeListener = l;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new ShareViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_share_list_item, parent, false));
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

		ShareViewHolder vh = (ShareViewHolder)holder;
		ShareEntity share = shareEntities.get(position);
		ArticleEntity article = share.article;

		vh.title.setText(article.title);
		vh.descr.setText(article.desc);
		vh.master.setText(share.opMaster.firstname);


		ImageLoader.getInstance().displayImage(article.getThumbnail(), vh.img, options);

		// The share is put on the row view so that both click handlers can find it, and this
		// adapter handles both kinds of click.
		vh.itemView.setTag(share);
		vh.itemView.setOnClickListener(this);
		vh.itemView.setOnLongClickListener(this);

		// The marker is reset before the scan because holders are recycled. The scan compares ids
		// with equals against EventManager's unread list and stops at the first match.
		vh.isNew.setVisibility(View.INVISIBLE);

		List<ShareEntity> unreadShare = EventManager.getInstance().getUnreadShareList();
		for(ShareEntity s:unreadShare) {
			if(share.id.equals(s.id)) {
				vh.isNew.setVisibility(View.VISIBLE);
				break;
			}
		}

		// The select icon shows only in check mode.
		if(isInCheckMode()) {
			vh.select.setVisibility(View.VISIBLE);
		}else {
			vh.select.setVisibility(View.GONE);
		}
		// The icon is still set to reflect the selection while it is hidden, so it is already
		// correct when check mode turns on.
		if(selectedShare.contains(share)) {
			vh.select.setImageResource(R.drawable.ic_selected);
		}else {
			vh.select.setImageResource(R.drawable.ic_unselect);
		}
	}

	@Override
	public int getItemCount() {
		return shareEntities.size();
	}

	private static class ShareViewHolder extends RecyclerView.ViewHolder {

		TextView title;
		TextView descr;
		TextView isNew;
		ImageView img;
		ImageView select;
		TextView master;

		public ShareViewHolder(View view) {
			super(view);
			title = (TextView)view.findViewById(R.id.title);
			descr = (TextView)view.findViewById(R.id.descr);
			isNew = (TextView)view.findViewById(R.id.is_new);
			img = (ImageView)view.findViewById(R.id.img);
			select = (ImageView)view.findViewById(R.id.select);
			master = (TextView)view.findViewById(R.id.master);
		}

	}

	@Override
	public void onClick(View v) {
		ShareEntity share = (ShareEntity)v.getTag();
		// Outside check mode, a tap opens the share by id with TYPE_SHARE. In check mode, it
		// toggles the share in the selection and redraws only that row, found with indexOf.
		if(!isInCheckMode()) {
			OpenContentHelper.open(activity, OpenContentHelper.TYPE_SHARE, share.id);
		}else {
			if(selectedShare.contains(share)) {
				selectedShare.remove(share);
			}else {
				selectedShare.add(share);
			}
			notifyItemChanged(shareEntities.indexOf(share));
		}
	}

	@Override
	public boolean onLongClick(View v) {
		// A long press only enters check mode and never leaves it. Returning true consumes the
		// press so that the click does not also fire.
		if(!isInCheckMode()) {
			toggleCheckMode();
		}
		return true;
	}

	public interface OnCheckModeChangeListener {
		void onCheckModeChange(boolean checkMode);
	}
}
