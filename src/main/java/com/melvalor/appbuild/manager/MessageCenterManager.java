/*
 * Polls a message server on a fixed timer, stores new messages in a local per-user SQLite table,
 * and signals their arrival with a local broadcast and a single system notification. It also
 * offers mark-read, delete and post operations. startPolling's timer task calls refreshMessage,
 * which builds a time window from the user's last saved refresh time, gets parsed entities from
 * fetchMessage, then records the new refresh time and hands the list to saveData. Only the timer
 * state lives on the singleton instance; refresh, database and post methods are static and can be
 * called without starting polling.
 */
package com.melvalor.appbuild.manager;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.melvalor.appbuild.R;
import com.melvalor.appbuild.activity.MessageCenterActivity;
import com.melvalor.appbuild.core.APIHttp;
import com.melvalor.appbuild.core.DBHelper;
import com.melvalor.appbuild.core.MsgApplication;
import com.melvalor.appbuild.core.ResultData;
import com.melvalor.appbuild.core.ResultManager;
import com.melvalor.appbuild.model.MessageEntity;
import com.melvalor.appbuild.utils.CommonUtil;
import com.melvalor.appbuild.utils.LogUtil;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;

public class MessageCenterManager {
	private static final String TAG = "MessageCenterManager";
	/**
	 * Poll interval in milliseconds: 5 * 60 * 1000 = 300000, i.e. five minutes.
	 */
	public static long MESSAGE_TIME_PERIOD = 5 * 60 * 1000;
	/**
	 * Fixed id, so each new notification replaces the previous one instead of stacking.
	 */
	private static final int MESSAGE_CENTER_NOTIFY_ID = 0x02;
	private static final String SP_MSG_CENTER = "msg_center_data";
	private static final String SP_LAST_TIME_REFRESH_KEY = "last_time_refresh_key";
	private static final String SP_MSG_CENTER_JSON_KEY = "msg_center_json_key";
	private Timer timer = null;
	private TimerTask timerTask = null;
	private boolean isRunning = false;

	public static MessageCenterManager getInstance() {
		return SingletonLoader.mInstance;
	}

	private MessageCenterManager() {

	}

	/**
	 * Holder class: the JVM creates the instance lazily and thread-safely on the first getInstance
	 * call.
	 */
	private static class SingletonLoader {
		private final static MessageCenterManager mInstance = new MessageCenterManager();
	}

	public boolean isRunning() {
		return isRunning;
	}

	/**
	 * Does nothing if already running, so repeated calls never schedule the task twice.
	 */
	public void startPolling() {
		if (!isRunning) {
			isRunning = true;
			if (timer == null)
				timer = new Timer();
			if (timerTask == null)
				timerTask = new TimerTask() {
					@Override
					public void run() {
						ResultData result = refreshMessage();
						if(ResultManager.isOk(result))
							showNotification((List<MessageEntity>)result.getData());
					}
				};
			// Zero delay makes the first refresh run at once, then every MESSAGE_TIME_PERIOD.
			timer.schedule(timerTask, 0, MESSAGE_TIME_PERIOD);
		}
	}

	/**
	 * Both objects are nulled because a cancelled Timer or TimerTask cannot be scheduled again;
	 * the next startPolling builds fresh ones.
	 */
	public void stopPolling() {
		if (isRunning) {
			isRunning = false;
			if (timerTask != null) {
				timerTask.cancel();
				timerTask = null;
			}
			if (timer != null) {
				timer.cancel();
				timer = null;
			}
		}
	}
	
	private static void sendBroadCast() {
		Intent intent = new Intent("message_center_receive_msg");
		LocalBroadcastManager.getInstance(MsgApplication.getInstance()).sendBroadcast(intent);		
	}
	
