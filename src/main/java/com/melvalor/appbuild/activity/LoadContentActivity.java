/*
 * Shows a loading dialog over a see-through window and then opens content, finishing itself
 * afterwards. If the intent carries a serializable "obj", that object goes straight to
 * OpenContentHelper.openContent and the activity finishes. Otherwise a worker thread waits five
 * seconds, fetches a publication by id when the type is TYPE_PUB, and posts the result to
 * mHandler. mHandler runs on the main thread and opens the publication or shows the error message
 * before finishing. onDestroy dismisses the dialog shown in onCreate.
 */
package com.melvalor.appbuild.activity;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatDialog;

import com.melvalor.appbuild.core.APIHttp;
import com.melvalor.appbuild.core.ResultData;
import com.melvalor.appbuild.core.ResultManager;
import com.melvalor.appbuild.manager.DialogManager;
import com.melvalor.appbuild.manager.OpenContentHelper;
import com.melvalor.appbuild.model.ArticleEntity;
import com.melvalor.appbuild.model.PubEntity;
import com.melvalor.appbuild.utils.ToastUtils;

import org.json.JSONObject;

public class LoadContentActivity extends BaseActivity{
	/**
	 * Used both as the worker's task code and as the message's what value that the handler
	 * switches on.
	 */
	private static final int TASK_LOAD_PUB = 0x64;
	private PubEntity pub;
	private ArticleEntity article;
	private AppCompatDialog loadingDialog = null;
	private int type; //数据类型：2 时按 id 加载公共号内容
	private String id;
	private Object obj;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setSwipeBackEnable(false);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		getWindow().getDecorView().setBackgroundColor(Color.parseColor("#90000000"));
		Bundle bundle = getIntent().getExtras();
		if(bundle != null) {
			type = bundle.getInt("type");
			id = bundle.getString("id");
			obj = bundle.getSerializable("obj");
		}
		// A passed object takes precedence; type and id are then not used.
		if(obj != null) {
			if(obj instanceof PubEntity) {
				pub = (PubEntity)obj;
				article = pub.article;
			} else if (obj instanceof ArticleEntity) {
				article = (ArticleEntity)obj;
			}
			OpenContentHelper.openContent(this, obj, null);
			finish();
		} else {
			// Types 0 and 1 leave task at -1. The thread still runs and posts null data, on which the
			// handler closes the screen, as there is nothing to open.
			int task = -1;
			switch (type) {
			case 0:
				break;
			case OpenContentHelper.TYPE_ARTICLE:
				break;
			case OpenContentHelper.TYPE_PUB:
				task = TASK_LOAD_PUB;
				break;
			}
			// id travels as the varargs params, and doLoadPub reads it back as params[0].
			new ContentWorkerThread(task, id).start();
		}
		// Shown on both paths; after finish() onDestroy dismisses it.
		loadingDialog = DialogManager.createLoadingDialog(this);
		loadingDialog.show();
	}
	
	@Override
	protected void onDestroy() {
		// Dismissed before super.onDestroy so the dialog window is not left attached once the
		// activity is gone.
		if(loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
		super.onDestroy();
	}
	
	private class ContentWorkerThread extends Thread {
		private int task = -1;
		private Object[] params = null;
		
		public ContentWorkerThread(int task, Object... params) {
			super();
			this.task = task;
			this.params = params;
		}
		
		@Override
		public void run() {
			try {
				//加载前先等待5秒
				Thread.sleep(5000);
			} catch (Exception e) {
				e.printStackTrace();
			}
			ResultData data = null;
			switch (task) {
			case TASK_LOAD_PUB:
				data = doLoadPub((String)params[0]);
				break;
			}
			Message msg = new Message();
			// what mirrors the task, so a task of -1 reaches the handler's default branch.
			msg.what = task;
			msg.obj = data;
			mHandler.sendMessage(msg);
		}
		
		private ResultData doLoadPub(String id) {
			String url = String.format("https://api.example/iapi/app/publication/%s/", id);
			ResultData data = APIHttp.get(url);
			// On success the raw JSON string in data is replaced by the parsed PubEntity; a
			// publication that fails to parse is a failure.
			if(ResultManager.isOk(data)) {
				try {
					JSONObject dataJsonObject = new JSONObject((String)data.getData());
					PubEntity pub = PubEntity.getInstanceFromJson(dataJsonObject);
					data.setData(pub);
				} catch (Exception e) {
					e.printStackTrace();
					data = ResultManager.createFailData("数据错误");
				}
			}
			return data;
		}
		
	}
	
	/**
	 * Created while the activity is constructed on the main thread, so handleMessage runs on the
	 * main thread's Looper.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case TASK_LOAD_PUB:
				// Nothing is opened if the activity is already finishing.
				if (!isFinishing()) {
					ResultData data = (ResultData) msg.obj;
					if(ResultManager.isOk(data)) {
						pub = (PubEntity) data.getData();
						article = pub.article;
						OpenContentHelper.openPub(LoadContentActivity.this, pub);
						finish();
					} else {
						// Shows the message of the failed result, which is the parse-failure
						// message set in doLoadPub when parsing failed.
						ToastUtils.showShort(getApplicationContext(), data.getMessage());
						finish();
					}
				}
				break;
			default:
				finish();
				break;
			}
		}
	};
	
}
