/*
 * Shows the user's virtual-currency balance and transaction records in a list, with a popup filter
 * and a recharge button that opens a web app. onCreate sets up the toolbar and list, then starts
 * VirtualPayTask, which fetches the balance and then the records off the main thread. When that
 * succeeds, onPostExecute keeps the combined list in records and hands it to the adapter. The
 * filter popup builds lists from records without reloading. The adapter draws a String entry as
 * the balance header and each VirtualPayRecordItem as a row.
 */
package com.melvalor.appbuild.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.melvalor.appbuild.R;
import com.melvalor.appbuild.core.APIUrls;
import com.melvalor.appbuild.core.ResultData;
import com.melvalor.appbuild.core.ResultManager;
import com.melvalor.appbuild.core.WAPIHttp;
import com.melvalor.appbuild.manager.Account;
import com.melvalor.appbuild.manager.AppData;
import com.melvalor.appbuild.manager.OpenContentHelper;
import com.melvalor.appbuild.model.VirtualPayRecordItem;
import com.melvalor.appbuild.model.WebAppEntity;
import com.melvalor.appbuild.task.MyLoadingAsyncTask;
import com.melvalor.appbuild.utils.CommonUtil;
import com.melvalor.appbuild.utils.ToastUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 虚拟币明细
 */
public class VirtualPayActivity extends BaseActivity implements View.OnClickListener {

    private TextView filterTitle = null;
    /**
     * Created with the activity, so both the load task and the filter popup can hand it data at
     * any time.
     */
    private VirtualPayAdapter adapter = new VirtualPayAdapter();
    /**
     * Full list from the last successful load. The first element is the balance string, if it
     * loaded, and the rest are VirtualPayRecordItem. Filtering builds new lists from it and never changes it.
     */
    private List<Object> records = null;
    /**
     * Prefix of the filter last applied. It starts at "all" to match the unfiltered list the task
     * shows, and picking the same option again is skipped by comparing against it.
     */
    private String currentFilter = "all";
    /**
     * Order matters: onItemClick maps positions 0, 1 and 2 to the prefixes "all", "pay" and "re".
     */
    private String[] filterItems = new String[]{"全部", "支出", "收入"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_virtual_pay);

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
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        filterTitle = (TextView) findViewById(R.id.filter_title);
        filterTitle.setOnClickListener(this);
        filterTitle.setText("全部");
        // Both clickable views share this activity's onClick, which tells them apart by view id.
        findViewById(R.id.recharge).setOnClickListener(this);