	/**
	 * Empty or null lists show nothing; otherwise the text is the unread template formatted with
	 * the message count.
	 */
	private void showNotification(List<MessageEntity> result) {
		if(result != null && result.size()>0) {
			String title = String.format(MsgApplication.getInstance().getString(R.string.str_you_have_unread_msg), result.size());
			NotificationCompat.Builder builder = new NotificationCompat.Builder(MsgApplication.getInstance());
			builder.setTicker(title);
			builder.setContentTitle(MsgApplication.getInstance().getString(R.string.str_message_center));
			builder.setContentText(title);
			builder.setSmallIcon(R.drawable.ic_launcher);
			builder.setAutoCancel(true);
			Intent detailIntent = new Intent(MsgApplication.getInstance(), MessageCenterActivity.class);
			detailIntent.putExtra("from", "push");
			// A random request code gives each PendingIntent its own identity, and
			// FLAG_UPDATE_CURRENT refreshes the extras if one matches.
			PendingIntent intent = PendingIntent.getActivity(
					MsgApplication.getInstance(), UUID.randomUUID().hashCode(),
					detailIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			builder.setContentIntent(intent);
			NotificationManager notificationManager = (NotificationManager) MsgApplication
					.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.notify(MESSAGE_CENTER_NOTIFY_ID, builder.build());
		}
	}

	/**
	 * Refresh message center data from server
	 */
	public static synchronized ResultData refreshMessage() {
		SharedPreferences sharedPreferences = MsgApplication.getInstance()
				.getSharedPreferences(SP_MSG_CENTER, Context.MODE_PRIVATE);
		String username = Account.getUser().username;
		// Last refresh time is stored under the username itself, so each account keeps its own
		// window.
		String lastRefreshTime = sharedPreferences.getString(username, "");
		
		String currentTime = CommonUtil.getTimeFromInternet();
		
		// Falls back to the device clock in the same yyyy-MM-dd HH:mm:ss form when the network
		// time is blank.
		if(CommonUtil.isBlank(currentTime)){
			DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
			currentTime = df.format(new Date());
		}
		
		// First refresh for a user starts at midnight of the current day: the date part before the
		// space plus " 00:00:00".
		if(CommonUtil.isBlank(lastRefreshTime)) {
			lastRefreshTime = currentTime.split(" ")[0] + " 00:00:00";
		}
		LogUtil.i(TAG, "-----------refreshMessage-----------");
		LogUtil.i(TAG, "last_refresh_time:" + lastRefreshTime);
		LogUtil.i(TAG, "current_time:" + currentTime);
		LogUtil.i(TAG, "------------------------------------");
		ResultData result = fetchMessage(lastRefreshTime, currentTime);
		// The new time is saved only on success, so a failed fetch retries the same window next
		// run.
		if(ResultManager.isOk(result)) {
			// Broadcast fires only when at least one message arrived.
			if(((List<MessageEntity>)result.getData()).size()>0)
				sendBroadCast();
			sharedPreferences.edit().putString(username, currentTime).apply();
			saveData((List<MessageEntity>)result.getData());
		}
		return result;
	}

	/**
	 * Fetch message from server
	 * 
	 * @param startTime
	 *            start of the time range
	 * @param endTime
	 *            end of the time range
	 */
	@SuppressWarnings("unchecked")
	private static ResultData fetchMessage(String startTime, String endTime) {
		// The times contain a space, which is encoded as %20 before the request.
		String url = String.format("https://messages.example/iapi/messagecenter/message/%s/?time=%s", startTime,endTime).replace(" ", "%20");
		ResultData result = APIHttp.get(url);
		if(ResultManager.isOk(result)) {
			try {
				// On success the payload is a JSON array string; it is replaced below with a List
				// of MessageEntity, so callers cast getData accordingly.
				JSONArray array = new JSONArray((String)result.getData());
				List<MessageEntity> messageList = new ArrayList<MessageEntity>();
				int len = array.length();
				for(int i=0;i<len;i++) {
					MessageEntity message = MessageEntity.getInstanceFromJson(array.getJSONObject(i));
					messageList.add(message);
				}
				result.setData(messageList);
			} catch (JSONException e) {
				e.printStackTrace();
				// Any parse error turns the whole result into a failure, discarding entries
				// already parsed.
				result = ResultManager.createFailData("数据错误");
			}
			
		}
		return result;
	}

	/**
	 * Only the row matching both the current user and the message id is updated; each call opens
	 * and closes its own helper.
	 */
	public static void readMessage(MessageEntity model) {
		// update DB
		DBHelper dbHelper = new DBHelper(MsgApplication.getInstance());
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		String username = Account.getUser().username;
		String sql = "UPDATE message_center"
				+ " SET isread = 1 WHERE username = ? and id = ?";
		db.execSQL(sql, new Object[] { username, model.id });
		db.close();
		dbHelper.close();
	}

	/**
	 * Removes just the current user's row for this id; rows of other accounts are untouched.
	 */
	public static void deleteMessage(MessageEntity model) {
		// update DB
		DBHelper dbHelper = new DBHelper(MsgApplication.getInstance());
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		String username = Account.getUser().username;
		String sql = "DELETE FROM message_center"
				+ " WHERE username = ? and id = ?";
		db.execSQL(sql, new Object[] { username, model.id });
		db.close();
		dbHelper.close();
	}

	/**
	 * Save messages to the local database
	 */
	private static void saveData(List<MessageEntity> list) {
		if(list != null) {
			// save to local database
			DBHelper dbHelper = new DBHelper(MsgApplication.getInstance());
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			for(MessageEntity entity : list) {
				// INSERT OR IGNORE skips any row that conflicts with an existing one instead of
				// aborting the loop.
				db.execSQL("INSERT  or ignore  INTO message_center"
						+ "('username','id','ctime','isread','json') VALUES (?,?,?,?,?)",
						new Object[] {
								Account.getUser().username,
								entity.id,
								entity.ctime,
								(entity.isRead ? 1 : 0),
								entity.json });
			}

			db.close();
			dbHelper.close();
		}
	}

	/**
	 * Post new message to server
	 * 
	 * @param title
	 * @param content
	 * @return
	 */
	public static ResultData postMessage(String title, String content) {
		String url = "https://messages.example/iapi/messagecenter/message/admin/";
		HashMap<String, String> values = new HashMap<String, String>();
		values.put("title", title);
		values.put("content", content);
		return APIHttp.post(url, values);
	}
}
