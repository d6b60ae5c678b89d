/*
 * Maps each publication row to one of three layouts in a repeating cycle of five positions: four
 * text rows alternating left and right, then a picture row. getPubItemViewType picks the layout
 * from the position. onCreatePubViewHolder inflates the matching row. onBindPubViewHolder
 * recomputes the same type to know which holder class it received and how to set the dividers. The
 * item list and image options come from the parent adapter.
 */
package com.melvalor.appbuild.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvalor.appbuild.R;
import com.melvalor.appbuild.model.PubEntity;
import com.nostra13.universalimageloader.core.ImageLoader;

public class ZakerPubsListAdapter extends AbsPubsListAdapter {

    public static final int VIEW_TYPE_ZAKER_PIC = 3;
    public static final int VIEW_TYPE_ZAKER_TEXT_LEFT = 4;
    public static final int VIEW_TYPE_ZAKER_TEXT_RIGHT = 5;

    public ZakerPubsListAdapter(Context cxt) {
        super(cxt);
    }

    @Override
    public int getPubItemViewType(int position) {
        // A leading LeafTop item is not part of the cycle, so positions are counted from the item
        // after it. The list must hold at least one item when this runs.
        final int pos;
        if (datas.get(0) instanceof LeafTop) {
            pos = position - 1;
        } else {
            pos = position;
        }
        String stringPos = String.valueOf(pos);
        // A decimal position ending in 4 or 9 is the last of each group of five, e.g. 4, 9, 14,
        // 19, and gets the picture layout.
        if (stringPos.endsWith("4")
                || stringPos.endsWith("9")) {
            return VIEW_TYPE_ZAKER_PIC;
        }
        // Otherwise the offset within the group decides the side: offsets 0 and 2 give left, 1 and
        // 3 give right. So 7 (offset 2) is left and 8 (offset 3) is right.
        return (pos % 5) % 2 == 0 ? VIEW_TYPE_ZAKER_TEXT_LEFT : VIEW_TYPE_ZAKER_TEXT_RIGHT;//左文右文
    }

    @Override
    void onBindPubViewHolder(RecyclerView.ViewHolder holder, int position) {
        PubEntity pub = (PubEntity) datas.get(position);
        // The type is recomputed here so the holder cast below matches the layout created for this
        // position.
        int type = getPubItemViewType(position);
        if (type == VIEW_TYPE_ZAKER_PIC) {
            ViewHolderPic viewHolderPic = (ViewHolderPic) holder;
            viewHolderPic.title.setText(pub.article.title);
            ImageLoader.getInstance().displayImage(pub.article.thumbnailUrl, viewHolderPic.img, defaultDisplayImageOptions);//加载图片
        } else {
            ViewHolderText viewHolderText = (ViewHolderText) holder;//说明是文字视图
            viewHolderText.title.setText(pub.article.title);
            viewHolderText.source.setText(pub.article.source);
            // Left rows drop the bottom divider's right margin and show the right-hand divider.
            // Right rows drop its left margin and hide that divider. Left and right are separate
            // view type values, so a holder is only ever given one of these settings.
            RelativeLayout.LayoutParams divierParams = (RelativeLayout.LayoutParams) viewHolderText.divierBottom.getLayoutParams();
            if (type == VIEW_TYPE_ZAKER_TEXT_LEFT) {
                divierParams.rightMargin = 0;
                viewHolderText.dividerRight.setVisibility(View.VISIBLE);
            } else if (type == VIEW_TYPE_ZAKER_TEXT_RIGHT) {
                divierParams.leftMargin = 0;
                viewHolderText.dividerRight.setVisibility(View.GONE);
            }
            // Reassigning the params applies the changed margin to the divider.
            viewHolderText.divierBottom.setLayoutParams(divierParams);
        }
    }

    @Override
    RecyclerView.ViewHolder onCreatePubViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        // Every type other than the picture one gets the text layout.
        if (viewType == VIEW_TYPE_ZAKER_PIC) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_pub_zaker_pic_qz, parent, false);
            holder = new ViewHolderPic(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_pub_zaker_text_qz, parent, false);
            holder = new ViewHolderText(view);
        }
        return holder;
    }

    public static class ViewHolderPic extends RecyclerView.ViewHolder {
        TextView title;
        ImageView img;

        public ViewHolderPic(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.title);
            img = (ImageView) view.findViewById(R.id.img);
        }
    }

    /**
     * Holds a text row's views, including the bottom and right dividers that onBindPubViewHolder
     * adjusts per column.
     */
    public static class ViewHolderText extends RecyclerView.ViewHolder {
        TextView title;
        TextView source;
        View divierBottom;
        View dividerRight;

        public ViewHolderText(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.title);
            source = (TextView) view.findViewById(R.id.source);
            divierBottom = view.findViewById(R.id.divider);
            dividerRight = view.findViewById(R.id.divider_right);
        }
    }
}
