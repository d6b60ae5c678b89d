/*
 * Plays one article's video above a scrollable list of that article's comments, with custom
 * playback controls that auto-hide. The video path comes from the launching intent, or from the
 * article when the intent gives none. A single Handler drives two timed jobs: it hides the
 * controls after a delay, and it refreshes the seek bar and time labels about once per second
 * while the controls are visible and the video plays. Comments load off the main thread in
 * VideoDetailTask. They reload on a pull-to-refresh and whenever a local "comment_send_success"
 * broadcast names this article. Rotation swaps the player between a 16:9 strip and full height.
 */
package com.melvalor.appbuild.activity.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.melvalor.appbuild.R;
import com.melvalor.appbuild.activity.CommentNewActivity;
import com.melvalor.appbuild.adapter.CommentListAdapter;
import com.melvalor.appbuild.core.ResultData;
import com.melvalor.appbuild.core.ResultManager;
import com.melvalor.appbuild.manager.Account;
import com.melvalor.appbuild.manager.ArticleData;
import com.melvalor.appbuild.manager.DialogManager;
import com.melvalor.appbuild.utils.CommonUtil;
import com.melvalor.appbuild.utils.ToastUtils;
import com.melvalor.appbuild.utils.ViewUtils;

import java.util.Formatter;
import java.util.List;
import java.util.Locale;

