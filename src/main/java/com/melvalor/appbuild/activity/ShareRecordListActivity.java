/*
 * Lists the shares recorded for one article, whose id arrives as the "id" extra, and marks each
 * one as read or unread. A long-press deletes a share after confirmation. ShareRecordTask performs
 * both requests, and a successful delete calls doRefresh to reload the list. doRefresh sets
 * isLoading and onPostExecute clears it, so a refresh started while one is loading is skipped.
 */
package com.melvalor.appbuild.activity;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.melvalor.appbuild.R;
import com.melvalor.appbuild.core.APIHttp;
import com.melvalor.appbuild.core.ResultData;
import com.melvalor.appbuild.core.ResultManager;
import com.melvalor.appbuild.manager.DialogManager;
import com.melvalor.appbuild.model.ShareEntity;
import com.melvalor.appbuild.task.MyLoadingAsyncTask;
import com.melvalor.appbuild.utils.CommonUtil;
import com.melvalor.appbuild.utils.ToastUtils;
import com.melvalor.appbuild.utils.ViewUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * 分享记录
 * 
 */
public class ShareRecordListActivity extends BaseToolBarActivity implements
		SwipeRefreshLayout.OnRefreshListener {

	private SwipeRefreshLayout swipeRefreshLayout = null;
	private ListView listView = null;
	private ShareRecordAdapter adapter = null;
	private String id = "";
	private boolean isLoading = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			id = bundle.getString("id");
		}
		// Without an id there is nothing to request, so the activity finishes before setting a
		// layout and the view fields stay null.
		if (CommonUtil.isBlank(id)) {
			finish();
		} else {
			this.setContentView(R.layout.activity_share_record_list);
			swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh);
			ViewUtils.configSwipeRefreshLayout(swipeRefreshLayout);
			swipeRefreshLayout.setOnRefreshListener(this);
			adapter = new ShareRecordAdapter();
			listView = (ListView) findViewById(R.id.list);
			listView.setAdapter(adapter);
			listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
					// The share is captured before the dialog opens, so the confirm callback
					// deletes the share that was pressed.
					final ShareEntity share = (ShareEntity) parent.getAdapter().getItem(position);
					DialogManager.showDialog(ShareRecordListActivity.this, "确认删除分享?", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							new ShareRecordTask(ShareRecordTask.TASK_DELETE_RECORD).execute(share.id);
						}
					}, null, null);
					// Returning true consumes the long press so it is not also handled as a normal
					// click.
					return true;
				}
			});
			swipeRefreshLayout.post(new Runnable() {
				@Override
				public void run() {
					doRefresh();
				}
			});
		}
	}

	@Override
	public void onRefresh() {
		doRefresh();
	}

	private void doRefresh() {
		if (!isLoading) {
			isLoading = true;
			if (!swipeRefreshLayout.isRefreshing()) {
				swipeRefreshLayout.setRefreshing(true);
			}
			// Pulling is disabled while the request runs; onPostExecute re-enables it for both
			// success and failure.
			swipeRefreshLayout.setEnabled(false);
			// Refresh runs without a loading dialog because the swipe spinner already shows
			// progress.
			new ShareRecordTask(ShareRecordTask.TASK_REFRESH).setShowLoadingDialog(false).execute(id);
		}
	}

	private class ShareRecordAdapter extends BaseAdapter {

		private List<ShareEntity> datas = new ArrayList<>();

		/**
		 * A null list leaves the current rows unchanged; otherwise the rows are replaced by a copy
		 * and the list is redrawn.
		 */
		public void setDatas(List<ShareEntity> datas) {
			if (datas != null) {
				this.datas.clear();
				this.datas.addAll(datas);
				notifyDataSetChanged();
			}
		}

		@Override
		public int getCount() {
			return datas.size();
		}

		@Override
		public Object getItem(int position) {
			return datas.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every id is 0, so items are identified by position, as the long-click handler does.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are reused, and every shown field is set below, so a recycled row carries no
			// values from its earlier item.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(
						R.layout.row_share_record_item, parent, false);
			}
			ShareEntity share = (ShareEntity) getItem(position);
			TextView name = (TextView) convertView.findViewById(R.id.name);
			TextView number = (TextView) convertView.findViewById(R.id.number);
			TextView status = (TextView) convertView.findViewById(R.id.status);
			name.setText(share.master.username);
			number.setText(share.master.lastname);
			// A blank read time marks the recipient as not having read the share.
			if (CommonUtil.isBlank(share.getReadTime())) {
				status.setText("未读");
				status.setTextColor(Color.RED);
			} else {
				status.setText("已读");
				status.setTextColor(Color.BLACK);
			}
			return convertView;
		}

	}

	private class ShareRecordTask extends
			MyLoadingAsyncTask<Object, Void, ResultData> {

		public static final int TASK_REFRESH = 1;
		public static final int TASK_DELETE_RECORD = 2;

		private int task = -1;

		public ShareRecordTask(int task) {
			super(ShareRecordListActivity.this);
			this.task = task;
		}

		@Override
		protected ResultData doInBackground(Object... params) {
			ResultData data = null;
			switch (task) {
			case TASK_REFRESH:
				data = refreshRecord((String) params[0]);
				break;
			case TASK_DELETE_RECORD:
				data = deleteRecord((String) params[0]);
				break;
			}
			return data;
		}

		@Override
		protected void onPostExecute(ResultData data) {
			super.onPostExecute(data);
			isLoading = false;
			if (!ShareRecordListActivity.this.isFinishing()) {
				if (ResultManager.isOk(data)) {
					switch (task) {
					case TASK_REFRESH:
						swipeRefreshLayout.setRefreshing(false);
						swipeRefreshLayout.setEnabled(true);
						adapter.setDatas((List<ShareEntity>) data.getData());
						break;
					case TASK_DELETE_RECORD:
						// After a delete the list is reloaded from the server, rather than the row
						// being removed locally.
						doRefresh();
						break;
					}
				} else {
					// Only a refresh has spinner state to reset, so a failed delete just shows the
					// toast.
					switch (task) {
						case TASK_REFRESH:
							swipeRefreshLayout.setRefreshing(false);
							swipeRefreshLayout.setEnabled(true);
							break;
					}
					ToastUtils.showShort(getApplicationContext(), R.string.status_net_work_error);
				}
			}
		}

		private ResultData refreshRecord(String id) {
			String url = String.format("https://api.example/iapi/article/%s/share/", id);
			ResultData data = APIHttp.get(url);
			if (ResultManager.isOk(data)) {
				try {
					// This response is a bare JSON array, unlike the share list's object. Any
					// parse error is turned into a failure result.
					JSONArray array = new JSONArray((String) data.getData());
					int size = array.length();
					List<ShareEntity> records = new ArrayList<>();
					for (int i = 0; i < size; i++) {
						ShareEntity share = ShareEntity.getInstanceFromJson(array
								.optJSONObject(i));
						records.add(share);
					}
					data.setData(records);
				} catch (Exception e) {
					e.printStackTrace();
					data = ResultManager.createFailData("数据错误");
				}
			}
			return data;
		}

		private ResultData deleteRecord(String id) {
			// The deleted record is addressed by the share id captured at the long-press.
			String url = String.format("https://api.example/iapi/article/share/%s/", id);
			return APIHttp.delete(url);
		}
	}
}
