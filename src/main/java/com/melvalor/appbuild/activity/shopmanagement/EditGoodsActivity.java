package com.melvalor.appbuild.activity.shopmanagement;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import com.loopj.android.http.RequestParams;
import com.melvalor.appbuild.R;
import com.melvalor.appbuild.activity.BaseToolBarActivity;
import com.melvalor.appbuild.core.APIHttp;
import com.melvalor.appbuild.core.APIUrls;
import com.melvalor.appbuild.core.ResultData;
import com.melvalor.appbuild.core.ResultManager;
import com.melvalor.appbuild.core.WAPIHttp;
import com.melvalor.appbuild.manager.AppData;
import com.melvalor.appbuild.manager.UploadFileHelper;
import com.melvalor.appbuild.manager.shopmanagement.ShopManager;
import com.melvalor.appbuild.model.LeafEntity;
import com.melvalor.appbuild.model.LimbEntity;
import com.melvalor.appbuild.model.PubEntity;
import com.melvalor.appbuild.model.ThumbnailEntity;
import com.melvalor.appbuild.model.UploadFileEntity;
import com.melvalor.appbuild.task.MyLoadingAsyncTask;
import com.melvalor.appbuild.utils.CommonUtil;
import com.melvalor.appbuild.utils.ToastUtils;
import com.melvalor.appbuild.view.ExpandableHeightGridView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * 添加或编辑商品：商品是一条电商（dianshang）发布，标题为商品名，descr 为价格，
 * content 为 {"form_id":表单id,"descr":商品描述,"shopstore_id":店铺id,"webapp_id":下单应用id}，表单中的 goods 是下单时的商品信息。
 * extras: pub（PubEntity），type（"create" | "edit"）
 */
public class EditGoodsActivity extends BaseToolBarActivity implements View.OnClickListener {
    private PubEntity pub = null;
    private boolean isCreate = false;
    private String formId = "";

