/*
 * Shows one shop passed in the launching Intent as a scrolling list: header rows, then each shop
 * item followed by its pub items in two columns. Loading runs on a single ShopDetailWorkerThread,
 * which fetches and parses a page and posts the ResultData to the handler, and the handler feeds
 * the adapter on the UI thread. A refresh loads page 0 and rebuilds the list with up to three
 * header markers in front. Reaching the last row starts a load-more, which appends the next page.
 * shopLimbs and currentPage are written by the worker thread and read by the handler and the
 * adapter.
 */
package com.melvalor.appbuild.activity;

import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.makeramen.roundedimageview.RoundedImageView;
import com.ms.square.android.etsyblur.Blur;
import com.ms.square.android.etsyblur.Util;
import com.melvalor.appbuild.R;
import com.melvalor.appbuild.core.APIHttp;
import com.melvalor.appbuild.core.MsgApplication;
import com.melvalor.appbuild.core.ResultData;
import com.melvalor.appbuild.core.ResultManager;
import com.melvalor.appbuild.manager.AppData;
import com.melvalor.appbuild.manager.OpenContentHelper;
import com.melvalor.appbuild.model.LimbEntity;
import com.melvalor.appbuild.model.PubEntity;
import com.melvalor.appbuild.model.ShopEntity;
import com.melvalor.appbuild.model.ShopItemEntity;
import com.melvalor.appbuild.model.WebAppEntity;
import com.melvalor.appbuild.utils.CommonUtil;
import com.melvalor.appbuild.view.BlurringView;
import com.melvalor.appbuild.view.ExpandableHeightGridView;
import com.melvalor.appbuild.view.RecyclerViewHeader;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class ShopDetailActivity extends BaseActivity{
    /**
     * Task ids are also used as Message.what, so the handler can tell which task a result belongs
     * to.
     */
    private final static int TASK_REFRESH = 100;
    private final static int TASK_LOAD_MORE = 200;

    private RecyclerView recyclerView = null;
    private RecyclerView.LayoutManager layoutManager = null;
    private ShopDetailAdapter shopDetailAdapter = null;

    /**
     * Read from the "shop" extra in onCreate; every later method reads it without a null check and
     * only runs once it is set.
     */
    private ShopEntity shop = null;
    /**
     * Limbs of this shop, rebuilt by the worker's refresh; the handler checks its size to decide
     * whether to add the limb header row.
     */
    private List<LimbEntity> shopLimbs = new ArrayList<>();

    private ShopDetailWorkerThread workerThread = null;
    /**
     * Zero-based page for the next fetch: reset to 0 by refresh and advanced before each load-more
     * fetch.
     */
    private int currentPage = 0;

    /**
     * Receives worker results on the main thread; a result whose ResultManager check fails leaves
     * the list as it is.
     */
    private Handler handler = new Handler() {
        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message msg) {
            // Results that arrive after the activity has started finishing are dropped, so no
            // views of a closing screen are touched.
            if ( ! isFinishing()) {
                ResultData data = (ResultData) msg.obj;
                switch (msg.what) {
                    case TASK_REFRESH:
                        if (ResultManager.isOk(data)) {
                            List<Object> datas = (List<Object>) data.getData();
                            // The GPS header is added only when both coordinates are non-blank,
                            // because its click builds a route from them.
                            if(     ! CommonUtil.isBlank(shop.coordEntity.lat)
                                    && ! CommonUtil.isBlank(shop.coordEntity.longa)){
                                datas.add(0,ShopDetailAdapter.TYPE_HEADER_GPS);
                            }
                            if(shopLimbs.size() > 0){
                                datas.add(0,ShopDetailAdapter.TYPE_HEADER_LIMB);
                            }
                            // Each marker goes in at index 0, so adding GPS, then limb, then
                            // detail gives the order detail, limb, GPS, then page items.
                            datas.add(0,ShopDetailAdapter.TYPE_HEADER_DETAIL);

                            // Replaces any earlier rows, so a refresh starts the list over.
                            shopDetailAdapter.setDatas(datas);
                        }

                        break;
                    case TASK_LOAD_MORE:
                        // Pages after the first bring no header markers; their rows go after the
                        // existing ones.
                        if (ResultManager.isOk(data)) {
                            List<Object> datas = (List<Object>) data.getData();
                            shopDetailAdapter.appendDatas(datas);
                        }
                        break;
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getIntent().getExtras();
        // Without a "shop" extra no layout is set and nothing loads, so the screen stays empty.
        if(bundle != null){
            shop = (ShopEntity) bundle.getSerializable("shop");
        }

        if(shop != null){
            setContentView(R.layout.activity_shop_detail);

            shopDetailAdapter = new ShopDetailAdapter();
            final GridLayoutManager gridLayoutManager = new GridLayoutManager(this,2);
            // Two grid columns: each pub item takes one column, so pubs sit two per row, and every
            // other row type takes the full width.
            gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    int spanSize = 2;

                    switch (shopDetailAdapter.getItemViewType(position)){
                        case ShopDetailAdapter.TYPE_SHOP_PUB_ITEM:
                            spanSize = 1;
                            break;
                        default:
                            spanSize = 2;
                            break;
                    }

                    return spanSize;
                }
            });
            layoutManager = gridLayoutManager;

            recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.addItemDecoration(new GridSpacingItemDecoration());
            recyclerView.setAdapter(shopDetailAdapter);
            // Load-more triggers when the last adapter position is fully visible; excuteTask drops
            // repeated calls while a fetch is still running.
            recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    try {
                        // GridLayoutManager extends LinearLayoutManager, so the cast on the next
                        // line holds for both kinds.
                        if (layoutManager instanceof GridLayoutManager || layoutManager instanceof LinearLayoutManager) {
                            int lastVisibleItem = ((LinearLayoutManager) layoutManager).findLastCompletelyVisibleItemPosition();
                            int totalItemCount = layoutManager.getItemCount();
                            // Example: with 12 rows, loading starts once position 11 is fully on
                            // screen.
                            if (lastVisibleItem == (totalItemCount - 1)) {
                                loadMore();
                            }
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            });

            // The first page loads on creation; the header markers are added only when that result
            // arrives.
            refresh();
        }
    }

    private void refresh(){
        excuteTask(TASK_REFRESH);
    }
    private void loadMore(){
        excuteTask(TASK_LOAD_MORE);
    }

    /**
     * Only one task runs at a time: a request made while the worker is alive is dropped, not
     * queued, so a load-more during a refresh never happens.
     */
    private void excuteTask(int taskId){
        if(workerThread == null || !workerThread.isAlive()) {
            workerThread = new ShopDetailWorkerThread(taskId);
            workerThread.start();
        }
    }

    private void setUpDetailHeader(){
        RecyclerViewHeader recyclerViewHeader = RecyclerViewHeader.fromXml(this, R.layout.view_shop_detail_header);
        final ImageView bluredView = (ImageView) recyclerViewHeader.findViewById(R.id.blur_view);
        final BlurringView blurringView = (BlurringView) recyclerViewHeader.findViewById(R.id.blurring);
        CircleImageView icon = (CircleImageView) recyclerViewHeader.findViewById(R.id.icon);
        TextView title = (TextView) recyclerViewHeader.findViewById(R.id.title);
        TextView descr = (TextView) recyclerViewHeader.findViewById(R.id.descr);

        title.setText(shop.title);
        descr.setText(shop.descr);

        blurringView.setBlurRadius(8);
        blurringView.setDownsampleFactor(8);
        blurringView.setBlurredView(bluredView);

        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .resetViewBeforeLoading(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        ImageLoader.getInstance().displayImage(
                shop.thumbnailEntity.url
                , icon
                , options);

        ImageLoader.getInstance().displayImage(
                shop.thumbnailEntity.url
                , bluredView
                , options
                , new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {

                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        blurringView.invalidate();
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {

                    }
                });

        recyclerViewHeader.attachTo(recyclerView);
    }

    /**
     * Runs one task per instance and posts exactly one Message to the handler, carrying the task
     * id and the ResultData.
     */
    private class ShopDetailWorkerThread extends Thread {
        private int taskId = -1;

        public ShopDetailWorkerThread(int taskId) {
            super();
            this.taskId = taskId;
        }

        /**
         * Any other task id leaves data null, but a message is still sent.
         */
        @Override
        public void run() {
            ResultData data = null;

            switch (taskId) {
                case TASK_REFRESH:
                    data = refresh();
                    break;
                case TASK_LOAD_MORE:
                    data = loadmore();
                    break;
            }

            Message msg = new Message();
            msg.what = taskId;
            msg.obj = data;
            handler.sendMessage(msg);
        }

        /**
         * Limbs are filtered before the page is fetched, so shopLimbs is ready when the handler
         * decides on the limb header.
         */
        private ResultData refresh(){
            List<LimbEntity> allLimbs = AppData.getLimbs();
            // When AppData has no limbs, shopLimbs keeps whatever it held before.
            if(allLimbs != null) {
                shopLimbs.clear();
                for (LimbEntity limb : allLimbs) {
                    // A limb belongs to this shop when its shopStoreId equals the shop's id.
                    if (limb.shopStoreId.equals(shop.id)) {
                        shopLimbs.add(limb);
                    }
                }
            }

            // A refresh always starts again from page 0.
            currentPage = 0;
            return fetchData(currentPage);
        }

        /**
         * Pre-increments currentPage, so after a refresh the first load-more asks for page 1.
         */
        private ResultData loadmore(){
            return fetchData(++currentPage);
        }

        /**
         * On success the raw JSON string in data is replaced by a flat list of rows, which is why
         * the handler can cast getData() to List<Object> only after its isOk check.
         */
        private ResultData fetchData(int page){
             String url = String.format("https://iapi.shopservice.example/iapi/app/shop/%s/%s/", shop.id, currentPage);
             ResultData data = APIHttp.get(url);
             if(ResultManager.isOk(data)){
                 List<Object> datas = new ArrayList<Object>();

                 try{
                     // The response body is a JSON array of shop items; any parse error is
                     // printed, and the rows built so far are still returned.
                     JSONArray array = new JSONArray((String)data.getData());
                     int size = array.length();
                     for(int i=0;i<size;i++){
                         ShopItemEntity shopItemEntity = ShopItemEntity.getInstanceFromJson(array.optJSONObject(i));
                         datas.add(shopItemEntity);
                         // Each shop item is followed by its pubs. Example: items A with 3 pubs
                         // and B with 1 pub give [A, p1, p2, p3, B, p4].
                         for(PubEntity pub : shopItemEntity.pubs){
                             datas.add(pub);
                         }
                     }
                 }catch (Exception e){
                     e.printStackTrace();
                 }

                 data.setData(datas);
             }

            return data;
        }
    }

    /**
     * Holds one flat list mixing ShopItemEntity rows, PubEntity rows and Integer header markers;
     * the type of each entry picks its view type, holder and bind method.
     */
    private class ShopDetailAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
        /**
         * Header type constants are put in the list as boxed Integers and read back as view types,
         * so the values must stay distinct from each other and from the item types.
         */
        private final static int TYPE_SHOP_PUB_ITEM = 0;
        private final static int TYPE_HEADER_LIMB = 1;
        private final static int TYPE_HEADER_GPS = 2;
        private final static int TYPE_SHOP_ITEM = 3;
        private final static int TYPE_HEADER_DETAIL = 4;

        private List<Object> datas = new ArrayList<>();
        private DisplayImageOptions options = null;

        public ShopDetailAdapter(){
            super();

            // Images shown by this adapter fade in over 600 ms and are cached in memory and on
            // disk.
            options = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .resetViewBeforeLoading(true)
                    .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                    .displayer(new FadeInBitmapDisplayer(600))
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .build();
        }

        /**
         * The list is first cleared and announced as changed, then refilled and announced as one
         * insertion of all rows; a null list leaves the adapter unchanged.
         */
        public void setDatas(List<Object> datas){
            if(datas != null) {
                this.datas.clear();
                notifyDataSetChanged();
                this.datas.addAll(datas);
                notifyItemRangeInserted(0, getItemCount());
            }
        }

        /**
         * startPos is read before adding, so the insert notice covers exactly the new rows.
         * Example: 10 rows plus 6 new gives an insertion at 10 of size 6.
         */
        public void appendDatas(List<Object> datas){
            if(datas != null) {
                int startPos = getItemCount();
                this.datas.addAll(datas);
                notifyItemRangeInserted(startPos, datas.size());
            }
        }

        /**
         * A shop item or pub entity maps to its own type; anything else must be one of the Integer
         * markers added by the handler, or the cast fails.
         */
        @Override
        public int getItemViewType(int position) {
            Object obj = datas.get(position);

            return obj instanceof ShopItemEntity ? TYPE_SHOP_ITEM
                    : obj instanceof PubEntity ? TYPE_SHOP_PUB_ITEM
                    :(Integer)obj;
        }

        /**
         * Each view type has its own layout; an unknown type would return a null holder.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder = null;
            switch (viewType){
                case TYPE_SHOP_PUB_ITEM:
                    holder = new ShopDetailPubVH(LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.row_shop_detail_pub_item, parent, false));
                    break;
                case TYPE_HEADER_LIMB:
                    holder = new ShopDetailLimbHeaderVH(LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.view_shop_detail_limb_header, parent, false));
                    break;
                case TYPE_HEADER_GPS:
                    holder = new ShopGpsHeaderVH(LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.view_shop_detail_gps_header, parent, false));
                    break;
                case TYPE_SHOP_ITEM:
                    holder = new ShopDetailItemVH(LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.row_shop_detail_item, parent, false));
                    break;
                case TYPE_HEADER_DETAIL:
                    holder = new ShopDetailHeaderVH(LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.view_shop_detail_header, parent, false));
                    break;
            }

            return holder;
        }

        /**
         * Dispatches on the same view type that picked the holder, so each bind method can cast
         * its holder without checking.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            int type = getItemViewType(position);
            switch (type){
                case TYPE_SHOP_PUB_ITEM:
                    bindPubItem(holder,position);
                    break;
                case TYPE_HEADER_LIMB:
                    bindHeaderLimb(holder,position);
                    break;
                case TYPE_HEADER_GPS:
                    bindHeaderGps(holder,position);
                    break;
                case TYPE_SHOP_ITEM:
                    bindShopItem(holder,position);
                    break;
                case TYPE_HEADER_DETAIL:
                    bindHeaderDetail(holder,position);
                    break;
            }
        }

        @Override
        public int getItemCount() {
            return datas.size();
        }

        /**
         * The detail header takes title, description and thumbnail from the shop, not from the
         * list entry.
         */
        private void bindHeaderDetail(RecyclerView.ViewHolder holder,int position){
            final ShopDetailHeaderVH vh = (ShopDetailHeaderVH) holder;

            vh.title.setText(shop.title);
            vh.descr.setText(shop.descr);

            ImageLoader.getInstance().displayImage(
                    shop.thumbnailEntity.url
                    , vh.icon
                    , options);

            ImageLoader.getInstance().displayImage(
                    shop.thumbnailEntity.url
                    , vh.blurImg
                    , options
                    , new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {

                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                }

                @Override
                public void onLoadingComplete(String imageUri, final View view, Bitmap loadedImage) {
                    // Posted to the view so the blur runs once the view has been laid out and has
                    // a width and height to draw from.
                    view.post(new Runnable() {

                        @Override
                        public void run() {
                            // Blur a downscaled snapshot of the loaded image once and cache it on the holder
                            if (vh.blurredBitmap == null || vh.blurredBitmap.isRecycled()) {
                                // The view is drawn to a bitmap at a reduced size by factor 3,
                                // then blurred with radius 8; the downscaled copy is recycled and
                                // only the blurred result is kept.
                                int scale = 3;
                                int radius = 8;
                                Bitmap downScaled = Util.drawViewToBitmap(view,view.getWidth(),view.getHeight(),scale);
                                vh.blurredBitmap = Blur.apply(view.getContext(), downScaled, radius);
                                downScaled.recycle();
                            }
                            vh.blur.setImageBitmap(vh.blurredBitmap);
                        }
                    });
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {

                }
            });
        }

        private void bindHeaderLimb(RecyclerView.ViewHolder holder,int position){
            ShopDetailLimbHeaderVH vh = (ShopDetailLimbHeaderVH) holder;

            // The grid adapter is built only once per holder and copies shopLimbs at that moment,
            // so a later rebind of the same holder shows the limbs it was given first.
            if(vh.headerLimbGridAdapter == null){
                vh.headerLimbGridAdapter = new HeaderLimbGridAdapter();
                vh.headerLimbGridAdapter.setDatas(shopLimbs);

                int size = vh.headerLimbGridAdapter.getCount();
                // With 1 to 3 limbs the grid gets one column per limb, filling a single row;
                // larger counts keep the column count set by the layout.
                if(1<= size && size <=3) {
                    vh.expandableHeightGridView.setNumColumns(size);
                }
                vh.expandableHeightGridView.setAdapter(vh.headerLimbGridAdapter);
                vh.expandableHeightGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The item comes from the grid's adapter at the clicked position and opens
                        // that limb by its id.
                        LimbEntity limb = (LimbEntity) parent.getAdapter().getItem(position);
                        OpenContentHelper.openLimb(ShopDetailActivity.this,limb.id);
                    }
                });
            }
        }

        /**
         * A shop item row shows only its title; a click passes the item's id to
         * OpenContentHelper.openLimb.
         */
        private void bindShopItem(RecyclerView.ViewHolder holder,int position){
            ShopDetailItemVH vh = (ShopDetailItemVH) holder;
            final ShopItemEntity shopItemEntity = (ShopItemEntity) datas.get(position);
            vh.title.setText(shopItemEntity.title);

            vh.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    OpenContentHelper.openLimb(ShopDetailActivity.this, shopItemEntity.id);
                }
            });
        }

        /**
         * The pub's article provides the image, title and both price texts, and a click opens the
         * pub by its pubId.
         */
        private void bindPubItem(RecyclerView.ViewHolder holder,int position){
            ShopDetailPubVH vh = (ShopDetailPubVH) holder;
            final PubEntity pub = (PubEntity) datas.get(position);

            ImageLoader.getInstance().displayImage(pub.article.thumbnailUrl, vh.img, options);

            // A blank value gives an empty text. Example: desc "12" shows as "12" followed by the
            // money-unit string, and source "20" shows as the pre-price label followed by "20".
            String price = CommonUtil.isBlank(pub.article.desc) ? "" : pub.article.desc + getString(R.string.str_money_unit);
            String prePrice = CommonUtil.isBlank(pub.article.source) ? "" : getString(R.string.str_money_pre_price) + pub.article.source;
            vh.title.setText(pub.article.title);
            vh.price.setText(price);
            vh.prePrice.setText(prePrice);
            vh.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    OpenContentHelper.open(ShopDetailActivity.this, OpenContentHelper.TYPE_PUB, pub.pubId);
                }
            });
        }

        /**
         * Shows the shop's address; a click opens the "map/route" web app with the shop's
         * coordinates.
         */
        private void bindHeaderGps(RecyclerView.ViewHolder holder,int position){
            ShopGpsHeaderVH vh = (ShopGpsHeaderVH) holder;
            vh.address.setText(shop.getShowAddr());

            vh.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // If AppData has no web app with that system title, the click does nothing.
                    WebAppEntity webAppEntity = AppData.getWebAppBySystitle("map/route");
                    if(webAppEntity != null){
                        // The parameter is a JSON string with latitude under "y" and longitude
                        // under "x".
                        OpenContentHelper.openWebApp(
                                ShopDetailActivity.this
                                , webAppEntity.id
                                , "{\"y\":\""+shop.coordEntity.lat+"\",\"x\":\""+shop.coordEntity.longa+"\"}");
                    }
                }
            });
        }
    }

    /**
     * Holds the address text of the GPS header row.
     */
    private static class ShopGpsHeaderVH extends RecyclerView.ViewHolder{
        private TextView address;
        public ShopGpsHeaderVH(View view) {
            super(view);
            address = (TextView)view.findViewById(R.id.address);
        }
    }

    /**
     * Adds spacing only around pub items and leaves every other row type without offsets.
     */
    private class GridSpacingItemDecoration extends RecyclerView.ItemDecoration{
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            int pos = parent.getChildAdapterPosition(view);
            int type = parent.getAdapter().getItemViewType(pos);
            if(type == ShopDetailAdapter.TYPE_SHOP_PUB_ITEM){
                // Example: for rows [detail, item, pub, pub, pub], the pubs at positions 2, 3 and
                // 4 get indexes 0, 1 and 2.
                pos = getPubSquareIndex(parent.getAdapter(),pos,0);

                if(pos != -1){
                    // Even indexes are in the left column and odd ones in the right: 8dp at the
                    // outer edge and 4dp toward the middle, which leaves 8dp between the two
                    // columns.
                    if(pos%2 == 0){
                        outRect.left = CommonUtil.dip2px(view.getContext(),8);
                        outRect.right = CommonUtil.dip2px(view.getContext(),4);
                    }else{
                        outRect.left = CommonUtil.dip2px(view.getContext(),4);
                        outRect.right = CommonUtil.dip2px(view.getContext(),8);
                    }
                    // Only the first row of pubs under an item gets a top margin; every pub gets
                    // an 8dp bottom margin, which also spaces the later rows.
                    if(pos == 0 || pos == 1){
                        outRect.top = CommonUtil.dip2px(view.getContext(),8);
                    }
                    outRect.bottom = CommonUtil.dip2px(view.getContext(),8);
                }
            }
        }

        // Index of a pub item counted from the shop item it follows, or -1 if none precedes it
        private int getPubSquareIndex(RecyclerView.Adapter adapter,int pos,int index){
            return pos > 0 ?
                    (
                            adapter.getItemViewType(pos-1) == ShopDetailAdapter.TYPE_SHOP_ITEM ? index
                            : getPubSquareIndex(adapter, pos - 1, index + 1)
                    )
                    :-1;
        }
    }

    /**
     * Holds the views of a pub cell in the two-column grid.
     */
    private static class ShopDetailPubVH extends RecyclerView.ViewHolder{
        private RoundedImageView img;
        private TextView title;
        private TextView price;
        private TextView prePrice;

        public ShopDetailPubVH(View view) {
            super(view);
            img = (RoundedImageView) view.findViewById(R.id.img);
            title = (TextView)view.findViewById(R.id.title);
            price = (TextView)view.findViewById(R.id.price);
            prePrice = (TextView)view.findViewById(R.id.pre_price);
            // The pre-price text is drawn struck through, as the earlier price next to the current
            // one.
            prePrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);

            // Setting the image area's height to half the screen width, the width of one column,
            // makes each pub image roughly square.
            View imgContainer = view.findViewById(R.id.img_container);
            RelativeLayout.LayoutParams imgLayoutParams = (RelativeLayout.LayoutParams) imgContainer.getLayoutParams();
            imgLayoutParams.height = MsgApplication.getInstance().getResources().getDisplayMetrics().widthPixels / 2;//宽度的一半
            imgContainer.setLayoutParams(imgLayoutParams);
        }
    }

    /**
     * Holds the views of the detail header row.
     */
    private static class ShopDetailHeaderVH extends RecyclerView.ViewHolder{
        /**
         * Blurred copy of the header image, cached on the holder so a rebind reuses it until it
         * has been recycled.
         */
        private Bitmap blurredBitmap;
        private ImageView blurImg;
        private ImageView blur;
        private CircleImageView icon;
        private TextView title;
        private TextView descr;

        public ShopDetailHeaderVH(View view) {
            super(view);
            blurImg = (ImageView) view.findViewById(R.id.blur_view);
            blur = (ImageView)view.findViewById(R.id.blur);
            icon = (CircleImageView) view.findViewById(R.id.icon);
            title = (TextView) view.findViewById(R.id.title);
            descr = (TextView) view.findViewById(R.id.descr);
        }
    }

    /**
     * Holds the title of a shop item row.
     */
    private static class ShopDetailItemVH extends RecyclerView.ViewHolder{
        private TextView title;

        public ShopDetailItemVH(View view) {
            super(view);

            title = (TextView)view.findViewById(R.id.title);
        }
    }
    /**
     * Holds the limb grid of the limb header and the adapter created for it on the first bind.
     */
    private static class ShopDetailLimbHeaderVH extends RecyclerView.ViewHolder{
        private ExpandableHeightGridView expandableHeightGridView = null;
        private HeaderLimbGridAdapter headerLimbGridAdapter = null;

        public ShopDetailLimbHeaderVH(View view) {
            super(view);

            expandableHeightGridView = (ExpandableHeightGridView)view.findViewById(R.id.grid);
            // The grid is set to expand to its full height, as it sits inside the scrolling
            // RecyclerView.
            expandableHeightGridView.setExpanded(true);
        }
    }

    /**
     * Caches the icon and title views of one limb cell in the convertView tag.
     */
    static class ViewHolderHeaderLimb{
        ImageView icon;
        TextView title;
    }

    /**
     * Feeds the limb header grid from its own copy of the list passed to setDatas.
     */
    private class HeaderLimbGridAdapter extends BaseAdapter{
        private List<LimbEntity> limbs = new ArrayList<>();
        private DisplayImageOptions options = null;

        public HeaderLimbGridAdapter(){
            options = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .resetViewBeforeLoading(true)
                    .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .build();
        }

        /**
         * Copies the given limbs instead of keeping a reference, so later changes to shopLimbs do
         * not reach this adapter; null is ignored.
         */
        public void setDatas(List<LimbEntity> limbs){
            if(limbs != null){
                this.limbs.clear();
                this.limbs.addAll(limbs);
                notifyDataSetChanged();
            }
        }

        @Override
        public int getCount() {
            return limbs.size();
        }

        @Override
        public Object getItem(int position) {
            return limbs.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every item reports id 0, so item ids carry no meaning for this grid.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolderHeaderLimb holder = null;
            // A new cell inflates the layout and stores its views in a tag; a reused cell reads
            // them back from the tag.
            if(convertView == null){
                convertView = getLayoutInflater().inflate(R.layout.row_shop_detail_limb_header_item, parent, false);
                holder = new ViewHolderHeaderLimb();
                holder.icon = (ImageView)convertView.findViewById(R.id.icon);
                holder.title = (TextView)convertView.findViewById(R.id.title);

                convertView.setTag(holder);
            }else{
                holder = (ViewHolderHeaderLimb) convertView.getTag();
            }

            LimbEntity limb = (LimbEntity) getItem(position);
            holder.title.setText(limb.title);

            // Each cell shows the limb's normalUrl icon with this adapter's options, which have no
            // fade-in.
            ImageLoader.getInstance().displayImage(limb.icon.normalUrl,holder.icon,options);

            return convertView;
        }
    }
}
