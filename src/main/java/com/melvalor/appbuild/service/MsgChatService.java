/*
 * Keeps a Smack XMPP chat connection wired to MsgChatManager. Creation runs InitChatTask in the
 * background to initialise the manager; on success it registers one listener for chat messages and
 * one for groupchat messages. Each incoming message with a non-blank body is wrapped as an unread
 * ChatMessage and passed to onRevMsg, except group messages the current user sent or that
 * chat_history already holds. onStartCommand re-initialises when the connection exists but is
 * disconnected and no init is pending, and a failed init stops the service.
 */
package com.melvalor.appbuild.service;

import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.IBinder;

import com.melvalor.appbuild.core.DBHelper;
import com.melvalor.appbuild.manager.Account;
import com.melvalor.appbuild.manager.MsgChatManager;
import com.melvalor.appbuild.model.ChatMessage;
import com.melvalor.appbuild.model.UserEntity;
import com.melvalor.appbuild.utils.CommonUtil;
import com.melvalor.appbuild.utils.LogUtil;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;

/**
 * 聊天对话框更新服务
 */
public class MsgChatService extends Service {
	
	private static final String TAG = "MsgChatService";
	/**
	 * Set in onPreExecute and cleared in onPostExecute, both on the main thread, so onStartCommand
	 * won't queue a second InitChatTask while one is pending. Being static, it is shared across
	 * service instances.
	 */
	private static boolean isIniting = false;            //是否正在初始化消息连接

    //消息监听器
	private ChatPacketListener chatPacketListener = new ChatPacketListener();
	/**
	 * Separate instances are used for the chat and groupchat filters, but both process packets the
	 * same way.
	 */
	private ChatPacketListener groupChatPacketListener = new ChatPacketListener();

    /**
     * 消息监听器
     */
	private class ChatPacketListener implements PacketListener{

        /**
         * 处理消息包
         * @param packet Packet
         */
		@Override
		public void processPacket(Packet packet) throws SmackException.NotConnectedException {
			// The cast needs no type check because the MessageTypeFilter registered in
			// onPostExecute passes only Message packets.
			Message msg = (Message)packet;
			if (msg != null && !CommonUtil.isBlank(msg.getBody())){
				ChatMessage cm = new ChatMessage();
				cm.setMsg(msg);
				cm.setMsgState("unread");
                //如果是系统群消息，并且是自己发出的则不回调接口；或者已经保存过了的也不回调接口
				if (!cm.getType().equals(Message.Type.groupchat.toString())
						|| (!isSendFromSelf(msg.getFrom()) && !isHasSaved(cm))) {
                    LogUtil.i(TAG, "message:" + msg.getBody());
					/******回调接口*******/
                    MsgChatManager.getInstance(getApplicationContext()).onRevMsg(cm);
				}
 			}
		}

        /**
         * 判断消息是不是自己发出的
         * @param from 消息来源用户帐号
         * @return 是否自己
         */
        private boolean isSendFromSelf(String from){
            String sendFrom;
            try {
                UserEntity user = Account.getUser();
                String userName = user.username;
                // Drops everything up to the first "|" (nothing, when there is none, since indexOf
                // gives -1), strips "@" plus SERVER_HOST and "/Smack", then turns "[at]" into "@".
                // For example, with SERVER_HOST "h", "grp|bob[at]ex@h/Smack" becomes "bob@ex".
                sendFrom = from.substring(from.indexOf("|")+1, from.length())
                        .replace("@" + MsgChatManager.SERVER_HOST,"").replace("/Smack","")
                        .replace("[at]","@");
                return sendFrom.equals(userName);
            } catch (Exception e) {
                // Any exception, such as the NullPointerException a null from causes, makes the
                // message count as not self-sent.
                e.printStackTrace();
            }

            return false;
        }

        /**
         * 判断消息是否已经保存
         * @param cm ChatMessage
         * @return 是否已经保存
         */
        private boolean isHasSaved(ChatMessage cm){
            UserEntity user = Account.getUser();
            DBHelper dbHelper  = new DBHelper(getApplicationContext());
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            // Matches on user, type, usage type, content and time, with sender and recipient
            // accepted in either order. A copy stored with the direction reversed therefore also
            // counts as saved.
            Cursor cur = db.rawQuery("SELECT * FROM chat_history WHERE username=? AND msg_type=? AND msg_usage_type=?"
                    + " AND msg_content=? AND msg_time=? AND ((msg_from=? AND msg_to=?) OR (msg_from=? AND msg_to=?))",
                    new String[]{String.valueOf(user.username), String.valueOf(cm.getType()),
                            String.valueOf(cm.getUsageType()), cm.getContent(), String.valueOf(cm.getTime()),
                            String.valueOf(cm.getFrom()), String.valueOf(cm.getTo()),
                            String.valueOf(cm.getTo()), String.valueOf(cm.getFrom())});

            boolean isHasSaved = false;
            // Only existence matters, so checking for a first row is enough.
            if(cur.moveToNext()){
                isHasSaved = true;
            }
            cur.close();
            // A new DBHelper is opened and closed for every message checked.
            db.close();

            return isHasSaved;
        }
	}

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public void onCreate() {
    	LogUtil.i(TAG,"onCreate()");
        super.onCreate();
        // Initialisation starts on creation. MsgChatManager.init runs in doInBackground, off the
        // main thread.
        new InitChatTask().execute();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	LogUtil.i(TAG,"onStartCommand()");
    	XMPPConnection connection = MsgChatManager.getInstance(getApplicationContext()).getConnection();
    	// A null connection skips re-init here. Only an existing but disconnected connection
    	// triggers a new InitChatTask.
    	if (!isIniting && connection != null && !connection.isConnected()) {
			LogUtil.i(TAG,"conn is not connected");
			new InitChatTask().execute();
		}
        return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    public void onDestroy() {
    	LogUtil.i(TAG,"onDestroy()");
        super.onDestroy();
    }

    /**
     * 初始化消息连接任务
     */
    private class InitChatTask extends AsyncTask<Void, Void, Boolean> {

        protected void onPreExecute() {
            isIniting = true;
        }

        protected Boolean doInBackground(Void... v) {
            MsgChatManager msgChatManager = MsgChatManager.getInstance(getApplicationContext());
            return msgChatManager.init();
        }

        /**
         * 初始化完回调函数
         * @param result 是否成功
         */
        protected void onPostExecute(Boolean result) {
            isIniting = false;
            if (result){
                XMPPConnection connection = MsgChatManager.getInstance(getApplicationContext()).getConnection();
                if (connection != null) {
                    // Each MessageTypeFilter passes only its own message type, so chat and
                    // groupchat messages reach separate listeners.
                    connection.addPacketListener(chatPacketListener, new MessageTypeFilter(Message.Type.chat));
                    connection.addPacketListener(groupChatPacketListener, new MessageTypeFilter(Message.Type.groupchat));

                } else {
                    // If init succeeded but no connection exists, or if init failed, the service
                    // ends. MainService's onDestroy also stops it.
                    MsgChatService.this.stopSelf();
                }
            } else {
                MsgChatService.this.stopSelf();
            }
        }
    }

}
