/*
 * Base for background tasks that show a modal loading dialog while they run. onPreExecute shows
 * the dialog, and onPostExecute or onCancelled closes it, so subclasses that override these must
 * call super. Cancelling the dialog with back cancels the task.
 */
package com.melvalor.appbuild.task;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.support.v7.app.AppCompatDialog;

import com.melvalor.appbuild.manager.DialogManager;

/**
 * 执行时显示加载对话框的后台任务，对话框被取消时任务也取消。
 */
public abstract class MyLoadingAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

	private final Activity act;
	private boolean showLoadingDialog = true;
	private AppCompatDialog loadingDialog;

	public MyLoadingAsyncTask(Activity act) {
		this.act = act;
	}

	protected Activity getAct() {
		return act;
	}

	/**
	 * Must be called before execute, because onPreExecute reads the flag. It returns this so calls
	 * can be chained.
	 */
	public MyLoadingAsyncTask<Params, Progress, Result> setShowLoadingDialog(boolean show) {
		this.showLoadingDialog = show;
		return this;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if (showLoadingDialog && !act.isFinishing()) {
			loadingDialog = DialogManager.createLoadingDialog(act);
			loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// cancel(true) also interrupts doInBackground. AsyncTask then calls
					// onCancelled instead of onPostExecute.
					cancel(true);
				}
			});
			loadingDialog.show();
		}
	}

	@Override
	protected void onPostExecute(Result result) {
		super.onPostExecute(result);
		dismissDialog();
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
		dismissDialog();
	}

	private void dismissDialog() {
		// loadingDialog stays null when no dialog was shown, and dismissing is skipped for a
		// finishing activity.
		if (loadingDialog != null && loadingDialog.isShowing() && !act.isFinishing()) {
			loadingDialog.dismiss();
		}
	}
}
