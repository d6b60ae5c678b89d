/*
 * Gives every screen three shared behaviours. It closes itself when a local broadcast with
 * ACTION_FINISH arrives, it treats a long rightward fling as the back key, and it stamps
 * ActiveManager.LAST_ACTIVE_TIME on each user interaction. The receiver is registered in onCreate
 * and unregistered in onDestroy, so one broadcast closes every instance that is alive at that
 * moment. The gesture detector is built in onCreate and is fed each touch in dispatchTouchEvent
 * before normal dispatch.
 */
package com.melvalor.appbuild.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.melvalor.appbuild.manager.ActiveManager;

/**
 * 所有界面的基类：收到 base_intent_action_finish 广播时关闭，右滑返回，记录用户的活跃时间。
 */
public class BaseActivity extends AppCompatActivity {

	public static final String ACTION_FINISH = "base_intent_action_finish";

	private boolean swipeBackEnable = true;
	private GestureDetector swipeBackDetector;
	private final BroadcastReceiver finishReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The receiver goes through the app-local broadcast manager, so only broadcasts sent
		// inside this app can close the screen.
		LocalBroadcastManager.getInstance(this).registerReceiver(finishReceiver, new IntentFilter(ACTION_FINISH));
		swipeBackDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// e1 can be null when the detector never saw the down event. Example on a
				// 1080px-wide screen: widthPixels / 3 is 360, so the finger must move more than
				// 360px to the right. Vertical drift must also stay under half the horizontal
				// travel: 400px right with 150px drift passes (150 < 200), while 250px drift
				// fails.
				if (swipeBackEnable && e1 != null && e2.getX() - e1.getX() > getResources().getDisplayMetrics().widthPixels / 3
						&& Math.abs(e2.getY() - e1.getY()) < Math.abs(e2.getX() - e1.getX()) / 2) {
					onBackPressed();
					return true;
				}
				return false;
			}
		});
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(finishReceiver);
		super.onDestroy();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// When the fling handler returns true, super is skipped and the views never receive that
		// event; otherwise the event is dispatched as usual.
		return swipeBackDetector.onTouchEvent(ev) || super.dispatchTouchEvent(ev);
	}

	@Override
	public void onUserInteraction() {
		super.onUserInteraction();
		// This is a static field, so the last interaction on any screen overwrites the value for
		// the whole app.
		ActiveManager.LAST_ACTIVE_TIME = System.currentTimeMillis();
	}

	/**
	 * 是否允许右滑返回。
	 */
	public void setSwipeBackEnable(boolean enable) {
		this.swipeBackEnable = enable;
	}

	public void openActivity(Class<?> cls) {
		openActivity(cls, null);
	}

	public void openActivity(Class<?> cls, Bundle bundle) {
		Intent intent = new Intent(this, cls);
		if (bundle != null) {
			intent.putExtras(bundle);
		}
		startActivity(intent);
	}
}
