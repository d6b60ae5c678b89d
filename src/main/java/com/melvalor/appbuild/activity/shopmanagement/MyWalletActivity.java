/*
 * Shows the current shop's wallet: a total-money header followed by a paged list of billing
 * records that can be filtered by status. onCreate sets up the toolbar, pull-to-refresh and the
 * scroll listener, then posts a first doRefresh. A refresh, a filter choice or scrolling to the
 * bottom each start a WalletTask, and the isLoading flag shared with that task allows only one
 * request at a time. A refresh fetches the total and the first page and replaces the adapter's
 * list, while load-more fetches the page after the last shown item's time and appends it.
 * WalletAdapter tells the header from rows by element type: a String is the header and a
 * BillingItem is a row.
 */
package com.melvalor.appbuild.activity.shopmanagement;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.melvalor.appbuild.R;
import com.melvalor.appbuild.activity.BaseActivity;
import com.melvalor.appbuild.core.APIUrls;
import com.melvalor.appbuild.core.ResultData;
import com.melvalor.appbuild.core.ResultManager;
import com.melvalor.appbuild.core.WAPIHttp;
import com.melvalor.appbuild.manager.shopmanagement.ShopManager;
import com.melvalor.appbuild.model.ShopEntity;
import com.melvalor.appbuild.task.MyLoadingAsyncTask;
import com.melvalor.appbuild.utils.CommonUtil;
import com.melvalor.appbuild.utils.ToastUtils;
import com.melvalor.appbuild.utils.ViewUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as its own click listener for the filter title and as the refresh listener for the swipe
 * layout.
 */
public class MyWalletActivity extends BaseActivity implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {

