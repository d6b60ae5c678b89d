/*
 * Shows one limb's leaves as swipeable tabs, each page a PubsListFragment, and keeps a
 * host-supplied menu button and tag-filter button in step with the selected leaf. After the
 * activity is created, a worker thread fetches the limb, first resolving the limb id from the leaf
 * id when none was given. It then applies permission flags and hiding, and posts the result to
 * mHandler. The handler fills the pager adapter, selects the requested leaf and calls
 * processMenuItems, which rebuilds the menu list shared by the popup adapter and the listener.
 * Page changes from the tab indicator repeat that menu rebuild for the new leaf.
 */
package com.melvalor.appbuild.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melvalor.appbuild.R;
import com.melvalor.appbuild.activity.CreateArticleActivity;
import com.melvalor.appbuild.core.APIHttp;
import com.melvalor.appbuild.core.ResultData;
import com.melvalor.appbuild.core.ResultManager;
import com.melvalor.appbuild.manager.AppData;
import com.melvalor.appbuild.manager.OpenContentHelper;
import com.melvalor.appbuild.manager.PermissionManager;
import com.melvalor.appbuild.model.LeafEntity;
import com.melvalor.appbuild.model.LimbEntity;
import com.melvalor.appbuild.model.WebAppEntity;
import com.melvalor.appbuild.utils.CommonUtil;
import com.melvalor.appbuild.view.LimbTabPageIndicator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import fr.castorflex.android.circularprogressbar.CircularProgressDrawable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * Listens to its own tab page changes and to clicks on the menu and tag-filter views handed in by
 * the host.
 */
public class LimbFragment extends BaseFragment implements ViewPager.OnPageChangeListener, View.OnClickListener {
    /**
     * Used both as the worker's task id and as the Message.what value that mHandler switches on.
     */
    private static final int TASK_FETCH_LIMB = 1;
    private static final String LIMB_CACHE_KEY = "LimbFragment_limb";

    private OnMenuItemsChangeListener onMenuItemsChangeListener = null;
    private OnLimbLoadListener onLimbLoadListener = null;
    private ViewPager viewPager = null;
    private LimbTabPageIndicator limbTabPageIndicator = null;
    private LeafFragmentPagerAdapter leafFragmentPagerAdapter = null;
    private ProgressBar progressBar = null;
    /**
     * Views owned by the host and passed in through setMenuView and setTagFilterView; they may
     * stay null, so processMenuItems and onDestroyView check for null before using them.
     */
    private View menuView = null;
    private View tagFilter = null;
    private MenuItemsAdapter menuItemsAdapter = new MenuItemsAdapter();
    /**
     * Set by mHandler once the fetch succeeds; the pager adapter copies limb.leafs in order, so a
     * page position indexes this list directly.
     */
    private LimbEntity limb = null;
    /**
     * Leaf of the selected page; it stays null when the fetched limb has no leaves, and then no
     * menu is built.
     */
    private LeafEntity currentLeaf = null;
    /**
     * Mixed list: the String marker "create_publication" for the create entry, otherwise
     * WebAppEntity items; the adapter and the click handler tell them apart with instanceof
     * String.
     */
    private List<Object> menuItems = new ArrayList<Object>();
    /**
     * Empty until onCreateView reads the arguments, where a missing key gives null; limbId is also
     * rewritten by the worker thread when it has to be resolved from leafId.
     */
    private String leafId = "";
    private String limbId = "";

    /**
     * Either id may be blank; with a blank limbId the worker looks the limb up from leafId.
     */
    public static LimbFragment newInstance(String limbId, String leafId) {
        LimbFragment instance = new LimbFragment();
        Bundle args = new Bundle();
        args.putString("leaf_id", leafId);
        args.putString("limb_id", limbId);
        instance.setArguments(args);

        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            leafId = args.getString("leaf_id");
            limbId = args.getString("limb_id");
        }