public class VideoDetailActivity extends BaseContentActivity implements
		View.OnClickListener, MediaPlayer.OnPreparedListener,
		SwipeRefreshLayout.OnRefreshListener {

	/**
	 * Delay in milliseconds before the shown controls hide again; the constants below are the
	 * Handler message codes for hiding and for the progress refresh.
	 */
	private static final int DEFAULT_FADE_OUT_TIME = 3000; //3s
	private static final int FADE_OUT = 1;
	private static final int SHOW_PROGRESS = 2;

	/**
	 * view
	 */

	private View videoContainer = null;

	private VideoView videoView = null;

	private SwipeRefreshLayout swipeRefreshLayout = null;

	private ListView listView = null;

	private CommentListAdapter commentListAdapter = null;

	/**
	 * variable
	 */
	private String currentVideoPath = "";

	/**
	 * Receiver
	 */
	private VideoDetailReceiver videoDetailReceiver = null;

	/**
	 * Media Controller View
	 */
	private View mediaControllerContainer = null;
	private View progress = null; // 播放加载框

	// TopView
	private View top = null; // 上部栏
	private View bottom = null; // 下部栏
	private View screenClick = null; // 点击屏幕区域
	private ImageView play = null;
	private ImageView toggleScreen = null;
	private ImageView back = null;
	private ImageView share = null;
	private TextView curMediaTime = null; //当前播放时间
	private TextView mediaTime = null; //总时间
	private ProgressBar mediaProgress = null;

	// 播放器控制栏是否显示
	private boolean isMediaControllerShowing = false;
	/**
	 * True while the user drags the seek bar, so the periodic refresh does not move the thumb
	 * under the finger.
	 */
	private boolean isDragging = false;

	/**
	 * Playback position saved in onPause and restored in onResume; -1 means nothing is pending.
	 */
	private int lastPosition = -1;

	/**
	 * 格式化时间
	 */
	private StringBuilder mFormatBuilder;
	/**
	 * Reused by stringForTime; the builder is cleared before each format so results don't
	 * accumulate.
	 */
	private Formatter mFormatter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setSwipeBackEnable(false);
		// Must run before the headers are built and before the video path is set, because it fills
		// currentVideoPath.
		initData();
		setContentView(R.layout.activity_video_detail);
		getSupportActionBar().hide();

		//video
		videoContainer = findViewById(R.id.video_container);
		videoView = (VideoView) findViewById(R.id.video_view);
		// Gives the container its portrait height before playback starts.
		smallScreenPlayer();
		videoView.setOnPreparedListener(this);
		videoView.setVideoPath(currentVideoPath);

		//comment
		swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh);
		ViewUtils.configSwipeRefreshLayout(swipeRefreshLayout);
		swipeRefreshLayout.setOnRefreshListener(this);

		listView = (ListView) findViewById(R.id.list);
		listView.addHeaderView(createVideoInfoHeader());
		if (article.enableComment) {
			listView.addHeaderView(createCommentHeader());
		}
		commentListAdapter = new CommentListAdapter(this);
		listView.setAdapter(commentListAdapter);

		//media controller
		initMediaController();
		hideMediaController();

		if (article.enableComment) {
			// Posted so the first load, and its refreshing spinner, start after the layout is
			// attached.
			swipeRefreshLayout.post(new Runnable() {
				@Override
				public void run() {
					doRefreshComment();
				}
			});
		} else {
			swipeRefreshLayout.setEnabled(false);
		}

		videoDetailReceiver = new VideoDetailReceiver();
		LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(videoDetailReceiver,
				new IntentFilter("comment_send_success"));
	}

	private void initData() {
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			// A "video_path" extra takes precedence; when it is missing or blank, the article's
			// own video URL is used.
			currentVideoPath = bundle.getString("video_path", "");
		}

		if (CommonUtil.isBlank(currentVideoPath)) {
			currentVideoPath = article.video.url;
		}
	}

	private View createVideoInfoHeader() {
		View infoHeader = getLayoutInflater().inflate(R.layout.view_video_detail_list_info_header, null);
		TextView title = (TextView) infoHeader.findViewById(R.id.title);
		TextView descr = (TextView) infoHeader.findViewById(R.id.descr);

		infoHeader.findViewById(R.id.like).setOnClickListener(this);
		infoHeader.findViewById(R.id.star).setOnClickListener(this);

		title.setText(article.title);
		descr.setText(article.desc);

		return infoHeader;
	}

	private View createCommentHeader() {
		View commentHeader = getLayoutInflater().inflate(R.layout.view_video_detail_list_comment_header, null);
		TextView commentCount = (TextView) commentHeader.findViewById(R.id.comment_count);

		commentHeader.findViewById(R.id.comment).setOnClickListener(this);
		commentCount.setText(article.commentCount + getString(R.string.str_comment));
		return commentHeader;
	}

	@Override
	public void onRefresh() {
		doRefreshComment();
	}

	private void doRefreshComment() {
		// Disabled while loading so a pull cannot start a second load; the result re-enables it.
		swipeRefreshLayout.setEnabled(false);
		// A pull gesture has already turned the spinner on, so it is only set here for
		// programmatic refreshes.
		if (!swipeRefreshLayout.isRefreshing()) {
			swipeRefreshLayout.setRefreshing(true);
		}
		new VideoDetailTask(VideoDetailTask.TASK_LOAD_COMMENT).execute();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (lastPosition != -1 && videoView != null) {
			videoView.requestFocus();
			// Resumes where onPause left off, then clears the marker so a later resume without a
			// pause does not seek again.
			videoView.seekTo(lastPosition);
			lastPosition = -1;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (videoView != null) {
			videoView.pause();
			// Read after pausing so the saved position matches the frame left on screen.
			lastPosition = videoView.getCurrentPosition();
		}
	}

	@Override
	protected void onDestroy() {
		if (videoDetailReceiver != null) {
			LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(videoDetailReceiver);
		}
		super.onDestroy();
		// Drops pending fade-out and progress messages so they cannot touch the views after
		// destruction.
		handler.removeCallbacksAndMessages(null);
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// Hides the loading spinner, which also lets toggleMediaController react to taps from now
		// on, and then starts playback automatically.
		progress.setVisibility(View.GONE);
		videoView.setBackgroundColor(Color.TRANSPARENT);
		videoView.start();
		updatePausePlay();
	}

	private void toggleOrientation() {
		int curOrentation = getRequestedOrientation();
		Log.i("curOrentation", "curOrentation" + curOrentation);
		// Only a requested LANDSCAPE or PORTRAIT is toggled; any other requested value leaves both
		// the orientation and the icon unchanged.
		if (curOrentation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			toggleScreen.setImageResource(R.drawable.ic_fullscreen_white_36dp);
		} else if (curOrentation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			toggleScreen.setImageResource(R.drawable.ic_fullscreen_exit_white_36dp);
		}
	}

	private void smallScreenPlayer() {
		// Gives a 16:9 height from the screen width; for example, a width of 1080 gives 1080 * 9 /
		// 16 = 607 pixels with integer division.
		int dstHeight = getResources().getDisplayMetrics().widthPixels * 9 / 16;
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) videoContainer
				.getLayoutParams();
		layoutParams.height = dstHeight;
		videoContainer.setLayoutParams(layoutParams);
	}

	private void fullScreenPlayer() {
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) videoContainer
				.getLayoutParams();
		layoutParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
		videoContainer.setLayoutParams(layoutParams);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Log.i("onConfigurationChanged", "onConfigurationChanged");
		int curOrentation = newConfig.orientation;
		// Landscape makes the player fill the screen; portrait restores the 16:9 strip.
		if (curOrentation == Configuration.ORIENTATION_LANDSCAPE) {
			fullScreenPlayer();
		} else if (curOrentation == Configuration.ORIENTATION_PORTRAIT) {
			smallScreenPlayer();
		}
	}

	/**
	 * MediaController
	 */
	private void initMediaController() {
		// 初始化View对象
		mediaControllerContainer = findViewById(R.id.video_container);
		progress = findViewById(R.id.progress);

		top = findViewById(R.id.top);
		bottom = findViewById(R.id.bottom);
		screenClick = findViewById(R.id.screen_click);
		back = (ImageView) findViewById(R.id.back);
		share = (ImageView) findViewById(R.id.share);
		play = (ImageView) findViewById(R.id.play);
		curMediaTime = (TextView) findViewById(R.id.time_current);
		mediaTime = (TextView) findViewById(R.id.time);
		mediaProgress = (ProgressBar) findViewById(R.id.mediacontroller_progress);
		if (mediaProgress instanceof SeekBar) {
			SeekBar seekBar = (SeekBar) mediaProgress;
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					//结束拖动
					isDragging = false;
					setProgress();
					updatePausePlay();
					showMediaController(DEFAULT_FADE_OUT_TIME);
					handler.sendEmptyMessage(SHOW_PROGRESS);
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
					// An hour-long fade-out delay keeps the controls visible for the whole drag;
					// onStopTrackingTouch then replaces it with the normal delay.
					showMediaController(3600000);
					// cancel progress update so it isn't fired while dragging
					isDragging = true;
					handler.removeMessages(SHOW_PROGRESS);
				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
											  boolean fromuser) {
					if (fromuser) {
						long duration = videoView.getDuration();
						// The bar runs from 0 to 1000. With a duration of 200000 ms, progress 250
						// seeks to 200000 * 250 / 1000 = 50000 ms, and the long arithmetic keeps
						// the product from overflowing.
						long newposition = (duration * progress) / 1000L;
						videoView.seekTo((int) newposition);
						if (curMediaTime != null) {
							curMediaTime.setText(stringForTime((int) newposition));
						}
					}
				}
			});
			//设置进度条长度
			mediaProgress.setMax(1000);
		}
		toggleScreen = (ImageView) findViewById(R.id.toggle_screen);

		screenClick.setOnClickListener(this);
		back.setOnClickListener(this);
		share.setOnClickListener(this);
		play.setOnClickListener(this);
		toggleScreen.setOnClickListener(this);

		mFormatBuilder = new StringBuilder();
		mFormatter = new Formatter(mFormatBuilder, Locale.getDefault());
	}

	//私有方法
	private void showMediaController() {
		// With zero, no fade-out is scheduled, and any fade-out already queued is left as it is.
		showMediaController(0);
	}

	private void showMediaController(int time) {
		setProgress();
		top.setVisibility(View.VISIBLE);
		bottom.setVisibility(View.VISIBLE);
		isMediaControllerShowing = true;
		updatePausePlay();
		// Starts the progress refresh loop; the Handler keeps it going only while the controls
		// show and the video plays.
		handler.sendEmptyMessage(SHOW_PROGRESS);
		Message msg = handler.obtainMessage(FADE_OUT);
		if (time != 0) {
			// Replaces any earlier fade-out so that only the newest delay counts.
			handler.removeMessages(FADE_OUT);
			handler.sendMessageDelayed(msg, time);
		}
	}

	private void hideMediaController() {
		top.setVisibility(View.GONE);
		bottom.setVisibility(View.GONE);
		handler.removeMessages(SHOW_PROGRESS);
		isMediaControllerShowing = false;
	}

	//私有方法
	// 通过时间获取其时间格式
	private String stringForTime(int timeMs) {
		int totalSeconds = timeMs / 1000;
		int seconds = totalSeconds % 60;
		// Example: 3725000 ms is 3725 s, which is 1 h, 2 min and 5 s and gives "1:02:05"; 125000
		// ms has no hours and gives "02:05".
		int minutes = (totalSeconds / 60) % 60;
		int hours = totalSeconds / 3600;
		mFormatBuilder.setLength(0);
		if (hours > 0) {
			return mFormatter.format("%d:%02d:%02d", hours, minutes, seconds)
					.toString();
		} else {
			return mFormatter.format("%02d:%02d", minutes, seconds).toString();
		}
	}

	// 设置进度
	private int setProgress() {
		int position = 0;
		if (isDragging) {
			// Returns 0 without touching the bar while dragging, because the drag callback sets
			// the time label itself.
			return 0;
		} else {
			// 视频的播放位置
			position = videoView.getCurrentPosition();
			int duration = videoView.getDuration();
			if (mediaProgress != null) {
				if (duration > 0) {
					// use long to avoid overflow
					long pos = 1000L * position / duration;
					mediaProgress.setProgress((int) pos);
				}
				//缓冲时长的百分比
				int percent = videoView.getBufferPercentage();
				// The buffer percentage from 0 to 100 is scaled to the same 0..1000 range, so 40%
				// becomes 400.
				mediaProgress.setSecondaryProgress(percent * 10);
			}

			if (mediaTime != null) {
				mediaTime.setText(stringForTime(duration));
			}
			if (curMediaTime != null) {
				curMediaTime.setText(stringForTime(position));
			}
		}
		return position;
	}

	/**
	 * Created with the activity, and it runs on the main thread, so its messages may update views
	 * directly.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			int pos;
			switch (msg.what) {
				case FADE_OUT:
					hideMediaController();
					break;
				case SHOW_PROGRESS:
					pos = setProgress();
					if (!isDragging && isMediaControllerShowing
							&& videoView.isPlaying()) {
						msg = obtainMessage(SHOW_PROGRESS);
						//这样定时刷新进度条
						sendMessageDelayed(msg, 1000 - (pos % 1000));
					}
					break;
			}
		}
	};

	//控制播放器控制栏的显示与隐藏
	private void toggleMediaController() {
		// Taps are ignored while the loading spinner is visible, that is, until onPrepared has
		// run.
		if (progress.getVisibility() != View.VISIBLE) {
			if (isMediaControllerShowing) {
				hideMediaController();
			} else {
				showMediaController(DEFAULT_FADE_OUT_TIME);
			}
		}
	}

	private void pauseVideo() {
		// Toggles playback in both directions, then shows the controls with the usual fade-out and
		// syncs the play/pause icon.
		if (videoView.isPlaying()) {
			videoView.pause();
		} else {
			videoView.start();
		}
		showMediaController(DEFAULT_FADE_OUT_TIME);
		updatePausePlay();
	}

	private void updatePausePlay() {
		if (videoView.isPlaying()) {
			play.setImageResource(R.drawable.ic_media_pause);
		} else {
			play.setImageResource(R.drawable.ic_media_play);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.back:
				onBackPressed();
				break;
			case R.id.comment:
				// Temporary users get a dialog instead of the comment editor; other users open it
				// with this article's id.
				if (Account.isTempUser()) {
					DialogManager.showTempUserDialog(this);
				} else {
					Bundle bundle = new Bundle();
					bundle.putString("article_id", article.id);
					openActivity(CommentNewActivity.class, bundle);
				}
				break;
			case R.id.share:
				sharePanelView.show();
				break;
			case R.id.star:
				doCollect();
				break;
			case R.id.like:
				doLike();
				break;
			case R.id.screen_click:
				toggleMediaController();
				break;
			case R.id.play:
				pauseVideo();
				break;
			case R.id.toggle_screen:
				toggleOrientation();
				break;
		}
	}

	private class VideoDetailTask extends AsyncTask<Object, Void, ResultData> {

		private static final int TASK_LOAD_COMMENT = 100;
		/**
		 * Selects the job that doInBackground and onPostExecute run; only TASK_LOAD_COMMENT is
		 * handled, and any other value returns null data.
		 */
		private int task = -1;

		public VideoDetailTask(int task) {
			this.task = task;
		}

		@Override
		protected ResultData doInBackground(Object... params) {
			ResultData data = null;
			switch (task) {
				case TASK_LOAD_COMMENT:
					data = ArticleData.fetchCommentByArticleId(article.id);
					break;
			}

			return data;
		}

		@Override
		protected void onPostExecute(ResultData data) {
			super.onPostExecute(data);
			// Skips all view updates once the activity is finishing, because the result can arrive
			// after the user has left.
			if (isFinishing()) {
				return;
			}

			if (ResultManager.isOk(data)) {
				switch (task) {
					case TASK_LOAD_COMMENT:
						swipeRefreshLayout.setRefreshing(false);
						swipeRefreshLayout.setEnabled(true);
						commentListAdapter.setDatas((List) data.getData());
						break;
				}
			} else {
				// A failed load also stops the spinner and turns pulling back on, so the user can
				// retry. A message is shown only when the result object exists.
				swipeRefreshLayout.setRefreshing(false);
				swipeRefreshLayout.setEnabled(true);
				if (data != null) {
					ToastUtils.showShort(getApplicationContext(), data.getMessage());
				}
			}
		}
	}

	private class VideoDetailReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Acts only on the one action it was registered for.
			if (intent != null && intent.getAction().equals("comment_send_success")) {
				// Reloads only when comments are enabled for this screen and the broadcast's
				// "article_id" matches this article, so posts on other articles are ignored.
				if (article.enableComment
						&& article.id.equals(intent.getStringExtra("article_id"))) {
					doRefreshComment();
				}
			}
		}
	}
}