        // Loading starts only after the list and adapter exist, because onPostExecute fills the
        // adapter directly.
        new VirtualPayTask().execute();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.filter_title:
                createFilterPopup();
                break;
            case R.id.recharge:
                // The recharge page is the web app registered with systitle "virtualpay"; if
                // AppData has none, the click does nothing.
                WebAppEntity webAppEntity = AppData.getWebAppBySystitle("virtualpay");
                if (webAppEntity != null) {
                    OpenContentHelper.openWebApp(VirtualPayActivity.this, webAppEntity.id);
                }
                break;
        }
    }

    private void createFilterPopup() {
        final PopupWindow popupWindow = new PopupWindow();
        final ListView listView = new ListView(this);
        listView.setVerticalScrollBarEnabled(false);
        listView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        listView.setDividerHeight(0);
        // The transparent cache hint and selector keep rows from drawing a highlight over the
        // popup background.
        listView.setCacheColorHint(getResources().getColor(android.R.color.transparent));
        listView.setSelector(R.color.transparent);
        ArrayAdapter<String> filterAdapter = new ArrayAdapter<>(this, R.layout.row_virtual_pay_filter_item, R.id.text, filterItems);
        listView.setAdapter(filterAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The label is taken from the adapter, so the title shows exactly the chosen
                // entry.
                String txt = (String) parent.getAdapter().getItem(position);
                filterTitle.setText(txt);
                String prefix = "all";
                if (position == 1) {
                    prefix = "pay";
                } else if (position == 2) {
                    prefix = "re";
                }
                // records stays null until the load task has succeeded
                if (records != null && !currentFilter.equals(prefix)) {
                    currentFilter = prefix;
                    if (prefix.equals("all")) {
                        adapter.setDatas(records);
                    } else {
                        List<Object> objs = new ArrayList<>();
                        // The first element, the balance string after a normal load, is copied
                        // first so the header stays on top of every filtered list. Without a
                        // balance there is no header to copy.
                        if (!records.isEmpty() && records.get(0) instanceof String) {
                            objs.add(records.get(0));
                        }
                        for (Object obj : records) {
                            if (obj instanceof VirtualPayRecordItem) {
                                // A row is kept when its type starts with the prefix. "pay" keeps
                                // type values beginning with "pay", and "re" keeps those beginning
                                // with "re".
                                if (((VirtualPayRecordItem) obj).type.startsWith(prefix)) {
                                    objs.add(obj);
                                }
                            }
                        }
                        // Passing a fresh list leaves records untouched for later filter changes.
                        adapter.setDatas(objs);
                    }
                }
                // The popup is dismissed on every pick, including one that changes nothing.
                popupWindow.dismiss();
            }
        });
        popupWindow.setContentView(listView);
        popupWindow.setWidth(CommonUtil.dip2px(this, 120));
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Focusable plus outside-touchable lets a tap outside the popup close it instead of
        // reaching the screen below.
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_popup_window));
        // The offsets place the popup over the title rather than below it: x moves left 8dp, and y
        // moves up by the title height minus 4dp. For a 40px title at 2x density, yoff is -40 + 8
        // = -32, so the popup's top sits 8px below the title's top edge.
        popupWindow.showAsDropDown(filterTitle, -(CommonUtil.dip2px(this, 8)), -filterTitle.getHeight() + CommonUtil.dip2px(this, 4));
    }

    /**
     * Holds a mixed list: String entries become the balance header and VirtualPayRecordItem
     * entries become record rows.
     */
    private class VirtualPayAdapter extends RecyclerView.Adapter {

        private static final int TYPE_HEADER = 1;
        private static final int TYPE_ITEM = 2;
        private List<Object> datas = new ArrayList<>();

        /**
         * A null list is ignored and the current rows stay. Entries are copied into the adapter's
         * own list, so the caller's list, such as records, is never changed through it.
         */
        public void setDatas(List<Object> datas) {
            if (datas != null) {
                this.datas.clear();
                notifyDataSetChanged();
                this.datas.addAll(datas);
                notifyItemRangeInserted(0, getItemCount());
            }
        }

        @Override
        public int getItemViewType(int position) {
            Object obj = datas.get(position);
            // Any String entry gets the header layout; the load task puts one only at index 0.
            return obj instanceof String ? TYPE_HEADER : TYPE_ITEM;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder = null;
            // getItemViewType returns only these two types, so one branch always builds the
            // holder.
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
            switch (getItemViewType(position)) {
                case TYPE_HEADER:
                    ViewHolderHeaderInfo headerInfo = (ViewHolderHeaderInfo) holder;
                    headerInfo.money.setText((String) datas.get(position));
                    break;
                case TYPE_ITEM:
                    VirtualPayRecordItem item = (VirtualPayRecordItem) datas.get(position);
                    ViewHolderItem viewHolderItem = (ViewHolderItem) holder;
                    viewHolderItem.type.setText(item.getType());
                    viewHolderItem.pay.setText(item.getMoney());
                    viewHolderItem.time.setText(item.getTime());
                    break;
            }
        }

        @Override
        public int getItemCount() {
            return datas.size();
        }
    }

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

    public static class ViewHolderHeaderInfo extends RecyclerView.ViewHolder {
        private TextView money;

        public ViewHolderHeaderInfo(View view) {
            super(view);
            money = (TextView) view.findViewById(R.id.money);
        }
    }

    private class VirtualPayTask extends MyLoadingAsyncTask<Object, Void, ResultData> {

        public VirtualPayTask() {
            super(VirtualPayActivity.this);
        }

        @Override
        protected ResultData doInBackground(Object... params) {
            // The same app id and username fill both request URLs below.
            String appid = AppData.getApp().id;
            String username = Account.getUser().username;
            String url = String.format(APIUrls.URL_GET_VIRTUAL_MONEY_TZX, appid, username);
            // The balance is fetched first, and the record request runs only if this one succeeds.
            ResultData data = WAPIHttp.get(url);
            if (ResultManager.isOk(data)) {
                List<Object> datas = new ArrayList<>();
                try {
                    // The balance is the "money" field of the JSON object. If parsing fails, no
                    // header is added and the list starts with records, which is why the filter
                    // checks the type of the first element.
                    datas.add(new JSONObject((String) data.getData()).optString("money"));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // data is reused, so from here on the result returned is the record request's,
                // whether or not it succeeded.
                data = WAPIHttp.get(String.format(APIUrls.URL_GET_VIRTUAL_PAY_RECORD_TZX, appid,
                        username));
                if (ResultManager.isOk(data)) {
                    try {
                        JSONArray array = new JSONArray((String) data.getData());
                        int len = array.length();
                        for (int i = 0; i < len; i++) {
                            JSONObject json = array.optJSONObject(i);
                            // Elements that are not JSON objects are skipped. A parse error
                            // partway through keeps the items already added.
                            if (json != null) {
                                datas.add(VirtualPayRecordItem.getInstanceFromJson(json));
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // The payload is replaced by the built list so that onPostExecute can cast getData
                // to a List.
                data.setData(datas);
            }
            return data;
        }

        @Override
        protected void onPostExecute(ResultData data) {
            super.onPostExecute(data);
            // Skipped when the task is cancelled or the activity is closing, so no views of a
            // finishing activity are touched.
            if (!isCancelled() && !isFinishing()) {
                if (ResultManager.isOk(data)) {
                    // Kept as the source for every later filter change.
                    records = (List<Object>) data.getData();
                    adapter.setDatas(records);
                } else if (data != null) {
                    // After a failed load records stays null, which keeps the filter from acting.
                    ToastUtils.showShort(getApplicationContext(), data.getMessage());
                }
            }
        }
    }
}
