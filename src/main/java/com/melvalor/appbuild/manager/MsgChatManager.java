/*
 * Keeps one XMPP connection to the chat server in a singleton created on first use, and stores,
 * notifies and broadcasts chat messages. init registers and logs in an account built from the app
 * id and the username; login then sends an available presence and rejoins group rooms through
 * joinMuc. Outgoing messages pass through sendMsg: they are saved to chat_history, any attachment
 * is uploaded, and then the packet is sent. Incoming messages pass through onRevMsg: they are
 * saved, a notification is shown, and they are broadcast. Each save also refreshes the
 * conversation's chat_recent row with a recounted unread total. Connection state reaches other
 * components as local broadcasts from the inner listener.
 */
package com.melvalor.appbuild.manager;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.melvalor.appbuild.R;
import com.melvalor.appbuild.activity.IMActivity;
import com.melvalor.appbuild.activity.IMChatActivity;
import com.melvalor.appbuild.core.DBHelper;
import com.melvalor.appbuild.core.ResultData;
import com.melvalor.appbuild.core.ResultManager;
import com.melvalor.appbuild.model.ChatMessage;
import com.melvalor.appbuild.model.IMGroupChatEntity;
import com.melvalor.appbuild.model.UploadFileEntity;
import com.melvalor.appbuild.model.UserEntity;
import com.melvalor.appbuild.utils.CommonUtil;
import com.melvalor.appbuild.utils.FileUtils;
import com.melvalor.appbuild.utils.LogUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.harmony.javax.security.sasl.SaslException;
import org.jivesoftware.smack.AccountManager;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.SmackAndroid;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.json.JSONObject;

/**
 *  MsgChatManager 维持 connection, 供消息的收发
 */
public class MsgChatManager {

    // when host contains iapi, change it to im
    public final static String SERVER_HOST = "iapi.chatserver.example".contains("iapi") ?
            "iapi.chatserver.example".replace("iapi", "im")
            : "im.chatserver.example";
    /**
     * Values carried in the "state" extra of CHAT_CONN_STATE_CHANGE broadcasts; both are positive,
     * so the listener's state > 0 check lets them through.
     */
    public final static int CHAT_CONN_STATE_CONNECTED = 100;
    public final static int CHAT_CONN_STATE_DISCONNECTED_ON_ERROR = 200;
    /**
     * init uses this password both to register and to log in each account it builds.
     */
    public static final String DEFAULT_PWD = "1234";

    private final static String TAG = "ChatManager";
    /**
     * XMPP client port, paired with SERVER_HOST when openConnection builds its configuration.
     */
    private final static int SERVER_PORT = 5222;
    /**
     * notice posts every new-message notification under this one id, so a newer notification
     * replaces the one already shown instead of adding another.
     */
    private final static int NOTIFY_NEW_MSG = 90;

    /**
     * Created by the first getInstance call; later calls return it and ignore their context
     * argument.
     */
    private static MsgChatManager mInstance = null;
    /**
     * Context of the first caller, kept for the singleton's lifetime; it opens databases, reads
     * resources and reaches the notification service.
     */
    private Context context = null;
    /**
     * Null until openConnection succeeds, and set back to null by close or by any failure in
     * openConnection; sendMsg treats null as a send error.
     */
    private XMPPConnection connection = null;

    /**
     * Rooms created by joinMuc; joinMuc empties it before rejoining, and close empties it while
     * connected.
     */
    private List<MultiUserChat> multiUserChats = new ArrayList<MultiUserChat>();

    // notice state change by broadcast
    private LocalBroadcastManager localBroadcastManager = null;
    /**
     * This single listener instance is added to each new connection that openConnection builds.
     */
    private ConnectionStateListener connectionStateListener = new ConnectionStateListener();

    /**
     * Smack's Android setup runs here, before any connection exists; the private constructor
     * leaves getInstance as the only way in.
     */
    private MsgChatManager(Context context) {
        this.context = context;
        SmackAndroid.init(context);
        localBroadcastManager = LocalBroadcastManager.getInstance(context);
    }

