/*
 * Shows the signed-in user's stored messages as a list read from the local message_center table,
 * twenty rows at a time, newest ctime first. onCreate starts a LoadDataTask that reads the first
 * page. Pull-to-refresh runs MessageCenterManager.refreshMessage in the background and, on
 * success, reads the first page again. Scrolling to the last fully visible row reads the next
 * page. The isLoading, end and dbIndex fields are shared by the scroll listener, the refresh
 * callback and the tasks, so a second refresh or load-more is ignored while isLoading is set, and
 * paging stops once a page comes back short. The adapter draws each row, turns links into in-app
 * handlers, and handles read, expand and delete taps.
 */
package com.melvalor.appbuild.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvalor.appbuild.R;
import com.melvalor.appbuild.core.DBHelper;
import com.melvalor.appbuild.core.MsgApplication;
import com.melvalor.appbuild.core.ResultData;
import com.melvalor.appbuild.core.ResultManager;
import com.melvalor.appbuild.manager.Account;
import com.melvalor.appbuild.manager.AppData;
import com.melvalor.appbuild.manager.MessageCenterManager;
import com.melvalor.appbuild.manager.OpenContentHelper;
import com.melvalor.appbuild.model.MessageEntity;
import com.melvalor.appbuild.utils.ViewUtils;
import com.melvalor.appbuild.view.EmptyRecyclerView;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageCenterActivity extends BaseToolBarActivity implements
		SwipeRefreshLayout.OnRefreshListener {

	private SwipeRefreshLayout swipeRefreshLayout = null;
	private EmptyRecyclerView recyclerView = null;
	private RecyclerView.LayoutManager layoutManager = null;
	private MessageCenterAdapter messageCenterAdapter = null;
	/**
	 * Set before a refresh or load-more task starts and cleared in onPostExecute, so onRefresh and
	 * onLoadMore return early while one of those is running.
	 */
	private boolean isLoading = false;
	/**
	 * Offset of the next page to read. It advances by 20 after every database read, so the first
	 * load reads rows 0–19 and the next load-more starts at 20. A deleted row takes it back by one.
	 */
	private int dbIndex = 0;
	/**
	 * Becomes true once a database page returns fewer than 20 rows, which stops onLoadMore. Each
	 * first-page load sets it back to false.
	 */
	private boolean end = false;
	private String from = "";	// 来源，推送时为 "push"

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// This is null when the intent has no such extra; onBackPressed compares with
		// "push".equals, so null means ordinary back behaviour.
		from = getIntent().getStringExtra("from");
		
		setContentView(R.layout.activity_message_center);
		swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh);
		swipeRefreshLayout.setOnRefreshListener(this);
		ViewUtils.configSwipeRefreshLayout(swipeRefreshLayout);
		layoutManager = new LinearLayoutManager(getApplicationContext());
		messageCenterAdapter = new MessageCenterAdapter();
		recyclerView = (EmptyRecyclerView) findViewById(R.id.recycler_view);
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.addItemDecoration(new MessageCenterDivider(
				getApplicationContext()));
		recyclerView.setAdapter(messageCenterAdapter);
		recyclerView.setEmptyView(findViewById(R.id.empty_view));
		// Triggers load-more when the last fully visible position is the adapter's last position.
		// With no items both sides are -1, so the call still happens, and only end and isLoading
		// stop extra reads.
		recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);

				try {
					// 获取最后一个完全显示的ItemPosition
					int lastVisibleItem = ((LinearLayoutManager) layoutManager)
							.findLastCompletelyVisibleItemPosition();
					int totalItemCount = layoutManager.getItemCount();

					// 判断是否滚动到底部
					if (lastVisibleItem == (totalItemCount - 1)) {
						onLoadMore();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onScrollStateChanged(RecyclerView recyclerView,
					int newState) {
				super.onScrollStateChanged(recyclerView, newState);
			}
		});

		// The first page comes straight from the database with no network refresh. This task also
		// resets dbIndex and end.
		new LoadDataTask(LoadDataTask.TASK_LOAD_FROM_DB).execute();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		// Storing the new intent keeps getIntent current, and from is reread so that a later
		// launch from a push changes what back does.
		setIntent(intent);
		from = intent.getStringExtra("from");
	}
	
	@Override
	public void onBackPressed() {
		// When opened from a push, back opens MainActivity and finishes this screen instead of
		// taking the default back action.
		if("push".equals(from)){
			openActivity(MainActivity.class);
			finish();
		}else
			super.onBackPressed();
	}
	
	@Override
	public void onRefresh() {
		if (isLoading)
			return;

		isLoading = true;
		// The spinner is turned on only if it is not already showing, which is the case when the
		// pull gesture itself made this call.
		if (!swipeRefreshLayout.isRefreshing())
			swipeRefreshLayout.setRefreshing(true);
		new LoadDataTask(LoadDataTask.TASK_REFRESH).execute();
	}

	private void onLoadMore() {
		if (isLoading || end)
			return;

		isLoading = true;
		new LoadDataTask(LoadDataTask.TASK_LOAD_MORE_FROM_DB).execute();
	}

	/**
	 * Runs one of three jobs chosen by the task code: refresh from the server, read the first
	 * page, or read the next page. doInBackground does the work off the UI thread and
	 * onPostExecute applies the result. A successful refresh starts a new first-page read, so
	 * refreshed data reaches the list only through the database.
	 */
	private class LoadDataTask extends AsyncTask<Object, Void, ResultData> {
		public static final int TASK_REFRESH = 100;
		public static final int TASK_LOAD_FROM_DB = 200;
		public static final int TASK_LOAD_MORE_FROM_DB = 300;

		private int task = -1;

		public LoadDataTask(int task) {
			this.task = task;
		}

		@Override
		protected ResultData doInBackground(Object... params) {
			ResultData data = null;
			switch (task) {
			case TASK_REFRESH:
				data = MessageCenterManager.refreshMessage();
				break;

			case TASK_LOAD_FROM_DB:
				// Resets the offset so a reload after a refresh starts again at row 0. After the
				// read, dbIndex is 20.
				dbIndex = 0;
				end = false;
				data = loadDataFromDB(dbIndex);
				dbIndex += 20;
				break;

			case TASK_LOAD_MORE_FROM_DB:
				data = loadDataFromDB(dbIndex);
				// Advances by a full page even when fewer rows came back; end then blocks any
				// further reads.
				dbIndex += 20;
				break;

			default:
				break;
			}

			return data;
		}

		@Override
		protected void onPostExecute(ResultData data) {
			// Cleared before the finishing check, so the flag is reset even when the views are no
			// longer updated.
			isLoading = false;

			// Skips view updates when the activity is closing, because the task can finish after
			// the user has left.
			if (isFinishing()) {
				return;
			}
			swipeRefreshLayout.setEnabled(true);
			if (swipeRefreshLayout.isRefreshing()) {
				swipeRefreshLayout.setRefreshing(false);
			}
			if (ResultManager.isOk(data)) {
				switch (task) {
				case TASK_REFRESH:
					new LoadDataTask(LoadDataTask.TASK_LOAD_FROM_DB).execute();
					break;

				case TASK_LOAD_FROM_DB:
					// A short page, for example 7 rows, means there is nothing beyond it, so end
					// blocks later load-more calls.
					if (((List<MessageEntity>) data.getData()).size() < 20) {
						end = true;
					}
					messageCenterAdapter
							.setDatas((List<MessageEntity>) data.getData());
					// Lets the list switch to the empty view when the first page has no rows.
					recyclerView.checkIfEmpty();
					break;

				case TASK_LOAD_MORE_FROM_DB:
					if (((List<MessageEntity>) data.getData()).size() < 20) {
						end = true;
					}
					messageCenterAdapter
							.appendDatas((List<MessageEntity>) data.getData());
					break;
				default:
					break;
				}
			} else {
				// A failed result only clears the spinner and isLoading above; no message is shown
				// to the user.
				switch (task) {
				default:
					break;
				}
			}
		}

		/**
		 * Reads up to 20 rows for the current user, starting at the given offset, newest ctime
		 * first. Each row's json column becomes a MessageEntity, and its read flag comes from the
		 * isread column. Rows whose JSON fails to parse are skipped, so a page can hold fewer than
		 * 20 entries even when more rows exist. For index 40 the query ends with LIMIT 40,20,
		 * which returns the 41st to 60th rows.
		 */
		private ResultData loadDataFromDB(int index) {
			DBHelper dbHelper = new DBHelper(MsgApplication.getInstance());
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			String username = Account.getUser().username;
			String sqlStr = "SELECT * FROM message_center"
					+ " WHERE username=?"
					+ " ORDER BY ctime DESC LIMIT " + index + ",20";
			Cursor cur = db.rawQuery(sqlStr,
					new String[] { String.valueOf(username) });
			List<MessageEntity> msgs = new ArrayList<MessageEntity>();
			while (cur.moveToNext()) {
				try {
					JSONObject json = new JSONObject(cur.getString(cur
							.getColumnIndex("json")));
					MessageEntity msg = MessageEntity.getInstanceFromJson(json);
					msg.isRead = cur.getInt(cur.getColumnIndex("isread")) > 0;
					msgs.add(msg);
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}

			// Cursor, database and helper are all closed here because each call opens its own
			// helper.
			cur.close();
			db.close();
			dbHelper.close();

			return ResultManager.createSuccessData(msgs);
		}
	}

	/**
	 * Replaces a URL link in message content with an in-app handler in place of the default
	 * URLSpan action. A pub link opens the public account named by its first path segment. A
	 * webapp link needs at least two segments, the app id and the init data. Any other scheme, or
	 * too few segments, does nothing.
	 */
	private class JayceSpan extends ClickableSpan {

		private String mUrl;

		JayceSpan(String url) {
			mUrl = url;
		}

		@Override
		public void onClick(View arg0) {
			final Uri uri = Uri.parse(mUrl);
			String scheme = uri.getScheme();

			if ("pub".equals(scheme)) {

				if (uri.getPathSegments().size() > 0) {
					String pubId = uri.getPathSegments().get(0);
					OpenContentHelper.open(MessageCenterActivity.this, OpenContentHelper.TYPE_PUB, pubId);
				}

			} else if ("webapp".equals(scheme)) {

				if (uri.getPathSegments().size() > 1) {
					String webAppId = uri.getPathSegments().get(0);
					String webAppInitData = uri.getPathSegments().get(1);
					OpenContentHelper.openWebApp(MessageCenterActivity.this,
							webAppId, webAppInitData);
				}

			}

		}
	}

	/**
	 * Keeps the loaded messages in datas and the expanded messages in expanMsg. Row views, the
	 * content text and the delete button all send taps to this adapter's onClick, which tells them
	 * apart by view id.
	 */
	private class MessageCenterAdapter extends
			RecyclerView.Adapter<RecyclerView.ViewHolder> implements
			View.OnClickListener {
		private List<MessageEntity> datas = new ArrayList<MessageEntity>();
		private List<MessageEntity> expanMsg = new ArrayList<MessageEntity>();;

		public void setDatas(List<MessageEntity> datas) {
			if (datas != null) {
				this.datas.clear();
				// Reports the removal before adding the new rows, then reports the new rows as
				// inserted starting at position 0.
				notifyDataSetChanged();
				this.datas.addAll(datas);
				notifyItemRangeInserted(0, datas.size());
			}
		}

		public void appendDatas(List<MessageEntity> datas) {
			if (datas != null) {
				// New rows go after the current last row, so 20 existing rows mean inserts from
				// position 20.
				int startPos = getItemCount();
				this.datas.addAll(datas);
				notifyItemRangeInserted(startPos, datas.size());
			}
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
				int viewType) {
			return new MessageCenterVH(getLayoutInflater().inflate(
					R.layout.row_message_center_item, parent, false));
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			MessageEntity msg = datas.get(position);
			MessageCenterVH messageCenterVH = (MessageCenterVH) holder;
			messageCenterVH.title.setText(msg.title);
			messageCenterVH.content.setText(Html.fromHtml(msg.content));
			// expanMsg.contains relies on MessageEntity equality to choose between the full text
			// and a single line.
			if (expanMsg.contains(msg))
				messageCenterVH.content.setMaxLines(Integer.MAX_VALUE);
			else
				messageCenterVH.content.setMaxLines(1);
			
			messageCenterVH.content
					.setMovementMethod(LinkMovementMethod.getInstance());
			// Html.fromHtml produces URLSpans. Each one is copied onto a builder whose spans were
			// cleared and placed again as a JayceSpan over the same range. clearSpans also removes
			// any other HTML styling spans, so only the link spans remain.
			CharSequence text = messageCenterVH.content.getText();
			if (text instanceof Spannable) {
				int end = text.length();
				Spannable sp = (Spannable) messageCenterVH.content.getText();
				URLSpan[] spans = sp
						.getSpans(0, end, URLSpan.class);
				SpannableStringBuilder style = new SpannableStringBuilder(text);
				style.clearSpans();
				for (URLSpan span : spans) {

					JayceSpan mySpan = new JayceSpan(span.getURL());

					style.setSpan(mySpan, sp.getSpanStart(span),
							sp.getSpanEnd(span),
							Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
				}
				messageCenterVH.content.setText(style);
			}
			// LinkMovementMethod makes the content TextView take taps itself. Its tag points to
			// the row view, so a tap on it that is not on a link is passed on to the row's click
			// handling.
			messageCenterVH.content.setTag(messageCenterVH.itemView);
			messageCenterVH.content.setOnClickListener(this);
			try {
				// ctime must match yyyy-MM-dd HH:mm:ss. If parsing fails, the time text keeps
				// whatever the recycled view showed before.
				DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
						Locale.getDefault());

				Date date = df.parse(msg.ctime);
				messageCenterVH.time.setText(new SimpleDateFormat("HH:mm",
						Locale.getDefault()).format(date));
			} catch (ParseException e) {
				e.printStackTrace();
			}

			try {
				DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
						Locale.getDefault());
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(df.parse(msg.ctime));
				// Builds the date label as year, month and day followed by Chinese unit
				// characters. MONTH counts from zero, hence the +1, so March prints as 3.
				messageCenterVH.date.setText(calendar.get(Calendar.YEAR) + "年"
						+ (calendar.get(Calendar.MONTH) + 1) + "月"
						+ calendar.get(Calendar.DAY_OF_MONTH) + "日");
			} catch (Exception e) {
				e.printStackTrace();
			}

			// 判断是否显示日期
			messageCenterVH.dateContainer.setVisibility(View.GONE);
			// 第一条显示日期
			if (position == 0) {
				messageCenterVH.dateContainer.setVisibility(View.VISIBLE);
			} else {
				// 日期跟前一条的日期不一样时显示日期
				try {
					DateFormat df = new SimpleDateFormat(
							"yyyy-MM-dd HH:mm:ss", Locale.getDefault());
					Date current = df.parse(msg.ctime);
					Date pre = df.parse(datas.get(position - 1).ctime);
					// Compares the calendar day only, so messages at 23:59 and at 00:01 the next
					// day get separate date headers. If parsing fails, the header stays hidden.
					if (current.getYear() != pre.getYear()
							|| current.getMonth() != pre.getMonth()
							|| current.getDate() != pre.getDate())
						messageCenterVH.dateContainer.setVisibility(View.VISIBLE);
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}

			// mutate gives this row its own drawable state, so setting its color does not recolour
			// the same drawable on other rows.
			GradientDrawable drawable = (GradientDrawable) getResources()
					.getDrawable(R.drawable.bg_message_center_item_icon).mutate();
			if (msg.isRead) {
				drawable.setColor(getResources().getColor(R.color.sub_text));
				messageCenterVH.icon
						.setImageResource(R.drawable.ic_email_open_white_24dp);
			} else {
				drawable.setColor(AppData.getAppGlobalColor());
				messageCenterVH.icon
						.setImageResource(R.drawable.ic_email_white_24dp);
			}
			messageCenterVH.icon.setBackgroundDrawable(drawable);

			// The delete button and the row carry the message in their tag, so onClick finds the
			// entity without needing a position.
			messageCenterVH.delete.setTag(msg);
			messageCenterVH.delete.setOnClickListener(this);
			messageCenterVH.itemView.setTag(msg);
			messageCenterVH.itemView.setOnClickListener(this);
		}

		@Override
		public void onClick(final View v) {
			switch (v.getId()) {
			case R.id.delete:
				AlertDialog.Builder builder = new AlertDialog.Builder(
						MessageCenterActivity.this)
						.setTitle(R.string.str_dialog_tip)
						.setMessage(
								R.string.str_sure_to_delete_msg_from_message_center)
						.setPositiveButton(R.string.action_confirm,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										MessageEntity message = (MessageEntity) v
												.getTag();
										// Looks the message up again when the user confirms,
										// because the list may have changed while the dialog was
										// open. A message no longer in the list is ignored.
										int pos = datas.indexOf(message);
										if (pos >= 0) {
											MessageCenterManager
													.deleteMessage(message);
											datas.remove(pos);
											// Each row removed from the table moves later offsets
											// down by one, so the next page starts one row
											// earlier.
											dbIndex--;
											notifyItemRemoved(pos);
										}
									}
								}).setNegativeButton(R.string.action_cancel,
								null);
				builder.create().show();
				break;
				
			case R.id.content:
				((View)v.getTag()).performClick();
				break;
				
			case R.id.message_center_item:
				TextView content = (TextView) v
				.findViewById(R.id.content);
				MessageEntity msg = (MessageEntity) v.getTag();
				// An unread message is marked read through the manager, and its row is redrawn so
				// it shows the open-envelope icon.
				if (!msg.isRead) {
					MessageCenterManager.readMessage(msg);
					msg.isRead = true;
					notifyItemChanged(recyclerView.getChildViewHolder(v).getPosition());
				}
				
				
				
				// Expansion toggles only when the content lays out on more than one line. The
				// expanded set then decides setMaxLines on the next bind.
				if (content.getLineCount() > 1) {
					if (expanMsg.contains(msg)) {
						expanMsg.remove(msg);
					} else {
						expanMsg.add(msg);
					}
					
					notifyItemChanged(recyclerView.getChildViewHolder(v).getPosition());
				}

				break;
			default:
				break;
			}

		}

		@Override
		public int getItemCount() {
			return datas.size();
		}

	}

	/**
	 * Draws the divider drawable under every visible child. It spans the list width inside the
	 * padding and is as tall as the drawable's intrinsic height.
	 */
	private static class MessageCenterDivider extends
			RecyclerView.ItemDecoration {

		private Drawable drawable = null;

		public MessageCenterDivider(Context cxt) {
			drawable = cxt.getResources().getDrawable(
					R.drawable.divider_message_center_list);
		}

		@Override
		public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
			final int left = parent.getPaddingLeft();
			final int right = parent.getWidth() - parent.getPaddingRight();

			final int childCount = parent.getChildCount();
			for (int i = 0; i < childCount; i++) {
				final View child = parent.getChildAt(i);
				final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child
						.getLayoutParams();
				final int top = child.getBottom() + params.bottomMargin;
				final int bottom = top + drawable.getIntrinsicHeight();
				drawable.setBounds(left, top, right, bottom);
				drawable.draw(c);
			}
		}
	}

	/**
	 * Looks up the row's views once, so that each bind reuses them.
	 */
	public static class MessageCenterVH extends RecyclerView.ViewHolder {
		private ImageView icon;
		private ImageButton delete;
		private TextView title;
		private TextView content;
		private TextView time;
		private TextView date;
		private View dateContainer;

		public MessageCenterVH(View view) {
			super(view);
			icon = (ImageView) view.findViewById(R.id.icon);
			delete = (ImageButton) view.findViewById(R.id.delete);
			title = (TextView) view.findViewById(R.id.title);
			content = (TextView) view.findViewById(R.id.content);
			time = (TextView) view.findViewById(R.id.time);
			date = (TextView) view.findViewById(R.id.date);
			dateContainer = view.findViewById(R.id.date_container);
		}
	}

}
