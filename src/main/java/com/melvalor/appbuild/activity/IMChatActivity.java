/*
 * Runs one conversation against the signed-in user, who is kept in master. The other party is
 * which_friend, and the conversation is further keyed by chat type and usage type from the extras.
 * onCreate registers for CHAT_NEW_MESSAGE broadcasts, then loads the stored history from
 * chat_history in a background task, which also marks the conversation read. Sent messages are
 * appended at once and then passed to MsgChatManager.sendMsg in the background. Incoming
 * broadcasts for this conversation are appended and marked read.
 */
package com.melvalor.appbuild.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melvalor.appbuild.R;
import com.melvalor.appbuild.core.DBHelper;
import com.melvalor.appbuild.core.ResultData;
import com.melvalor.appbuild.core.ResultManager;
import com.melvalor.appbuild.manager.Account;
import com.melvalor.appbuild.manager.AppData;
import com.melvalor.appbuild.manager.ContactManager;
import com.melvalor.appbuild.manager.MsgChatManager;
import com.melvalor.appbuild.model.ChatMessage;
import com.melvalor.appbuild.model.UserEntity;
import com.melvalor.appbuild.task.MyLoadingAsyncTask;
import com.melvalor.appbuild.utils.CommonUtil;
import com.melvalor.appbuild.utils.ToastUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jivesoftware.smack.packet.Message;

/**
 * 聊天界面: 与一个用户(chat)或一个群(groupchat)的对话。
 * 历史消息来自 chat_history, 新消息来自 CHAT_NEW_MESSAGE 广播, 文字消息通过 MsgChatManager.sendMsg 发送。
 */
public class IMChatActivity extends BaseToolBarActivity implements View.OnClickListener {

    /**
     * Static and public, so it is shared by all instances and readable from anywhere. It is true
     * only between onResume and onPause of a chat screen.
     */
    public static boolean isShowing = false;

    private ListView list = null;
    private EditText input = null;
    private ChatAdapter adapter = new ChatAdapter();

    /**
     * These four values key every query, every filter and every outgoing address. chatType and
     * usageType default to a normal one-to-one chat and are replaced only by non-blank extras.
     */
    private String whichFriend = "";
    private String chatType = Message.Type.chat.toString();
    private String usageType = ChatMessage.CHAT_USAGE_TYPE_NORMAL;
    private String master = "";

