/*
 * Keeps the message-center polling period matched to the current user. A singleton timer wakes
 * every five minutes and sets MessageCenterManager.MESSAGE_TIME_PERIOD: one hour for temp users
 * and for users inactive for three hours since LAST_ACTIVE_TIME, 30 seconds otherwise. Polling is
 * restarted only when the period changes or polling is stopped. Between start and stop, a local
 * receiver for "user_login_success" applies the period right away without waiting for the next
 * tick.
 */
package com.melvalor.appbuild.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.melvalor.appbuild.core.MsgApplication;
import com.melvalor.appbuild.utils.LogUtil;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 用户状态定时判断管理器
 * <br>
 * 对活跃用户和非活跃用户的心跳包发送做不同的处理
 * <br>
 * 对临时用户是1个小时发1次心跳包
 * <br>
 * 对注册用户3小时未活跃则1个小时发1次心跳包，活跃用户30秒发1次心跳包
 */
public class ActiveManager {
	/**
	 * 全局最近活跃时间
	 */
	public static long LAST_ACTIVE_TIME = 0;
	
	/**
	 * 检查时间间隔
	 */
	private static final int ACTIVE_TIMEER_PERIOD = 1000*60*5;
	
	/**
	 * Null until start and reset to null by stop, so a later start builds a new Timer; a cancelled
	 * java.util.Timer cannot schedule again.
	 */
	private Timer timer = null;
	private TimerTask timerTask = null;
	private boolean isRunning = false;
	private ActiveReceiver activeReceiver = null;
	//30秒
	private static final int THIRTY_SEC = 1000*30;
	//1小时
	private static final int ONE_HOUR = 1000*60*60;
	
	/**
	 * 获取类实例。
	 * @return 类实例。
	 */
	public static ActiveManager getInstance(){
		// Holder-class idiom: the JVM creates the instance on first access, with thread-safe class
		// initialisation.
		return SingletonLoader.mInstance;
	}
	
	private static class SingletonLoader {
		private static final ActiveManager mInstance = new ActiveManager();
	}
	
	private ActiveManager() {
		// A single receiver is reused, so stop can unregister the same object that start
		// registered.
		activeReceiver = new ActiveReceiver();
	}
	
