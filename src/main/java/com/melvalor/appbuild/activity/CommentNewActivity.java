/*
 * Lets the user write a comment on one article, with optional photos from the gallery or camera,
 * and post it in the background. onCreate reads article_id and pre_content from the extras and
 * closes at once when the id is blank; otherwise it builds the form and binds an UploadFileHelper
 * to the attachment grid. Activity results are forwarded to that helper, which holds the
 * attachment list. sendComment checks the input and starts CommentNewTask, which posts through
 * ArticleData.addComment and, on success, broadcasts comment_send_success with the article id and
 * then closes.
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
 * 发表评论，可带图片附件。extras: article_id，pre_content (评论草稿)。
 * 成功后发送本地广播 comment_send_success (extra article_id) 并关闭。
 */
public class CommentNewActivity extends BaseToolBarActivity implements View.OnClickListener {

    private EditText contentInput = null;
    private UploadFileHelper uploadFileHelper = null;
    private String articleId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String preContent = null;
        Bundle bundle = getIntent().getExtras();
        if (null != bundle) {
            articleId = bundle.getString("article_id");
            preContent = bundle.getString("pre_content");
        }

        // Returning here, before setContentView, means the form and the helper are never built for
        // a blank or missing id.
        if (CommonUtil.isBlank(articleId)) {
            finish();
            return;
        }

        setContentView(R.layout.activity_comment_new);
        getSupportActionBar().setTitle(R.string.str_comment_new);

        contentInput = (EditText) findViewById(R.id.content);
        // A missing pre_content is null, which leaves the field empty.
        contentInput.setText(preContent);

        uploadFileHelper = new UploadFileHelper(this);
        uploadFileHelper.setGridView((ExpandableHeightGridView) findViewById(R.id.attachment_grid));

        findViewById(R.id.add_photo).setOnClickListener(this);
        findViewById(R.id.take_photo).setOnClickListener(this);
        findViewById(R.id.send).setOnClickListener(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Lets the helper pick up the results of the gallery and camera requests it started for
        // this activity.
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
            case R.id.send:
                sendComment();
                break;
        }
    }

    private void sendComment() {
        String content = contentInput.getText().toString();
        // A comment is refused only when both the text is blank and no file is attached. Text
        // alone is accepted, and so are photos alone.
        if (CommonUtil.isBlank(content) && uploadFileHelper.getFileList().isEmpty()) {
            ToastUtils.showShort(this, R.string.str_comment_content_cant_be_empty);
        } else {
            new CommentNewTask().execute(articleId, content);
        }
    }

    /**
     * params: [0] 文章id，[1] 评论内容。附件取自 uploadFileHelper。
     */
    private class CommentNewTask extends MyLoadingAsyncTask<String, Void, ResultData> {

        public CommentNewTask() {
            super(CommentNewActivity.this);
        }

        @Override
        protected ResultData doInBackground(String... params) {
            // The helper's file list is read here, on the background thread, when the task runs.
            // Its value when the send button was pressed is not used.
            return ArticleData.addComment(params[0], params[1], uploadFileHelper.getFileList());
        }

        @Override
        protected void onPostExecute(ResultData data) {
            super.onPostExecute(data);
            // Results that arrive while the screen is closing are ignored, so no broadcast or
            // toast follows.
            if (isFinishing()) {
                return;
            }
            if (ResultManager.isOk(data)) {
                // The broadcast carries the article id, so receivers can tell which article got
                // the new comment.
                Intent intent = new Intent("comment_send_success");
                intent.putExtra("article_id", articleId);
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                ToastUtils.showShort(getApplicationContext(), R.string.str_comment_send_success);
                finish();
            } else {
                // Every result that is not ok shows the network error text, whatever the actual
                // cause.
                ToastUtils.showShort(getApplicationContext(), R.string.status_net_work_error);
            }
        }
    }
}
