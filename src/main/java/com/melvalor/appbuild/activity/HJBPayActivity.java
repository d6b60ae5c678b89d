/*
 * Pays an order with one of the user's bound bank cards. The order number and price come from the
 * launch extras, and the activity finishes at once if either is blank. HJBPayTask runs both
 * network calls off the UI thread, chosen by the code passed to its constructor: it loads the
 * cards into the adapter, or creates a payment order with the selected card and, when orderStatus
 * is "1", opens BankPayActivity for a result with the order number and fast-pay token. The
 * adapter's list is a header marker, the cards, then an "add" marker. Tapping a card sets
 * selectBank and selectBankIndex; tapping the add row opens BindBankActivity, and a successful
 * bind reloads the cards. A RESULT_OK from payment is passed on as this activity's result before
 * it closes; any other payment result just closes it.
 */
package com.melvalor.appbuild.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.melvalor.appbuild.R;
import com.melvalor.appbuild.core.APIUrls;
import com.melvalor.appbuild.core.ResultData;
import com.melvalor.appbuild.core.ResultManager;
import com.melvalor.appbuild.core.WAPIHttp;
import com.melvalor.appbuild.manager.Account;
import com.melvalor.appbuild.manager.AppData;
import com.melvalor.appbuild.task.MyLoadingAsyncTask;
import com.melvalor.appbuild.third.ThirdConstants;
import com.melvalor.appbuild.utils.CommonUtil;
import com.melvalor.appbuild.utils.ToastUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 汇聚宝支付界面
 */
public class HJBPayActivity extends BaseToolBarActivity implements View.OnClickListener{
    /**
     * Request codes that let onActivityResult tell a card-binding result from a payment result.
     */
    private static final int REQUEST_ADD_BANK = 100;
    private static final int REQUEST_PAY = 200;

    private RecyclerView recyclerView = null;
    private RecyclerView.LayoutManager layoutManager = null;
    private HJBPayBankAdapter adapter = null;

    /**
     * Empty defaults let the blank check in onCreate catch extras that are missing entirely.
     */
    private String orderNo = "";
    private String orderPrice = "";
    /**
     * selectBankIndex is the card's adapter position minus one for the header row, and -1 means
     * nothing is chosen. selectBank is the card itself, which readyForPay sends.
     */
    private int selectBankIndex = -1;
    private BankItem selectBank = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getIntent().getExtras();
        if(bundle != null) {
            orderNo = bundle.getString("order_no");
            orderPrice = bundle.getString("order_price");
        }

        // Finishing before setContentView means no layout is built and no request is made for an
        // incomplete order.
        if(CommonUtil.isBlank(orderNo) || CommonUtil.isBlank(orderPrice)) {
            finish();
        } else {
            setContentView(R.layout.activity_hjb_pay);

            TextView next = (TextView) findViewById(R.id.next);
            // The pay button is tinted with the app's global colour, as are the header background
            // and the add-card row.
            next.setTextColor(AppData.getAppGlobalColor());
            next.setOnClickListener(this);

            adapter = new HJBPayBankAdapter();
            layoutManager = new LinearLayoutManager(this);
            recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setAdapter(adapter);
            // 设置分割线
            recyclerView.addItemDecoration(new HJBBankListDivider(this));
            // Posting to the view queue starts the first card load only after onCreate has
            // returned and the queued runnable runs.
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    new HJBPayTask(HJBPayTask.TASK_GET_USER_BANK).execute();
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Outcomes: a bind with OK reloads the cards, a payment with OK sets RESULT_OK and leaves,
        // and a payment with any other result leaves without setting a result. A cancelled bind
        // does nothing.
        if(resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_ADD_BANK:
                    new HJBPayTask(HJBPayTask.TASK_GET_USER_BANK).execute();
                    break;
                case REQUEST_PAY:
                    setResult(RESULT_OK);
                    onBackPressed();
                    break;
            }
        } else {
            switch (requestCode) {
                case REQUEST_PAY:
                    onBackPressed();
                    break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.next:
                readyForPay();
                break;
        }
    }

