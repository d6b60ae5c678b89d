/*
 * Shows and posts comments for the article whose id arrives in the "article_id" extra, and closes
 * at once when that id is blank. doRefresh drives the swipe-refresh spinner and runs
 * CommentListTask to reload the list into CommentListAdapter. Sending a comment runs the same task
 * class with a different code, and a successful send triggers another refresh. A local broadcast
 * receiver, registered in onCreate and removed in onDestroy, also refreshes the list when a
 * comment for this article is reported sent. The emotion panel is tied to the input field and can
 * hold back navigation.
 */
package com.melvalor.appbuild.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.melvalor.appbuild.R;
import com.melvalor.appbuild.adapter.CommentListAdapter;
import com.melvalor.appbuild.core.ResultData;
import com.melvalor.appbuild.core.ResultManager;
import com.melvalor.appbuild.manager.ArticleData;
import com.melvalor.appbuild.manager.UserActionRecord;
import com.melvalor.appbuild.task.MyLoadingAsyncTask;
import com.melvalor.appbuild.utils.CommonUtil;
import com.melvalor.appbuild.utils.DebugUtils;
import com.melvalor.appbuild.utils.ToastUtils;
import com.melvalor.appbuild.utils.ViewUtils;
import com.melvalor.appbuild.view.EmotionContainerView;

import java.util.List;

public class CommentListActivity extends BaseToolBarActivity implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {

    private SwipeRefreshLayout swipeRefreshLayout = null;
    private ListView listView = null;
    private CommentListAdapter commentListAdapter = null;
    private View ratingBarHeader = null;
    private EditText commentInput = null;
    private EmotionContainerView emotionView=null;
    private ImageView emotion;
    private ImageView send;
    private ImageView attachment;
    /**
     * Required. A blank value ends the activity in onCreate before any layout is set.
     */
    private String articleId;
    /**
     * Optional. When it is non-blank, a successful comment is also logged through UserActionRecord
     * together with title.
     */
    private String pubId = "";
    private String title = "";

    /**
     * Created only when articleId is present, so onDestroy unregisters it only in that case.
     */
    private CommentReceiver commentReceiver = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getIntent().getExtras();
        if (null != bundle) {
            articleId = bundle.getString("article_id");
            pubId = bundle.getString("pub_id");
            title = bundle.getString("title");
        }

        // finish() does not stop the rest of onCreate from running, which is why all view setup
        // sits in the else branch.
        if (CommonUtil.isBlank(articleId)) {
            finish();
        } else {
            setContentView(R.layout.activity_comment_list);

            commentInput = (EditText) findViewById(R.id.comment_input);
            emotion = (ImageView) findViewById(R.id.emotion);
            send = (ImageView) findViewById(R.id.send);
            attachment = (ImageView) findViewById(R.id.attachment);
            emotionView = (EmotionContainerView) findViewById(R.id.emotion_view);

            ratingBarHeader = findViewById(R.id.rating_bar_header);

            swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh);
            ViewUtils.configSwipeRefreshLayout(swipeRefreshLayout);
            swipeRefreshLayout.setOnRefreshListener(this);

            listView = (ListView) findViewById(R.id.list);

            send.setOnClickListener(this);
            attachment.setOnClickListener(this);
            // Links the emotion panel to its toggle icon and to the comment input it works with.
            emotionView.setToggleView(emotion);
            emotionView.setEditText(commentInput);

