/*
 * Shows a page whose layout comes from the server, or the base fragment's own view when no page id
 * is set. When the arguments carry a page id, onCreateView inflates a scroll view and starts
 * FetchPageDataTask. The task requests the page by that id, parses the JSON reply into a
 * PageEntity, hands it to the scroll view and then to the optional OnPageLoadedListener. Taps on
 * page items come back through onItemClicked, which picks the destination from the item's action
 * string.
 */
package com.melvalor.appbuild.fragment;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.melvalor.appbuild.R;
import com.melvalor.appbuild.activity.LimbContainerActivity;
import com.melvalor.appbuild.core.APIHttp;
import com.melvalor.appbuild.core.ResultData;
import com.melvalor.appbuild.core.ResultManager;
import com.melvalor.appbuild.manager.OpenContentHelper;
import com.melvalor.appbuild.model.custompage.AbsBaseCustomEntity;
import com.melvalor.appbuild.model.custompage.PageEntity;
import com.melvalor.appbuild.task.MyLoadingAsyncTask;
import com.melvalor.appbuild.utils.ToastUtils;
import com.melvalor.appbuild.view.CustomPageScrollView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 自定义页面
 */
public class CustomPageFragment extends BaseFragment implements CustomPageScrollView.OnItemClickListener {

    /**
     * Callback fired after a fetched page has been parsed and given to the scroll view, so the
     * host can react, for example by reading the page's fields.
     */
    public interface OnPageLoadedListener {
        public void onPageLoaded(PageEntity pageEntity);
    }

    private OnPageLoadedListener onPageLoadedListener = null;
    private CustomPageScrollView scrollView = null;
    //使用绝对定位
    private AbsoluteLayout container = null;

    //缓存动态创建的嵌套视图容器
    private List<FrameLayout> itemContainers = new ArrayList<>();

    private int pageId = -1;
    private PageEntity page = null;

    private DisplayImageOptions itemBgOptions = null;

    public void setOnPageLoadedListener(OnPageLoadedListener onPageLoadedListener) {
        this.onPageLoadedListener = onPageLoadedListener;
    }

    private int standardSquare;

    /**
     * Stores the id under "page_id", the key onCreateView reads back, so fragments built here
     * always take the server-page branch.
     */
    public static CustomPageFragment newInstance(int pageId) {
        CustomPageFragment frag = new CustomPageFragment();
        Bundle args = new Bundle();
        args.putInt("page_id", pageId);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        // Reset on every view creation so a stale id from an earlier view is not reused. If
        // arguments exist but lack the key, Bundle.getInt yields 0 rather than -1.
        pageId = -1;//默认
        if (args != null) {
            pageId = args.getInt("page_id");
        }
        View view = null;
        if (pageId == -1) {
            view = super.onCreateView(inflater, container, savedInstanceState);
        } else {
            // The base view is still created for its side effects, but its result is discarded in
            // favour of the custom-page layout.
            super.onCreateView(inflater, container, savedInstanceState);
            view = inflater.inflate(R.layout.fragment_custompage, container, false);
            scrollView = (CustomPageScrollView) view.findViewById(R.id.scrollView);
            scrollView.setOnItemClickListener(this);
            // A fresh fetch starts each time the view is recreated; the parsed page is not reused
            // across views.
            new FetchPageDataTask().execute();
        }
        return view;
    }

    @Override
    public void onItemClicked(AbsBaseCustomEntity item) {
        String actionValue = item.actionValue;
        // Each action string maps to one destination, with actionValue as its target id or
        // address. An action matching none of the six strings is ignored.
        if (item.actionClick.equals("open_pub")) {
            OpenContentHelper.open(getActivity(), OpenContentHelper.TYPE_PUB, actionValue);
        } else if (item.actionClick.equals("open_leaf")) {
            Bundle args = new Bundle();
            args.putString("leaf_id", actionValue);
            openActivity(LimbContainerActivity.class, args);
        } else if (item.actionClick.equals("open_web_app")) {
            OpenContentHelper.openWebApp(getActivity(), actionValue, item.actionData);
        } else if (item.actionClick.equals("open_diy_page")) {
            // The value is parsed as an integer page id, which opens another instance of this kind
            // of page.
            OpenContentHelper.openCustomPage(getActivity(), Integer.valueOf(actionValue));
        } else if (item.actionClick.equals("open_link")) {
            OpenContentHelper.openWebLink(getActivity(), actionValue);
        } else if (item.actionClick.equals("open_base")) {
            OpenContentHelper.openBase(getActivity(), actionValue);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Walks the view tree depth first. For each ImageView holding a BitmapDrawable, it clears the
     * view's bitmap before recycling it, so the view cannot draw a recycled bitmap. A bitmap
     * already recycled or null is skipped.
     */
    private void recycleImageView(View v) {
        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup)v;
            int count = vg.getChildCount();
            for (int i = 0; i < count; i++) {
                View childView = vg.getChildAt(i);
                recycleImageView(childView);
            }
        } else if (v instanceof ImageView) {
            ImageView img = (ImageView)v;
            Drawable drawable = img.getDrawable();
            if (drawable instanceof BitmapDrawable) {
                Bitmap bmp = ((BitmapDrawable) drawable).getBitmap();
                if (bmp != null && !bmp.isRecycled()) {
                    img.setImageBitmap(null);
                    bmp.recycle();
                }
            }
        }
    }

    /**
     * 获取自定义页面数据
     */
    private class FetchPageDataTask extends MyLoadingAsyncTask<Object, Void, ResultData> {
        public FetchPageDataTask() {
            super(getActivity());
        }
        /**
         * 执行网络请求
         */
        @Override
        protected ResultData doInBackground(Object... params) {
            // The page id is formatted into the request path, so id 12 requests the page resource
            // for 12.
            String url = String.format("https://iapi.example/iapi/dp/page/%s/", pageId);
            return APIHttp.get(url);
        }

        /**
         * 请求执行结束
         */
        @Override
        protected void onPostExecute(ResultData result) {
            super.onPostExecute(result);
            // Views and toasts are touched only when isUsable() reports true.
            if (isUsable()) {
                //成功
                if (ResultManager.isOk(result)) {
                    // If parsing fails, page keeps its previous value, which is null on first
                    // load. In that case the error is shown and the listener is not called.
                    try {
                        JSONObject json = new JSONObject((String)result.getData());
                        page = PageEntity.getInstanceFromJson(json);
                    } catch (Exception e) {
                        e.printStackTrace();
                        ToastUtils.showShort(getActivity(), "数据错误");
                    }
                    if (null != page) {
                        scrollView.setPageEntity(page);
                        if (onPageLoadedListener != null) {
                            onPageLoadedListener.onPageLoaded(page);
                        }
                    }
                }
                //出错信息
                else {
                    // On failure the server's message is shown as is, and neither the scroll view
                    // nor the listener is updated.
                    ToastUtils.showShort(getActivity(), result.getMessage());
                }
            }
        }
    }

}
