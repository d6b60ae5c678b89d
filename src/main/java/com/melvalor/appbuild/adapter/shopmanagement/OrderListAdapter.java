/*
 * Shows shop orders in a RecyclerView and lets the seller mark an order as delivered. Callers load
 * rows through setDatas or appendDatas. Each bind fills one recycled row with the order's fields
 * and inflates at most two goods rows, whose images ImageLoader loads. Orders whose status is
 * undeliver or unpaid get an action button. Its click opens a confirmation dialog, then OrderTask
 * sends a PUT with status deliver and, on success, updates that same order object in the list and
 * redraws every row.
 */
package com.melvalor.appbuild.adapter.shopmanagement;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.melvalor.appbuild.R;
import com.melvalor.appbuild.core.APIUrls;
import com.melvalor.appbuild.core.ResultData;
import com.melvalor.appbuild.core.ResultManager;
import com.melvalor.appbuild.core.WAPIHttp;
import com.melvalor.appbuild.manager.DialogManager;
import com.melvalor.appbuild.model.shopmanagement.GoodsEntity;
import com.melvalor.appbuild.model.shopmanagement.OrderEntity;
import com.melvalor.appbuild.task.MyLoadingAsyncTask;
import com.melvalor.appbuild.utils.ToastUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.ArrayList;
import java.util.List;

/**
 * 订单列表adaper
 */
public class OrderListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {

    /**
     * Backing list for the rows; setDatas and appendDatas change it with matching notifications,
     * and getDatas hands out this same list.
     */
    private List<OrderEntity> datas = new ArrayList<>();

    private Activity activity = null;

    /**
     * Built once in the constructor and shared by every goods thumbnail: memory and disk caching,
     * the view reset before each load so a recycled ImageView doesn't show an old picture,
     * power-of-2 downsampling, RGB_565 bitmaps and a 600 ms fade-in.
     */
    private DisplayImageOptions options = null;

    public OrderListAdapter(Activity activity) {
        this.activity = activity;
        options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .resetViewBeforeLoading(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .displayer(new FadeInBitmapDisplayer(600, true, true, false))
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
    }

    /**
     * A null list leaves the current rows untouched.
     */
    public void setDatas(List<OrderEntity> datas) {
        if (datas != null) {
            this.datas.clear();
            // Announcing the clear before refilling lets the view drop all old rows; the insert
            // notice then covers positions 0 to size-1 of the new list.
            notifyDataSetChanged();
            this.datas.addAll(datas);
            notifyItemRangeInserted(0, datas.size());
        }
    }

    public void appendDatas(List<OrderEntity> datas) {
        if (datas != null) {
            // Read before adding: with 10 rows present and 5 appended, positions 10 to 14 are
            // announced as inserted.
            int startPos = getItemCount();
            this.datas.addAll(datas);
            notifyItemRangeInserted(startPos, datas.size());
        }
    }

    /**
     * Returns the live backing list, not a copy, so changes made through it reach the screen only
     * after a separate notify call.
     */
    public List<OrderEntity> getDatas() {
        return datas;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_order_item, parent, false);
        return new OrderViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // Every holder comes from onCreateViewHolder, which only builds OrderViewHolder, so this
        // cast holds.
        OrderViewHolder viewHolder = (OrderViewHolder) holder;
        OrderEntity orderEntity = datas.get(position);


        viewHolder.orderId.setText(orderEntity.orderId);
        viewHolder.orderMoney.setText(orderEntity.getPrice());
        viewHolder.orderTime.setText(orderEntity.getOrderTime());
        viewHolder.orderPayType.setText(orderEntity.getPayType());
        viewHolder.goodsMaster.setText(orderEntity.goodsMaster);
        viewHolder.expressStatus.setText("订单状态:" + orderEntity.getShowOrderStatus());
        // 显示要操作的
        if (orderEntity.status.equals("undeliver") || orderEntity.status.equals("unpaid")) {
            viewHolder.expressAction.setVisibility(View.VISIBLE);
        } else {
            // Rows are recycled, so the button must be hidden explicitly for other statuses; once
            // OrderTask sets the status to deliver, the rebind takes this branch.
            viewHolder.expressAction.setVisibility(View.GONE);
        }

        // The plain tag carries the order itself; onClick passes it to OrderTask, which then
        // updates this same object.
        viewHolder.expressAction.setTag(orderEntity);
        viewHolder.expressAction.setTag(R.id.express_action, position);
        viewHolder.expressAction.setOnClickListener(this);

        // 先清除所有的子view,然后在进行动态添加

        viewHolder.goodsContainer.removeAllViews();
        // Counts goods rows added so far: for an order with 3 goods the first two are inflated and
        // the loop breaks at the third; with no goods the container stays empty.
        int i = 0;
        // 显示2个商品
        for (GoodsEntity goodsEntity : orderEntity.goods) {

            if (i >= 2)
                break;
            i++;

            // Inflated against the container to get its layout params, but attached only by the
            // addView below.
            View itemView = LayoutInflater.from(activity).inflate(R.layout.row_goods_item, viewHolder.goodsContainer,
                    false);

            ImageView goodsIcon = (ImageView) itemView.findViewById(R.id.goods_icon);
            TextView goodsTitle = (TextView) itemView.findViewById(R.id.title);
            TextView goodsDescr = (TextView) itemView.findViewById(R.id.descr);
            TextView goodsMoney = (TextView) itemView.findViewById(R.id.money);

            goodsTitle.setText(goodsEntity.title);
            goodsDescr.setText(goodsEntity.descr);
            goodsMoney.setText(goodsEntity.getPrice());
            // Loads asynchronously with the shared options, so the icon stays cleared until its
            // image arrives.
            ImageLoader.getInstance().displayImage(goodsEntity.imgUrl, goodsIcon, options);

            viewHolder.goodsContainer.addView(itemView);

        }

        viewHolder.orderContainer.setTag(orderEntity);
        viewHolder.orderContainer.setOnClickListener(this);


    }