    /**
     * 确认支付
     */
    private void readyForPay() {
        // An order needs a chosen card. The order number and the card are passed as Object
        // parameters in that order, which is the order doInBackground reads them in.
        if(selectBank == null)
            ToastUtils.showShort(this, "请选择银行卡");
        else
            new HJBPayTask(HJBPayTask.TASK_CREATE_ORDER).execute(orderNo, selectBank);
    }

    /**
     * The task code is fixed by the constructor, so doInBackground and onPostExecute always agree
     * on which request this instance made.
     */
    private class HJBPayTask extends MyLoadingAsyncTask<Object, Void, ResultData> {
        public static final int TASK_GET_USER_BANK = 100;
        public static final int TASK_CREATE_ORDER = 200;
        private int task = -1;

        public HJBPayTask(int task) {
            super(HJBPayActivity.this);
            this.task = task;
        }

        @Override
        protected ResultData doInBackground(Object... params) {
            ResultData data = null;
            switch (task) {
                case TASK_GET_USER_BANK:
                    data = getUserBankInfo();
                    break;
                case TASK_CREATE_ORDER:
                    data = createOrder((String)params[0], (BankItem)params[1]);
                    break;
            }
            return data;
        }

        @Override
        protected void onPostExecute(ResultData data) {
            super.onPostExecute(data);
            // Replies are ignored while the activity is finishing. A non-OK reply for either
            // request shows the same network-error toast.
            if(!HJBPayActivity.this.isFinishing()) {
                if(ResultManager.isOk(data)) {
                    switch (task) {
                        case TASK_GET_USER_BANK:
                            try {
                                // The adapter picks view types by position alone, so the "header"
                                // string must be first and "add" last. With two cards the list has
                                // four items: header at 0, cards at 1 and 2, and add at 3.
                                List<Object> datas = new ArrayList<>();
                                datas.add(0, "header");
                                // The reply data is expected to be a JSON array string. A parse
                                // failure is caught and printed, and the adapter keeps its
                                // previous contents.
                                JSONArray array = new JSONArray((String) data.getData());
                                for (int i = 0, size = array.length(); i < size; i++) {
                                    datas.add(getInstanceFromJson(array.optJSONObject(i)));
                                }
                                datas.add("add");
                                adapter.setDatas(datas);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            break;
                        case TASK_CREATE_ORDER:
                            try {
                                JSONObject json = new JSONObject((String) data.getData());
                                // Only orderStatus "1" continues to BankPayActivity, with a toast
                                // saying a code was sent to the phone; any other status shows a
                                // failure toast and stays on this screen.
                                if(json.optString("orderStatus").equals("1")) {
                                    Bundle bundle = new Bundle();
                                    bundle.putString("order_no", orderNo);
                                    // The order number and fastPayToken are forwarded as
                                    // "order_no" and "fast_token". The payment's outcome returns
                                    // through onActivityResult under REQUEST_PAY.
                                    bundle.putString("fast_token", json.optString("fastPayToken"));
                                    Intent intent = new Intent(HJBPayActivity.this, BankPayActivity.class);
                                    intent.putExtras(bundle);
                                    startActivityForResult(intent, REQUEST_PAY);
                                    ToastUtils.showShort(HJBPayActivity.this, "验证码已发送至您的手机");
                                } else {
                                    ToastUtils.showShort(HJBPayActivity.this, "支付失败，请稍后再试");
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            break;
                    }
                } else {
                    ToastUtils.showShort(HJBPayActivity.this, R.string.status_net_work_error);
                }
            }
        }

        /**
         * 获取用户银行卡信息
         */
        private ResultData getUserBankInfo() {
            // The current user's username is substituted into the URL template with String.format.
            String url = String.format(APIUrls.URL_GET_USER_BANK_INFO_JN, Account.getUser().username);
            return WAPIHttp.get(url);
        }

        /**
         * 创建汇聚宝订单
         */
        private ResultData createOrder(String orderNo, BankItem bank) {
            // Card fields map to request names: idNo goes out as idCardNo, and the other fields
            // keep their names alongside the order number.
            RequestParams requestParams = new RequestParams();
            requestParams.put("bankId", bank.bankId);
            requestParams.put("idCardNo", bank.idNo);
            requestParams.put("mobile", bank.mobile);
            requestParams.put("accountName", bank.accountName);
            requestParams.put("bankAccountNo", bank.bankAccountNo);
            requestParams.put("orderNo", orderNo);
            return WAPIHttp.post(APIUrls.URL_HJB_CREATE_ORDER_JN, requestParams);
        }
    }

    /**
     * A null element gives a null entry. optString returns "" for absent keys, so missing fields
     * become empty strings. The JSON keys certNo and authtoken map to idNo and authToken.
     */
    private BankItem getInstanceFromJson(JSONObject json) {
        if(json == null)
            return null;

        BankItem bankItem = new BankItem();
        bankItem.username = json.optString("username");
        bankItem.authToken = json.optString("authtoken");
        bankItem.mobile = json.optString("mobile");
        bankItem.idNo = json.optString("certNo");
        bankItem.accountName = json.optString("accountName");
        bankItem.bankId = json.optString("bankId");
        bankItem.bankAccountNo = json.optString("bankAccountNo");
        return bankItem;
    }

    private class HJBPayBankAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
            implements View.OnClickListener{
        private static final int TYPE_HEADER = 1;
        private static final int TYPE_BANK = 2;
        private static final int TYPE_ADD_BANK = 3;
        private List<Object> datas = new ArrayList<>();

        /**
         * A null list is ignored. Otherwise the removal is announced before the new items are
         * inserted, and the insert is announced as one range from 0 to the new count.
         */
        public void setDatas(List<Object> items) {
            if(items != null) {
                datas.clear();
                notifyDataSetChanged();
                datas.addAll(items);
                notifyItemRangeInserted(0, getItemCount());
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Only the three types returned by getItemViewType reach here; any other value would
            // give a null holder.
            RecyclerView.ViewHolder holder = null;
            switch (viewType) {
                case TYPE_HEADER:
                    holder = new ViewHolderPayHeader(LayoutInflater.from(parent.getContext()).inflate
                            (R.layout.view_hjb_pay_header, parent, false));
                    break;
                case TYPE_BANK:
                    holder = new ViewHolderBankItem(LayoutInflater.from(parent.getContext()).inflate
                            (R.layout.row_hjb_pay_bank_item, parent, false));
                    break;
                case TYPE_ADD_BANK:
                    holder = new ViewHolderAddBank(LayoutInflater.from(parent.getContext()).inflate
                            (R.layout.row_hjb_pay_add_bank_item, parent, false));
                    break;
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The header row takes the activity's order number and shows the price with a leading
            // "-".
            int type = getItemViewType(position);
            switch (type) {
                case TYPE_HEADER:
                    ((ViewHolderPayHeader)holder).orderNo.setText("订单:" + orderNo);
                    ((ViewHolderPayHeader)holder).price.setText("-" + orderPrice);
                    break;
                case TYPE_BANK:
                    BankItem bankItem = (BankItem) datas.get(position);
                    ((ViewHolderBankItem)holder).bankName.setText(bankItem.getBankShowName());
                    // The check mark is on the row whose position equals selectBankIndex + 1. For
                    // example, selectBankIndex 0 marks position 1, the first card.
                    if(selectBankIndex + 1 == position)
                        ((ViewHolderBankItem)holder).select.setVisibility(View.VISIBLE);
                    else
                        ((ViewHolderBankItem)holder).select.setVisibility(View.GONE);
                    holder.itemView.setTag(bankItem);
                    holder.itemView.setOnClickListener(this);
                    break;
                case TYPE_ADD_BANK:
                    // A String tag sends the click to the add-card branch of onClick. The header
                    // row gets no listener.
                    holder.itemView.setTag("bottom");
                    holder.itemView.setOnClickListener(this);
                    break;
            }
        }

        @Override
        public int getItemCount() {
            return datas.size();
        }

        @Override
        public int getItemViewType(int position) {
            // 0 is the header, the last position is the add row, and everything between is a card.
            // With no cards the list has two items, and position 1 is the add row.
            return position == 0 ? TYPE_HEADER : (position == getItemCount() - 1 ? TYPE_ADD_BANK : TYPE_BANK);
        }

        @Override
        public void onClick(View v) {
            if(v.getTag() instanceof BankItem) {
                BankItem bank = (BankItem) v.getTag();
                // indexOf finds the card by equals, which BankItem does not override, so it is the
                // same object bound to the row; subtracting one removes the header offset.
                // notifyDataSetChanged rebinds every row so the check mark moves.
                selectBankIndex = datas.indexOf(bank) - 1;
                selectBank = bank;
                notifyDataSetChanged();
            } else if(v.getTag() instanceof String) {
                Intent intent = new Intent(HJBPayActivity.this, BindBankActivity.class);
                startActivityForResult(intent, REQUEST_ADD_BANK);
            }
        }
    }

    /**
     * 汇聚宝Header
     */
    private static class ViewHolderPayHeader extends RecyclerView.ViewHolder {
        /**
         * Holds the price and order-number views of the header row. The constructor paints the row
         * background with the app colour.
         */
        private TextView price = null;
        private TextView orderNo = null;

        public ViewHolderPayHeader(View view) {
            super(view);
            price = (TextView)view.findViewById(R.id.money);
            orderNo = (TextView) view.findViewById(R.id.order_no);
            view.setBackgroundColor(AppData.getAppGlobalColor());
        }
    }

    /**
     * 银行Item
     */
    private static class ViewHolderBankItem extends RecyclerView.ViewHolder {
        private TextView bankName = null;
        private View select = null;

        public ViewHolderBankItem(View view) {
            super(view);
            bankName = (TextView) view.findViewById(R.id.bank_name);
            select = view.findViewById(R.id.select);
        }
    }

    /**
     * 汇聚宝绑定银行卡
     */
    private static class ViewHolderAddBank extends RecyclerView.ViewHolder {
        /**
         * The whole add row is a single TextView, tinted with the app colour.
         */
        private TextView add = null;

        public ViewHolderAddBank(View view) {
            super(view);
            add = (TextView) view;
            add.setTextColor(AppData.getAppGlobalColor());
        }
    }

    /**
     * Draws the divider drawable under each visible child, across the RecyclerView's padded width.
     */
    private static class HJBBankListDivider extends RecyclerView.ItemDecoration {
        private Drawable drawable = null;

        public HJBBankListDivider(Context cxt) {
            drawable = cxt.getResources().getDrawable(R.drawable.divider_common);
        }

        @Override
        public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
            int left = parent.getPaddingLeft();
            int right = parent.getWidth() - parent.getPaddingRight();
            int childCount = parent.getChildCount();
            for(int i = 0; i < childCount; i++) {
                View child = parent.getChildAt(i);
                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                // The divider starts at the child's bottom plus its bottom margin and is as tall
                // as the drawable's intrinsic height.
                int top = child.getBottom() + params.bottomMargin;
                int bottom = top + drawable.getIntrinsicHeight();
                drawable.setBounds(left, top, right, bottom);
                drawable.draw(c);
            }
        }
    }

    /**
     * Holds one bound card parsed from the bank list. Every field starts as an empty string.
     */
    private class BankItem {
        String username = "";
        String authToken = "";
        String mobile = "";
        String idNo = "";
        String accountName = "";
        String bankId = "";
        String bankAccountNo = "";

        /**
         * Joins the bank name looked up by bankId in ThirdConstants.BANK_INFO_LIST with the last
         * four characters of the account number in full-width brackets. For example, account
         * "12345678" ends in "5678".
         */
        public String getBankShowName() {
            return ThirdConstants.BANK_INFO_LIST.get(bankId) + "（尾号" +
                    bankAccountNo.substring(bankAccountNo.length() - 4) + "）";
        }
    }
}
