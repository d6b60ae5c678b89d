/*
 * Builds a form for a new article with a required title, body text and photo or video attachments,
 * and posts it in the background. The extras pick the target. A non-blank leaf_id publishes to
 * that channel through ArticleData.createPublication; otherwise group_id adds the article to that
 * group through createArticle. With both blank the screen closes at once. UploadFileHelper holds
 * the attachments and receives the forwarded activity results. On success the task broadcasts
 * article_create_success and closes.
 */
package com.melvalor.appbuild.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.EditText;

import com.melvalor.appbuild.R;
import com.melvalor.appbuild.core.ResultData;
import com.melvalor.appbuild.core.ResultManager;
import com.melvalor.appbuild.manager.ArticleData;
import com.melvalor.appbuild.manager.UploadFileHelper;
import com.melvalor.appbuild.task.MyLoadingAsyncTask;
import com.melvalor.appbuild.utils.CommonUtil;
import com.melvalor.appbuild.utils.ToastUtils;
import com.melvalor.appbuild.view.ExpandableHeightGridView;

/**
 * 新建文章，可带图片、视频附件。
 * extras: group_id (在该文章分组中新建文章) 或 leaf_id (在该二级频道中发布内容)。
 * 成功后发送本地广播 article_create_success 并关闭。
 */
public class CreateArticleActivity extends BaseToolBarActivity implements View.OnClickListener {

    private EditText titleInput = null;
    private EditText contentInput = null;
    private UploadFileHelper uploadFileHelper = null;
    private String groupId;
    private String leafId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getIntent().getExtras();
        if (null != bundle) {
            groupId = bundle.getString("group_id");
            leafId = bundle.getString("leaf_id");
        }

        // The screen closes only when both ids are blank. When both are given, leaf_id wins, both
        // for the title here and for the call in the task.
        if (CommonUtil.isBlank(groupId) && CommonUtil.isBlank(leafId)) {
            finish();
            return;
        }

        setContentView(R.layout.activity_create_article);
        // Example: leaf_id "5" with any group_id shows the publication title; group_id alone shows
        // the article title.
        getSupportActionBar().setTitle(CommonUtil.isBlank(leafId) ? R.string.str_create_article : R.string.str_create_publication);

        titleInput = (EditText) findViewById(R.id.title);
        contentInput = (EditText) findViewById(R.id.content);

        uploadFileHelper = new UploadFileHelper(this);
        uploadFileHelper.setGridView((ExpandableHeightGridView) findViewById(R.id.attachment_grid));

        findViewById(R.id.add_photo).setOnClickListener(this);
        findViewById(R.id.take_photo).setOnClickListener(this);
        findViewById(R.id.take_video).setOnClickListener(this);
        findViewById(R.id.send).setOnClickListener(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Lets the helper pick up the results of the gallery, photo and video requests it started.
        uploadFileHelper.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.add_photo:
                uploadFileHelper.addPhotoFromGallery();
                break;
            case R.id.take_photo:
                uploadFileHelper.addPhotoFromCamera();
                break;
            case R.id.take_video:
                uploadFileHelper.addVideoFromCamera();
                break;
            case R.id.send:
                String title = titleInput.getText().toString();
                // Only the title is checked. Empty content with no attachments is still sent.
                if (CommonUtil.isBlank(title)) {
                    ToastUtils.showShort(this, R.string.str_article_title_cant_be_empty);
                } else {
                    // The title and content go in this order; doInBackground reads them as
                    // params[0] and params[1].
                    new CreateArticleTask().execute(title, contentInput.getText().toString());
                }
                break;
        }
    }

    /**
     * params: [0] 标题，[1] 内容。附件取自 uploadFileHelper。
     */
    private class CreateArticleTask extends MyLoadingAsyncTask<String, Void, ResultData> {

        public CreateArticleTask() {
            super(CreateArticleActivity.this);
        }

        @Override
        protected ResultData doInBackground(String... params) {
            // This uses the same blank test as the title in onCreate, so the request always
            // matches the title the user saw.
            if (CommonUtil.isBlank(leafId)) {
                return ArticleData.createArticle(groupId, params[0], params[1], uploadFileHelper.getFileList());
            } else {
                return ArticleData.createPublication(leafId, params[0], params[1], uploadFileHelper.getFileList());
            }
        }

        @Override
        protected void onPostExecute(ResultData data) {
            super.onPostExecute(data);
            // Results that arrive while the screen is closing are dropped, with no broadcast or
            // toast.
            if (isFinishing()) {
                return;
            }
            if (ResultManager.isOk(data)) {
                // Unlike the comment screen, this broadcast carries no extras, so receivers cannot
                // tell which group or channel changed.
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("article_create_success"));
                ToastUtils.showShort(getApplicationContext(), R.string.str_article_create_success);
                finish();
            } else {
                // Every result that is not ok shows the network error text.
                ToastUtils.showShort(getApplicationContext(), R.string.status_net_work_error);
            }
        }
    }
}
