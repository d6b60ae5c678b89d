/*
 * Lists articles with a thumbnail, title and description, and supports a multi-select check mode.
 * Outside check mode a tap opens the article through OpenContentHelper. A long press enters check
 * mode, after which each tap adds the article to or removes it from selectedArticle and redraws
 * that row. Entering or leaving the mode clears the selection and notifies the
 * OnCheckModeChangeListener. A caller reads the choice through getSelectedList and drops those
 * articles from the list with removeSelectList.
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
import com.melvalor.appbuild.manager.OpenContentHelper;
import com.melvalor.appbuild.model.ArticleEntity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.ArrayList;
import java.util.List;

public class ArticleListAdapter extends RecyclerView.Adapter implements View.OnClickListener,View.OnLongClickListener {


    public interface OnCheckModeChangeListener {
        void onCheckModeChange(boolean isInCheckMode);
    }

    private OnCheckModeChangeListener onCheckModeChangeListener = null;
    private Activity activity = null;
    private List<ArticleEntity> articleEntities = new ArrayList<>();
    /**
     * Articles are matched by ArticleEntity equality in contains, remove, removeAll and indexOf.
     */
    private List<ArticleEntity> selectedArticle = new ArrayList<>();
    private DisplayImageOptions options = null;
    private boolean isInCheck = false;

    public ArticleListAdapter(Activity act) {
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

    public void toggleCheckMode() {
        // Every toggle, on or off, empties the selection and rebinds all rows so the select icons
        // appear or disappear together.
        isInCheck = !isInCheck;
        selectedArticle.clear();
        if(null != onCheckModeChangeListener) {
            onCheckModeChangeListener.onCheckModeChange(isInCheckMode());
        }
        notifyDataSetChanged();
    }

    public boolean isInCheckMode() {
        return isInCheck;
    }

    /**
     * Leaves check mode and empties both lists. The listener is told false even if the mode was
     * already off.
     */
    public void reset() {
        isInCheck = false;
        if(null != onCheckModeChangeListener) {
            onCheckModeChangeListener.onCheckModeChange(isInCheckMode());
        }
        articleEntities.clear();
        selectedArticle.clear();
        notifyDataSetChanged();
    }

    public void setDatas(List<ArticleEntity> datas) {
        if(null != datas) {
            articleEntities.clear();
            // The clear is announced first so the whole new list can then be inserted from
            // position 0.
            notifyDataSetChanged();
            articleEntities.addAll(datas);
            notifyItemRangeInserted(0, getItemCount());
        }
    }

    public void appendDatas(List<ArticleEntity> datas) {
        if(null != datas) {
            int startPos = getItemCount();
            articleEntities.addAll(datas);
            // Only the new range is announced: 20 rows plus 10 new ones gives
            // notifyItemRangeInserted(20, 10).
            notifyItemRangeInserted(startPos, datas.size());
        }
    }

    public List<ArticleEntity> getSelectedList() {
        // Returns the live selection list, not a copy, so later taps change what the caller holds.
        return selectedArticle;
    }

    public void removeSelectList() {
        if(selectedArticle.size() > 0) {
            // Every article equal to a selected one is removed. The selection list itself stays
            // filled until the next toggle or reset.
            articleEntities.removeAll(selectedArticle);
            notifyDataSetChanged();
        }
    }

    public void setOnCheckModeChangeListener(OnCheckModeChangeListener l) {
        onCheckModeChangeListener = l;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ArticleViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_article_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ArticleViewHolder vh = (ArticleViewHolder)holder;

        ArticleEntity article = articleEntities.get(position);
        vh.title.setText(article.title);
        vh.descr.setText(article.desc);
        ImageLoader.getInstance().displayImage(article.getThumbnail(), vh.img, options);

        vh.itemView.setTag(article);
        vh.itemView.setOnClickListener(this);
        vh.itemView.setOnLongClickListener(this);

        // Visibility and icon are both set on every bind because holders are recycled across rows
        // and modes.
        if(this.isInCheckMode()) {
            vh.select.setVisibility(View.VISIBLE);
        } else {
            vh.select.setVisibility(View.GONE);
        }

        if(selectedArticle.contains(article)) {
            vh.select.setImageResource(R.drawable.ic_selected);
        } else {
            vh.select.setImageResource(R.drawable.ic_unselect);
        }
    }

    @Override
    public int getItemCount() {
        return articleEntities.size();
    }

    @Override
    public void onClick(View v) {
        ArticleEntity article = (ArticleEntity)v.getTag();
        if(!isInCheckMode()) {
            OpenContentHelper.open(activity, OpenContentHelper.TYPE_ARTICLE, article.id);
        } else {
            if(selectedArticle.contains(article)) {
                selectedArticle.remove(article);
            } else {
                selectedArticle.add(article);
            }
            // Only the tapped row is rebound; indexOf finds the first article equal to the tagged
            // one.
            notifyItemChanged(articleEntities.indexOf(article));
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // A long press only enters check mode, and leaving it needs toggleCheckMode or reset.
        // Returning true consumes the press, so no click follows it.
        if(!isInCheckMode()) {
            toggleCheckMode();
        }
        return true;
    }

    /**
     * Looks up the row's views once per inflated row so binding reuses them instead of searching
     * again.
     */
    private static class ArticleViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        TextView descr;
        TextView cmt;
        ImageView img;
        ImageView select;
        TextView distance;
        public ArticleViewHolder(View view) {
            super(view);
            title = (TextView)view.findViewById(R.id.title);
            descr = (TextView)view.findViewById(R.id.descr);
            cmt = (TextView)view.findViewById(R.id.comment);
            img = (ImageView)view.findViewById(R.id.img);
            select = (ImageView)view.findViewById(R.id.select);
            distance = (TextView)view.findViewById(R.id.gps);
        }
    }


}
