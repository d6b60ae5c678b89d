/*
 * Shows the publications of one leaf, given by the leaf_id and leaf_title extras, in a
 * pull-to-refresh RecyclerView that loads more rows when scrolled to the end. A pull or the
 * initial post calls doRefresh, and reaching the last row calls doLoadMore. Both start a
 * GoodsListTask, whose background getData fetches and filters a JSON array; its onPostExecute then
 * either replaces or appends to the adapter's rows. The isLoading flag is set before a task starts
 * and cleared in onPostExecute, so only one task runs at a time. Tapping a row opens
 * EditGoodsActivity in edit mode.
 */
package com.melvalor.appbuild.activity.shopmanagement;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.melvalor.appbuild.R;
import com.melvalor.appbuild.activity.BaseToolBarActivity;
import com.melvalor.appbuild.adapter.AbsPubsListAdapter;
import com.melvalor.appbuild.adapter.Business2PubsListAdapter;
import com.melvalor.appbuild.core.APIHttp;
import com.melvalor.appbuild.core.ResultData;
import com.melvalor.appbuild.core.ResultManager;
import com.melvalor.appbuild.model.PubEntity;
import com.melvalor.appbuild.task.MyLoadingAsyncTask;
import com.melvalor.appbuild.utils.CommonUtil;
import com.melvalor.appbuild.utils.ToastUtils;
import com.melvalor.appbuild.utils.ViewUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class GoodsListActivity extends BaseToolBarActivity implements SwipeRefreshLayout.OnRefreshListener {
    private SwipeRefreshLayout swipeRefreshLayout = null;
    private RecyclerView recyclerView = null;
    private RecyclerView.LayoutManager layoutManager = null;
    private Business2PubsListAdapter adapter = null;

    /**
     * True from the moment a task is started until its onPostExecute runs; doRefresh and
     * doLoadMore both do nothing while it is set.
     */
    private boolean isLoading = false;
    private String leafId = "";
    private String leafTitle = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            leafId = bundle.getString("leaf_id");
            leafTitle = bundle.getString("leaf_title");
        }

        // Without a leaf id there is nothing to query, so the activity closes before any view is
        // set up.
        if (CommonUtil.isBlank(leafId)) {
            finish();
        } else {
            setContentView(R.layout.activity_goods_list);

            ActionBar actionBar = getSupportActionBar();
            // A blank title leaves the action bar's existing title in place.
            if (actionBar != null && !CommonUtil.isBlank(leafTitle)) {
                actionBar.setTitle(leafTitle);
            }

            swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh);
            ViewUtils.configSwipeRefreshLayout(swipeRefreshLayout);
            swipeRefreshLayout.setOnRefreshListener(this);

            layoutManager = new LinearLayoutManager(this);
            adapter = new Business2PubsListAdapter(getApplicationContext());
            adapter.setOnPubItemClickListener(new AbsPubsListAdapter.OnPubItemClickListener() {
                @Override
                public void onPubItemClicked(PubEntity pub) {
                    Bundle b = new Bundle();
                    // EditGoodsActivity receives the tapped PubEntity with the mode "edit";
                    // GoodsManageActivity opens the same screen with "create".
                    b.putSerializable("pub", pub);
                    b.putString("type", "edit");
                    openActivity(EditGoodsActivity.class, b);
                }
            });

            recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
            recyclerView.setAdapter(adapter);
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    try {
                        // Runs on every scroll step. When the last fully visible row is the
                        // adapter's last row, for example row 19 of 20, it asks for more. Repeated
                        // calls while a task runs are absorbed by the isLoading check in
                        // doLoadMore. The cast relies on the LinearLayoutManager built above.
                        int lastVisibleItem = ((LinearLayoutManager) layoutManager).findLastCompletelyVisibleItemPosition();
                        int totalItemCount = layoutManager.getItemCount();
                        if (lastVisibleItem == totalItemCount - 1) {
                            doLoadMore();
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

            // Posting to the view runs the first refresh on the UI thread after onCreate returns.
            swipeRefreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    doRefresh();
                }
            });
        }
    }

    @Override
    public void onRefresh() {
        doRefresh();
    }

    private void doRefresh() {
        if (!isLoading) {
            isLoading = true;
            // setRefreshing is skipped when the user's pull has already started the spinner.
            // Disabling the layout blocks further pulls until onPostExecute re-enables it.
            if (!swipeRefreshLayout.isRefreshing()) {
                swipeRefreshLayout.setRefreshing(true);
            }
            swipeRefreshLayout.setEnabled(false);
            new GoodsListTask(GoodsListTask.TASK_REFRESH).setShowLoadingDialog(false).execute();
        }
    }

    private void doLoadMore() {
        if (!isLoading) {
            // The next request is keyed on the last item. Only when that item is a PubEntity is
            // its idx handed to the task, with spaces escaped as %20 because the idx becomes a URL
            // path segment. An empty list, or a last item of another type, starts nothing and
            // leaves isLoading false.
            List<Object> datas = adapter.getData();
            Object lastItem = null;
            if (datas.size() > 0) {
                lastItem = datas.get(datas.size() - 1);
            }
            if (lastItem != null && lastItem instanceof PubEntity) {
                isLoading = true;
                new GoodsListTask(GoodsListTask.TASK_LOADMORE).setShowLoadingDialog(false).execute(((PubEntity) lastItem).getIdx().replace(" ", "%20"));
            }
        }
    }

    private class GoodsListTask extends MyLoadingAsyncTask<Object, Void, ResultData> {
        public static final int TASK_REFRESH = 1;
        public static final int TASK_LOADMORE = 2;
        /**
         * Chooses both the request made in doInBackground and whether onPostExecute replaces or
         * appends. Any value other than the two constants yields a null result.
         */
        private int task = -1;

        public GoodsListTask(int task) {
            super(GoodsListActivity.this);
            this.task = task;
        }

        @Override
        protected ResultData doInBackground(Object... params) {
            ResultData data = null;
            switch (task) {
                case TASK_REFRESH:
                    // Refresh sends "0" as both the action and time segments; load-more sends "2"
                    // and the idx passed in from doLoadMore.
                    data = getData("0", "0");
                    break;
                case TASK_LOADMORE:
                    data = getData("2", (String) params[0]);
                    break;
            }
            return data;
        }

        @Override
        protected void onPostExecute(ResultData data) {
            super.onPostExecute(data);
            // The flag is cleared before the finishing check, so it is reset even while the screen
            // closes. The spinner is stopped and pulling re-enabled only when the spinner was
            // showing, which is the refresh path.
            isLoading = false;
            if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing()) {
                swipeRefreshLayout.setRefreshing(false);
                swipeRefreshLayout.setEnabled(true);
            }
            if (!GoodsListActivity.this.isFinishing()) {
                // A null or failed result, including the parse failure produced by getData, shows
                // a network error toast and leaves the list untouched.
                if (ResultManager.isOk(data)) {
                    switch (task) {
                        case TASK_REFRESH:
                            adapter.setPubsData((List) data.getData());
                            break;
                        case TASK_LOADMORE:
                            adapter.appendPosts((List) data.getData());
                            break;
                    }
                } else {
                    ToastUtils.showShort(GoodsListActivity.this.getApplicationContext(), R.string.status_net_work_error);
                }
            }
        }

        private ResultData getData(String action, String time) {
            // The URL path carries the leaf id, the action, the fixed values 20 and 0, and the
            // time argument.
            String url = String.format("https://iapi.example/iapi/app/%s/publication/%s/%s/%s/%s/", leafId, action, 20, time, 0);
            ResultData data = APIHttp.get(url);
            if (ResultManager.isOk(data)) {
                try {
                    JSONArray array = new JSONArray((String) data.getData());
                    List<PubEntity> pubs = new ArrayList<>();
                    int size = array.length();
                    for (int i = 0; i < size; i++) {
                        PubEntity pub = PubEntity.getInstanceFromJson(array.optJSONObject(i));
                        // Keeps only entries whose article type systitle is "dianshang" and whose
                        // content contains "form_id". Other entries are dropped, so a response of
                        // 20 entries can yield fewer rows.
                        if (pub.article.ctype.systitle.equals("dianshang") && pub.article.content.contains("form_id")) {
                            pubs.add(pub);
                        }
                    }
                    data.setData(pubs);
                } catch (Exception e) {
                    e.printStackTrace();
                    data = ResultManager.createFailData("数据错误");
                }
            }
            return data;
        }
    }
}
