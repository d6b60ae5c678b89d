/*
 * Lists the signed-in user's recent one-to-one chats, read from the local chat_recent table.
 * Swipe-to-refresh, every onResume and each local "CHAT_RECENT_MESSAGE" broadcast all go through
 * doRefresh. doRefresh starts a GetRecentChatTask unless one is already running. The task queries
 * the database off the main thread, and onPostExecute swaps the new rows into data and redraws the
 * list. A tap opens the chat with that row's sender. A long press, after confirmation, deletes the
 * row from both the table and the list. The host activity's add button opens contact group
 * management, and a successful result reloads the contacts.
 */
package com.melvalor.appbuild.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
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
import com.melvalor.appbuild.activity.ContactGroupListActivity;
import com.melvalor.appbuild.core.DBHelper;
import com.melvalor.appbuild.manager.Account;
import com.melvalor.appbuild.manager.ContactManager;
import com.melvalor.appbuild.manager.DialogManager;
import com.melvalor.appbuild.manager.MsgChatManager;
import com.melvalor.appbuild.model.ChatMessage;
import com.melvalor.appbuild.model.UserEntity;
import com.melvalor.appbuild.utils.CommonUtil;
import com.melvalor.appbuild.utils.ViewUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jivesoftware.smack.packet.Message;

/**
 * 好友聊天列表: 与各用户最近的单聊记录(chat_recent 中 usage_type 为 normal 的 chat), 最新的在前
 */
