/*
 * Lists the groups the user has joined, each paired with the latest chat_recent row for that room,
 * if any. onResume and swipe-to-refresh call doRefresh(true), which asks IMGroupChatManager to
 * refresh before reading; the local "CHAT_RECENT_MESSAGE" broadcast calls doRefresh(false), which
 * only rereads cached groups and the database. isLoading lets only one GetGroupTask run at a time.
 * The task builds GroupItems off the main thread, and onPostExecute swaps them into data and
 * redraws. A tap opens the group chat, and the host activity's add button opens the group search
 * screen.
 */
package com.melvalor.appbuild.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melvalor.appbuild.R;
import com.melvalor.appbuild.activity.IMFindGroupListActivity;
import com.melvalor.appbuild.core.DBHelper;
import com.melvalor.appbuild.manager.Account;
import com.melvalor.appbuild.manager.IMGroupChatManager;
import com.melvalor.appbuild.manager.MsgChatManager;
import com.melvalor.appbuild.model.ChatMessage;
import com.melvalor.appbuild.model.IMGroupChatEntity;
import com.melvalor.appbuild.model.UserEntity;
import com.melvalor.appbuild.utils.ViewUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.Message;

/**
 * 群聊列表: 已加入的群组(IMGroupChatManager 中状态为 applied 的), 带最近一条消息和未读数
 */
public class IMGroupListFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {

    private SwipeRefreshLayout swipeRefreshLayout = null;
    private ListView list = null;
    /**
     * Username of the signed-in user, used to filter chat_recent. It stays empty when nobody is
     * signed in.
     */
    private String master = "";
    private DisplayImageOptions options = null;

    /**
     * Shared between the adapter and the task's onPostExecute. It is only replaced on the main
     * thread, followed by notifyDataSetChanged.
     */
    private List<GroupItem> data = new ArrayList<GroupItem>();
    private GroupAdapter adapter = new GroupAdapter();

    private RecentMsgReceiver recentMsgReceiver = new RecentMsgReceiver();
    /**
     * Set by doRefresh and cleared in onPostExecute. A refresh asked for during a load is dropped,
     * so a broadcast arriving mid-load does not start a second task.
     */
    private boolean isLoading = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        list = new ListView(getActivity());
        list.setCacheColorHint(getResources().getColor(android.R.color.transparent));