    private List<LeafEntity> leafs = new ArrayList<>();
    private Spinner leafSpinner = null;
    private EditText title = null;
    private EditText price = null;
    private EditText descr = null;
    private UploadFileHelper uploadFileHelper = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            pub = (PubEntity) bundle.getSerializable("pub");
            isCreate = "create".equals(bundle.getString("type"));
        }

        if (pub == null) {
            finish();
        } else {
            setContentView(R.layout.activity_edit_goods);

            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle(isCreate ? "添加商品" : "编辑商品");
            }

            leafSpinner = (Spinner) findViewById(R.id.leaf);
            title = (EditText) findViewById(R.id.title);
            price = (EditText) findViewById(R.id.price);
            descr = (EditText) findViewById(R.id.descr);

            if (isCreate) {
                // 新商品发布到当前店铺的某个二级频道
                List<String> leafTitles = new ArrayList<>();
                for (LimbEntity limb : ShopManager.getInstance().getCurrentLimbList()) {
                    if (limb.leafs != null) {
                        for (LeafEntity leaf : limb.leafs) {
                            leafs.add(leaf);
                            leafTitles.add(limb.title + " - " + leaf.title);
                        }
                    }
                }
                leafSpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, leafTitles));
                findViewById(R.id.img).setVisibility(View.GONE);
            } else {
                leafSpinner.setVisibility(View.GONE);
                title.setText(pub.article.title);
                price.setText(pub.article.desc);
                try {
                    JSONObject content = new JSONObject(pub.article.content);
                    formId = content.optString("form_id");
                    descr.setText(content.optString("descr"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).build();
                ImageLoader.getInstance().displayImage(pub.article.thumbnailUrl, (ImageView) findViewById(R.id.img), options);
            }

            uploadFileHelper = new UploadFileHelper(this);
            uploadFileHelper.setGridView((ExpandableHeightGridView) findViewById(R.id.grid));

            findViewById(R.id.add_img).setOnClickListener(this);
            findViewById(R.id.save).setOnClickListener(this);
        }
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
                if (CommonUtil.isBlank(title.getText().toString()) || CommonUtil.isBlank(price.getText().toString())) {
                    ToastUtils.showShort(this, "请填写商品名称和价格");
                } else if (isCreate && leafs.size() == 0) {
                    ToastUtils.showShort(this, "请先添加二级频道");
                } else {
                    new EditGoodsTask().execute(title.getText().toString(), price.getText().toString(), descr.getText().toString());
                }
                break;
        }
    }

    private class EditGoodsTask extends MyLoadingAsyncTask<Object, Void, ResultData> {
        private String leafId = null;

        public EditGoodsTask() {
            super(EditGoodsActivity.this);
            if (isCreate) {
                leafId = leafs.get(leafSpinner.getSelectedItemPosition()).id;
            }
        }

        @Override
        protected ResultData doInBackground(Object... params) {
            String goodsTitle = (String) params[0];
            String goodsPrice = (String) params[1];
            String goodsDescr = (String) params[2];
            try {
                // 以最后添加的图片作为商品图片
                ThumbnailEntity thumbnail = null;
                List<UploadFileEntity> files = uploadFileHelper.getFileList();
                if (files.size() > 0) {
                    RequestParams imgParams = new RequestParams();
                    imgParams.put("thumbnail", files.get(files.size() - 1).upload_thumbnail_file);
                    ResultData imgData = APIHttp.uploadFile(APIUrls.URL_UPLOAD_ARTICLE_THUMBNAIL, imgParams);
                    if (!ResultManager.isOk(imgData)) {
                        return imgData;
                    }
                    thumbnail = ThumbnailEntity.getInstanceFromJson(new JSONObject((String) imgData.getData()));
                }

                // 新商品先建表单
                String goodsFormId = formId;
                if (isCreate || CommonUtil.isBlank(goodsFormId)) {
                    RequestParams formParams = new RequestParams();
                    formParams.put("title", goodsTitle);
                    ResultData formData = WAPIHttp.post(APIUrls.URL_CREATE_FORM, formParams);
                    if (!ResultManager.isOk(formData)) {
                        return formData;
                    }
                    goodsFormId = new JSONObject((String) formData.getData()).optString("id");
                }

                // 表单中的商品信息
                RequestParams goodsParams = new RequestParams();
                goodsParams.put("title", goodsTitle);
                goodsParams.put("desc", goodsDescr);
                goodsParams.put("unit_price", goodsPrice);
                goodsParams.put("img_small", thumbnail != null ? thumbnail.url : pub.article.thumbnailUrl);
                ResultData goodsData = WAPIHttp.post(String.format(APIUrls.URL_UPDATE_GOODS_INFO, goodsFormId), goodsParams);
                if (!ResultManager.isOk(goodsData)) {
                    return goodsData;
                }

                // 编辑时保留内容中的其他字段（商品页用到的店铺、应用等）
                JSONObject content = isCreate ? new JSONObject() : new JSONObject(pub.article.content);
                content.put("form_id", goodsFormId);
                content.put("descr", goodsDescr);
                if (isCreate) {
                    // 商品页的店铺链接和“下单”按钮
                    content.put("shopstore_id", ShopManager.getInstance().getCurrentShop().id);
                    content.put("webapp_id", AppData.getWebAppBySystitle("form").id);
                }
                HashMap<String, String> values = new HashMap<>();
                values.put("title", goodsTitle);
                values.put("descr", goodsPrice);
                values.put("content", content.toString());
                if (thumbnail != null) {
                    values.put("thumbnail", thumbnail.id);
                }
                if (isCreate) {
                    values.put("leaf", leafId);
                    values.put("ctype", "dianshang");
                    return APIHttp.post(APIUrls.URL_CREATE_PUB, values);
                } else {
                    // 发布的地址，PUT 为修改
                    return APIHttp.put(String.format(APIUrls.URL_GET_PUB, pub.pubId), values);
                }
            } catch (Exception e) {
                e.printStackTrace();
                return ResultManager.createFailData("");
            }
        }

        @Override
        protected void onPostExecute(ResultData data) {
            super.onPostExecute(data);
            if (!EditGoodsActivity.this.isFinishing()) {
                if (ResultManager.isOk(data)) {
                    ToastUtils.showShort(getAct(), "商品已保存");
                    finish();
                } else {
                    ToastUtils.showShort(getAct(), R.string.status_net_work_error);
                }
            }
        }
    }
}
