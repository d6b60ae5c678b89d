/*
 * Binds each comment row: the author name, the time, the text, and a strip of thumbnails for the
 * comment's images and then its videos. The thumbnail strip is rebuilt on every bind, because row
 * views are reused. Each thumbnail gets its own click listener. Tapping an image hands the opener
 * the whole list of image URLs plus that image's position. Tapping a video hands the opener that
 * video's URL. All thumbnails load through the shared ImageLoader with one set of options built in
 * the constructor.
 */
package com.melvalor.appbuild.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvalor.appbuild.R;
import com.melvalor.appbuild.manager.OpenContentHelper;
import com.melvalor.appbuild.model.CommentEntity;
import com.melvalor.appbuild.model.ResourceEntity;
import com.melvalor.appbuild.utils.CommonUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

/**
 * 评论列表：评论人、时间、内容，以及图片和视频附件的缩略图。
 * 点击图片打开图片浏览，点击视频打开播放。
 */
public class CommentListAdapter extends AbsNormalListAdapter<CommentEntity> {

    /**
     * Used only as the context for opening images and media when a thumbnail is tapped.
     */
    private Activity activity = null;
    private DisplayImageOptions options = null;

    public CommentListAdapter(Activity act) {
        activity = act;
        // RGB_565 decoding and power-of-two downsampling lower the memory each thumbnail takes.
        // The same options object serves every row.
        options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .resetViewBeforeLoading(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_comment_list_item, parent, false);
        }

        CommentEntity comment = getItem(position);
        TextView name = (TextView) convertView.findViewById(R.id.name);
        TextView time = (TextView) convertView.findViewById(R.id.time);
        TextView content = (TextView) convertView.findViewById(R.id.content);
        LinearLayout attachments = (LinearLayout) convertView.findViewById(R.id.attachments);

        // A blank first name falls back to the username.
        name.setText(CommonUtil.isBlank(comment.master.firstname) ? comment.master.username : comment.master.firstname);
        time.setText(comment.getCtime());
        content.setText(comment.content);
        // A blank comment body collapses the text view, so the row closes up the space it would
        // take.
        content.setVisibility(CommonUtil.isBlank(comment.content) ? View.GONE : View.VISIBLE);

        // 附件缩略图每次重建
        attachments.removeAllViews();
        // All image URLs are collected before any listener is made. That way each listener passes
        // the full array plus its own position: tapping the third image opens the viewer at index
        // 2, with every image of the comment available.
        final String[] imgUrls = new String[comment.images.size()];
        for (int i = 0; i < imgUrls.length; i++) {
            imgUrls[i] = comment.images.get(i).url;
        }
        for (int i = 0; i < imgUrls.length; i++) {
            // The loop index is copied to a final local because the anonymous listener can only
            // capture final values.
            final int index = i;
            ImageView img = addThumbnail(attachments, comment.images.get(i));
            img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    OpenContentHelper.openImgs(activity, index, imgUrls);
                }
            });
        }
        // Video thumbnails come after all the images. The background colour shows wherever the
        // thumbnail does not cover the view.
        for (final ResourceEntity video : comment.videos) {
            ImageView img = addThumbnail(attachments, video);
            img.setBackgroundResource(R.color.comment_video_bg);
            img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    OpenContentHelper.openMedia(activity, video.url);
                }
            });
        }
        // Hides the strip when the comment has neither images nor videos, so an empty container
        // takes no space.
        attachments.setVisibility(attachments.getChildCount() > 0 ? View.VISIBLE : View.GONE);

        return convertView;
    }

    /**
     * Inflates against the container so the layout parameters of the item XML are kept. It then
     * appends the view at the end, which puts thumbnails in the order they are added, and starts
     * the asynchronous thumbnail load.
     */
    private ImageView addThumbnail(LinearLayout container, ResourceEntity res) {
        ImageView img = (ImageView) LayoutInflater.from(container.getContext()).inflate(R.layout.row_comment_attachment_item, container, false);
        container.addView(img);
        ImageLoader.getInstance().displayImage(res.getThumbnailUrl(), img, options);
        return img;
    }
}