        swipeRefreshLayout = new SwipeRefreshLayout(getActivity());
        ViewUtils.configSwipeRefreshLayout(swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.addView(list);

        // Group icons are kept only in the disk cache, not in memory, and are decoded as RGB_565.
        // The default group icon covers loading, failure and an empty URL.
        options = new DisplayImageOptions.Builder()
                .cacheInMemory(false)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .showImageForEmptyUri(R.drawable.ic_im_chat_groupchat_default)
                .showImageOnFail(R.drawable.ic_im_chat_groupchat_default)
                .showImageOnLoading(R.drawable.ic_im_chat_groupchat_default)
                .build();

        return swipeRefreshLayout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Read before the first load, which onResume starts after this callback.
        UserEntity user = Account.getUser();
        if (user != null) {
            master = user.username;
        }

        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                IMGroupChatEntity group = ((GroupItem) parent.getItemAtPosition(position)).group;
                // The room name is the chat peer and the group title is the chat title, with
                // groupchat as the message type.
                MsgChatManager.startChat(getActivity(), group.roomName, Message.Type.groupchat.toString(), group.title, ChatMessage.CHAT_USAGE_TYPE_NORMAL);
            }
        });

        // Registered on the application context's LocalBroadcastManager. onDestroyView must
        // unregister it on the same manager.
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext())
                .registerReceiver(recentMsgReceiver, new IntentFilter("CHAT_RECENT_MESSAGE"));

        // 添加：查找并申请加入群组
        View add = getActivity().findViewById(R.id.add);
        add.setVisibility(View.VISIBLE);
        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openActivity(IMFindGroupListActivity.class);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Passes true, so every resume also refreshes the group list before reading it.
        doRefresh(true);
    }

    @Override
    public void onDestroyView() {
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(recentMsgReceiver);
        super.onDestroyView();
    }

    @Override
    public void onRefresh() {
        doRefresh(true);
    }

    // refresh 为 true 时先从服务器刷新群组
    private void doRefresh(boolean refresh) {
        if (!isLoading) {
            isLoading = true;
            // The flag travels with the task, so a skipped call loses its refresh request along
            // with everything else.
            new GetGroupTask(getActivity().getApplicationContext(), refresh).execute();
        }
    }

    /**
     * One list row: a joined group plus its latest message. recent stays null when chat_recent has
     * no row for the room.
     */
    private static class GroupItem {
        IMGroupChatEntity group;
        ChatMessage recent;
    }

    /**
     * Caches the row's child views, stored as the row view's tag.
     */
    static class ViewHolder {
        ImageView avatar;
        TextView title;
        TextView descr;
        TextView unreadTip;
        TextView time;
    }

    private class GroupAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public Object getItem(int position) {
            return data.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_im_list_common_item, parent, false);
                holder = new ViewHolder();
                holder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
                holder.title = (TextView) convertView.findViewById(R.id.title);
                holder.descr = (TextView) convertView.findViewById(R.id.descr);
                holder.unreadTip = (TextView) convertView.findViewById(R.id.unread_tip);
                holder.time = (TextView) convertView.findViewById(R.id.time);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            GroupItem item = data.get(position);
            // Title and icon are set on every bind because row views are reused.
            holder.title.setText(item.group.title);
            ImageLoader.getInstance().displayImage(item.group.icon, holder.avatar, options);

            if (item.recent != null) {
                holder.descr.setText(item.recent.getContentDescr());
                holder.time.setText(IMFriendListFragment.formatTime(item.recent.getTime()));
                holder.unreadTip.setText(item.recent.getUnreadCount() + "");
                holder.unreadTip.setVisibility(item.recent.getUnreadCount() == 0 ? View.GONE : View.VISIBLE);
            } else {
                holder.descr.setText("");
                holder.time.setText("");
                holder.unreadTip.setVisibility(View.GONE);
            }

            return convertView;
        }
    }

    private class GetGroupTask extends AsyncTask<Void, Void, List<GroupItem>> {
        private Context cxt = null;
        private boolean refresh = false;

        public GetGroupTask(Context cxt, boolean refresh) {
            this.cxt = cxt;
            this.refresh = refresh;
        }

        /**
         * The refresh, the database reads and the group iteration all run on the worker thread.
         * Rows come out in the order getChatGroup returns them, not by message time.
         */
        @Override
        protected List<GroupItem> doInBackground(Void... params) {
            if (refresh) {
                IMGroupChatManager.getInstance(cxt).refresh();
            }

            List<GroupItem> items = new ArrayList<GroupItem>();
            DBHelper helper = new DBHelper(cxt);
            SQLiteDatabase db = helper.getReadableDatabase();
            for (IMGroupChatEntity group : IMGroupChatManager.getInstance(cxt).getChatGroup()) {
                // Skips every group whose status is not applied, so only joined groups appear.
                if (!group.status.equals(IMGroupChatEntity.GROUP_STATUS_APPLIED)) continue;

                GroupItem item = new GroupItem();
                item.group = group;
                // One query per group, with the room name matched against msg_from. Only the first
                // row the cursor returns is used.
                Cursor cur = db.rawQuery("SELECT * FROM chat_recent WHERE msg_type='groupchat' AND username=? AND msg_from=?",
                        new String[]{master, group.roomName});
                if (cur.moveToNext()) {
                    // Copies only the fields the row shows: content, time, unread count and
                    // content type.
                    ChatMessage cm = new ChatMessage();
                    cm.setContent(cur.getString(cur.getColumnIndex("msg_content")));
                    cm.setTime(cur.getString(cur.getColumnIndex("msg_time")));
                    cm.setUnreadCount(cur.getInt(cur.getColumnIndex("msg_unread_count")));
                    cm.setContentType(cur.getString(cur.getColumnIndex("msg_content_type")));
                    item.recent = cm;
                }
                // Each group's cursor is closed inside the loop. The database stays open until
                // every group is read.
                cur.close();
                items.add(item);
            }
            db.close();
            return items;
        }

        @Override
        protected void onPostExecute(List<GroupItem> items) {
            // Cleared before the attachment check, so later refreshes can still start after a load
            // that finished while detached.
            isLoading = false;
            // The view and list are changed only while the fragment is attached, because the task
            // can finish after the view is gone.
            if (isUsable()) {
                swipeRefreshLayout.setRefreshing(false);
                data.clear();
                data.addAll(items);
                adapter.notifyDataSetChanged();
            }
        }
    }

    private class RecentMsgReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Passes false, so a new message only rereads cached groups and the database without
            // asking for a refresh first.
            doRefresh(false);
        }
    }
}
