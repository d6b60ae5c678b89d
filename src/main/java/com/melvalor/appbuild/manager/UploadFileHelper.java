/*
 * Collects image and video attachments for an Activity and shows them as thumbnails in a grid. The
 * add methods refuse to start once nine attachments are held; otherwise they start a gallery,
 * photo or video Intent under this class's request codes. The host Activity forwards its
 * onActivityResult here, where each result becomes an UploadFileEntity with a generated thumbnail,
 * is appended to attachments and refreshes the adapter. The inner adapter renders each entry in a
 * square cell and removes an entry when its delete icon is tapped. setGridView must run before
 * setGridColumn, which reads the stored grid.
 */
package com.melvalor.appbuild.manager;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.melvalor.appbuild.R;
import com.melvalor.appbuild.model.UploadFileEntity;
import com.melvalor.appbuild.utils.BitmapUtils;
import com.melvalor.appbuild.utils.CommonUtil;
import com.melvalor.appbuild.utils.FileUtils;
import com.melvalor.appbuild.utils.IntentUtils;
import com.melvalor.appbuild.utils.ToastUtils;
import com.melvalor.appbuild.view.ExpandableHeightGridView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class UploadFileHelper {

    private static final int DEFAULT_GRID_COLUMN = 3; // gridView 默认列数
    private static final int DEFAULT_MAX_FILE = 9;  //默认附件最大数目

    private Activity act = null;
    private ExpandableHeightGridView attachmentGridView = null;
    private AttachmentGridViewAdapter adapter = null;

    /**
     * The list is returned live by getFileList, and both the adapter and the delete handler read
     * and change it directly.
     */
    private List<UploadFileEntity> attachments = new ArrayList<>();
    /**
     * Holds the file handed to the camera, because the REQUEST_CAMERA result is read from this
     * file rather than from the returned Intent; only the latest capture is remembered.
     */
    private File currentImgFile = null;
    private File currentVideoFile = null;
    /**
     * Read both when configuring the grid and inside getView, which divides the screen width by
     * it.
     */
    private int gridNumColum;

    /**
     * onActivityResult switches on these values, so results with any other code from the host
     * Activity fall through with no effect.
     */
    private static final int REQUEST_GALLERY = 300;
    private static final int REQUEST_CAMERA = 400; //相机拍照
    private static final int REQUEST_VIDEO = 700; //相机录像

    public UploadFileHelper(Activity act){
        gridNumColum = DEFAULT_GRID_COLUMN;

        this.act = act;
        adapter = new AttachmentGridViewAdapter();
    }

    /**
     * 获取uploadFileEntity列表
     */
    public List<UploadFileEntity> getFileList(){
        return attachments;
    }

    /**
     * 设置GridView
     */
    public void setGridView(ExpandableHeightGridView grid){
        this.attachmentGridView = grid;

        //确定好显示风格，再进行动态数据填充
        attachmentGridView.setExpanded(true);
        attachmentGridView.setNumColumns(gridNumColum);
        attachmentGridView.setAdapter(adapter);
    }

    /**
     * 设置GridView中显示图片的列数 目前默认是3
     */
    public void setGridColumn(int num){
        // Cell sizes are computed only when getView inflates a new view, so recycled cells keep
        // their old size after the column count changes.
        gridNumColum = num;

        attachmentGridView.setNumColumns(gridNumColum);
    }

    /**
     * 添加附件--图片
     */
    public void addPhotoFromGallery(){
        // The limit is checked before the picker opens, so with 8 attachments one more can be
        // added and the ninth then blocks further picks.
        if(attachments.size() >= DEFAULT_MAX_FILE){
            ToastUtils.showShort(act, R.string.str_max_attachment_num);
        } else {
            IntentUtils.startIntentToPickPhoto(act, REQUEST_GALLERY);
        }
    }

    /**
     * 添加附件--图片
     */
    public void addPhotoFromCamera(){
        if(attachments.size() >= DEFAULT_MAX_FILE){
            ToastUtils.showShort(act, R.string.str_max_attachment_num);
        } else {
            // The millisecond timestamp gives each capture a distinct name; the same File is
            // remembered for onActivityResult.
            File imgFile = FileUtils.createTmpFile(System.currentTimeMillis() + ".jpg");
            currentImgFile = imgFile;

            IntentUtils.startIntentToTakePhoto(act, REQUEST_CAMERA, imgFile);
        }
    }

    /**
     * 添加附件--视频
     */
    public void addVideoFromCamera(){
        if(attachments.size() >= DEFAULT_MAX_FILE){
            ToastUtils.showShort(act, R.string.str_max_attachment_num);
        } else {
            File file = FileUtils.createTmpFile(System.currentTimeMillis() + ".3gp");
            currentVideoFile = file;

            IntentUtils.startIntentToTakeVideo(act, REQUEST_VIDEO, file);
        }
    }

    /**
     * 主activity的onActivityResult方法需要调用本方法
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results are ignored, and so is a camera result whose target file
        // does not exist.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CAMERA:
                    if (currentImgFile != null && currentImgFile.exists()){
                        UploadFileEntity entity = new UploadFileEntity();
                        entity.upload_file = currentImgFile;
                        entity.upload_thumbnail_file = createImgThumbnailFile(currentImgFile);
                        entity.ftype = "image";
                        entity.type = "image";

                        attachments.add(entity);
                        adapter.notifyDataSetChanged();
                    }
                    break;
                case REQUEST_GALLERY:
                    if (data != null && data.getData() != null) {
                        Uri selectedImage = data.getData();
                        // A gallery Uri is resolved to a filesystem path through MediaStore's DATA
                        // column, because the entity stores a File rather than a Uri.
                        String[] filePathColumn = { MediaStore.Images.Media.DATA };

                        Cursor cursor = act.getContentResolver().query(
                                selectedImage, filePathColumn, null, null, null);
                        if (cursor.moveToFirst()) {
                            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                            String filePath = cursor.getString(columnIndex);
                            cursor.close();

                            File file = new File(filePath);
                            UploadFileEntity entity = new UploadFileEntity();
                            entity.upload_file = file;
                            entity.upload_thumbnail_file = createImgThumbnailFile(file);
                            entity.ftype = "image";
                            entity.type = "image";

                            attachments.add(entity);
                            adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                case REQUEST_VIDEO:
                    if(currentVideoFile != null && currentVideoFile.exists()){
                        UploadFileEntity entity = new UploadFileEntity();
                        entity.upload_file = currentVideoFile;
                        entity.upload_thumbnail_file = createVideoThumbnailFile(currentVideoFile);
                        // Videos get ftype "media" but type "video"; the adapter uses type to pick
                        // the indicator icon.
                        entity.ftype = "media";
                        entity.type = "video";

                        attachments.add(entity);
                        adapter.notifyDataSetChanged();
                    }
                    break;
            }
        }
    }
    
    // ===================== private methods ========================
    private File createImgThumbnailFile(File imgFile){
        // The thumbnail name uses the text before the first dot, so "123.jpg" yields
        // "123_THUMBNAIL.jpg" in the temp folder.
        String originName = imgFile.getName().split("\\.")[0];
        String fileName =  originName+ "_THUMBNAIL.jpg";
        File compressFile = FileUtils.createTmpFile(fileName);

        Bitmap b = BitmapUtils.decodeSampledBitmapFromFile(imgFile, 800, 600);
        BitmapUtils.compressBitmapToFile(b, compressFile);
        // The decoded bitmap is recycled as soon as it is written, because only the thumbnail file
        // is kept.
        b.recycle();

        return compressFile;
    }

    private File createVideoThumbnailFile(File videoFile){
        String originName = videoFile.getName().split("\\.")[0];
        String fileName =  originName+ "_THUMBNAIL.jpg";
        File compressFile = FileUtils.createTmpFile(fileName);
        // ThumbnailUtils extracts a MINI_KIND frame from the recording, which is then written as a
        // JPEG at quality 100.
        Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(videoFile.getPath(), MediaStore.Video.Thumbnails.MINI_KIND);

        try{
            FileOutputStream fos = new FileOutputStream(compressFile);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();
            bitmap.recycle();
        } catch (Exception e){
            e.printStackTrace();
        }

        return compressFile;
    }

    //====================== inner class ========================
    static class ViewHolder {
        /**
         * Caches the three child views of a recycled cell, so findViewById runs only when a cell
         * is first inflated.
         */
        ImageView img;
        ImageView delete;
        ImageView indicator;
    }
    /**
     * Also acts as the click listener for every delete icon, using the entity stored in the view's
     * tag.
     */
    private class AttachmentGridViewAdapter extends BaseAdapter implements View.OnClickListener{

        private DisplayImageOptions options = null;

        public AttachmentGridViewAdapter() {
            // RGB_565 stores 2 bytes per pixel instead of 4 for ARGB_8888, halving thumbnail
            // memory; considerExifParams applies the photo's EXIF rotation.
            options = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .considerExifParams(true)
                    .imageScaleType(ImageScaleType.EXACTLY) //缩放根据GRIDVIEW的显示风格 暂定
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .build();
        }

        @Override
        public int getCount() {
            return attachments.size();
        }

        @Override
        public Object getItem(int position) {
            return attachments.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every item reports id 0.
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = act.getLayoutInflater().inflate(R.layout.grid_attachment_item, parent, false);
                //动态设置GridView的Item的高宽
                AbsListView.LayoutParams lp = (AbsListView.LayoutParams) convertView.getLayoutParams();
                DisplayMetrics dm = act.getResources().getDisplayMetrics();
                // One 16dp gap sits on each side and between columns, so there are columns+1 gaps.
                // For example, with widthPixels 1080, 16dp as 48px and 3 columns: (1080 - 48*4)/3
                // = 296, and that value is used for both width and height.
                int width = (dm.widthPixels - CommonUtil.dip2px(act, 16) * (gridNumColum + 1)) / gridNumColum;
                lp.height = width;
                lp.width = width;
                convertView.setLayoutParams(lp);

                holder = new ViewHolder();
                holder.img = (ImageView) convertView.findViewById(R.id.img_show);
                holder.indicator = (ImageView) convertView.findViewById(R.id.img_indicator);
                holder.delete = (ImageView) convertView.findViewById(R.id.delete);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            UploadFileEntity uploadFileEntity = attachments.get(position);
            holder.delete.setVisibility(View.VISIBLE);
            // The entity itself goes into the tag, so a delete removes the object shown in this
            // cell, even after the view is recycled to another position.
            holder.delete.setTag(uploadFileEntity);
            holder.delete.setOnClickListener(this);

            // An image clears any video icon left over from a recycled cell.
            if(uploadFileEntity.type.equals("image")){
                holder.indicator.setImageBitmap(null);
            } else if(uploadFileEntity.type.equals("video")){
                holder.indicator.setImageResource(R.drawable.ic_attachment_video_indicator);
            }

            ImageLoader.getInstance().displayImage("file://" + uploadFileEntity.upload_thumbnail_file.getAbsolutePath(), holder.img, options);

            return convertView;
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()){
                case R.id.delete:
                    UploadFileEntity uploadFileEntity = (UploadFileEntity) v.getTag();
                    // List.remove(Object) drops the first matching entry; the underlying files
                    // stay on disk.
                    attachments.remove(uploadFileEntity);
                    adapter.notifyDataSetChanged();
                    break;
            }
        }
    }

}