public class IMFriendListFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Request code for the contact group screen; onActivityResult matches it to decide whether to
     * reload contacts.
     */
    private static final int REQUEST_CONTACT_GROUP = 1;

    private SwipeRefreshLayout swipeRefreshLayout = null;
    private ListView list = null;
    /**
     * Username of the signed-in user, used as the username key in every chat_recent query and
     * delete. It stays empty when nobody is signed in, so the queries then match rows whose
     * username is empty.
     */
    private String master = "";
    private DisplayImageOptions options = null;

    /**
     * Shared between the adapter and the task's onPostExecute. It is only changed on the main
     * thread, and each change is followed by notifyDataSetChanged.
     */
    private List<ChatMessage> data = new ArrayList<ChatMessage>();
    private FriendAdapter adapter = new FriendAdapter();

    private RecentMsgReceiver recentMsgReceiver = new RecentMsgReceiver();
    /**
     * Set by doRefresh and cleared in onPostExecute, so at most one load runs at a time. A refresh
     * asked for while a load is running is dropped, not queued.
     */
    private boolean isLoading = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The views are built in code instead of a layout. The ListView is the
        // SwipeRefreshLayout's only child, which is the view the pull gesture tracks.
        list = new ListView(getActivity());
        // A transparent cache colour hint lets the list draw over the parent background while it
        // scrolls.
        list.setCacheColorHint(getResources().getColor(android.R.color.transparent));

        swipeRefreshLayout = new SwipeRefreshLayout(getActivity());
        ViewUtils.configSwipeRefreshLayout(swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.addView(list);

        // The default avatar shows while loading, on failure, and when a row has no avatar URL.
        options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .showImageForEmptyUri(R.drawable.ic_head_default)
                .showImageOnFail(R.drawable.ic_head_default)
                .showImageOnLoading(R.drawable.ic_head_default)
                .build();

        return swipeRefreshLayout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Read here, before the adapter and the receiver are attached; onResume comes after this
        // callback, so the first load already filters by this user.
        UserEntity user = Account.getUser();
        if (user != null) {
            master = user.username;
        }

        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ChatMessage cm = (ChatMessage) parent.getItemAtPosition(position);
                // The row's sender becomes the chat peer. The title comes from getShowName, so it
                // matches the row title.
                MsgChatManager.startChat(getActivity(), cm.getFrom(), Message.Type.chat.toString(), getShowName(cm), ChatMessage.CHAT_USAGE_TYPE_NORMAL);
            }
        });
        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                final ChatMessage cm = (ChatMessage) parent.getItemAtPosition(position);
                DialogManager.showDialog(getActivity(), "删除记录?", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        DBHelper helper = new DBHelper(getActivity());
                        SQLiteDatabase db = helper.getWritableDatabase();
                        // Matches on all five key columns, so only the record for this exact
                        // conversation is removed.
                        db.execSQL("DELETE FROM chat_recent WHERE username=? AND msg_type=? AND msg_usage_type=? AND msg_from=? AND msg_to=?",
                                new Object[]{master, cm.getType(), cm.getUsageType(), cm.getFrom(), cm.getTo()});
                        db.close();

                        // The entry is removed from the in-memory list directly, without another
                        // database load.
                        data.remove(cm);
                        adapter.notifyDataSetChanged();
                    }
                }, null, null);
                // Returning true consumes the long press, so the normal item click does not also
                // fire.
                return true;
            }
        });

        // Registered on the application context's LocalBroadcastManager. onDestroyView unregisters
        // it on the same manager, and the two calls must stay paired.
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext())
                .registerReceiver(recentMsgReceiver, new IntentFilter("CHAT_RECENT_MESSAGE"));

        // 添加：管理通讯录分组
        View add = getActivity().findViewById(R.id.add);
        // The add button lives in the host activity's layout, which must contain R.id.add, because
        // the result of findViewById is used without a null check.
        add.setVisibility(View.VISIBLE);
        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(getActivity(), ContactGroupListActivity.class), REQUEST_CONTACT_GROUP);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 分组有变化时重新获取通讯录
        if (requestCode == REQUEST_CONTACT_GROUP && resultCode == Activity.RESULT_OK) {
            // Reloading after a successful return means changed contact names feed into
            // getShowName on later binds.
            ContactManager.getInstance(getActivity()).reload();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads each time the fragment resumes, for example after returning from a chat, so
        // unread counts and previews are current.
        doRefresh();
    }

    @Override
    public void onDestroyView() {
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(recentMsgReceiver);
        super.onDestroyView();
    }

    @Override
    public void onRefresh() {
        doRefresh();
    }

    private void doRefresh() {
        if (!isLoading) {
            isLoading = true;
            // The task gets the application context, so its database work does not need the
            // activity. getActivity() must still be non-null when this runs.
            new GetRecentChatTask(getActivity().getApplicationContext()).execute();
        }
    }

    // 通讯录中的名称, 其次昵称, 最后用户名
    private String getShowName(ChatMessage cm) {
        // Used both for the row title and for the chat title on a tap, so the two always agree.
        String showName = ContactManager.getInstance(getActivity()).getContactTitleWithUsername(cm.getFrom());
        if (CommonUtil.isBlank(showName)) {
            showName = cm.getNickname();
            if (CommonUtil.isBlank(showName)) {
                showName = cm.getFrom();
            }
        }
        return showName;
    }

    /**
     * Holds the row's child views after the first lookup. It is stored as the row view's tag and
     * read back whenever the row view is reused.
     */
    static class ViewHolder {
        ImageView avatar;
        TextView title;
        TextView descr;
        TextView unreadTip;
        TextView time;
    }

    private class FriendAdapter extends BaseAdapter {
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

            ChatMessage cm = data.get(position);
            // Every field is set on each bind because row views are reused. A field left unset
            // would keep the text of the previously shown chat.
            holder.title.setText(getShowName(cm));
            holder.descr.setText(cm.getContentDescr());
            holder.time.setText(formatTime(cm.getTime()));
            ImageLoader.getInstance().displayImage(cm.getAvatar(), holder.avatar, options);

            holder.unreadTip.setText(cm.getUnreadCount() + "");
            // A zero unread count hides the badge entirely instead of showing "0".
            holder.unreadTip.setVisibility(cm.getUnreadCount() == 0 ? View.GONE : View.VISIBLE);

            return convertView;
        }
    }

    // 今天的消息显示 HH:mm, 更早的显示 MM-dd
    static String formatTime(String time) {
        try {
            Date chatTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(time);
            SimpleDateFormat dfDay = new SimpleDateFormat("yyyy-MM-dd");
            if (dfDay.format(chatTime).equals(dfDay.format(new Date()))) {
                return new SimpleDateFormat("HH:mm").format(chatTime);
            } else {
                return new SimpleDateFormat("MM-dd").format(chatTime);
            }
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Loads recent chats from the database on a worker thread and hands them to the main thread in
     * onPostExecute.
     */
    private class GetRecentChatTask extends AsyncTask<Void, Void, List<ChatMessage>> {
        private Context cxt = null;

        public GetRecentChatTask(Context cxt) {
            this.cxt = cxt;
        }

        @Override
        protected List<ChatMessage> doInBackground(Void... params) {
            List<ChatMessage> cms = new ArrayList<ChatMessage>();
            DBHelper helper = new DBHelper(cxt);
            SQLiteDatabase db = helper.getReadableDatabase();
            // msg_time is sorted as stored text. With the zero-padded, year-first format that
            // formatTime parses, text order is the same as time order, so the newest chat comes
            // first.
            Cursor cur = db.rawQuery("SELECT * FROM chat_recent WHERE msg_type='chat' AND username=? AND msg_usage_type='normal' ORDER BY msg_time DESC",
                    new String[]{master});
            while (cur.moveToNext()) {
                // Each row is copied field by field into a new ChatMessage, so the list holds no
                // reference to the cursor once it is closed.
                ChatMessage cm = new ChatMessage();
                cm.setFrom(cur.getString(cur.getColumnIndex("msg_from")));
                cm.setTo(cur.getString(cur.getColumnIndex("msg_to")));
                cm.setContent(cur.getString(cur.getColumnIndex("msg_content")));
                cm.setTime(cur.getString(cur.getColumnIndex("msg_time")));
                cm.setAvatar(cur.getString(cur.getColumnIndex("msg_avatar")));
                cm.setNickname(cur.getString(cur.getColumnIndex("msg_nickname")));
                cm.setUserName(cur.getString(cur.getColumnIndex("msg_username")));
                cm.setType(cur.getString(cur.getColumnIndex("msg_type")));
                cm.setUsageType(cur.getString(cur.getColumnIndex("msg_usage_type")));
                cm.setUnreadCount(cur.getInt(cur.getColumnIndex("msg_unread_count")));
                cm.setUrl(cur.getString(cur.getColumnIndex("msg_media_url")));
                cm.setContentType(cur.getString(cur.getColumnIndex("msg_content_type")));
                cm.setExtra(cur.getString(cur.getColumnIndex("msg_media_extra")));
                cms.add(cm);
            }
            cur.close();
            db.close();
            return cms;
        }

        @Override
        protected void onPostExecute(List<ChatMessage> cms) {
            // Cleared before the attachment check, so a load that finishes after the fragment is
            // detached still lets later refreshes run.
            isLoading = false;
            // Views and the shared list are touched only while the fragment is attached, because
            // the task can outlive the view.
            if (isUsable()) {
                // Stops the pull-to-refresh spinner; for a refresh started by onResume or a
                // broadcast there is no spinner to stop.
                swipeRefreshLayout.setRefreshing(false);
                data.clear();
                data.addAll(cms);
                adapter.notifyDataSetChanged();
            }
        }
    }

    private class RecentMsgReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The broadcast's contents are ignored. Any recent-message broadcast triggers a full
            // reload.
            doRefresh();
        }
    }
}