    public static MsgChatManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new MsgChatManager(context);
        }
        return mInstance;
    }

    public XMPPConnection getConnection() {
        return connection;
    }

    /**
     * Used by login and regist; a missing connection triggers openConnection, and the result is
     * still null if opening failed.
     */
    private XMPPConnection getConnWithCreate() {
        if (connection == null) {
            openConnection();
        }
        return connection;
    }

    // connect, register and log in when the app has a chat webapp
    public synchronized boolean init() {
        boolean conned = false;
        // Without a chatroom or customerservice webapp, no connection is attempted and init
        // returns false.
        boolean hasChat = AppData.hasWebapp("chatroom") || AppData.hasWebapp("customerservice");


        // openConnection returns true only when it built a new connection, so if an authenticated
        // one already exists, login is skipped and init returns false.
        if (hasChat && openConnection()) {
            UserEntity user = Account.getUser();
            String appid = AppData.getApp().id;
            // A blank app id, no user, or a temporary user skips login, but a newly opened
            // connection stays open.
            if (!CommonUtil.isBlank(appid) && user != null && !Account.isTempUser()) {
                String account = appid + "|" + user.username.replace("@", "[at]");
                // regist's result is ignored; if the server rejects creation, the error is caught
                // inside regist and login still runs with the same password.
                regist(account, DEFAULT_PWD);
                conned = login(account, DEFAULT_PWD);
            }
        }

        return conned;
    }

    /**
     * Packs four extras under keys that IMChatActivity reads; it is static and needs no
     * connection.
     */
    public static void startChat(Activity activity, String whichFriend, String chatType,
                                 String friendNickname, String usageType) {
        Bundle bundle = new Bundle();
        bundle.putString("which_friend", whichFriend);
        bundle.putString("chat_type", chatType);
        bundle.putString("friend_nickname", friendNickname);
        bundle.putString("chat_usage_type", usageType);
        Intent intent = new Intent();
        intent.setClass(activity, IMChatActivity.class);
        intent.putExtras(bundle);
        activity.startActivity(intent);
    }

    // upload attachment(audio, img)
    private ResultData uploadAttachment(ChatMessage cm) {
        // For content types other than audio and pic this fresh ResultData comes back untouched,
        // so whether sendMsg sends depends on how ResultManager.isOk judges a default ResultData.
        ResultData result = new ResultData();

        String contentType = cm.getContentType();
        if (contentType.equals("audio") || contentType.equals("pic")) {
            // Before upload, the message's url holds a local file path.
            File file = new File(cm.getUrl());
            try {
                result = FileUtils.uploadFile(file, file.getName(), "file", "android");
                if (ResultManager.isOk(result)) {
                    // The upload returns a JSON string; its mediaDetail.url replaces the local
                    // path, so the packet built later carries the remote address.
                    JSONObject json = new JSONObject((String) result.getData());
                    UploadFileEntity uploaded = UploadFileEntity.getInstanceFromJson(json);
                    cm.setUrl(uploaded.mediaDetail.url);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any failure, including JSON parsing, marks the result as an error and leaves the
                // local path in place.
                result.setCode(ResultManager.ERROR);
            }
        }
        return result;
    }

    // save the message, upload its attachment, then send it
    public ResultData sendMsg(ChatMessage cm) {
        // A null message gives a null result.
        ResultData rd = null;
        if (cm != null) {
            // The row is saved before upload and sending, so chat_history keeps the local path and
            // the current state even when upload or sending fails.
            save(cm);

            rd = uploadAttachment(cm);
            // A failed upload skips sending, and rd keeps the upload's error code.
            if (ResultManager.isOk(rd)) {
                if (connection != null) {
                    // The packet is built after uploadAttachment so it carries the uploaded URL.
                    Message msg = cm.creatMsgForSend();
                    try {
                        connection.sendPacket(msg);
                    } catch (SmackException.NotConnectedException e) {
                        e.printStackTrace();
                        rd.setCode(ResultManager.ERROR);
                    }
                } else {
                    rd.setCode(ResultManager.ERROR);
                }
            }

            // The message is attached to every non-null result, whether it succeeded or failed.
            rd.setData(cm);

        }

        return rd;
    }

    // Store IMPacket + Update Recent
    public void onRevMsg(ChatMessage cm) {
        // The row is stored before the notification and the broadcast, so components reacting to
        // either can already read it from the database.
        if (cm != null) {
            // DB
            save(cm);
            // Notification
            notice(cm);
            // BroadCast
            sendBroadCast(cm);
        }
    }

    // db ( message, recent )
    private void save(ChatMessage cm) {
        // With no logged-in user, nothing is stored and no CHAT_RECENT_MESSAGE broadcast is sent.
        UserEntity user = Account.getUser();
        if (user != null) {
            // Each call opens its own helper and database, and closes the database at the end.
            DBHelper dbHelper = new DBHelper(context);
            SQLiteDatabase db = dbHelper.getWritableDatabase();

            // 构建将消息存储到DB所用的ContentValues
            ContentValues values = new ContentValues();
            // The username column scopes every stored row to the current account.
            values.put("username", user.username);
            values.put("msg_from", cm.getFrom());
            values.put("msg_to", cm.getTo());
            values.put("msg_content", cm.getContent());
            values.put("msg_type", cm.getType());
            values.put("msg_usage_type", cm.getUsageType());
            values.put("msg_time", cm.getTime());
            values.put("msg_avatar", cm.getAvatar());
            values.put("msg_nickname", cm.getNickname());
            values.put("msg_username", cm.getUserName());
            // msg_state is the column that saveCMtoRecent checks against 'unread' when counting.
            values.put("msg_state", cm.getMsgState());
            values.put("msg_media_url", cm.getUrl());
            values.put("msg_content_type", cm.getContentType());
            values.put("msg_media_extra", cm.getExtra());

            // insert to db
            db.insert("chat_history", null, values);

            // save msg to Recent Table

            saveCMtoRecent(cm);

            // 通知最近消息已变化
            Intent intent = new Intent("CHAT_RECENT_MESSAGE");
            // Sent after chat_recent has been updated, so receivers that requery it see the new
            // totals.
            localBroadcastManager.sendBroadcast(intent);

            // 最后应 关闭 db
            db.close();
        }
    }

    // show a notification when no chat screen is showing
    private void notice(ChatMessage cm) {
        // The isShowing flags of both chat activities suppress the notification while either one
        // is on screen.
        if (!IMActivity.isShowing && !IMChatActivity.isShowing) {
            // Display name falls back from the contact title, to the message nickname, to the raw
            // sender.
            String showName = ContactManager.getInstance(context)
                    .getContactTitleWithUsername(cm.getFrom());
            if (CommonUtil.isBlank(showName)) {
                showName = cm.getNickname();
                if (CommonUtil.isBlank(showName)) {
                    showName = cm.getFrom();
                }
            }
            NotificationCompat.Builder builder = new NotificationCompat.Builder(
                    context);
            // 状态栏
            builder.setTicker(showName + ":" + cm.getContentDescr());
            // 通知栏标题
            builder.setContentTitle(context.getString(R.string.app_name));
            // 通知栏内容
            builder.setContentText(showName + ":" + cm.getContentDescr());
            // 通知栏小图标
            builder.setSmallIcon(R.drawable.ic_launcher);
            // Only the default sound is requested; vibration and lights are left unset.
            builder.setDefaults(Notification.DEFAULT_SOUND);
            builder.setAutoCancel(true);

            // 点击后的具体动作(intent)
            Intent intent = new Intent(context, IMActivity.class);

            Bundle bundle = new Bundle();
            // Customer-service messages open the custom_service fragment and group-chat messages
            // open the group fragment; other messages pass no which_fragment.
            if (cm.getUsageType().equals("service")) {
                bundle.putString("which_fragment", "custom_service");
            } else {
                if (cm.getType().equals(Message.Type.groupchat.toString())) {
                    bundle.putString("which_fragment", "group");
                }
            }

            bundle.putBoolean("back_to_mainactivity", true);
            intent.putExtras(bundle);
            // A random request code gives each notification its own PendingIntent, so
            // FLAG_UPDATE_CURRENT does not rewrite the extras of an earlier one.
            PendingIntent pendingIntent = PendingIntent.getActivity(context,
                    UUID.randomUUID().hashCode(), intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(pendingIntent);
            NotificationManager notificationManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(NOTIFY_NEW_MSG, builder.build());
        }
    }

    // BroadCast ( send Message to the register Component )
    private void sendBroadCast(ChatMessage cm) {
        // broadcast a overall notification
        Intent intent = new Intent("CHAT_NEW_MESSAGE");
        // Extra keys mirror the chat_history column names; msg_state is not included.
        intent.putExtra("msg_from", cm.getFrom());
        intent.putExtra("msg_to", cm.getTo());
        intent.putExtra("msg_content", cm.getContent());
        intent.putExtra("msg_type", cm.getType());
        intent.putExtra("msg_usage_type", cm.getUsageType());
        intent.putExtra("msg_time", cm.getTime());
        intent.putExtra("msg_avatar", cm.getAvatar());
        intent.putExtra("msg_nickname", cm.getNickname());
        intent.putExtra("msg_username", cm.getUserName());
        intent.putExtra("msg_media_url", cm.getUrl());
        intent.putExtra("msg_content_type", cm.getContentType());
        intent.putExtra("msg_media_extra", cm.getExtra());
        localBroadcastManager.sendBroadcast(intent);
    }

    // update or insert the recent record of this conversation, with its unread count
    public void saveCMtoRecent(ChatMessage cm) {
        UserEntity user = Account.getUser();

        if (user != null) {
            // 构建将消息存储到DB所用的ContentValues
            ContentValues values = new ContentValues();
            values.put("username", user.username);

            // the recent record keeps the peer in msg_from
            if (cm.getFrom().equals(user.username)) {
                // For outgoing messages, from and to are swapped so msg_from always names the peer
                // in chat_recent.
                values.put("msg_from", cm.getTo());
                values.put("msg_to", cm.getFrom());
            } else {
                // Only incoming messages write avatar, nickname and username, so outgoing ones
                // leave the stored peer details unchanged.
                values.put("msg_from", cm.getFrom());
                values.put("msg_to", cm.getTo());
                // the peer's avatar + nickname, taken only from incoming messages
                values.put("msg_avatar", cm.getAvatar());
                values.put("msg_nickname", cm.getNickname());
                values.put("msg_username", cm.getUserName());
            }

            values.put("msg_content", cm.getContent());
            values.put("msg_type", cm.getType());
            values.put("msg_usage_type", cm.getUsageType());
            values.put("msg_time", cm.getTime());
            values.put("msg_media_url", cm.getUrl());
            values.put("msg_content_type", cm.getContentType());
            values.put("msg_media_extra", cm.getExtra());

            DBHelper helper = new DBHelper(context);
            SQLiteDatabase db = helper.getWritableDatabase();

            int msg_count = 0;

            // The seven values bind in order to username, type and usage type, then the from/to
            // pair, then the reversed pair, so messages in both directions match. The second query
            // reuses the array with the same placeholder layout.
            String[] selectionArgs = new String[]{
                    String.valueOf(user.username), String.valueOf(cm.getType()),
                    String.valueOf(cm.getUsageType()),
                    String.valueOf(cm.getFrom()), String.valueOf(cm.getTo()),
                    String.valueOf(cm.getTo()), String.valueOf(cm.getFrom())};

            // count unread messages of this conversation
            Cursor cur = db.rawQuery("SELECT COUNT(*) FROM chat_history"
                    + " WHERE username=?"
                    + " AND msg_type=?"
                    + " AND msg_usage_type=?"
                    + " AND msg_state='unread'"
                    + " AND (("
                    + "msg_from=? AND msg_to=?)"
                    + " OR ("
                    + "msg_from=? AND msg_to=?)"
                    + ")", selectionArgs);

            // COUNT(*) yields exactly one row; the loop reads it, and the count stays 0 only when
            // no row is returned.
            while (cur.moveToNext()) {
                msg_count = cur.getInt(0);
            }
            cur.close();
            // The count includes the message save has just inserted whenever that message's state
            // is 'unread'.
            values.put("msg_unread_count", msg_count);

            cur = db.rawQuery("SELECT _id FROM chat_recent"
                    + " WHERE username=?"
                    + " AND msg_type=?"
                    + " AND msg_usage_type=?"
                    + " AND (("
                    + "msg_from=? AND msg_to=?)"
                    + " OR ("
                    + "msg_from=? AND msg_to=?)"
                    + ")", selectionArgs);

            // The first matching row is updated, otherwise a new one is inserted. Example: after
            // A→B and then B→A, both messages resolve to the same row.
            if (cur.moveToNext()) {
                db.update("chat_recent", values,
                        "_id=?",
                        new String[]{cur.getInt(0) + ""});
            } else {
                db.insert("chat_recent", null, values);
            }

            cur.close();
            db.close();
        }
    }

    // connection; true only when a new connection was made
    public boolean openConnection() {
        boolean connected = false;
        try {
            // An authenticated connection is kept and false is returned; a missing one, or one
            // that is connected but not authenticated, is rebuilt.
            if (connection == null || !connection.isAuthenticated()) {
                ConnectionConfiguration cfc = new ConnectionConfiguration(SERVER_HOST, SERVER_PORT);
                // Automatic reconnection is off, and no presence is sent on connect; login sends
                // the available presence itself.
                cfc.setReconnectionAllowed(false);
                // The server must offer TLS, or the connection fails.
                cfc.setSecurityMode(ConnectionConfiguration.SecurityMode.required);
                cfc.setSendPresence(false);
                cfc.setDebuggerEnabled(true);

                // a connection left unauthenticated is closed before its replacement
                close();
                connection = new XMPPTCPConnection(cfc);
                connection.addConnectionListener(connectionStateListener);
                // If connect throws, the catch branches null the field, and the old connection has
                // already been closed.
                connection.connect();
                connected = true;
            }

        } catch (XMPPException xe) {
            xe.printStackTrace();
            connected = false;
            connection = null;
        } catch (SmackException e) {
            e.printStackTrace();
            connected = false;
            connection = null;
        } catch (IOException e) {
            e.printStackTrace();
            connected = false;
            connection = null;
        }
        return connected;
    }

    /**
     * Rebuilds the joined-room list from the groups that IMGroupChatManager holds for this
     * account.
     */
    public void joinMuc() {
        LogUtil.i(TAG, "joinMuc");

        // Without a connection, nothing changes and the current room list is kept.
        if (connection != null) {
            if (!AppData.hasWebapp("groupchat")) {
                LogUtil.i(TAG, "joinMuc has no groupchat");

                // if connected, leave all muc first
                if (connection.isConnected()) {
                    // Rooms are left only while connected, but the list is cleared either way.
                    for (MultiUserChat muc : multiUserChats) {
                        if (muc.isJoined()) {
                            try {
                                muc.leave();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                multiUserChats.clear();
            } else {

                // leave all muc
                for (MultiUserChat muc : multiUserChats) {
                    if (muc.isJoined()) {
                        try {
                            muc.leave();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                multiUserChats.clear();

                // join
                UserEntity user = Account.getUser();
                String appid = AppData.getApp().id;
                // Same account format as init; joining uses it as the room nickname.
                String account = appid + "|" + user.username.replace("@", "[at]");

                List<IMGroupChatEntity> chatGroup = IMGroupChatManager.getInstance(context).getChatGroup();

                for (IMGroupChatEntity group : chatGroup) {
                    // Only groups whose status equals "applied" are joined.
                    if (group.status.equals("applied")) {
                        // Room address is roomName@conference. followed by SERVER_HOST.
                        MultiUserChat muc = new MultiUserChat(connection, group.roomName + "@conference." + SERVER_HOST);
                        try {
                            muc.join(account);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // A room is kept even when joining fails; close and the next joinMuc call
                        // check isJoined before leaving.
                        multiUserChats.add(muc);
                    }
                }
            }

        }
    }

    /**
     * Returns true once login and the presence packet succeed; failures while joining rooms do not
     * change the result.
     */
    public boolean login(String account, String password) {
        boolean logined = false;
        try {
            if ((getConnWithCreate()) != null) {
                // getConnWithCreate has just opened a connection if none existed.
                getConnection().login(account, password);

                Presence presence = new Presence(Presence.Type.available);
                getConnection().sendPacket(presence);
                logined = true;

                // join multi user chat
                joinMuc();
            }
        } catch (XMPPException xe) {
            xe.printStackTrace();
        } catch (SaslException e) {
            e.printStackTrace();
        } catch (SmackException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return logined;
    }

    /**
     * Returns true only when the server creates the account; an error reply, timeout or lost
     * connection is caught and gives false.
     */
    public boolean regist(String name, String pwd) {
        boolean created = false;
        if ((getConnWithCreate()) != null) {
            AccountManager accountManager = AccountManager
                    .getInstance(getConnection());
            try {
                accountManager.createAccount(name, pwd);
                created = true;
            } catch (SmackException.NoResponseException e) {
                e.printStackTrace();
            } catch (XMPPException.XMPPErrorException e) {
                e.printStackTrace();
            } catch (SmackException.NotConnectedException e) {
                e.printStackTrace();
            }
        }
        return created;
    }

    /**
     * Synchronized like init, so closing cannot interleave with init's connect-and-login sequence.
     */
    public synchronized void close() {
        if (connection != null) {
            if (connection.isConnected()) {
                try {
                    // A NotConnectedException from leave skips the remaining leaves, the clear and
                    // the disconnect, but the field is still nulled below.
                    for (MultiUserChat muc : multiUserChats) {
                        if (muc.isJoined()) {
                            muc.leave();
                        }
                    }
                    multiUserChats.clear();

                    connection.disconnect();
                } catch (SmackException.NotConnectedException e) {
                    e.printStackTrace();
                }

            }
            // The field is cleared even when the connection was already down, so the next
            // openConnection builds a fresh one.
            connection = null;
        }

    }

    // logs connection events and broadcasts state changes
    private class ConnectionStateListener implements ConnectionListener {

        @Override
        public void authenticated(XMPPConnection arg0) {
            LogUtil.i(TAG, "authenticated");
        }

        /**
         * Each successful connect tells listeners the state is CHAT_CONN_STATE_CONNECTED.
         */
        @Override
        public void connected(XMPPConnection arg0) {
            LogUtil.i(TAG, "connected");
            sendBroadCast(MsgChatManager.CHAT_CONN_STATE_CONNECTED);
        }

        @Override
        public void connectionClosed() {
            LogUtil.i(TAG, "connectionClosed");
        }

        /**
         * An error close sends CHAT_CONN_STATE_DISCONNECTED_ON_ERROR; with reconnection off, a
         * later openConnection call has to rebuild the connection.
         */
        @Override
        public void connectionClosedOnError(Exception e) {
            LogUtil.i(TAG, "connectionClosedOnError:" + "\n"
                    + e.getMessage());
            sendBroadCast(MsgChatManager.CHAT_CONN_STATE_DISCONNECTED_ON_ERROR);

            // a conflict (same account signed in elsewhere) is not handled
            "stream:error (conflict)".equals(e.getMessage());
        }

        @Override
        public void reconnectingIn(int seconds) {
            LogUtil.i(TAG, "reconnectingIn:" + seconds);
        }

        @Override
        public void reconnectionFailed(Exception e) {
            LogUtil.i(TAG, "reconnectionFailed:" + "\n" + e.getMessage());
        }

        @Override
        public void reconnectionSuccessful() {
            LogUtil.i(TAG, "reconnectionSuccessful");
        }

        /**
         * Unlike the outer message broadcast, this sends only a state code under
         * CHAT_CONN_STATE_CHANGE.
         */
        private void sendBroadCast(int state) {
            // State codes of zero or below are dropped and never broadcast.
            if (state > 0) {
                Intent intent = new Intent("CHAT_CONN_STATE_CHANGE");
                intent.putExtra("state", state);
                localBroadcastManager.sendBroadcast(intent);
            }
        }
    }
}