    private NewMsgReceiver newMsgReceiver = new NewMsgReceiver();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_im_chat);

        Bundle bundle = getIntent().getExtras();
        String nickname = null;
        if (bundle != null) {
            whichFriend = bundle.getString("which_friend");
            nickname = bundle.getString("friend_nickname");
            if (!CommonUtil.isBlank(bundle.getString("chat_type"))) chatType = bundle.getString("chat_type");
            if (!CommonUtil.isBlank(bundle.getString("chat_usage_type"))) usageType = bundle.getString("chat_usage_type");
        }
        // master is the signed-in username. It is matched against the msg_from, msg_to and
        // username columns of the chat tables.
        master = Account.getUser().username;

        // 标题: 传入的昵称, 其次通讯录中的名称, 最后用户名
        if (CommonUtil.isBlank(nickname)) nickname = ContactManager.getInstance(getApplicationContext()).getContactTitleWithUsername(whichFriend);
        if (CommonUtil.isBlank(nickname)) nickname = whichFriend;
        getSupportActionBar().setTitle(nickname);

        list = (ListView) findViewById(R.id.list);
        list.setAdapter(adapter);
        input = (EditText) findViewById(R.id.input);
        findViewById(R.id.send).setOnClickListener(this);

        // The receiver is registered before the history task starts. A message that arrives during
        // loading is appended first, and the history is later inserted ahead of it.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(newMsgReceiver, new IntentFilter("CHAT_NEW_MESSAGE"));

        new LoadHistoryTask().execute();
    }

    @Override
    protected void onResume() {
        super.onResume();
        isShowing = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        isShowing = false;
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate, so a closed screen stops receiving messages.
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(newMsgReceiver);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.send:
                String content = input.getText().toString();
                // Blank input is ignored and the field is left as it is.
                if (!CommonUtil.isBlank(content)) {
                    ChatMessage cm = createMsg(content);
                    // The field is cleared and the message is shown before sending starts. A
                    // failed send only shows a toast and leaves the message in the list.
                    input.setText("");
                    addMsg(cm);
                    // No loading dialog, so the user can keep typing while the message is sent.
                    new SendMsgTask().setShowLoadingDialog(false).execute(cm);
                }
                break;
        }
    }

    // 本人发出的文字消息; JID 为 appid|用户名(@换成[at])@服务器, 群为 群名@conference.服务器
    private ChatMessage createMsg(String content) {
        UserEntity user = Account.getUser();
        String appid = AppData.getApp().id;

        ChatMessage cm = new ChatMessage();
        cm.setFrom(appid + "|" + user.username.replace("@", "[at]") + "@" + MsgChatManager.SERVER_HOST);
        if (chatType.equals(Message.Type.groupchat.toString())) {
            cm.setTo(whichFriend + "@conference." + MsgChatManager.SERVER_HOST);
        } else {
            cm.setTo(appid + "|" + whichFriend.replace("@", "[at]") + "@" + MsgChatManager.SERVER_HOST);
        }
        cm.setType(chatType);
        cm.setUsageType(usageType);
        cm.setContentType(ChatMessage.CHAT_CONTENT_TYPE_TXT);
        cm.setContent(content);
        // The time is local-time text in the yyyy-MM-dd HH:mm:ss pattern, and the adapter shows it
        // as is.
        cm.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        cm.setAvatar(user.profile.head.head100);
        cm.setNickname(user.firstname);
        cm.setUserName(user.username);
        return cm;
    }

    private void addMsg(ChatMessage cm) {
        adapter.data.add(cm);
        adapter.notifyDataSetChanged();
        // Scrolls to the newest row. With one message the index is 0.
        list.setSelection(adapter.getCount() - 1);
    }

    // 把本对话中未读的消息标为已读
    private void markRead() {
        // Opens its own helper and closes the database when done. It runs on the background thread
        // from LoadHistoryTask and on the main thread from the receiver.
        DBHelper helper = new DBHelper(getApplicationContext());
        SQLiteDatabase db = helper.getWritableDatabase();
        // Seven placeholders, used by both statements: the owner, type and usage type, then (from
        // friend, to me) or (from me, to friend). Together they match both directions of this one
        // conversation.
        Object[] args = new Object[]{master, chatType, usageType, whichFriend, master, master, whichFriend};
        db.execSQL("UPDATE chat_history SET msg_state='read' WHERE username=? AND msg_type=? AND msg_usage_type=? AND msg_state='unread'"
                + " AND ((msg_from=? AND msg_to=?) OR (msg_from=? AND msg_to=?))", args);
        // Resets the unread badge count for the same conversation in chat_recent.
        db.execSQL("UPDATE chat_recent SET msg_unread_count=0 WHERE username=? AND msg_type=? AND msg_usage_type=?"
                + " AND ((msg_from=? AND msg_to=?) OR (msg_from=? AND msg_to=?))", args);
        db.close();
    }

    private class LoadHistoryTask extends AsyncTask<Void, Void, List<ChatMessage>> {

        @Override
        protected List<ChatMessage> doInBackground(Void... params) {
            List<ChatMessage> cms = new ArrayList<ChatMessage>();
            DBHelper helper = new DBHelper(getApplicationContext());
            SQLiteDatabase db = helper.getReadableDatabase();
            // The query uses the same seven keys as markRead. Ordering by _id gives insertion
            // order, oldest first.
            Cursor cur = db.rawQuery("SELECT * FROM chat_history WHERE username=? AND msg_type=? AND msg_usage_type=?"
                            + " AND ((msg_from=? AND msg_to=?) OR (msg_from=? AND msg_to=?)) ORDER BY _id",
                    new String[]{master, chatType, usageType, whichFriend, master, master, whichFriend});
            while (cur.moveToNext()) {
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
                cm.setUrl(cur.getString(cur.getColumnIndex("msg_media_url")));
                cm.setContentType(cur.getString(cur.getColumnIndex("msg_content_type")));
                cm.setExtra(cur.getString(cur.getColumnIndex("msg_media_extra")));
                cms.add(cm);
            }
            cur.close();
            db.close();

            // Runs on the background thread after the cursor and database are closed, so reading
            // and marking use separate connections.
            markRead();
            return cms;
        }

        @Override
        protected void onPostExecute(List<ChatMessage> cms) {
            // History that finishes loading after the screen starts closing is dropped.
            if (isFinishing()) return;

            // Inserting at index 0 keeps the history above any messages sent or received while it
            // was loading.
            adapter.data.addAll(0, cms);
            adapter.notifyDataSetChanged();
            list.setSelection(adapter.getCount() - 1);
        }
    }

    private class SendMsgTask extends MyLoadingAsyncTask<ChatMessage, Void, ResultData> {

        public SendMsgTask() {
            super(IMChatActivity.this);
        }

        @Override
        protected ResultData doInBackground(ChatMessage... params) {
            // Sends the message that is already shown in the list; the result only decides whether
            // a failure toast appears.
            return MsgChatManager.getInstance(getApplicationContext()).sendMsg(params[0]);
        }

        @Override
        protected void onPostExecute(ResultData data) {
            super.onPostExecute(data);
            // The toast is shown only on failure and only while the screen is still open.
            if (!ResultManager.isOk(data) && !isFinishing()) {
                ToastUtils.showShort(getApplicationContext(), "发送失败");
            }
        }
    }

    // 新消息: 只收本对话的
    private class NewMsgReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // All three must match. Messages of another type, another usage type or from a sender
            // other than whichFriend are ignored, so the screen never shows other conversations.
            if (chatType.equals(intent.getStringExtra("msg_type"))
                    && usageType.equals(intent.getStringExtra("msg_usage_type"))
                    && whichFriend.equals(intent.getStringExtra("msg_from"))) {
                ChatMessage cm = new ChatMessage();
                cm.setFrom(intent.getStringExtra("msg_from"));
                cm.setTo(intent.getStringExtra("msg_to"));
                cm.setContent(intent.getStringExtra("msg_content"));
                cm.setType(intent.getStringExtra("msg_type"));
                cm.setUsageType(intent.getStringExtra("msg_usage_type"));
                cm.setTime(intent.getStringExtra("msg_time"));
                cm.setAvatar(intent.getStringExtra("msg_avatar"));
                cm.setNickname(intent.getStringExtra("msg_nickname"));
                cm.setUserName(intent.getStringExtra("msg_username"));
                cm.setUrl(intent.getStringExtra("msg_media_url"));
                cm.setContentType(intent.getStringExtra("msg_content_type"));
                cm.setExtra(intent.getStringExtra("msg_media_extra"));
                addMsg(cm);
                // Marks the stored rows read right away, because the user is looking at this
                // conversation.
                markRead();
            }
        }
    }

    /**
     * Caches the row's four views in the row's tag so findViewById runs only when a row is
     * inflated.
     */
    static class ViewHolder {
        ImageView avatar;
        TextView name;
        TextView content;
        TextView time;
    }

    // 两种行: 收到的消息在左, 本人发出的在右
    private class ChatAdapter extends BaseAdapter {
        private static final int TYPE_RECEIVED = 0;
        private static final int TYPE_SENT = 1;

        private List<ChatMessage> data = new ArrayList<ChatMessage>();
        private DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .showImageForEmptyUri(R.drawable.ic_head_default)
                .showImageOnFail(R.drawable.ic_head_default)
                .showImageOnLoading(R.drawable.ic_head_default)
                .build();

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public ChatMessage getItem(int position) {
            return data.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            // Two view types make ListView recycle a row only into a row of the same type, so
            // getView can trust the layout of a recycled view.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // A row counts as sent only when its from field equals master exactly. History rows
            // carry the stored msg_from, and new rows carry whatever from was set on the message.
            return master.equals(getItem(position).getFrom()) ? TYPE_SENT : TYPE_RECEIVED;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                // The layout is chosen only on inflation; recycled rows already have the right
                // layout because of the two view types.
                int layout = getItemViewType(position) == TYPE_SENT ? R.layout.row_im_chat_sent_item : R.layout.row_im_chat_received_item;
                convertView = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
                holder = new ViewHolder();
                holder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
                holder.name = (TextView) convertView.findViewById(R.id.name);
                holder.content = (TextView) convertView.findViewById(R.id.content);
                holder.time = (TextView) convertView.findViewById(R.id.time);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            ChatMessage cm = getItem(position);
            holder.content.setText(cm.getContentDescr());
            holder.time.setText(cm.getTime());
            // The default head image is shown while loading, for an empty URL and on failure.
            ImageLoader.getInstance().displayImage(cm.getAvatar(), holder.avatar, options);

            // 群聊中显示发言人
            if (holder.name != null) {
                // holder.name is null when the row layout has no name view, and then this step is
                // skipped. The nickname falls back to the username.
                String name = cm.getNickname();
                if (CommonUtil.isBlank(name)) name = cm.getUserName();
                holder.name.setText(name);
                // Visibility is set on every bind because recycled rows keep their previous state.
                // The name shows only in group chats and only when it is not blank.
                holder.name.setVisibility(chatType.equals(Message.Type.groupchat.toString()) && !CommonUtil.isBlank(name) ? View.VISIBLE : View.GONE);
            }

            return convertView;
        }
    }
}
