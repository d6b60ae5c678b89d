/*
 * Lists the current shop's LimbEntity groups, each with its LeafEntity children, in a
 * pull-to-refresh expandable list. From here the user can open a leaf's goods, add a leaf or a
 * limb, or create a new item. GoodsTask loads the tree through ShopManager on a background thread
 * and hands it to GoodsAdapter. Pull-to-refresh, the initial post and a successful CreateLeafTask
 * all go through doRefresh. Each group row's add link opens an input dialog whose text starts
 * CreateLeafTask. The menu opens CreateLimbActivity, and the bottom button opens EditGoodsActivity
 * in create mode.
 */
package com.melvalor.appbuild.activity.shopmanagement;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvalor.appbuild.R;
import com.melvalor.appbuild.activity.BaseToolBarActivity;
import com.melvalor.appbuild.core.APIHttp;
import com.melvalor.appbuild.core.ResultData;
import com.melvalor.appbuild.core.ResultManager;
import com.melvalor.appbuild.manager.DialogManager;
import com.melvalor.appbuild.manager.shopmanagement.ShopManager;
import com.melvalor.appbuild.model.ArticleEntity;
import com.melvalor.appbuild.model.LeafEntity;
import com.melvalor.appbuild.model.LimbEntity;
import com.melvalor.appbuild.model.PubEntity;
import com.melvalor.appbuild.task.MyLoadingAsyncTask;
import com.melvalor.appbuild.utils.CommonUtil;
import com.melvalor.appbuild.utils.ToastUtils;
import com.melvalor.appbuild.utils.ViewUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GoodsManageActivity extends BaseToolBarActivity implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {
    private SwipeRefreshLayout swipeRefreshLayout = null;
    private ExpandableListView expandableListView = null;
    private GoodsAdapter adapter = null;
    private Button bottomBtn = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_goods_manage);

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh);
        ViewUtils.configSwipeRefreshLayout(swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(this);

        adapter = new GoodsAdapter();
        expandableListView = (ExpandableListView) findViewById(R.id.list);
        expandableListView.setAdapter(adapter);
        // Child clicks pass the leaf's id and title under the keys GoodsListActivity reads.
        // Returning true marks the click as handled.
        expandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                LeafEntity leafEntity = (LeafEntity) adapter.getChild(groupPosition, childPosition);
                Bundle bundle = new Bundle();
                bundle.putString("leaf_id", leafEntity.id);
                bundle.putString("leaf_title", leafEntity.title);
                openActivity(GoodsListActivity.class, bundle);
                return true;
            }
        });

        bottomBtn = (Button) findViewById(R.id.bottom);
        bottomBtn.setOnClickListener(this);

        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                doRefresh();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_goods_manage, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_edit:
                openActivity(CreateLimbActivity.class);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bottom:
                // A fresh PubEntity is sent with type "create" and its article set explicitly, so
                // EditGoodsActivity receives a non-null article to fill in.
                Bundle b = new Bundle();
                PubEntity p = new PubEntity();
                p.article = new ArticleEntity();
                b.putSerializable("pub", p);
                b.putString("type", "create");
                openActivity(EditGoodsActivity.class, b);
                break;
        }
    }

    @Override
    public void onRefresh() {
        doRefresh();
    }

    /**
     * Each call starts a new GoodsTask. Disabling the layout blocks further pulls until
     * onPostExecute re-enables it.
     */
    public void doRefresh() {
        if (!swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.setRefreshing(true);
        }
        swipeRefreshLayout.setEnabled(false);
        new GoodsTask().execute();
    }

    private class GoodsTask extends AsyncTask<Object, Void, ResultData> {
        @Override
        protected ResultData doInBackground(Object... params) {
            // Requires ShopManager to hold a current shop, whose limbs are fetched. On success the
            // result's payload is replaced with the manager's current limb list, so the adapter
            // gets that list. A failed fetch is passed through unchanged.
            ResultData data = ShopManager.getInstance().fetchLimbByShopId(ShopManager.getInstance().getCurrentShop().id);
            if (ResultManager.isOk(data)) {
                data.setData(ShopManager.getInstance().getCurrentLimbList());
            }
            return data;
        }

        @Override
        protected void onPostExecute(ResultData data) {
            super.onPostExecute(data);
            // The spinner is stopped and pulling re-enabled on every outcome, before checking
            // whether the activity is finishing.
            if (swipeRefreshLayout != null) {
                swipeRefreshLayout.setRefreshing(false);
                swipeRefreshLayout.setEnabled(true);
            }
            if (!isFinishing()) {
                if (ResultManager.isOk(data)) {
                    adapter.setDatas((List) data.getData());
                } else {
                    ToastUtils.showShort(getApplicationContext(), R.string.status_net_work_error);
                }
            }
        }
    }

    /**
     * Groups come from the adapter's own copy of the LimbEntity list, and children are each limb's
     * leafs list. Every id is 0 and hasStableIds is false, so the list view does not track rows by
     * id.
     */
    private class GoodsAdapter extends BaseExpandableListAdapter {
        private List<LimbEntity> datas = new ArrayList<>();
        private DisplayImageOptions options = null;

        public GoodsAdapter() {
            // Images are cached in memory and on disk and downsampled by powers of two. Each row
            // is cleared before loading so a recycled row does not show the previous icon, and the
            // new image fades in over 600 ms.
            options = new DisplayImageOptions.Builder().cacheOnDisk(true).cacheInMemory(true).imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2).resetViewBeforeLoading(true).displayer(new FadeInBitmapDisplayer(600, true, false, false)).build();
        }

        public void setDatas(List<LimbEntity> datas) {
            // A null list is ignored and the current rows stay. Otherwise the contents are copied,
            // so later changes to the caller's list do not reach the adapter.
            if (datas != null) {
                this.datas.clear();
                this.datas.addAll(datas);
                notifyDataSetChanged();
            }
        }

        @Override
        public int getGroupCount() {
            return datas.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return datas.get(groupPosition).leafs.size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return datas.get(groupPosition);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return datas.get(groupPosition).leafs.get(childPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
            return 0;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return 0;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            ViewHolderLimb holder = null;
            // Views are inflated and looked up into a ViewHolderLimb only for a new row; recycled
            // rows reuse the holder stored in the tag.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.row_goods_manage_limb_item, parent, false);
                holder = new ViewHolderLimb();
                holder.icon = (ImageView) convertView.findViewById(R.id.icon);
                holder.title = (TextView) convertView.findViewById(R.id.title);
                holder.add = (TextView) convertView.findViewById(R.id.add);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolderLimb) convertView.getTag();
            }
            final LimbEntity limbEntity = (LimbEntity) getGroup(groupPosition);
            holder.title.setText(limbEntity.title);
            ImageLoader.getInstance().displayImage(limbEntity.icon.normalUrl, holder.icon, options);
            // The listener is rebound on every call because recycled rows move between groups. It
            // captures this group's limbEntity, so the dialog and the new leaf target the row
            // currently shown.
            holder.add.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DialogManager.showInputDialog(GoodsManageActivity.this, "添加二级到" + limbEntity.title,
                            null, new DialogManager.InputDialogOnClickListener() {
                                @Override
                                public void onClick(EditText editText, DialogInterface dialog, int which) {
                                    String title = editText.getText().toString();
                                    // Blank input starts nothing. Otherwise the title and the limb
                                    // id go to CreateLeafTask as params 0 and 1.
                                    if (!CommonUtil.isBlank(title)) {
                                        new CreateLeafTask().execute(title, limbEntity.id);
                                    }
                                }
                            }, null, null);
                }
            });
            return convertView;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            ViewHolderLeaf holder = null;
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.row_goods_manage_leaf_item, parent, false);
                holder = new ViewHolderLeaf();
                holder.title = (TextView) convertView.findViewById(R.id.title);
                holder.add = (TextView) convertView.findViewById(R.id.add);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolderLeaf) convertView.getTag();
            }
            final LeafEntity leafEntity = (LeafEntity) getChild(groupPosition, childPosition);
            holder.title.setText(leafEntity.title);
            // Leaf rows hide their add view; taps on them are handled by the child click listener
            // set in onCreate.
            holder.add.setVisibility(View.GONE);
            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Returning true lets child rows be clicked, which the listener in onCreate depends
            // on.
            return true;
        }
    }

    /**
     * Caches the group row's views, so getGroupView looks them up only once per inflated row.
     */
    static class ViewHolderLimb {
        TextView add;
        ImageView icon;
        TextView title;
    }

    static class ViewHolderLeaf {
        TextView add;
        TextView title;
    }

    private class CreateLeafTask extends MyLoadingAsyncTask<Object, Void, ResultData> {

        public CreateLeafTask() {
            super(GoodsManageActivity.this);
        }

        @Override
        protected ResultData doInBackground(Object... params) {
            // Params are positional, the title and then the limb id, as passed from the dialog in
            // getGroupView.
            String title = (String) params[0];
            String limbId = (String) params[1];

            HashMap<String, String> values = new HashMap<>();
            values.put("title", title);
            // The leaf is posted with readonly set to "true" and is linked to its limb by id.
            values.put("readonly", "true");
            values.put("limb", limbId);

            return APIHttp.post("https://iapi.example/iapi/app/limb/leaf/", values);
        }

        @Override
        protected void onPostExecute(ResultData data) {
            super.onPostExecute(data);
            // Results are dropped if the activity is finishing. On success a toast confirms the
            // creation and doRefresh reloads the tree so the new leaf appears.
            if (!GoodsManageActivity.this.isFinishing()) {
                if (ResultManager.isOk(data)) {
                    ToastUtils.showShort(getAct(), "二级频道创建成功");
                    doRefresh();
                } else {
                    ToastUtils.showShort(getAct(), R.string.status_net_work_error);
                }
            }
        }
    }
}
