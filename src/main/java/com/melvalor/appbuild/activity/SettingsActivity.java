/*
 * Shows the settings screen as a RecyclerView list of group headers and clickable rows. onCreate
 * builds a fixed list of SettingItem entries keyed by name strings. The help row is added only
 * when NewUserHelpActivity reports help images. The adapter picks a layout by item type, maps each
 * name to its text and icon, and tags clickable rows with their name. onClick acts on that tag, so
 * the name strings must match across onCreate, the bind methods and onClick. SettingItemDecoration
 * draws a divider under an item row only when the next visible row is also an item, which leaves
 * headers without dividers.
 */
package com.melvalor.appbuild.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvalor.appbuild.R;
import com.melvalor.appbuild.core.MsgApplication;
import com.melvalor.appbuild.manager.Account;
import com.melvalor.appbuild.manager.DialogManager;
import com.melvalor.appbuild.utils.CommonUtil;
import com.melvalor.appbuild.utils.FileUtils;
import com.melvalor.appbuild.utils.ToastUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class SettingsActivity extends BaseToolBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        SettingsAdapter adapter = new SettingsAdapter();

        List<SettingItem> list = new ArrayList<SettingItem>();
        // Headers and rows are both SettingItem. The type field becomes the RecyclerView view
        // type, which picks the layout and the holder class.
        list.add(new SettingItem(SettingsAdapter.TYPE_GROUP, "account_manage")); // 账户管理
        list.add(new SettingItem(SettingsAdapter.TYPE_ITEM, "current_account")); // 当前账户
        list.add(new SettingItem(SettingsAdapter.TYPE_ITEM, "change_password")); // 修改登录密码
        list.add(new SettingItem(SettingsAdapter.TYPE_GROUP, "function_manage")); // 功能管理
        list.add(new SettingItem(SettingsAdapter.TYPE_ITEM, "recommend")); // 推荐好友
        list.add(new SettingItem(SettingsAdapter.TYPE_ITEM, "clear_cache")); // 清除缓存
        list.add(new SettingItem(SettingsAdapter.TYPE_GROUP, "about")); // 关于
        if (NewUserHelpActivity.haveHelpImgs(this)) {
            list.add(new SettingItem(SettingsAdapter.TYPE_ITEM, "help")); // 新手帮助
        }
        list.add(new SettingItem(SettingsAdapter.TYPE_ITEM, "about_us")); // 关于我们
        // The list is handed over before the adapter is attached.
        adapter.setData(list);

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addItemDecoration(new SettingItemDecoration(this));

        recyclerView.setAdapter(adapter);
    }

    /**
     * A list entry. name is the key that the bind methods and onClick compare against, and type
     * holds TYPE_ITEM or TYPE_GROUP.
     */
    private class SettingItem {
        int type;
        String name;

        public SettingItem(int type, String name) {
            this.type = type;
            this.name = name;
        }
    }

    private class SettingsAdapter extends RecyclerView.Adapter implements View.OnClickListener {
        /**
         * These values serve as RecyclerView view types. The divider decoration also reads
         * TYPE_ITEM to find setting rows.
         */
        private static final int TYPE_ITEM = 1;
        private static final int TYPE_GROUP = 2;

        private List<SettingItem> datas = new ArrayList<SettingItem>();

        /**
         * A null list is ignored. Otherwise the old entries are cleared and removal is announced,
         * then the new entries are copied in and inserted as one range from 0. For example, a
         * 9-entry list gives notifyItemRangeInserted(0, 9).
         */
        public void setData(List<SettingItem> datas) {
            if (datas != null) {
                this.datas.clear();
                notifyDataSetChanged();

                this.datas.addAll(datas);
                notifyItemRangeInserted(0, getItemCount());
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder result = null;
            // Layouts exist only for the two types that onCreate uses.
            switch (viewType) {
                case TYPE_ITEM: {
                    View view = getLayoutInflater().inflate(R.layout.row_settings_list_item, parent, false);
                    result = new SettingsItemVH(view);
                    break;
                }
                case TYPE_GROUP: {
                    View view = getLayoutInflater().inflate(R.layout.row_settings_list_item_group, parent, false);
                    result = new SettingsGroupVH(view);
                    break;
                }
            }
            return result;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            SettingItem settingItem = datas.get(position);
            // The view type comes from the same item as the holder's creation, so each cast
            // matches the holder class built for that type.
            int type = getItemViewType(position);
            switch (type) {
                case TYPE_ITEM: {
                    bindSettingItem((SettingsItemVH) holder, settingItem);
                    break;
                }
                case TYPE_GROUP: {
                    bindGroupItem((SettingsGroupVH) holder, settingItem);
                    break;
                }
            }
        }

        @Override
        public int getItemCount() {
            return datas.size();
        }

        @Override
        public int getItemViewType(int position) {
            return datas.get(position).type;
        }

        @Override
        public void onClick(View v) {
            // The tag was set in bindSettingItem. Only rows given this listener reach here, and
            // each of those rows also gets a tag.
            String tag = (String) v.getTag();
            if (tag.equals("about_us")) {
                // The dialog shows the app name, then on a new line "v" followed by the "version"
                // metadata value.
                DialogManager.showSimpleMessageDialog(SettingsActivity.this,
                        getString(R.string.app_name) + "\nv" + MsgApplication.getInstance().getMetaData("version"));
            } else if (tag.equals("clear_cache")) {
                // A confirmation dialog guards the clear. Confirming clears the image loader's
                // disk cache and the temp files, then shows a toast.
                DialogManager.showDialog(SettingsActivity.this, getString(R.string.str_sure_clear_cache),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ImageLoader.getInstance().clearDiskCache();
                                FileUtils.clearTmpFile();
                                ToastUtils.showShort(getApplicationContext(), R.string.str_cache_cleared);
                            }
                        }, null, null);
            } else if (tag.equals("recommend")) {
                openActivity(WebRecommendActivity.class);
            } else if (tag.equals("help")) {
                openActivity(NewUserHelpActivity.class);
            } else if (tag.equals("change_password")) {
                // Temporary users get a dialog instead of the password screen.
                if (Account.isTempUser()) {
                    DialogManager.showTempUserDialog(SettingsActivity.this);
                } else {
                    openActivity(ChangePasswordActivity.class);
                }
            }
        }

        private void bindGroupItem(SettingsGroupVH holder, SettingItem item) {
            // Maps a header's name to its title string.
            int res = 0;
            if (item.name.equals("account_manage")) {
                res = R.string.str_account_manage;
            } else if (item.name.equals("function_manage")) {
                res = R.string.str_function_manage;
            } else if (item.name.equals("about")) {
                res = R.string.str_about;
            }
            holder.text.setText(res);
        }

        private void bindSettingItem(SettingsItemVH holder, SettingItem item) {
            int resName = 0;
            int resIcon = 0;
            // Holders are recycled, so arrow, description and listener are reset first. Without
            // this, a holder last used for a clickable row would keep its arrow and click
            // handling. A leftover tag does no harm, because onClick only fires for rows given a
            // listener.
            holder.arrow.setVisibility(View.GONE);
            holder.descr.setVisibility(View.GONE);
            holder.itemView.setOnClickListener(null);
            if (item.name.equals("current_account")) {
                resName = R.string.str_current_account;
                resIcon = R.drawable.ic_auth_user;
                holder.descr.setVisibility(View.VISIBLE);
                // A signed-in user sees their username. A temporary user sees the "not logged in"
                // text.
                if (!Account.isTempUser()) {
                    holder.descr.setText(Account.getUser().username);
                } else {
                    holder.descr.setText(R.string.str_state_not_logged_in);
                }
            } else if (item.name.equals("change_password")) {
                resName = R.string.str_change_password;
                resIcon = R.drawable.ic_auth_password;

                holder.arrow.setVisibility(View.VISIBLE);
                holder.itemView.setTag("change_password");
                holder.itemView.setOnClickListener(this);
            } else if (item.name.equals("pay_password")) {
                resName = R.string.str_pay_password;
                resIcon = R.drawable.ic_auth_password;
                holder.arrow.setVisibility(View.VISIBLE);
            } else if (item.name.equals("recommend")) {
                resName = R.string.str_recommend;
                resIcon = R.drawable.ic_account_multiple_grey600_48dp;
                holder.arrow.setVisibility(View.VISIBLE);
                holder.itemView.setTag("recommend");
                holder.itemView.setOnClickListener(this);
            } else if (item.name.equals("clear_cache")) {
                resIcon = R.drawable.ic_delete_grey600_24dp;
                resName = R.string.str_clear_cache;
                holder.itemView.setTag("clear_cache");
                holder.itemView.setOnClickListener(this);
            } else if (item.name.equals("help")) {
                resName = R.string.str_new_user_help;
                resIcon = R.drawable.ic_help_circle_grey600_48dp;
                holder.arrow.setVisibility(View.VISIBLE);
                holder.itemView.setTag("help");
                holder.itemView.setOnClickListener(this);
            } else if (item.name.equals("about_us")) {
                resName = R.string.str_about_us;
                resIcon = R.drawable.ic_information_grey600_48dp;
                holder.itemView.setTag("about_us");
                holder.itemView.setOnClickListener(this);
            }

            holder.title.setText(resName);
            holder.icon.setImageResource(resIcon);
        }
    }

    /**
     * Caches the child views of an item row so binding avoids repeated lookups.
     */
    private static class SettingsItemVH extends RecyclerView.ViewHolder {
        private ImageView icon;
        private ImageView arrow;
        private TextView title;
        private TextView descr;

        public SettingsItemVH(View view) {
            super(view);
            icon = (ImageView) view.findViewById(R.id.icon);
            arrow = (ImageView) view.findViewById(R.id.arrow);
            title = (TextView) view.findViewById(R.id.title);
            descr = (TextView) view.findViewById(R.id.descr);
        }
    }

    /**
     * Caches the title view of a group header row.
     */
    private static class SettingsGroupVH extends RecyclerView.ViewHolder {
        private TextView text;

        public SettingsGroupVH(View view) {
            super(view);
            text = (TextView) view.findViewById(R.id.text);
        }
    }

    private class SettingItemDecoration extends RecyclerView.ItemDecoration {
        private Drawable drawable = null;

        public SettingItemDecoration(Context cxt) {
            // The divider drawable is loaded once and reused on every draw pass.
            drawable = cxt.getResources().getDrawable(R.drawable.divider_article_list);
        }

        @Override
        public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
            // Dividers start 40dp from the left, converted to pixels, and run to the parent's
            // width minus its right padding.
            int left = CommonUtil.dip2px(parent.getContext(), 40);
            int right = parent.getWidth() - parent.getPaddingRight();
            int top;
            int bottom;

            // Only attached, visible children are scanned, so dividers are drawn for the rows on
            // screen.
            int childCount = parent.getChildCount();
            // 仅在两个相邻的设置项之间绘制分割线
            for (int i = 0; i < childCount; i++) {
                if (isSettingItem(parent, i)) {
                    // The last visible child has no following row, so it gets no divider.
                    if (i + 1 < childCount) {
                        if (isSettingItem(parent, i + 1)) {
                            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) parent.getChildAt(i)
                                    .getLayoutParams();
                            // The divider sits just under the child's bottom plus its bottom
                            // margin, and it is as tall as the drawable's intrinsic height.
                            top = parent.getChildAt(i).getBottom() + params.bottomMargin;
                            bottom = top + drawable.getIntrinsicHeight();
                            drawable.setBounds(left, top, right, bottom);
                            drawable.draw(c);
                        }
                    }
                }
            }
        }

        private boolean isSettingItem(RecyclerView parent, int pos) {
            View child = parent.getChildAt(pos);
            // Converts the child's index among visible views into its adapter position before
            // looking up the view type.
            int index = parent.getChildLayoutPosition(child);
            return parent.getAdapter().getItemViewType(index) == SettingsAdapter.TYPE_ITEM;
        }
    }
}
