/*
 * Daily sign-in screen. onCreate sizes the sign image and shows the signed or unsigned icon, based
 * on a date stored per user in this activity's preferences. The tip appears only while the
 * "signin" point rule is open and active and the user has not signed today. A tap on the image
 * does nothing once the user has signed today. With no active rule, the tap records the date
 * locally. Otherwise it runs SignTask, which posts to the server; on success the task stores the
 * date, shows the points gained and closes the screen.
 */
package com.melvalor.appbuild.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvalor.appbuild.R;
import com.melvalor.appbuild.core.ResultData;
import com.melvalor.appbuild.core.ResultManager;
import com.melvalor.appbuild.manager.Account;
import com.melvalor.appbuild.manager.UserPointManager;
import com.melvalor.appbuild.model.UserPointEntity;
import com.melvalor.appbuild.task.MyLoadingAsyncTask;
import com.melvalor.appbuild.utils.CommonUtil;
import com.melvalor.appbuild.utils.ToastUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class SignActivity extends BaseActivity implements View.OnClickListener {
	private ImageView signImg = null;
	private TextView tip = null;
	/**
	 * Set before SignTask starts and cleared in its onPostExecute, so repeated taps start at most
	 * one request at a time.
	 */
	private boolean isLoading = false;
	/**
	 * Point rule named "signin". If it is null, or openStatus or status is false, signing only
	 * stores today's date locally and makes no server call.
	 */
	private UserPointEntity signPoint = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setSwipeBackEnable(false);
		signPoint = UserPointManager.getUserPointByName("signin");
		setContentView(R.layout.activity_sign);
		signImg = (ImageView) findViewById(R.id.sign);
		tip = (TextView) findViewById(R.id.tip);
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) signImg.getLayoutParams();
		// Makes the image a square one third of the screen width; a 1080 px wide screen gives 360
		// x 360.
		layoutParams.width = layoutParams.height = getResources().getDisplayMetrics().widthPixels / 3;
		signImg.setLayoutParams(layoutParams);
		signImg.setOnClickListener(this);
		findViewById(R.id.close).setOnClickListener(this);
		
		if (onceSignToday()) {
			signImg.setImageResource(R.drawable.ic_signined);
		} else {
			signImg.setImageResource(R.drawable.ic_signin);
		}
		
		// onceSignToday reads the preferences again here, so the tip and the icon above agree on
		// the same stored date.
		if (signPoint != null && signPoint.openStatus && signPoint.status && !onceSignToday()) {
			tip.setVisibility(View.VISIBLE);
		} else {
			tip.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.sign:
			if (onceSignToday()) {
				return ;
			}
			if (signPoint == null || !signPoint.openStatus || !signPoint.status) {
				saveSignedState();
				signImg.setImageResource(R.drawable.ic_signined);
				return ;
			}
			
			if (!isLoading) {
				isLoading = true;
				new SignTask().execute();
			}
			break;
		case R.id.close:
			onBackPressed();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Parses the stored yyyy-MM-dd value and compares year, month and day with the current date in
	 * the default time zone. A missing, blank or unparsable value gives false. The key includes
	 * the username, so each account keeps its own date.
	 */
	private boolean onceSignToday() {
		SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
		String last = sp.getString("last_sign_time_" + Account.getUser().username, "");
		if (!CommonUtil.isBlank(last)) {
			try {
				Date lastTime = dateFormat.parse(last);
				Date curTime = new Date();
				Calendar calLast = Calendar.getInstance();
				calLast.setTime(lastTime);
				Calendar calCur = Calendar.getInstance();
				calCur.setTime(curTime);
				if (calLast.get(Calendar.YEAR) == calCur.get(Calendar.YEAR)
						&& calLast.get(Calendar.MONTH) == calCur.get(Calendar.MONTH)
						&& calLast.get(Calendar.DAY_OF_MONTH) == calCur.get(Calendar.DAY_OF_MONTH)) {
					return true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return false;
	}
	
	private void saveSignedState() {
		SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
		// apply updates the in-memory preferences at once and writes to disk in the background, so
		// a following onceSignToday call already sees today's date.
		sp.edit().putString("last_sign_time_" + Account.getUser().username, dateFormat.format(new Date())).apply();
	}
	
	private class SignTask extends MyLoadingAsyncTask<Object, Void, ResultData> {

		public SignTask() {
			super(SignActivity.this);
		}

		@Override
		protected ResultData doInBackground(Object... params) {
			return UserPointManager.postUserPoint("signin");
		}

		@Override
		protected void onPostExecute(ResultData data) {
			super.onPostExecute(data);
			// Cleared before the result is checked, so a failed request lets the user tap again.
			isLoading = false;
			if (ResultManager.isOk(data)) {
				saveSignedState();
				if (!isFinishing()) {
					// signPoint is non-null here, because the task only starts after the null and
					// status checks in onClick.
					ToastUtils.showShort(getApplicationContext(), String.format(getString(R.string.str_increase_user_point), signPoint.point));
					onBackPressed();
				}
			} else {
				// A failure message containing this fixed text is treated as already signed. The
				// date is stored and the icon switches, but the screen stays open.
				if (data.getMessage().contains("1次赠送次数已用完")) {
					saveSignedState();
					signImg.setImageResource(R.drawable.ic_signined);
				}
			}
		}
	}

}