        // Inflated without a parent; the container attaches the returned view itself.
        View view = inflater.inflate(R.layout.fragment_limb, null);
        progressBar = (ProgressBar) view.findViewById(R.id.progress);
        // Tints the circular spinner with the app-wide color; the bar is hidden only when the
        // fetch result arrives in mHandler.
        progressBar.setIndeterminateDrawable(new CircularProgressDrawable.Builder(getActivity()).color(AppData.getAppGlobalColor()).build());
        viewPager = (ViewPager) view.findViewById(R.id.viewpager);
        limbTabPageIndicator = (LimbTabPageIndicator) view.findViewById(R.id.tab_page_indicator);
        leafFragmentPagerAdapter = new LeafFragmentPagerAdapter();
        viewPager.setAdapter(leafFragmentPagerAdapter);
        // The indicator takes over as the pager's page listener, so page changes reach
        // onPageSelected through it.
        limbTabPageIndicator.setViewPager(viewPager);
        limbTabPageIndicator.setOnPageChangeListener(this);

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The fetch starts here, after onCreateView, because mHandler touches progressBar, the
        // pager adapter and the indicator created there.
        workerThread = new LimbFragmentWorkerThread(TASK_FETCH_LIMB);
        workerThread.start();
    }

   @Override
    public void onDestroyView() {
        // The menu and filter views live outside this fragment's view, so they are hidden here to
        // avoid leaving buttons for a leaf that is no longer shown.
        if (menuView != null)
            menuView.setVisibility(View.GONE);

        if (tagFilter != null)
            tagFilter.setVisibility(View.GONE);

       super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.menu:
                createMenuPopup();
                break;

            case R.id.tag_filter:
                // The tag holds the tagfilter WebAppEntity placed there by processMenuItems;
                // extParams passes the current leaf's id and type as a JSON string, e.g.
                // {"leaf_id":"12","leaf_type":"liebiao"}.
                String extParams = "{\"leaf_id\":\"" + currentLeaf.id + "\",\"leaf_type\":\"" + currentLeaf.c_type.systitle + "\"}";
                WebAppEntity entity = (WebAppEntity) v.getTag();
                OpenContentHelper.openWebApp(getActivity(), entity.id, extParams);
                break;
        }
    }

    public void setMenuView(View view) {
        // Null is ignored, so a previously set view is kept.
        if (view != null) {
            menuView = view;
            menuView.setOnClickListener(this);
        }
    }

    public void setTagFilterView(View view) {
        if (view != null) {
            tagFilter = view;
            tagFilter.setOnClickListener(this);
        }
    }

    public void setOnMenuItemsChangeListener(OnMenuItemsChangeListener listener) {
        onMenuItemsChangeListener = listener;
    }

    public void setOnLimbLoadListener(OnLimbLoadListener listener) {
        onLimbLoadListener = listener;
    }

    //region ==ViewPage.OnPageChangeListener Callbacks
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Pages exist only after mHandler has set limb and filled the adapter from limb.leafs, so
        // limb is non-null here and positions match.
        currentLeaf = limb.leafs.get(position);
        processMenuItems();
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }
    //endregion

    //region ==Private Methods
    private void processMenuItems() {
        // Rebuilt from scratch on every call so entries from the previous leaf never linger.
        menuItems.clear();
        boolean hasTagFilter = false;
        WebAppEntity webAppEntity = null;

        // A leaf that still requires an application gets no entries at all, so both the menu and
        // the filter button end up hidden.
        if (!currentLeaf.isRequiredApply) {
            if (!currentLeaf.isReadOnly)
                menuItems.add("create_publication");

            List<WebAppEntity> datas = AppData.getWebAppListByType(AppData.WEBAPP_CHANNEL);
            if (datas != null) {
                String type = currentLeaf.c_type.systitle;
                // The map app is dropped unless the leaf type is one of the three listed, e.g.
                // type liebiao keeps map while any other type loses it.
                if (!type.equals("liebiao") &&
                        !type.equals("dianshang1") &&
                        !type.equals("dianshang2")) {
                    // The removal inside the for-each is followed at once by break, so the
                    // iterator is never advanced after the list changes.
                    for (WebAppEntity app : datas) {
                        if (app.systitle.equals("map")) {
                            datas.remove(app);
                            break;
                        }
                    }
                }

                // The tagfilter app moves out of the menu into the separate filter button, which
                // receives it as its tag.
                for (WebAppEntity app : datas) {
                    if (app.systitle.equals("tagfilter")) {
                        webAppEntity = app;
                        datas.remove(app);
                        hasTagFilter = true;
                        break;
                    }
                }

                menuItems.addAll(datas);
            }
        }

        // setDatas copies the list into the adapter, so the adapter keeps these entries until its
        // next setDatas call.
        menuItemsAdapter.setDatas(menuItems);

        // The menu button shows only if at least one entry remains.
        if (menuView != null) {
            if (menuItemsAdapter.getCount() > 0)
                menuView.setVisibility(View.VISIBLE);
            else
                menuView.setVisibility(View.GONE);
        }

        if (tagFilter != null) {
            if (hasTagFilter) {
                tagFilter.setVisibility(View.VISIBLE);
                tagFilter.setTag(webAppEntity);
                if (tagFilter instanceof ImageView)
                    ((ImageView) tagFilter).setImageResource(R.drawable.ic_filter_grey600_24dp);
            } else
                tagFilter.setVisibility(View.GONE);
        }

        // The listener receives the shared menuItems list itself, which the next call clears and
        // refills.
        if (onMenuItemsChangeListener != null)
            onMenuItemsChangeListener.onMenuItemsChanged(menuItems, currentLeaf);
    }

    /**
     * Builds a fresh popup on every tap, reusing the shared menuItemsAdapter.
     */
    private void createMenuPopup() {
        final PopupWindow popupWindow = new PopupWindow();
        ListView listView = new ListView(getActivity());
        listView.setVerticalScrollBarEnabled(false);
        listView.setOverScrollMode(AbsListView.OVER_SCROLL_NEVER);
        listView.setDividerHeight(0);
        listView.setCacheColorHint(android.R.color.transparent);
        listView.setSelector(R.color.transparent);
        listView.setAdapter(menuItemsAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Object obj = parent.getAdapter().getItem(position);
                // The String marker opens article creation for the current leaf; any other item is
                // a WebAppEntity opened as a web app with the same leaf JSON the filter button
                // sends.
                if (obj instanceof String) {
                    Bundle args = new Bundle();
                    args.putString("leaf_id", currentLeaf.id);
                    openActivity(CreateArticleActivity.class, args);
                } else {
                    String extParams = "{\"leaf_id\":\"" + currentLeaf.id + "\",\"leaf_type\":\"" + currentLeaf.c_type.systitle + "\"}";
                    WebAppEntity entity = (WebAppEntity) obj;
                    OpenContentHelper.openWebApp(getActivity(), entity.id, extParams);
                }

                popupWindow.dismiss();
            }
        });
        popupWindow.setContentView(listView);
        popupWindow.setWidth(CommonUtil.dip2px(getActivity(), 150));
        // Fewer than four rows wrap their height; four or more are capped at 192dp and scroll,
        // e.g. 3 items wrap while 6 items get 192dp.
        if (menuItemsAdapter.getCount() < 4)
            popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        else
            popupWindow.setHeight(CommonUtil.dip2px(getActivity(), 192));
        // Focusable plus outside-touchable lets a tap outside the popup or the back key dismiss
        // it.
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_popup_window));
        // The negative y offset of the button's height puts the popup's top at the button's top,
        // so it covers the button.
        popupWindow.showAsDropDown(menuView, 0, -menuView.getHeight());
    }
    //endregion

    public interface OnMenuItemsChangeListener {
        public void onMenuItemsChanged(List<Object> menuItems, LeafEntity currentLeaf);
    }

    public interface OnLimbLoadListener {
        public void onLimbLoaded(LimbEntity limb);
    }

    /**
     * Feeds the popup list and also supplies the count that decides the menu button's visibility.
     */
    private class MenuItemsAdapter extends BaseAdapter {
        private List<Object> items = new ArrayList<Object>();
        private DisplayImageOptions options = null;

        public MenuItemsAdapter() {
            // resetViewBeforeLoading clears a recycled row's icon before the remote image arrives,
            // so an old icon is not shown meanwhile.
            options = new DisplayImageOptions.Builder()
                    .cacheOnDisk(true).cacheInMemory(true)
                    .resetViewBeforeLoading(true)
                    .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                    .build();
        }

        /**
         * Null is ignored and the previous items stay; otherwise the list is copied.
         */
        public void setDatas(List<Object> datas) {
            if (datas != null) {
                items.clear();
                items.addAll(datas);
                notifyDataSetChanged();
            }
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // All rows report id 0; clicks are resolved by position through getItem.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null)
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_limb_menu_item, parent, false);

            TextView title = (TextView) convertView.findViewById(R.id.text);
            ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
            Object obj = getItem(position);
            if (obj instanceof String) {
                title.setText(R.string.str_create_publication);
                icon.setImageResource(R.drawable.ic_create_grey600_24dp);
            } else {
                WebAppEntity entity = (WebAppEntity) obj;
                title.setText(entity.getCustomTitle());
                String systitle = entity.systitle;
                // Known system apps use bundled icons; any other app loads its selected icon URL
                // through the shared ImageLoader.
                if (systitle.equals("tagfilter")) {
                    icon.setImageResource(R.drawable.ic_filter_grey600_24dp);
                } else if (systitle.equals("search_leaf")) {
                    icon.setImageResource(R.drawable.ic_magnify_grey600_24dp);
                } else if (systitle.equals("map")) {
                    icon.setImageResource(R.drawable.ic_map_grey600_24dp);
                } else {
                    ImageLoader.getInstance().displayImage(entity.icon.selectedUrl, icon, options);
                }
            }

            return  convertView;
        }
    }

    /**
     * Uses the child fragment manager so leaf pages are nested in this fragment; the state adapter
     * destroys off-screen pages and keeps only their saved state.
     */
    private class LeafFragmentPagerAdapter extends FragmentStatePagerAdapter {
        private List<LeafEntity> datas = new ArrayList<LeafEntity>();

        public LeafFragmentPagerAdapter() {
            super(getChildFragmentManager());
        }

        /**
         * Copies the leaves after permission filtering, so hidden leaves get no page.
         */
        public void setDatas(List<LeafEntity> leafs) {
            datas.clear();
            datas.addAll(leafs);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return datas.size();
        }

        @Override
        public Fragment getItem(int position) {
            // A new PubsListFragment is created whenever the pager needs this page again.
            return PubsListFragment.newInstance(datas.get(position));
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return datas.get(position).title;
        }
    }

    private LimbFragmentWorkerThread workerThread = null;
    /**
     * Built with the no-argument constructor, so it is bound to the looper of the thread that
     * constructs the fragment and handleMessage runs there, not on the worker.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case TASK_FETCH_LIMB:
                    // The result may arrive after the fragment has left its host; then no view is
                    // touched.
                    if (!isUsable()) {
                        return;
                    }

                    progressBar.setVisibility(View.GONE);
                    ResultData result = (ResultData)msg.obj;
                    // On failure only the spinner is hidden; pages, menu and the load listener
                    // stay untouched.
                    if (ResultManager.isOk(result)) {
                        limb = (LimbEntity) result.getData();
                        leafFragmentPagerAdapter.setDatas(limb.leafs);
                        limbTabPageIndicator.notifyDataSetChanged();
                        // index falls back to 0 if leafId matches no leaf, e.g. leaves with ids a,
                        // b, c and leafId b give index 1, while leafId x gives 0.
                        int index = 0;
                        int size = limb.leafs.size();
                        for (int i = 0; i < size; i++) {
                            LeafEntity entity = limb.leafs.get(i);
                            if (entity.id.equals(leafId)) {
                                index = i;
                                break;
                            }
                        }

                        if (size > 0)
                            currentLeaf = limb.leafs.get(index);

                        limbTabPageIndicator.setCurrentItem(index);
                        // Tabs are hidden when there is one leaf or none.
                        if (size <= 1)
                            limbTabPageIndicator.setVisibility(View.GONE);

                        // currentLeaf is null only for an empty limb, so the menu is skipped then.
                        if (currentLeaf != null)
                            processMenuItems();

                        if (onLimbLoadListener != null)
                            onLimbLoadListener.onLimbLoaded(limb);
                    }

                    break;
            }
        }
    };

    /**
     * Runs one network task off the main thread, then posts the result to mHandler, with a null
     * result when the task id is unknown.
     */
    private class LimbFragmentWorkerThread extends Thread {
        private int taskId = -1;

        public LimbFragmentWorkerThread(int taskId) {
            this.taskId = taskId;
        }

        @Override
        public void run() {
            ResultData result = null;
            switch (taskId) {
                case TASK_FETCH_LIMB:
                    result = fetchLimb();
                    // Permission filtering is applied only to a successful result and only when
                    // the permission feature is enabled.
                    if (ResultManager.isOk(result) && PermissionManager.enablePermission()) {
                        result.setData(permissionLimb((LimbEntity) result.getData()));
                    }
                    break;
            }

            Message msg = new Message();
            msg.what = taskId;
            msg.obj = result;
            mHandler.sendMessage(msg);
        }

        //获取指定文章专辑下的叶子列表
        private ResultData fetchLimb() {
            ResultData rd = null;
            // With no limb id, a first request for the leaf resolves its limb id; if that request
            // or its parse fails, limbId keeps its previous value for the second request.
            if (CommonUtil.isBlank(limbId)) {
                String url = String.format("https://api.appserver.example/iapi/app/limb/leaf/%s/only/", leafId);
                rd = APIHttp.get(url);
                if (ResultManager.isOk(rd)) {
                    try {
                        JSONObject json = new JSONObject((String) rd.getData());
                        LeafEntity entity = LeafEntity.getInstanceFromJson(json);
                        limbId = entity.limb.id;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            String url = String.format("https://api.appserver.example/iapi/app/limb/%s/leafs/", limbId);
            rd = APIHttp.get(url);
            if (ResultManager.isOk(rd)) {
                try {
                    JSONObject json = new JSONObject((String) rd.getData());
                    LimbEntity entity = LimbEntity.getInstanceFromJson(json);
                    rd.setData(entity);
                } catch (Exception e) {
                    e.printStackTrace();
                    // A parse failure turns the result into failure data, so the handler treats it
                    // as not ok.
                    rd = ResultManager.createFailData("数据错误");
                }
            }

            return rd;
        }

        /**
         * Leaves in the applied list are flagged isRequiredApply; leaves in the hidden list are
         * removed unless flagged, e.g. a leaf in both lists stays but is flagged. Removal goes
         * through the iterator so the loop stays valid, and the entity is changed in place and
         * returned.
         */
        private LimbEntity permissionLimb(LimbEntity entity) {
            List<String> appliedLeafId = PermissionManager.getApplyLeafsId();
            List<String> hideLeafId = PermissionManager.getHideLeafsId();
            Iterator<LeafEntity> itr = entity.leafs.iterator();
            while (itr.hasNext()) {
                LeafEntity leaf = itr.next();
                if (appliedLeafId.contains(leaf.id))
                    leaf.isRequiredApply = true;

                if (hideLeafId.contains(leaf.id) && !leaf.isRequiredApply)
                    itr.remove();
            }

            return entity;
        }
    }
}
