/*
 * Shows the articles of one article group as a paged, pull-to-refresh list. It lets the user
 * switch groups, add articles, and delete or move selected ones. On creation the group list is
 * loaded, and its result picks the first group and triggers a refresh; scrolling until the last
 * row is fully visible asks for the next page. Every network step runs in an ArticleListTask,
 * which shares isInLoading, currentPage, hasReachEnd and currentGroup with the activity. Refresh,
 * load-more, delete and move requests are ignored while isInLoading is set. Local broadcasts
 * reload the groups when they change, or refresh the list when an article is created.
 */
package com.melvalor.appbuild.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.melvalor.appbuild.R;
import com.melvalor.appbuild.adapter.ArticleListAdapter;
import com.melvalor.appbuild.core.APIHttp;
import com.melvalor.appbuild.core.ResultData;
import com.melvalor.appbuild.core.ResultManager;
import com.melvalor.appbuild.manager.ArticleData;
import com.melvalor.appbuild.manager.DialogManager;
import com.melvalor.appbuild.model.ArticleEntity;
import com.melvalor.appbuild.model.ArticleGroupEntity;
import com.melvalor.appbuild.utils.CommonUtil;
import com.melvalor.appbuild.utils.ViewUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ArticleListActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {

    /**
     * addArticle is visible outside check mode, and changeGroup and delete only inside it; the
     * check-mode listener set in onCreate swaps them.
     */
    private ImageView addArticle = null;
    private ImageView changeGroup = null;
    private ImageView delete = null;

    private SwipeRefreshLayout swipeRefreshLayout = null;
    private RecyclerView recyclerView = null;
    private RecyclerView.LayoutManager layoutManager = null;
    private ArticleListAdapter adapter = null;

    private TextView groupTitle = null;

    /**
     * Groups from the last successful group load. The list is cleared and refilled in place, so
     * ArticleGroupAdapter, which reads it directly, sees the new contents without being replaced.
     */
    private List<ArticleGroupEntity> groups = new ArrayList<>();

    /**
     * Group whose articles are shown; stays null until a group load returns at least one group.
     */
    private ArticleGroupEntity currentGroup = null;

    /**
     * One-based page last asked for. A refresh resets it to 1, a load-more increments it before
     * its request, and a failed load-more decrements it again.
     */
    private int currentPage = 1;

    /**
     * True from a task's onPreExecute to its onPostExecute; refresh, load-more, delete and move
     * check it so that tasks do not overlap.
     */
    private boolean isInLoading = false;
    /**
     * Set when a page comes back with fewer than 20 articles; blocks load-more until the next
     * refresh clears it.
     */
    private boolean hasReachEnd = false;

    private ArticleGroupChangeReceiver receiver = null;

    /**
     * Created lazily by the first popup and reused by every later one.
     */
    private ArticleGroupAdapter articleGroupAdapter = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_article_list);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();

        if(actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        addArticle = (ImageView) findViewById(R.id.add_article);
        changeGroup = (ImageView) findViewById(R.id.change_group);
        delete = (ImageView) findViewById(R.id.delete);

        addArticle.setOnClickListener(this);
        changeGroup.setOnClickListener(this);
        delete.setOnClickListener(this);

        groupTitle = (TextView)findViewById(R.id.group_title);
        groupTitle.setOnClickListener(this);

        swipeRefreshLayout = (SwipeRefreshLayout)findViewById(R.id.swipe_refresh);
        ViewUtils.configSwipeRefreshLayout(swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(this);

        layoutManager = new LinearLayoutManager(this);
        adapter = new ArticleListAdapter(this);
        // Check mode shows the batch actions, move and delete, in place of the add button.
        adapter.setOnCheckModeChangeListener(new ArticleListAdapter.OnCheckModeChangeListener() {
            @Override
            public void onCheckModeChange(boolean checkMode) {
                if(checkMode) {
                    addArticle.setVisibility(View.GONE);
                    changeGroup.setVisibility(View.VISIBLE);
                    delete.setVisibility(View.VISIBLE);
                } else {
                    addArticle.setVisibility(View.VISIBLE);
                    changeGroup.setVisibility(View.GONE);
                    delete.setVisibility(View.GONE);
                }
            }
        });

        recyclerView = (RecyclerView)findViewById(R.id.recycler_view);
        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        recyclerView.addItemDecoration(new ArticleListDivider(this));
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        // On each scroll event, asks for the next page once the last item is fully visible.
        // doLoadMore drops the request while a task runs or after the end was reached. For
        // example, with 20 items loaded, position 19 becoming fully visible requests page 2.
        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                int totalItemCount = 0;
                int lastVisibleItem = 0;

                try {
                    // GridLayoutManager extends LinearLayoutManager, so the single cast covers
                    // both.
                    if(layoutManager instanceof GridLayoutManager
                            || layoutManager instanceof LinearLayoutManager) {
                        lastVisibleItem = ((LinearLayoutManager) layoutManager)
                                .findLastCompletelyVisibleItemPosition();
                        totalItemCount = layoutManager.getItemCount();

                        if (lastVisibleItem == totalItemCount - 1) {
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

        // The receiver is registered here and unregistered in onDestroy, so broadcasts reach the
        // activity for its whole lifetime, not only while it is visible.
        receiver = new ArticleGroupChangeReceiver();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("article_group_changed");
        intentFilter.addAction("article_create_success");

        LocalBroadcastManager.getInstance(getApplicationContext())
                .registerReceiver(receiver, intentFilter);

        // Only the groups are loaded here; articles are first fetched after onPostExecute has
        // picked a group.
        doLoadArticleGroup();
    }

    @Override
    protected void onDestroy() {
        if(receiver != null) {
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(receiver);
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back first leaves check mode, and only outside check mode does it close the activity.
        if(adapter.isInCheckMode()) {
            adapter.toggleCheckMode();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onRefresh() {
        doRefresh();
    }

    private void doLoadArticleGroup() {
        new ArticleListTask(this, ArticleListTask.TASK_LOAD_ARTICLE_GROUP).execute();
    }

    private void doRefresh() {
        if(!isInLoading) {

            // Shows the spinner itself when the refresh did not come from a swipe, such as a group
            // pick or a broadcast.
            if (!swipeRefreshLayout.isRefreshing()) {
                swipeRefreshLayout.setRefreshing(true);
            }

            new ArticleListTask(this, ArticleListTask.TASK_REFRESH_ARTICLE).execute();
        }
    }

    private void doLoadMore() {
        if(!isInLoading && !hasReachEnd) {
            new ArticleListTask(this, ArticleListTask.TASK_LOAD_MORE_ARTICLE).execute();
        }
    }

    /**
     * Nothing happens if no article is selected or a task is running. Otherwise the task starts
     * only from the confirmation dialog's ok listener, with the selection taken at that moment.
     */
    private void doDelete() {
        if(!isInLoading && adapter.getSelectedList().size() > 0) {
            DialogInterface.OnClickListener ok = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    new ArticleListTask(
                            ArticleListActivity.this,
                            ArticleListTask.TASK_DELETE_ARTICLE)
                            .execute(adapter.getSelectedList());
                }
            };

            DialogManager.showDialog(this, getString(R.string.str_sure_to_delete_article), ok, null, null);
        }
    }

    /**
     * toGroupId is the target group's id as a string, built from ArticleGroupAdapter.getItemId.
     */
    private void doChangeGroup(String toGroupId) {
        if(!isInLoading && adapter.getSelectedList().size() > 0) {
            new ArticleListTask(
                    this,
                    ArticleListTask.TASK_CHANGE_GROUP)
                    .execute(adapter.getSelectedList(), toGroupId);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.group_title:
                createArticleGroupPopup(view, TYPE_SHOW_GROUP);
                break;
            case R.id.add_article:
                // Passes the current group's id so the new article goes into that group; the later
                // article_create_success broadcast refreshes this list.
                Bundle bundle = new Bundle();
                bundle.putString("group_id", currentGroup.id);
                openActivity(CreateArticleActivity.class, bundle);
                break;
            case R.id.change_group:
                createArticleGroupPopup(view, TYPE_CHANGE_GROUP);
                break;
            case R.id.delete:
                doDelete();
                break;
            default:
                break;
        }
    }

    /**
     * TYPE_SHOW_GROUP picks the group to view and adds an edit-groups header; TYPE_CHANGE_GROUP
     * picks the target group for the selected articles.
     */
    private static final int TYPE_SHOW_GROUP = 1;
    private static final int TYPE_CHANGE_GROUP = 2;

    /**
     * Builds a new popup list on each call and anchors it below the tapped view. In the show mode
     * the first row is a header that opens the group editor; the header handles its own click.
     */
    private void createArticleGroupPopup(View view, final int type) {
        final PopupWindow popupWindow = new PopupWindow();

        ListView listView = new ListView(this);

        if(type == TYPE_SHOW_GROUP) {
            View header = getLayoutInflater().inflate(R.layout.row_article_list_article_group_item, listView, false);
            ((TextView) header.findViewById(R.id.text)).setText(R.string.str_edit_group);
            header.findViewById(R.id.plus).setVisibility(View.VISIBLE);
            header.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openActivity(ArticleGroupListActivity.class);
                    popupWindow.dismiss();
                }
            });
            listView.addHeaderView(header);
        }

        listView.setVerticalScrollBarEnabled(false);
        listView.setOverScrollMode(ListView.OVER_SCROLL_NEVER);
        listView.setDividerHeight(0);
        listView.setCacheColorHint(getResources().getColor(android.R.color.transparent));
        listView.setSelector(R.color.transparent);

        if(articleGroupAdapter == null) {
            articleGroupAdapter = new ArticleGroupAdapter();
        }

        listView.setAdapter(articleGroupAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                if(type == TYPE_SHOW_GROUP) {
                    // With a header present, adapterView's adapter is the ListView's
                    // header-wrapping adapter, so getItem maps the position past the header onto
                    // the groups list.
                    currentGroup = (ArticleGroupEntity) adapterView.getAdapter().getItem(position);
                    groupTitle.setText(currentGroup.title);

                    adapter.reset();

                    // If a task is still running, this refresh is ignored. A running page task
                    // then sees the group change in its onPostExecute and refreshes there.
                    doRefresh();
                } else if(type == TYPE_CHANGE_GROUP) {
                    // This popup has no header, so position indexes groups directly.
                    doChangeGroup(String.valueOf(adapterView.getAdapter().getItemId(position)));
                }

                popupWindow.dismiss();
            }
        });
        popupWindow.setContentView(listView);
        popupWindow.setWidth(CommonUtil.dip2px(this, 150));

        // Up to three groups, the popup wraps its content; from four groups on it is fixed at
        // 192dp and scrolls.
        if(articleGroupAdapter.getCount() < 4) {
            popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        } else {
            popupWindow.setHeight(CommonUtil.dip2px(this, 192));
        }
        // Focusable and touchable outside, so tapping outside the popup or pressing back dismisses
        // it.
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_popup_window));
        int xoff = 0;
        int yoff = 0;
        // Negative offsets pull the popup up over its anchor. The title popup sits 4dp lower and
        // 8dp further left; for example, a 48px anchor gives the move popup a yoff of -48.
        if(type == TYPE_SHOW_GROUP) {
            xoff = -CommonUtil.dip2px(this, 8);
            yoff = -view.getHeight() + CommonUtil.dip2px(this, 4);
        } else if(type == TYPE_CHANGE_GROUP) {
            yoff = -view.getHeight();
        }
        popupWindow.showAsDropDown(view, xoff, yoff);
    }

    /**
     * Shows the shared groups list in the popups. getItemId parses each group's id string with
     * Long.valueOf, which throws NumberFormatException for a non-numeric id.
     */
    private class ArticleGroupAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return groups.size();
        }

        @Override
        public Object getItem(int position) {
            return groups.get(position);
        }

        @Override
        public long getItemId(int position) {
            return Long.valueOf(groups.get(position).id);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses convertView when the ListView hands one back; only the title text is bound.
            if(convertView == null) {
                convertView = getLayoutInflater()
                        .inflate(R.layout.row_article_list_article_group_item, parent, false);
            }

            ArticleGroupEntity group = groups.get(position);

            TextView t = (TextView)convertView.findViewById(R.id.text);
            t.setText(group.title);

            return convertView;
        }
    }


    /**
     * Handles the two actions registered in onCreate. A group change reloads the groups, which
     * again selects the first group and refreshes; an article creation refreshes the current
     * group.
     */
    private class ArticleGroupChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent != null) {
                String action = intent.getAction();

                if(action.equals("article_group_changed")) {
                    doLoadArticleGroup();
                } else if(action.equals("article_create_success")) {
                    doRefresh();
                }
            }
        }
    }

    /**
     * Runs one kind of network job, chosen by task, in the background and applies its result on
     * the main thread. Like any AsyncTask, each instance executes only once. Group load, delete
     * and move show a blocking loading dialog, while refresh and load-more show at most the swipe
     * spinner.
     */
    private class ArticleListTask extends AsyncTask<Object, Void, ResultData> {

        private static final int TASK_REFRESH_ARTICLE = 100;
        private static final int TASK_LOAD_MORE_ARTICLE = 200;
        private static final int TASK_LOAD_ARTICLE_GROUP = 300;
        private static final int TASK_DELETE_ARTICLE = 400;
        private static final int TASK_CHANGE_GROUP = 500;

        /**
         * Page size sent in the request path; a shorter page marks the end of the list.
         */
        private static final int DEFAULT_MAX_ARTICLE_PER_PAGE = 20;

        private AppCompatDialog loadingDialog = null;

        /**
         * One of the TASK_ constants; it selects both the work in doInBackground and the handling
         * in onPostExecute.
         */
        private int task = -1;

        /**
         * The group shown when the task was made; a page of it that comes back after the user has
         * picked another group is dropped.
         */
        private ArticleGroupEntity group = currentGroup;

        /**
         * The dialog is created for every task but shown only for the kinds listed in
         * onPreExecute.
         */
        @SuppressWarnings("ConstantConditions")
        public ArticleListTask(Activity act, int task) {
            this.task = task;
            loadingDialog = DialogManager.createLoadingDialog(act);
        }

        @Override
        protected void onPreExecute() {
            isInLoading = true;

            switch (task) {
                case TASK_LOAD_ARTICLE_GROUP:
                case TASK_DELETE_ARTICLE:
                case TASK_CHANGE_GROUP:
                    loadingDialog.show();
                    break;
                default:
                    break;
            }
        }

        @Override
        protected ResultData doInBackground(Object... params) {
            ResultData data = null;

            switch (task) {
                case TASK_REFRESH_ARTICLE:
                    // A refresh clears the end flag and restarts at page 1 before fetching.
                    hasReachEnd = false;
                    currentPage = 1;
                    data = getArticleList(currentPage);
                    break;
                case TASK_LOAD_MORE_ARTICLE:
                    // The page is advanced before the request, and a failure undoes it; for
                    // example, currentPage 2 requests page 3, and a failure puts it back to 2.
                    data = getArticleList(++currentPage);
                    break;
                case TASK_LOAD_ARTICLE_GROUP:
                    data = ArticleData.fetchArticleGroup();
                    break;
                case TASK_DELETE_ARTICLE:
                    // params are the values passed to execute: the selected list, plus the target
                    // group id string for a move.
                    data = deleteArticle((List<ArticleEntity>)params[0]);
                    break;
                case TASK_CHANGE_GROUP:
                    data = moveArticle((List<ArticleEntity>)params[0], (String)params[1]);
                    break;
                default:
                    break;
            }

            return data;
        }

        @Override
        protected void onPostExecute(ResultData data) {
            isInLoading = false;

            // The dialog and spinner are reset for every task, even when the activity is
            // finishing.
            if(loadingDialog.isShowing()){
                loadingDialog.dismiss();
            }

            if(swipeRefreshLayout != null) {
                swipeRefreshLayout.setRefreshing(false);
                swipeRefreshLayout.setEnabled(true);
            }

            if (!isFinishing()) {
                if (group != currentGroup && (task == TASK_REFRESH_ARTICLE || task == TASK_LOAD_MORE_ARTICLE)) {
                    // The group changed while this page loaded: the picked group is loaded now,
                    // as its own doRefresh was ignored.
                    doRefresh();
                } else if (ResultManager.isOk(data)) {
                    switch (task) {
                        case TASK_REFRESH_ARTICLE:
                            // For example, a first page of 12 articles sets hasReachEnd, so
                            // scrolling to the bottom loads nothing more until a refresh.
                            checkIfReachEnd((List<ArticleEntity>)data.getData());
                            adapter.setDatas((List<ArticleEntity>)data.getData());
                            break;
                        case TASK_LOAD_MORE_ARTICLE:
                            checkIfReachEnd((List<ArticleEntity>) data.getData());
                            adapter.appendDatas((List<ArticleEntity>)data.getData());
                            break;
                        case TASK_LOAD_ARTICLE_GROUP:
                            // An empty result leaves currentGroup unchanged and loads no articles.
                            groups.clear();
                            groups.addAll((List<ArticleGroupEntity>)data.getData());

                            if(groups.size() > 0) {
                                // Switches to the first group, also when the reload came from a
                                // group-change broadcast.
                                currentGroup = groups.get(0);
                                groupTitle.setText(currentGroup.title);

                                doRefresh();
                            }
                            break;
                        case TASK_DELETE_ARTICLE:
                            // On success the selected rows leave the list and check mode ends; on
                            // failure the adapter and check mode are left as they are.
                            adapter.removeSelectList();
                            adapter.toggleCheckMode();
                            break;
                        case TASK_CHANGE_GROUP:
                            adapter.removeSelectList();
                            adapter.toggleCheckMode();
                            break;
                        default:
                            break;
                    }
                } else {
                    switch (task) {
                        case TASK_LOAD_MORE_ARTICLE:
                            // The failed page is asked for again on the next load-more.
                            currentPage--;
                            break;
                        case TASK_LOAD_ARTICLE_GROUP:
                            // A failed group load calls onBackPressed, which closes the screen
                            // unless check mode is on.
                            onBackPressed();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

        /**
         * For example, 20 articles keep paging, while 19 or 0 set the end flag; only a refresh
         * clears it.
         */
        private void checkIfReachEnd(List<ArticleEntity> articles) {
            if(articles.size() < DEFAULT_MAX_ARTICLE_PER_PAGE) {
                hasReachEnd = true;
            }
        }

        /**
         * Fetches one page for currentGroup and replaces the response's JSON string with a list of
         * ArticleEntity. The path carries the group id, page number and page size, in that order.
         * If the articles array is missing, optJSONArray returns null and length throws; that
         * error, like any parse error, becomes a fail result.
         */
        private ResultData getArticleList(int page) {
            String url = String
                    .format("https://api.example/iapi/article/group/%s/%s/%s/", currentGroup.id, page, DEFAULT_MAX_ARTICLE_PER_PAGE);

            ResultData data = APIHttp.get(url);

            if (ResultManager.isOk(data)) {
                try {
                    List<ArticleEntity> articles = new ArrayList<>();

                    JSONObject json = new JSONObject((String) data.getData());
                    JSONArray array = json.optJSONArray("articles");

                    int size = array.length();
                    for (int i = 0; i < size; i++) {
                        JSONObject item = array.optJSONObject(i);
                        ArticleEntity a = ArticleEntity.getInstanceFromJson(item);
                        articles.add(a);
                    }

                    data.setData(articles);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    data = ResultManager.createFailData("数据错误");
                }
            }

            return data;
        }

        /**
         * Deletes one article per request, in list order, and stops at the first failure. Articles
         * before the failure stay deleted, and the result returned is that of the last request
         * made.
         */
        private ResultData deleteArticle(List<ArticleEntity> datas) {
            ResultData data = null;

            for(ArticleEntity a : datas) {
                String url = String.format("https://api.example/iapi/article/%s/", a.id);

                data = APIHttp.delete(url);

                if(!ResultManager.isOk(data)) {
                    break;
                }
            }

            return data;
        }

        /**
         * Sends one move request per article with the same group body and stops at the first
         * failure; articles before it stay moved.
         */
        private ResultData moveArticle(List<ArticleEntity> datas, String toGroupId) {
            ResultData data = null;

            HashMap<String, String> values = new HashMap<>();
            values.put("group", toGroupId);

            for(ArticleEntity a : datas) {
                String url = String.format("https://api.example/iapi/article/%s/move/", a.id);

                data = APIHttp.put(url, values);

                if(!ResultManager.isOk(data)) {
                    break;
                }
            }

            return data;
        }
    }


    /**
     * Draws the divider drawable under each visible child, spanning the list width inside its
     * padding. getItemOffsets is not overridden, so no space is reserved and the divider paints
     * over the area just below each row.
     */
    private static class ArticleListDivider extends RecyclerView.ItemDecoration {
        private Drawable drawable = null;

        @SuppressWarnings("deprecation")
        public ArticleListDivider(Context cxt) {
            drawable = cxt.getResources().getDrawable(R.drawable.divider_article_list);
        }

        @Override
        public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
            int left = parent.getPaddingLeft();
            int right = parent.getWidth() - parent.getPaddingRight();

            int childCount = parent.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View child = parent.getChildAt(i);

                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

                // For example, a child bottom of 300, a margin of 0 and a drawable height of 2
                // draw the divider from 300 to 302.
                int top = child.getBottom() + params.bottomMargin;
                int bottom = top + drawable.getIntrinsicHeight();

                drawable.setBounds(left, top, right, bottom);
                drawable.draw(c);
            }
        }
    }
}
