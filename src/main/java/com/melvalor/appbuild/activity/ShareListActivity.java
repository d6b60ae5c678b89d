/*
 * Shows a paged list of shares that the user can refresh, extend by scrolling to the bottom, and,
 * in check mode, delete or save as articles. Each network action runs in one ShareListTask, whose
 * integer code picks the request in doInBackground and the UI update in onPostExecute. The fields
 * currentPage, isInLoading and hasReachEnd are shared between the activity's do* methods and the
 * task. doRefresh, doLoadMore, doDelete and doSave start a task only while isInLoading is false;
 * onPreExecute sets it and onPostExecute clears it. The first refresh is posted to the swipe
 * layout at the end of onCreate.
 */
package com.melvalor.appbuild.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;

import com.melvalor.appbuild.R;
import com.melvalor.appbuild.adapter.ShareListAdapter;
import com.melvalor.appbuild.core.APIHttp;
import com.melvalor.appbuild.core.ResultData;
import com.melvalor.appbuild.core.ResultManager;
import com.melvalor.appbuild.manager.DialogManager;
import com.melvalor.appbuild.model.ShareEntity;
import com.melvalor.appbuild.utils.ToastUtils;
import com.melvalor.appbuild.utils.ViewUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 分享列表
 *
 */
public class ShareListActivity extends BaseActivity implements
        SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {

    private SwipeRefreshLayout swipeRefreshLayout = null;
    private RecyclerView recyclerView = null;
    private RecyclerView.LayoutManager layoutManager = null;
    private ShareListAdapter adapter = null;
    /**
     * Last page requested from the server, starting at 1. Refresh resets it to 1, load-more raises
     * it before the request, and a failed load-more lowers it again.
     */
    private int currentPage = 1;
    /**
     * True from a task's onPreExecute until its onPostExecute. The do* methods check it, so they
     * start at most one task at a time.
     */
    private boolean isInLoading = false;
    /**
     * Set once a page returns fewer than DEFAULT_MAX_SHARE_PER_PAGE items, which stops further
     * load-more; a refresh clears it.
     */
    private boolean hasReachEnd = false;
    private ImageView saveToArticle;
    private ImageView delete;
    /**
     * Holds the "from" intent extra. The value "push" makes back navigation open MainActivity and
     * finish, rather than just going back.
     */
    private String from = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        from = getIntent().getStringExtra("from");
        this.setContentView(R.layout.activity_share_list);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        saveToArticle = (ImageView) findViewById(R.id.save);
        delete = (ImageView) findViewById(R.id.delete);
        saveToArticle.setOnClickListener(this);
        delete.setOnClickListener(this);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh);
        ViewUtils.configSwipeRefreshLayout(swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(this);
        layoutManager = new LinearLayoutManager(this);
        adapter = new ShareListAdapter(this);
        // Save and delete both act on the selected items, so their buttons are visible only while
        // the adapter is in check mode.
        adapter.setOnCheckModeChangeListener(new ShareListAdapter.OnCheckModeChangeListener() {
            @Override
            public void onCheckModeChange(boolean checkMode) {
                if (checkMode) {
                    saveToArticle.setVisibility(View.VISIBLE);
                    delete.setVisibility(View.VISIBLE);
                } else {
                    saveToArticle.setVisibility(View.GONE);
                    delete.setVisibility(View.GONE);
                }
            }
        });
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        recyclerView.addItemDecoration(new ShareListDivider(this));
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        // Asks for the next page whenever the last adapter item is fully visible. This fires on
        // every scroll step, so doLoadMore's isInLoading and hasReachEnd checks are what keep it
        // from starting repeated requests.
        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                try {
                    // The cast below needs a LinearLayoutManager, and GridLayoutManager extends
                    // it, so both pass. For example, with 20 items loaded, position 19 becoming
                    // fully visible triggers a load.
                    if (ShareListActivity.this.layoutManager instanceof GridLayoutManager || ShareListActivity.this.layoutManager instanceof LinearLayoutManager) {
                        int lastVisibleItem = ((LinearLayoutManager) ShareListActivity.this.layoutManager).findLastCompletelyVisibleItemPosition();
                        int totalItemCount = ShareListActivity.this.layoutManager.getItemCount();
                        if (lastVisibleItem == (totalItemCount - 1)) {
                            doLoadMore();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }
        });
        // Posting defers the first refresh until the swipe layout's queued runnable runs, after
        // onCreate has returned.
        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                doRefresh();
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Re-read here so that onBackPressed follows how the activity was most recently opened.
        setIntent(intent);
        from = intent.getStringExtra("from");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back first leaves check mode; navigation happens only when check mode is already off.
        if (adapter.isInCheckMode()) {
            adapter.toggleCheckMode();
        } else if ("push".equals(from)) {
            openActivity(MainActivity.class);
            finish();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onRefresh() {
        doRefresh();
    }

    /**
     * A pull gesture has already started the spinner, so the spinner is turned on here only for
     * refreshes started from code.
     */
    private void doRefresh() {
        if (!isInLoading) {
            if (!swipeRefreshLayout.isRefreshing()) {
                swipeRefreshLayout.setRefreshing(true);
            }
            new ShareListTask(this, ShareListTask.TASK_REFRESH_SHARE).execute();
        }
    }

    private void doLoadMore() {
        if (!isInLoading && !hasReachEnd) {
            new ShareListTask(this, ShareListTask.TASK_LOAD_MORE_SHARE)
                    .execute();
        }
    }

    /**
     * Asks for confirmation, then hands the adapter's selected list to a delete task. Nothing
     * happens when nothing is selected or a task is running.
     */
    private void doDelete() {
        if (!isInLoading && adapter.getSelectedList().size() > 0) {
            DialogManager.showDialog(this,
                    getString(R.string.str_sure_to_delete_share),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            new ShareListTask(ShareListActivity.this, ShareListTask.TASK_DELETE_SHARE).execute(adapter.getSelectedList());
                        }
                    }, null, null);
        }
    }

    /**
     * Same flow as doDelete, except that the confirmed selection goes to a save-to-article task.
     */
    private void doSave() {
        if (!isInLoading && adapter.getSelectedList().size() > 0) {
            DialogManager.showDialog(this,
                    getString(R.string.str_sure_to_save_share_to_article),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            new ShareListTask(ShareListActivity.this, ShareListTask.TASK_SAVE_TO_ARTICLE).execute(adapter.getSelectedList());
                        }
                    }, null, null);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.delete:
                doDelete();
                break;
            case R.id.save:
                doSave();
                break;
            default:
                break;
        }
    }

    /**
     * Runs one of four request kinds chosen by task. Only delete and save read params[0], and
     * there it must be a List<ShareEntity>.
     */
    private class ShareListTask extends AsyncTask<Object, Void, ResultData> {

        private final static int TASK_REFRESH_SHARE = 100;

        private final static int TASK_LOAD_MORE_SHARE = 200;

        private final static int TASK_DELETE_SHARE = 400;

        private final static int TASK_SAVE_TO_ARTICLE = 500;

        /**
         * Page size sent in the list request and compared against in checkIfReachEnd.
         */
        private final static int DEFAULT_MAX_SHARE_PER_PAGE = 20;

        private AppCompatDialog loadingDialog = null;

        private int task = -1;

        public ShareListTask(Activity act, int task) {
            this.task = task;
            // A loading dialog is created for every task, but onPreExecute shows it only for
            // delete and save.
            loadingDialog = DialogManager.createLoadingDialog(act);
        }

        @Override
        protected void onPreExecute() {
            isInLoading = true;
            if (task == TASK_SAVE_TO_ARTICLE || task == TASK_DELETE_SHARE) {
                loadingDialog.show();
            }
        }

        @Override
        protected ResultData doInBackground(Object... params) {
            ResultData data = null;
            switch (task) {
                case TASK_REFRESH_SHARE:
                    // Paging state is reset before page 1 is fetched, so a list that had reached
                    // its end can load more again.
                    hasReachEnd = false;
                    currentPage = 1;
                    data = getShareList(currentPage);
                    break;
                case TASK_LOAD_MORE_SHARE:
                    // Pre-increment: when page 2 is the last one loaded, this requests page 3.
                    data = getShareList(++currentPage);
                    break;
                case TASK_DELETE_SHARE:
                    data = deleteShare((List<ShareEntity>) params[0]);
                    break;
                case TASK_SAVE_TO_ARTICLE:
                    data = doSaveShare((List<ShareEntity>) params[0]);
                    break;
            }
            return data;
        }

        @Override
        protected void onPostExecute(ResultData data) {
            isInLoading = false;
            if (loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
            // The spinner is stopped and the swipe re-enabled for every task kind, whatever the
            // result.
            if (swipeRefreshLayout != null) {
                swipeRefreshLayout.setRefreshing(false);
                swipeRefreshLayout.setEnabled(true);
            }
            // Once the activity is finishing, results are dropped and no list, mode or toast
            // change is made.
            if (!ShareListActivity.this.isFinishing()) {
                if (ResultManager.isOk(data)) {
                    switch (task) {
                        case TASK_REFRESH_SHARE:
                            checkIfReachEnd((List<ShareEntity>) data.getData());
                            adapter.setDatas((List<ShareEntity>) data.getData());
                            break;
                        case TASK_LOAD_MORE_SHARE:
                            checkIfReachEnd((List<ShareEntity>) data.getData());
                            adapter.appendDatas((List<ShareEntity>) data.getData());
                            break;
                        case TASK_DELETE_SHARE:
                            // This runs only when every delete request succeeded. On a failure,
                            // the rows and check mode stay as they are and only the error toast
                            // appears.
                            adapter.removeSelectList();
                            adapter.toggleCheckMode();
                            break;
                        case TASK_SAVE_TO_ARTICLE:
                            ToastUtils.showShort(getApplicationContext(), R.string.str_save_share_to_article_success);
                            adapter.toggleCheckMode();
                            break;
                    }
                } else {
                    // The failed page is asked for again on the next load-more.
                    if (task == TASK_LOAD_MORE_SHARE) {
                        // For example, if page 3 fails, currentPage goes from 3 back to 2.
                        currentPage--;
                    }
                    ToastUtils.showShort(getApplicationContext(), R.string.status_net_work_error);
                }
            }
        }

        /**
         * A short page is treated as the last one. With 20 per page, a page of 20 items keeps
         * load-more on and a page of 7 stops it. After an exactly full final page, one more
         * request returns an empty list, and that sets the flag.
         */
        private void checkIfReachEnd(List<ShareEntity> data) {
            if (data.size() < DEFAULT_MAX_SHARE_PER_PAGE) {
                hasReachEnd = true;
            }
        }

        /**
         * Replaces the response string in data with the parsed list. The body must be a JSON
         * object holding an "articles" array. If the array is missing, array is null and length()
         * throws, and the catch turns that into a failure result.
         */
        private ResultData getShareList(int page) {
            String url = String.format("https://api.example/iapi/article/share/%s/%s/", page,
                    DEFAULT_MAX_SHARE_PER_PAGE);
            ResultData data = APIHttp.get(url);
            if (ResultManager.isOk(data)) {
                try {
                    List<ShareEntity> shares = new ArrayList<>();
                    JSONArray array = new JSONObject((String) data.getData())
                            .optJSONArray("articles");
                    int size = array.length();
                    for (int i = 0; i < size; i++) {
                        ShareEntity share = ShareEntity.getInstanceFromJson(array
                                .optJSONObject(i));
                        shares.add(share);
                    }
                    data.setData(shares);
                } catch (Exception e) {
                    e.printStackTrace();
                    data = ResultManager.createFailData("数据错误");
                }
            }
            return data;
        }

        /**
         * Sends one DELETE per share in list order and returns the last result; the first failing
         * result ends the loop. An empty list returns null, but doDelete never passes one.
         */
        private ResultData deleteShare(List<ShareEntity> datas) {
            ResultData data = null;
            for (ShareEntity share : datas) {
                String url = String.format("https://api.example/iapi/article/share/%s/", share.id);
                data = APIHttp.delete(url);
                if (!ResultManager.isOk(data)) {
                    break;
                }
            }
            return data;
        }

        /**
         * Posts each share's article id in the path and its title as "title", one request per
         * share. As in deleteShare, the first failure stops the loop and is returned.
         */
        private ResultData doSaveShare(List<ShareEntity> datas) {
            ResultData data = null;
            for (ShareEntity share : datas) {
                String url = String.format("https://api.example/iapi/share/%s/article/", share.article.id);
                HashMap<String, String> values = new HashMap<>();
                values.put("title", share.article.title);
                data = APIHttp.post(url, values);
                if (!ResultManager.isOk(data)) {
                    break;
                }
            }
            return data;
        }
    }

    /**
     * Draws the divider drawable under every visible child. It spans the list's width inside its
     * padding and is as tall as the drawable's intrinsic height.
     */
    private static class ShareListDivider extends RecyclerView.ItemDecoration {

        private Drawable drawable = null;

        public ShareListDivider(Context cxt) {
            drawable = cxt.getResources().getDrawable(R.drawable.divider_article_list);
        }

        @Override
        public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
            int left = parent.getPaddingLeft();
            int right = parent.getWidth() - parent.getPaddingRight();
            int childCount = parent.getChildCount();
            RecyclerView.LayoutParams params;
            for (int i = 0; i < childCount; i++) {
                View child = parent.getChildAt(i);
                params = (RecyclerView.LayoutParams) child.getLayoutParams();
                // Starting below the child's bottom margin puts the divider in the gap after the
                // row rather than over its content.
                int top = child.getBottom() + params.bottomMargin;
                int bottom = top + drawable.getIntrinsicHeight();
                drawable.setBounds(left, top, right, bottom);
                drawable.draw(c);
            }
        }
    }
}