            commentListAdapter = new CommentListAdapter(this);
            listView.setAdapter(commentListAdapter);

            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    // Any change of scroll state hides the keyboard and the emotion panel.
                    // Exceptions there are printed rather than thrown.
                    try{
                        CommonUtil.hideSoftInput(CommentListActivity.this);
                        emotionView.setVisibility(View.GONE);
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }
                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                }
            });

            // Posting defers the first refresh until the layout is attached, so the refreshing
            // spinner can appear.
            swipeRefreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    doRefresh();
                }
            });


            commentReceiver = new CommentReceiver();
            // Listens for local "comment_send_success" broadcasts for as long as the activity
            // lives.
            LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(commentReceiver, new IntentFilter("comment_send_success"));
        }
    }

    @Override
    protected void onDestroy() {
        if(commentReceiver!=null){
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(commentReceiver);
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back leaves only when the emotion panel allows it; otherwise the press is consumed here.
        if(emotionView.canFinishActivity()){
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.send:
                sendComment();
                break;
            case R.id.attachment:
                openCommentNewActivity();
                break;
        }
    }

    private class CommentReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Refreshes only for broadcasts whose article_id matches this screen's article, and
            // ignores all others.
            if (intent != null && intent.getAction().equals("comment_send_success")) {
                String id = intent.getStringExtra("article_id");
                if (articleId.equals(id)) {
                    doRefresh();
                }
            }
        }
    }

    @Override
    public void onRefresh() {
        doRefresh();
    }

    private void doRefresh() {
        // A pull gesture has already turned the spinner on, so it is set here only for
        // programmatic refreshes. Disabling the layout blocks another pull until the task result
        // re-enables it.
        if (!swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.setRefreshing(true);
        }
        swipeRefreshLayout.setEnabled(false);

        // The loading dialog is suppressed because the spinner already shows progress.
        new CommentListTask(CommentListTask.TASK_REFRESH).setShowLoadingDialog(false).execute(articleId);
    }


    private void sendComment() {
        String commentContent = commentInput.getText().toString();
        // Blank input is ignored silently. Text that the debug handler consumes is cleared instead
        // of posted.
        if (!CommonUtil.isBlank(commentContent)) {
            if(!DebugUtils.processDebugCMD(commentContent)) {
                new CommentListTask(CommentListTask.TASK_SEND_COMMENT).execute(articleId, commentContent);
            }else{
                commentInput.setText(null);
            }
        }
    }

    /**
     * The task kind is fixed in the constructor. The params are the article id plus, when sending,
     * the comment text.
     */
    private class CommentListTask extends MyLoadingAsyncTask<Object, Void, ResultData> {
        private static final int TASK_REFRESH = 100;
        private static final int TASK_SEND_COMMENT = 200;

        private int task = -1;

        public CommentListTask(int task) {
            super(CommentListActivity.this);
            this.task = task;
        }

        @Override
        protected ResultData doInBackground(Object... params) {
            ResultData data = null;
            switch (task) {
                case TASK_REFRESH:
                    data = ArticleData.fetchCommentByArticleId((String) params[0]);
                    break;
                case TASK_SEND_COMMENT:
                    data = ArticleData.addComment((String) params[0], (String) params[1]);
                    break;
            }
            return data;
        }

        @Override
        protected void onPostExecute(ResultData data) {
            super.onPostExecute(data);
            if (isFinishing()) {
                return;
            }

            switch (task) {
                case TASK_REFRESH:
                    // A refresh result always stops the spinner and re-enables pulling, whether or
                    // not the request succeeded.
                    if (null != swipeRefreshLayout) {
                        swipeRefreshLayout.setRefreshing(false);
                        swipeRefreshLayout.setEnabled(true);
                    }
                    if (ResultManager.isOk(data)) {
                        // On success, the list returned by the server replaces the adapter's
                        // contents.
                        commentListAdapter.setDatas((List) data.getData());
                    } else {
                        ToastUtils.showShort(getApplicationContext(), data.getMessage());
                    }
                    break;
                case TASK_SEND_COMMENT:
                    if (ResultManager.isOk(data)) {
                        // After a successful send, the action is logged when pubId is set, the
                        // draft is cleared, and the list reloads so the new comment appears.
                        if (!CommonUtil.isBlank(pubId)) {
                            UserActionRecord.sendRecord(pubId, title, "comment", getApplicationContext());
                        }
                        commentInput.setText(null);
                        doRefresh();
                    } else {
                        // A failed send always shows the generic network-error text, not the
                        // server's message.
                        ToastUtils.showShort(getApplicationContext(), R.string.status_net_work_error);
                    }
                    break;
            }
        }
    }

    /**
     * Opens the full comment editor with the article id and the current draft as pre_content, so
     * typed text carries over.
     */
    private void openCommentNewActivity() {
        Bundle bundle = new Bundle();
        bundle.putString("article_id", articleId);
        bundle.putString("pre_content", commentInput.getText().toString());
        openActivity(CommentNewActivity.class, bundle);
    }
}