    private SwipeRefreshLayout swipeRefreshLayout = null;
    private TextView filterTitle = null;
    /**
     * Created with the field so the RecyclerView gets the same adapter that WalletTask later
     * fills.
     */
    private WalletAdapter adapter = new WalletAdapter();
    private ShopEntity shop = null;
    /**
     * Status filter sent to the server; "all" is turned into an empty string before each request,
     * while "closed" and "complete" are sent as they are.
     */
    private String currentFilter = "all";
    /**
     * Set before a WalletTask starts and cleared in its onPostExecute; every entry point checks
     * it, so refresh, load-more and filter changes never overlap.
     */
    private boolean isLoading = false;
    /**
     * Popup labels; positions 0, 1 and 2 map to the filters "all", "closed" and "complete" in
     * createFilterPopup, matching the labels getType shows for rows.
     */
    private String[] filterItems = {"全部", "取消", "收入"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read once here; WalletTask uses the shop's id and its app's id to build every request
        // URL, so a current shop must be set before this screen opens.
        shop = ShopManager.getInstance().getCurrentShop();

        setContentView(R.layout.activity_my_wallet);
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
            public void onClick(View view) {
                onBackPressed();
            }
        });

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh);
        ViewUtils.configSwipeRefreshLayout(swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(this);

        final LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                try {
                    // Fires load-more whenever the last item is fully visible, which holds on
                    // every scroll step there; the isLoading check in doLoadMore stops repeated
                    // requests.
                    int lastVisibleItem = layoutManager.findLastCompletelyVisibleItemPosition();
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
        recyclerView.setAdapter(adapter);

        filterTitle = (TextView) findViewById(R.id.filter_title);
        filterTitle.setOnClickListener(this);
        filterTitle.setText("全部");

        // Posting defers the first load until the layout is attached, so the refreshing indicator
        // that doRefresh turns on can show.
        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                doRefresh();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.filter_title:
                createFilterPopup();
                break;
        }
    }

    @Override
    public void onRefresh() {
        doRefresh();
    }

    private void doRefresh() {
        if (!isLoading) {
            isLoading = true;
            // A pull gesture already sets the layout refreshing; only a refresh started from code
            // needs to switch the spinner on.
            if (!swipeRefreshLayout.isRefreshing()) {
                swipeRefreshLayout.setRefreshing(true);
            }
            // Pulling stays disabled until onPostExecute re-enables it, so a second pull cannot
            // start while this request runs.
            swipeRefreshLayout.setEnabled(false);
            new WalletTask(WalletTask.TASK_REFRESH).setShowLoadingDialog(false).execute(currentFilter.equals("all") ? "" : currentFilter);
        }
    }

    private void doLoadMore() {
        if (!isLoading) {
            List<Object> datas = adapter.getDatas();
            // Index 0 holds the total header, so more than one element means a BillingItem sits at
            // the end to act as the cursor; with only the header nothing is loaded.
            if (datas.size() > 1) {
                isLoading = true;
                swipeRefreshLayout.setEnabled(false);
                BillingItem billingItem = (BillingItem) datas.get(datas.size() - 1);
                // The paging cursor is the last item's full time, with the current status filter.
                new WalletTask(WalletTask.TASK_LOADMORE).setShowLoadingDialog(false).execute(currentFilter.equals("all") ? "" : currentFilter, billingItem.time);
            }
        }
    }

    /**
     * 生成濾鏡彈出窗口
     */
    private void createFilterPopup() {
        final PopupWindow popupWindow = new PopupWindow();
        ListView listView = new ListView(this);
        listView.setVerticalScrollBarEnabled(false);
        listView.setOverScrollMode(ListView.OVER_SCROLL_NEVER);
        listView.setDividerHeight(0);
        //去除点击阴影
        listView.setCacheColorHint(getResources().getColor(android.R.color.transparent));
        listView.setSelector(R.color.transparent);

        // Row order comes from filterItems, so the positions checked in onItemClick must stay in
        // step with that array.
        listView.setAdapter(new ArrayAdapter<String>(this, R.layout.row_virtual_pay_filter_item, R.id.text, filterItems));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A choice made while a request runs is ignored, leaving the title and filter
                // unchanged, but the popup is still dismissed below.
                if (!isLoading) {
                    String txt = (String) parent.getAdapter().getItem(position);
                    filterTitle.setText(txt);
                    if (position == 0) {
                        currentFilter = "all";
                    } else if (position == 1) {
                        currentFilter = "closed";
                    } else {
                        currentFilter = "complete";
                    }
                    doRefresh();
                }
                popupWindow.dismiss();
            }
        });
        popupWindow.setContentView(listView);
        popupWindow.setWidth(CommonUtil.dip2px(this, 120));
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Being focusable and outside-touchable with a background lets a touch outside the popup
        // or the back key close it.
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(getResources().getDrawable(
                R.drawable.bg_popup_window));

        // The y offset of minus the title's height plus 4dp lifts the drop-down so it covers the
        // title instead of opening beneath it, and the x offset shifts it 8dp left.
        popupWindow.showAsDropDown(filterTitle,
                -CommonUtil.dip2px(this, 8),
                -filterTitle.getHeight() + CommonUtil.dip2px(this, 4));
    }

    /**
     * Returns null for a null object, and callers skip nulls; missing keys become empty strings
     * through optString, so the item's getters never meet null.
     */
    public BillingItem getBillingInstanceFromJson(JSONObject json) {
        BillingItem billingItem = null;
        if (json != null) {
            billingItem = new BillingItem();
            // billing: time
            billingItem.time = json.optString("time");
            // billing: type
            billingItem.type = json.optString("type");
            // billing: money
            billingItem.money = json.optString("money");
        }
        return billingItem;
    }

    /**
     * 获取虚拟商品支付记录。
     */
    private class WalletTask extends MyLoadingAsyncTask<Object, Void, ResultData> {

        /**
         * The task kind decides which requests doInBackground makes and whether onPostExecute
         * replaces or appends the list.
         */
        public static final int TASK_REFRESH = 1;
        public static final int TASK_LOADMORE = 2;

        /**
         * Page size passed to both billing URLs.
         */
        private static final int MAX_LOAD_COUNT = 20;
        private int task = -1;

        public WalletTask(int task) {
            super(MyWalletActivity.this);
            this.task = task;
        }

        @Override
        protected ResultData doInBackground(Object... params) {
            ResultData data = null;
            // params[0] is the status filter, already empty for "all"; load-more also passes the
            // cursor time as params[1].
            String status = (String) params[0];
            switch (task) {

                case TASK_REFRESH:    // 刷新
                    // The total is fetched first; if it fails, the billing page is not requested
                    // and that failed result goes straight to onPostExecute.
                    data = getTotalMoney();     // 总金额
                    if (ResultManager.isOk(data)) {
                        List<Object> datas = new ArrayList<Object>();
                        // The total arrives as a numeric string and is formatted with two
                        // decimals, e.g. "12.5" becomes "12.50"; it becomes element 0, the header.
                        datas.add(String.format("%.2f", Double.valueOf((String) data.getData())));
                        // data now holds the billing result; if that result is not ok,
                        // onPostExecute shows the network error toast instead of using the list.
                        data = refreshBilling(status);
                        if (ResultManager.isOk(data)) {
                            try {
                                // A parse error ends the loop, keeping the header and any items
                                // already added.
                                JSONArray array = new JSONArray((String) data.getData());
                                int size = array.length();
                                for (int i = 0; i < size; i++) {
                                    BillingItem billingItem = getBillingInstanceFromJson(array.optJSONObject(i));
                                    if (billingItem != null) {
                                        datas.add(billingItem);
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // The raw JSON text is replaced by the built list, which onPostExecute
                        // hands to the adapter.
                        data.setData(datas);
                    }
                    break;

                case TASK_LOADMORE:
                    // Only load-more passes a second parameter, the last item's time.
                    String time = (String) params[1];
                    data = loadMoreBilling(status, time);
                    if (ResultManager.isOk(data)) {
                        List<Object> datas = new ArrayList<Object>();
                        try {
                            JSONArray array = new JSONArray((String) data.getData());
                            int size = array.length();
                            for (int i = 0; i < size; i++) {
                                BillingItem billingItem = getBillingInstanceFromJson(array.optJSONObject(i));
                                if (billingItem != null) {
                                    datas.add(billingItem);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        data.setData(datas);
                    }
                    break;
            }
            return data;
        }

        @Override
        protected void onPostExecute(ResultData data) {
            super.onPostExecute(data);
            // Cleared before the isFinishing check so the flag is reset even when the activity is
            // closing.
            isLoading = false;
            if (swipeRefreshLayout != null) {
                swipeRefreshLayout.setEnabled(true);
                if (swipeRefreshLayout.isRefreshing()) {
                    swipeRefreshLayout.setRefreshing(false);
                }
            }
            // Skips adapter and toast updates once the activity is finishing.
            if (!isFinishing()) {
                if (ResultManager.isOk(data)) {
                    switch (task) {
                        case TASK_REFRESH:
                            // Replaces the whole list, header included.
                            adapter.setDatas((List) data.getData());
                            break;

                        case TASK_LOADMORE:
                            // Appends rows after the existing ones; load-more results carry no
                            // header.
                            adapter.appendDatas((List) data.getData());
                            break;
                    }
                } else {
                    ToastUtils.showShort(getApplicationContext(), R.string.status_net_work_error);
                }
            }
        }

        /**
         * 获取总金额
         */
        private ResultData getTotalMoney() {
            // Uses the shop read in onCreate; the response's data is parsed later as a numeric
            // string.
            String url = String.format(APIUrls.URL_GET_SHOP_TOTALLY_MONEY_JN, shop.id);
            return WAPIHttp.get(url);
        }

        /**
         * 获取账单（刷新）
         */
        private ResultData refreshBilling(String status) {
            // First page: a fixed 0 where load-more passes 2, and 0 in the slot where load-more
            // puts the cursor time.
            String url = String.format(APIUrls.URL_GET_SHOP_BILLING_JN, shop.app.id, shop.id, 0, MAX_LOAD_COUNT, 0, status);
            return WAPIHttp.get(url);
        }

        /**
         * 获取账单（加载更多）
         */
        private ResultData loadMoreBilling(String status, String time) {
            // Spaces in the time are encoded as %20 because the value is placed directly into the
            // URL.
            String url = String.format(APIUrls.URL_GET_SHOP_BILLING_JN, shop.app.id, shop.id, 2, MAX_LOAD_COUNT, time.replace(" ", "%20"), status);
            return WAPIHttp.get(url);
        }
    }

    /**
     * 支付账单
     */
    private class BillingItem {

        /**
         * Raw server values default to empty strings, so the getters below never see null.
         */
        private String time = "";
        private String money = "";
        private String type = "";

        public String getTime() {
            String s = "";
            try {
                // Keeps the text before the first 'T'; a time with no 'T' is returned whole.
                s = time.split("T")[0];
            } catch (Exception e) {
                e.printStackTrace();
            }
            return s;
        }

        public String getType() {
            // Maps "complete" and "closed" to the same income and cancel labels used by the filter
            // popup; any other type shows an empty label.
            return type.equals("complete") ? "收入" : (type.equals("closed") ? "取消" : "");
        }

        public Spanned getMoney() {
            // Completed items get a "+ " prefix and closed ones "- ", each in its own font colour;
            // any other type shows the plain amount in black.
            return type.equals("complete") ?
                    Html.fromHtml("<font color='#669900'>+ " + money + "</font>")
                    : type.equals("closed") ?
                    Html.fromHtml("<font color='#ff4444'>- " + money + "</font>")
                    : Html.fromHtml("<font color='#000000'> " + money + "</font>");
        }
    }

    /**
     * Holds a mixed list: after a refresh, the total String at index 0, then BillingItem rows.
     */
    private class WalletAdapter extends RecyclerView.Adapter {

        private static final int TYPE_HEADER = 1;
        private static final int TYPE_ITEM = 2;
        private List<Object> datas = new ArrayList<Object>();

        public void setDatas(List<Object> datas) {
            if (datas != null) {
                // Clearing and notifying before adding drops the old rows first; the new range is
                // then reported as inserted from position 0.
                this.datas.clear();
                notifyDataSetChanged();
                this.datas.addAll(datas);
                notifyItemRangeInserted(0, getItemCount());
            }
        }

        public void appendDatas(List<Object> items) {
            if (items != null) {
                // The current size is the first new position, e.g. 21 elements (header plus 20
                // rows) means insertion starts at position 21.
                int startPos = getItemCount();
                datas.addAll(items);
                notifyItemRangeInserted(startPos, items.size());
            }
        }

        /**
         * Returns the live list, which doLoadMore reads to find its cursor.
         */
        public List<Object> getDatas() {
            return datas;
        }

        @Override
        public int getItemViewType(int position) {
            Object obj = datas.get(position);
            // The element's runtime type picks the view: a String is the header, anything else a
            // billing row.
            return obj instanceof String ? TYPE_HEADER : TYPE_ITEM;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder = null;
            switch (viewType) {

                case TYPE_HEADER:
                    holder = new ViewHolderHeaderInfo(LayoutInflater.from(parent.getContext()).inflate(R.layout.view_virtual_pay_header, parent, false));
                    break;

                case TYPE_ITEM:
                    holder = new ViewHolderItem(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_virtual_pay_item, parent, false));
                    break;
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Binding uses the same type check, so each holder is cast to the class created for
            // that type in onCreateViewHolder.
            switch (getItemViewType(position)) {

                case TYPE_HEADER:
                    ViewHolderHeaderInfo vh = (ViewHolderHeaderInfo) holder;
                    vh.money.setText((String) datas.get(position));
                    break;

                case TYPE_ITEM:
                    BillingItem item = (BillingItem) datas.get(position);
                    ViewHolderItem vhi = (ViewHolderItem) holder;
                    vhi.type.setText(item.getType());
                    vhi.pay.setText(item.getMoney());
                    vhi.time.setText(item.getTime());
                    break;
            }
        }

        @Override
        public int getItemCount() {
            return datas.size();
        }
    }

    /**
     * Holds the header's money text view, filled with the formatted total.
     */
    public static class ViewHolderHeaderInfo extends RecyclerView.ViewHolder {

        private TextView money;

        public ViewHolderHeaderInfo(View view) {
            super(view);
            money = (TextView) view.findViewById(R.id.money);
        }
    }

    /**
     * Holds a row's type, amount and time text views.
     */
    public static class ViewHolderItem extends RecyclerView.ViewHolder {

        private TextView type;
        private TextView pay;
        private TextView time;

        public ViewHolderItem(View view) {
            super(view);
            type = (TextView) view.findViewById(R.id.type);
            pay = (TextView) view.findViewById(R.id.pay);
            time = (TextView) view.findViewById(R.id.time);
        }
    }
}
