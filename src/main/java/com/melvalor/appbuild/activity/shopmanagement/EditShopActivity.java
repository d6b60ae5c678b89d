package com.melvalor.appbuild.activity.shopmanagement;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.loopj.android.http.RequestParams;
import com.melvalor.appbuild.R;
import com.melvalor.appbuild.activity.BaseToolBarActivity;
import com.melvalor.appbuild.core.APIHttp;
import com.melvalor.appbuild.core.APIUrls;
import com.melvalor.appbuild.core.ResultData;
import com.melvalor.appbuild.core.ResultManager;
import com.melvalor.appbuild.manager.AppData;
import com.melvalor.appbuild.manager.UploadFileHelper;
import com.melvalor.appbuild.manager.shopmanagement.ShopManager;
import com.melvalor.appbuild.model.ShopEntity;
import com.melvalor.appbuild.model.ThumbnailEntity;
import com.melvalor.appbuild.model.UploadFileEntity;
import com.melvalor.appbuild.task.MyLoadingAsyncTask;
import com.melvalor.appbuild.utils.CommonUtil;
import com.melvalor.appbuild.utils.ToastUtils;
import com.melvalor.appbuild.view.ExpandableHeightGridView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * 编辑当前店铺（ShopManager.getCurrentShop()）的名称、简介、地址、坐标和图片
 */
public class EditShopActivity extends BaseToolBarActivity implements View.OnClickListener {
    private ShopEntity shop = null;
    private UploadFileHelper uploadFileHelper = null;

    private EditText title = null;
    private EditText descr = null;
    private EditText prov = null;
    private EditText city = null;
    private EditText dist = null;
    private EditText street = null;
    private EditText lat = null;
    private EditText lng = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        shop = ShopManager.getInstance().getCurrentShop();

        setContentView(R.layout.activity_edit_shop);

        title = (EditText) findViewById(R.id.title);
        descr = (EditText) findViewById(R.id.descr);
        prov = (EditText) findViewById(R.id.prov);
        city = (EditText) findViewById(R.id.city);
        dist = (EditText) findViewById(R.id.dist);
        street = (EditText) findViewById(R.id.street);
        lat = (EditText) findViewById(R.id.lat);
        lng = (EditText) findViewById(R.id.lng);

        title.setText(shop.title);
        descr.setText(shop.descr);
        prov.setText(shop.prov);
        city.setText(shop.city);
        dist.setText(shop.dist);
        street.setText(shop.street);
        lat.setText(shop.coordEntity.lat);
        lng.setText(shop.coordEntity.longa);

        DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).build();
        ImageLoader.getInstance().displayImage(shop.thumbnailEntity.url, (ImageView) findViewById(R.id.img), options);

        uploadFileHelper = new UploadFileHelper(this);
        uploadFileHelper.setGridView((ExpandableHeightGridView) findViewById(R.id.grid));

        findViewById(R.id.add_img).setOnClickListener(this);
        findViewById(R.id.save).setOnClickListener(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        uploadFileHelper.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.add_img:
                uploadFileHelper.addPhotoFromGallery();
                break;
            case R.id.save:
                if (CommonUtil.isBlank(title.getText().toString())) {
                    ToastUtils.showShort(this, "请填写店铺名称");
                } else {
                    new EditShopTask().execute();
                }
                break;
        }
    }

    private class EditShopTask extends MyLoadingAsyncTask<Object, Void, ResultData> {
        private ShopEntity edited = new ShopEntity();

        public EditShopTask() {
            super(EditShopActivity.this);
            edited.title = title.getText().toString();
            edited.descr = descr.getText().toString();
            edited.prov = prov.getText().toString();
            edited.city = city.getText().toString();
            edited.dist = dist.getText().toString();
            edited.street = street.getText().toString();
            edited.coordEntity.lat = lat.getText().toString();
            edited.coordEntity.longa = lng.getText().toString();
            edited.thumbnailEntity = shop.thumbnailEntity;
        }

        @Override
        protected ResultData doInBackground(Object... params) {
            HashMap<String, String> values = new HashMap<>();
            values.put("title", edited.title);
            values.put("descr", edited.descr);
            try {
                // 地址和坐标同 ShopEntity 的解析一样，是 JSON 字符串
                JSONObject addr = new JSONObject();
                addr.put("prov", edited.prov);
                addr.put("city", edited.city);
                addr.put("dist", edited.dist);
                addr.put("street", edited.street);
                values.put("streetaddr", addr.toString());
                JSONObject position = new JSONObject();
                position.put("lat", edited.coordEntity.lat);
                position.put("lng", edited.coordEntity.longa);
                values.put("position", position.toString());

                // 以最后添加的图片作为店铺图片
                List<UploadFileEntity> files = uploadFileHelper.getFileList();
                if (files.size() > 0) {
                    RequestParams imgParams = new RequestParams();
                    imgParams.put("img", files.get(files.size() - 1).upload_thumbnail_file);
                    ResultData imgData = APIHttp.uploadFile(APIUrls.URL_POST_SHOP_IMG, imgParams);
                    if (!ResultManager.isOk(imgData)) {
                        return imgData;
                    }
                    edited.thumbnailEntity = ThumbnailEntity.getInstanceFromJson(new JSONObject((String) imgData.getData()));
                    values.put("thumbnail", edited.thumbnailEntity.id);
                }
            } catch (Exception e) {
                e.printStackTrace();
                return ResultManager.createFailData("");
            }

            ResultData data = APIHttp.put(String.format(APIUrls.URL_UPDATE_SHOP_INFO, shop.app.id, shop.id), values);
            if (ResultManager.isOk(data)) {
                // 门店列表缓存也跟着刷新
                AppData.fetchShops();
            }
            return data;
        }

        @Override
        protected void onPostExecute(ResultData data) {
            super.onPostExecute(data);
            if (!EditShopActivity.this.isFinishing()) {
                if (ResultManager.isOk(data)) {
                    shop.title = edited.title;
                    shop.descr = edited.descr;
                    shop.prov = edited.prov;
                    shop.city = edited.city;
                    shop.dist = edited.dist;
                    shop.street = edited.street;
                    shop.coordEntity = edited.coordEntity;
                    shop.thumbnailEntity = edited.thumbnailEntity;
                    ToastUtils.showShort(getAct(), "店铺信息已保存");
                    finish();
                } else {
                    ToastUtils.showShort(getAct(), R.string.status_net_work_error);
                }
            }
        }
    }
}
