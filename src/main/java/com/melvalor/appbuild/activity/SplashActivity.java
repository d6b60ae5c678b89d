/*
 * Startup screen that chains background checks before the app starts. With init data present, it
 * first checks the login status, trying auto-login when the server answers 401 or 302. It then
 * runs the update check whatever that outcome was; without init data it runs the update check
 * directly. If the server reports a version higher than the app's "version" metadata, a dialog
 * offers the download link. A forced update closes the app unless the link is opened, while an
 * optional one lets the user continue. Every other path calls startApp, which waits two seconds
 * and then opens the next screen.
 */
package com.melvalor.appbuild.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;

import com.melvalor.appbuild.core.APIHttp;
import com.melvalor.appbuild.core.MsgApplication;
import com.melvalor.appbuild.core.ResultData;
import com.melvalor.appbuild.core.ResultManager;
import com.melvalor.appbuild.manager.Account;
import com.melvalor.appbuild.manager.AppData;
import com.melvalor.appbuild.manager.DialogManager;
import com.melvalor.appbuild.utils.CommonUtil;

import org.json.JSONObject;

public class SplashActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setSwipeBackEnable(false);

		if (AppData.haveInitData()) {
			new SplashTask(SplashTask.TASK_CHECK_LOGIN).execute();
		} else {
			new SplashTask(SplashTask.TASK_CHECK_UPDATE).execute();
		}
	}

	private void startApp() {
		// The 2000 ms delay keeps the splash visible. The runnable checks isFinishing, so it does
		// nothing if the activity is already closing.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				if (!isFinishing()) {
					// Re-read when the delay ends: NewUserHelpActivity when init data exists,
					// otherwise InitDataActivity.
					if (AppData.haveInitData()) {
						Bundle bundle = new Bundle();
						bundle.putString("from", "splash");
						openActivity(NewUserHelpActivity.class, bundle);
					} else {
						openActivity(InitDataActivity.class);
					}
					finish();
				}
			}
		}, 2000L);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is consumed, so the user cannot leave while the checks and the delay run.
		return keyCode == KeyEvent.KEYCODE_BACK ? true : super.onKeyDown(keyCode,
				event);
	}

	private class SplashTask extends AsyncTask<Void, Void, ResultData> {

		public static final int TASK_CHECK_UPDATE = 100;
		public static final int TASK_CHECK_LOGIN = 200;
		/**
		 * -1 matches neither constant, so such a task returns null from doInBackground and
		 * onPostExecute takes no branch.
		 */
		private int task = -1;

		public SplashTask(int task) {
			this.task = task;
		}

		@Override
		protected ResultData doInBackground(Void... params) {
			ResultData data = null;
			switch (task) {
			case TASK_CHECK_UPDATE:
				data = APIHttp
						.get(String
								.format("https://app-service.example/iapi/client/update/channel/?platform=android&version=%s",
										MsgApplication.getInstance().getMetaData("version")));
				break;
			case TASK_CHECK_LOGIN:
				data = checkLoginStatus();
				break;
			default:
				break;
			}

			return data;
		}

		@Override
		protected void onPostExecute(final ResultData data) {
			if (ResultManager.isOk(data)) {
				switch (task) {
				case TASK_CHECK_UPDATE:
					try {
						final JSONObject json = new JSONObject((String) data.getData());
						// optBoolean returns false when "forced" is absent, so a missing flag
						// means an optional update.
						boolean is_forced = json.optBoolean("forced");
						final String url = json.optString("url");
						final String new_v = json.optString("version");
						final String old_v = MsgApplication.getInstance().getMetaData("version");
						// A dialog appears only when CommonUtil.isHigherVersion ranks the server
						// version above the installed one; otherwise the app starts normally.
						if (CommonUtil.isHigherVersion(new_v, old_v)) {
							if (is_forced) {
								DialogManager.showDialog(SplashActivity.this, "检测到新版本 v" + new_v + " 请升级", new DialogInterface.OnClickListener() {
	
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										Intent intent = new Intent(
												Intent.ACTION_VIEW);
										intent.setData(Uri.parse(url));
										startActivity(intent);
										// After handing the link to a viewer, the splash finishes
										// instead of starting the app.
										finish();
									}
								}, new DialogInterface.OnClickListener() {
	
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// In a forced update, declining or cancelling finishes the
										// splash without calling startApp.
										finish();
									}
								}, new DialogInterface.OnCancelListener() {
	
									@Override
									public void onCancel(DialogInterface dialog) {
										finish();
									}
								});
							} else {
								DialogManager.showDialog(SplashActivity.this, "检测到新版本 v" + new_v + " 请升级", new DialogInterface.OnClickListener() {
	
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										Intent intent = new Intent(
												Intent.ACTION_VIEW);
										intent.setData(Uri.parse(url));
										startActivity(intent);
										finish();
									}
								}, new DialogInterface.OnClickListener() {
	
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// In an optional update, declining or cancelling continues
										// into the normal start.
										startApp();
									}
								}, new DialogInterface.OnCancelListener() {
	
									@Override
									public void onCancel(DialogInterface dialog) {
										startApp();
									}
								});
							}
						} else {
							startApp();
						}
					} catch (Exception e) {
						e.printStackTrace();
						// An answer that cannot be read is taken as no update.
						startApp();
					}
					break;
				case TASK_CHECK_LOGIN:
					// The login result is not read; success and failure both go on to the update
					// check.
					new SplashTask(SplashTask.TASK_CHECK_UPDATE).execute();
					break;
				default:
					break;
				}
			} else {
				switch (task) {
				case TASK_CHECK_UPDATE:
					// A failed update check does not block startup.
					startApp();
					break;
				case TASK_CHECK_LOGIN:
					new SplashTask(SplashTask.TASK_CHECK_UPDATE).execute();
					break;
				default:
					break;
				}
			}
		}

		private ResultData checkLoginStatus() {
			ResultData data = APIHttp.get("https://app-service.example/iapi/user/login/");
			// A 401 or 302 answer is taken as an invalid session. The result of Account.autoLogin
			// then replaces the response, and onPostExecute only uses it to continue the chain.
			if (data != null && (data.getHttpCode() == 401 || data.getHttpCode() == 302)) {
				data = Account.autoLogin();
			}
			return data;
		}
	}
}