    @Override
    public int getItemCount() {
        return datas.size();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.express_action:
                // Copied to a final local so the anonymous dialog listener can capture it.
                final View view = v;
                // Nothing is sent until the user confirms in this dialog.
                DialogManager.showDialog(activity, "确定修改订单状态为已发货？", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The view's plain tag holds the OrderEntity set during binding.
                        new OrderTask().execute(view.getTag());
                    }
                }, null, null);
                break;
            default:
                break;
        }
    }

    /**
     * Looks up each child view once per inflated row so that binding doesn't repeat findViewById.
     */
    public static class OrderViewHolder extends RecyclerView.ViewHolder {

        private View orderContainer;
        private TextView orderId;
        private TextView orderMoney;
        private TextView orderTime;
        private TextView goodsMaster;
        private TextView expressStatus;
        private TextView expressAction;
        private TextView orderPayType;

        private ViewGroup goodsContainer;

        public OrderViewHolder(View itemView) {
            super(itemView);

            orderContainer = itemView.findViewById(R.id.order_container);
            orderId = (TextView) itemView.findViewById(R.id.order_id);
            orderMoney = (TextView) itemView.findViewById(R.id.order_money);
            orderTime = (TextView) itemView.findViewById(R.id.order_time);
            goodsMaster = (TextView) itemView.findViewById(R.id.goods_master);
            expressStatus = (TextView) itemView.findViewById(R.id.express_status);
            expressAction = (TextView) itemView.findViewById(R.id.express_action);
            orderPayType = (TextView) itemView.findViewById(R.id.order_pay_type);

            goodsContainer = (ViewGroup) itemView.findViewById(R.id.goods_container);

        }
    }

    /**
     * Sends the delivered status for one order off the UI thread and refreshes the list on
     * success.
     */
    private class OrderTask extends MyLoadingAsyncTask<Object, Void, ResultData> {
        /**
         * Kept from doInBackground so onPostExecute can update the same entity.
         */
        private OrderEntity orderEntity = null;

        public OrderTask() {
            super(activity);
        }

        @Override
        protected ResultData doInBackground(Object... params) {

            orderEntity = (OrderEntity) params[0];
            // The order id fills the format slot of the update URL, and the body asks for status
            // deliver.
            String url = String.format(APIUrls.URL_UPDATE_ORDER_STATUS, orderEntity.id);
            RequestParams requestParams = new RequestParams();
            requestParams.put("status", "deliver");

            return WAPIHttp.put(url, requestParams);
        }

        @Override
        protected void onPostExecute(ResultData resultData) {
            super.onPostExecute(resultData);
            // Skips UI work when the activity is closing, since both the toast and the refresh
            // need a live screen.
            if (!activity.isFinishing()) {
                if (ResultManager.isOk(resultData)) {
                    // Changing the shared entity and redrawing all rows updates its status text
                    // and hides its action button, since deliver matches neither status that shows
                    // it.
                    orderEntity.status = "deliver";
                    notifyDataSetChanged();
                } else {
                    // Any result ResultManager rejects shows the network error string, and the
                    // order keeps its old status.
                    ToastUtils.showShort(activity, R.string.status_net_work_error);
                }
            }
        }
    }
}