	public void start() {
		// Guards against scheduling the task or registering the receiver twice.
		if(!this.isRunning) {
			this.isRunning = true;
			if(this.timer == null) {
				this.timer = new Timer();
			}
			if(this.timerTask == null) {
				this.timerTask = new TimerTask() {
					
					@Override
					public void run() {
						if(Account.isTempUser()) {
							//临时用户1小时发1次心跳包
							LogUtil.i("active", "temp user");
							if(MessageCenterManager.getInstance().isRunning()) {
								LogUtil.i("active", "message center is running on " + MessageCenterManager.MESSAGE_TIME_PERIOD);
								// Polling is restarted only when the period actually changes, so
								// it is not reset on every five-minute tick.
								if(MessageCenterManager.MESSAGE_TIME_PERIOD != ONE_HOUR) {
									MessageCenterManager.MESSAGE_TIME_PERIOD = ONE_HOUR;
									LogUtil.i("active", "change to " + MessageCenterManager.MESSAGE_TIME_PERIOD);
									MessageCenterManager.getInstance().stopPolling();
									MessageCenterManager.getInstance().startPolling();
								}
							} else {
								LogUtil.i("active", "message center is NOT running");
								MessageCenterManager.MESSAGE_TIME_PERIOD = ONE_HOUR;
								MessageCenterManager.getInstance().startPolling();
							}
						} else {
							LogUtil.i("active", "normal user");
							// With no recorded activity, now counts as the last active time, so a
							// normal user starts in the 30-second mode.
							if(ActiveManager.LAST_ACTIVE_TIME == 0) {
								ActiveManager.LAST_ACTIVE_TIME = new Date().getTime();
							}
							LogUtil.i("active", "last active time " + ActiveManager.LAST_ACTIVE_TIME);
							//3个小时未活跃则看作非活跃用户
							long diff = new Date().getTime() - ActiveManager.LAST_ACTIVE_TIME;
							LogUtil.i("active", "diff " + diff/1000);
							// Integer division counts whole hours: 2h59m gives 2 (active) and
							// 3h00m gives 3 (inactive).
							if(diff/ONE_HOUR >= 3) {
								//非活跃用户
								LogUtil.i("active", "NOT active");
								if(MessageCenterManager.getInstance().isRunning()) {
									LogUtil.i("active", "message center is running on " + MessageCenterManager.MESSAGE_TIME_PERIOD);
									if(MessageCenterManager.MESSAGE_TIME_PERIOD != ONE_HOUR) {
										MessageCenterManager.MESSAGE_TIME_PERIOD = ONE_HOUR;
										LogUtil.i("active", "change to " + MessageCenterManager.MESSAGE_TIME_PERIOD);
										MessageCenterManager.getInstance().stopPolling();
										MessageCenterManager.getInstance().startPolling();
									}
								} else {
									LogUtil.i("active", "message center is NOT running");
									MessageCenterManager.MESSAGE_TIME_PERIOD = ONE_HOUR;
									MessageCenterManager.getInstance().startPolling();
								}
							} else {
								//活跃用户
								LogUtil.i("active", "active");
								if(MessageCenterManager.getInstance().isRunning()) {
									LogUtil.i("active", "message center is running on " + MessageCenterManager.MESSAGE_TIME_PERIOD);
									if(MessageCenterManager.MESSAGE_TIME_PERIOD != THIRTY_SEC) {
										MessageCenterManager.MESSAGE_TIME_PERIOD = THIRTY_SEC;
										LogUtil.i("active", "change to " + MessageCenterManager.MESSAGE_TIME_PERIOD);
										MessageCenterManager.getInstance().stopPolling();
										MessageCenterManager.getInstance().startPolling();
									}
								} else {
									LogUtil.i("active", "message center is NOT running");
									MessageCenterManager.MESSAGE_TIME_PERIOD = THIRTY_SEC;
									MessageCenterManager.getInstance().startPolling();
								}
							}
						}
					}
				};
			}
			
			// First run after 1 ms, then every 300000 ms (five minutes).
			this.timer.schedule(timerTask, 1, ACTIVE_TIMEER_PERIOD);
			IntentFilter filter = new IntentFilter("user_login_success");
			LocalBroadcastManager.getInstance(MsgApplication.getInstance()).registerReceiver(activeReceiver, filter);
		}
	}
	
	public void stop() {
		if(this.isRunning) {
			this.isRunning = false;
			
			if(this.timerTask != null) {
				// Both are cancelled and nulled so start can rebuild them; the receiver is kept
				// and only unregistered.
				this.timerTask.cancel();
				this.timerTask = null;
			}
			if(this.timer != null) {
				this.timer.cancel();
				this.timer = null;
			}
			if(this.activeReceiver != null) {
				LocalBroadcastManager.getInstance(MsgApplication.getInstance()).unregisterReceiver(activeReceiver);
			}
		}
	}
	
	/**
	 * 用户登录成功通知
	 */
	private class ActiveReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Reads the outer instance's flag. The activity check is skipped here, so a normal
			// user gets 30 seconds on login and polling always restarts.
			if(isRunning) {
				LogUtil.i("LoginSuccessReceiver", "stop and start task");
				if(Account.isTempUser()) {
					MessageCenterManager.MESSAGE_TIME_PERIOD = ONE_HOUR;
				} else {
					MessageCenterManager.MESSAGE_TIME_PERIOD = THIRTY_SEC;
				}
				MessageCenterManager.getInstance().stopPolling();
				MessageCenterManager.getInstance().startPolling();
			} else {
				LogUtil.i("LoginSuccessReceiver", "task not running, do nothing");
			}
		}

	}
}
