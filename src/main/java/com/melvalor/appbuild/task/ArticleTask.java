/*
 * Runs a like or collect request for an article in the background behind the loading dialog, then
 * shows a toast with the outcome. The task code given to the constructor chooses both the
 * ArticleData call and the success message.
 */
package com.melvalor.appbuild.task;

import android.app.Activity;

import com.melvalor.appbuild.R;
import com.melvalor.appbuild.core.ResultData;
import com.melvalor.appbuild.core.ResultManager;
import com.melvalor.appbuild.manager.ArticleData;
import com.melvalor.appbuild.utils.ToastUtils;

/**
 * 文章操作任务。喜欢：execute(文章id)；收藏：execute(文章id, 文章标题)。
 */
public class ArticleTask extends MyLoadingAsyncTask<String, Void, ResultData> {

	public static final int TASK_LIKE = 100;
	public static final int TASK_COLLECT = 200;

	private int task = -1;

	public ArticleTask(Activity act, int task) {
		super(act);
		this.task = task;
	}

	@Override
	protected ResultData doInBackground(String... params) {
		// An unknown task code leaves data null, which onPostExecute reports as a network error.
		ResultData data = null;
		switch (task) {
			case TASK_LIKE:
				data = ArticleData.likeArticle(params[0]);
				break;
			case TASK_COLLECT:
				// Needs two params, the id first and then the title.
				data = ArticleData.collectArticle(params[0], params[1]);
				break;
		}
		return data;
	}

	@Override
	protected void onPostExecute(ResultData data) {
		// Calls super first so the loading dialog is dismissed before any toast appears.
		super.onPostExecute(data);
		if (getAct().isFinishing()) {
			return;
		}
		if (ResultManager.isOk(data)) {
			switch (task) {
				case TASK_LIKE:
					ToastUtils.showShort(getAct(), R.string.str_like_success);
					break;
				case TASK_COLLECT:
					ToastUtils.showShort(getAct(), R.string.str_collect_success);
					break;
			}
		} else if (data != null && data.getHttpCode() > 0) {
			// 服务器的回答，如“已经喜欢过了”
			ToastUtils.showShort(getAct(), data.getMessage());
		} else {
			// A null result or an HTTP code of 0 or less means no server answer arrived.
			ToastUtils.showShort(getAct(), R.string.status_net_work_error);
		}
	}
}
