/*
 * Plays one video whose path arrives as the "url" intent extra, and closes at once when that extra
 * is missing or blank. Over the video it lays a custom overlay with play/pause, a seek bar,
 * elapsed and total time labels and an orientation toggle. A Handler drives the overlay:
 * SHOW_PROGRESS messages refresh the bar and labels and reschedule themselves while the overlay is
 * shown, playback runs and no drag is in progress. FADE_OUT messages hide the overlay after a
 * delay. The seek listener suspends refreshes during a drag, and onPause/onResume save and restore
 * the playback position.
 */
package com.melvalor.appbuild.activity;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import com.melvalor.appbuild.utils.CommonUtil;

import java.util.Formatter;
import java.util.Locale;

public class CommonVideoActivity extends BaseActivity implements View.OnClickListener,
        MediaPlayer.OnPreparedListener {
	private View videoContainer = null;
	private VideoView videoView = null;
	private ListView listView = null;

	private String currentVideoPath = "";
	/**
	 * Playback position in milliseconds saved by onPause; -1 means nothing to restore, and
	 * onResume sets it back to -1 after seeking.
	 */
	private int lastPosition = -1;

	private View mediaControllerContainer = null;
	private View progress = null;
	private View screenClick = null;
	private View top = null;
	private View bottom = null;

	private ImageView play = null;
	private ImageView toggleScreen = null;
	private ImageView back = null;
	private ImageView share = null;

	private TextView curMediaTime = null;
	private TextView mediaTime = null;

	private ProgressBar mediaProgress = null;
	private StringBuilder mFormatBuilder;
	private Formatter mFormatter;
	/**
	 * Milliseconds the overlay stays up after a tap, a play/pause or the end of a drag before
	 * FADE_OUT hides it.
	 */
	private static final int DEFAULT_FADE_OUT_TIME = 3000;
	private boolean isMediaControllerShowing = false;
	/**
	 * True between the start and end of a seek-bar touch; while set, setProgress leaves the bar
	 * and labels untouched and the SHOW_PROGRESS loop stops rescheduling.
	 */
	private boolean isDragging = false;



	/**
	 * Message codes handled by handler: FADE_OUT hides the overlay, SHOW_PROGRESS refreshes bar
	 * and time labels.
	 */
	private static final int FADE_OUT = 1;
	private static final int SHOW_PROGRESS = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setSwipeBackEnable(false);

		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null) {
			currentVideoPath = bundle.getString("url");
		}
		// With no extras or a blank url the activity finishes without inflating a layout, so no
		// view field is set; the null checks in onPause and onResume cover this case.
		if (CommonUtil.isBlank(currentVideoPath)) {
			this.finish();
		} else {
			setContentView(R.layout.activity_video_detail);

			videoContainer = findViewById(R.id.video_container);
			videoView = (VideoView) findViewById(R.id.video_view);

			findViewById(R.id.list).setVisibility(View.GONE);
			// There is no share panel on this screen.
			findViewById(R.id.share).setVisibility(View.GONE);
			
			// Stretches the video container to fill its parent; the cast requires the container's
			// parent to be a RelativeLayout.
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) videoContainer.getLayoutParams();
			layoutParams.height = android.view.ViewGroup.LayoutParams.MATCH_PARENT;
			videoContainer.setLayoutParams(layoutParams);
			
			// The prepared listener is registered before the path is set, so onPrepared runs once
			// loading finishes and starts playback.
			videoView.setOnPreparedListener(this);
			videoView.setVideoPath(currentVideoPath);
			// initMediaController must run first because hideMediaController uses the top and
			// bottom views it looks up; the overlay starts hidden.
			initMediaController();
			hideMediaController();
		}
	}

	/**
	 * Flips only between an explicitly requested portrait and landscape; any other requested
	 * orientation, such as unspecified, is left unchanged.
	 */
	private void toggleOrientation() {
		int curOrentation = getRequestedOrientation();
		Log.i("curOrentation", "curOrentation" + curOrentation);
		if (curOrentation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else if (curOrentation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (lastPosition != -1 && videoView != null) {
			videoView.requestFocus();
			videoView.seekTo(lastPosition);
			lastPosition = -1;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (videoView != null) {
			videoView.pause();
			// The position is read after pausing so it matches where playback actually stopped.
			lastPosition = videoView.getCurrentPosition();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops pending FADE_OUT and SHOW_PROGRESS messages so none reach the overlay views after
		// destruction.
		handler.removeCallbacksAndMessages(null);
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// Hiding the loading indicator also unlocks toggleMediaController, which ignores taps
		// while it is visible.
		progress.setVisibility(View.GONE);
		videoView.setBackgroundColor(android.graphics.Color.TRANSPARENT);
		videoView.start();
		updatePausePlay();
	}

	private void initMediaController() {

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

		// Only a SeekBar gets the drag listener and the 0..1000 scale that setProgress and the
		// seek listener both assume.
		if (mediaProgress instanceof SeekBar) {
			SeekBar seeker = (SeekBar) mediaProgress;
			seeker.setOnSeekBarChangeListener(mSeekListener);
			mediaProgress.setMax(1000);
		}
		toggleScreen = (ImageView) findViewById(R.id.toggle_screen);
		screenClick.setOnClickListener(this);
		back.setOnClickListener(this);
		share.setOnClickListener(this);
		play.setOnClickListener(this);
		toggleScreen.setOnClickListener(this);

		// One builder is shared by every stringForTime call; the Formatter appends to it, so
		// stringForTime clears it first.
		mFormatBuilder = new StringBuilder();
		mFormatter = new Formatter(mFormatBuilder, Locale.getDefault());
	}

	private void showMediaController() {
		showMediaController(0);
	}

	/**
	 * time is the delay in milliseconds before FADE_OUT hides the overlay; 0 schedules no hide.
	 * Sending SHOW_PROGRESS starts the refresh loop immediately.
	 */
	private void showMediaController(int time) {
		setProgress();
		top.setVisibility(View.VISIBLE);
		bottom.setVisibility(View.VISIBLE);
		isMediaControllerShowing = true;
		updatePausePlay();
		handler.sendEmptyMessage(SHOW_PROGRESS);

		Message msg = handler.obtainMessage(FADE_OUT);
		if (time != 0) {
			// Removing the earlier FADE_OUT makes the latest call's delay win: a tap two seconds
			// into a 3000 ms countdown restarts a full 3000 ms.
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

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int pos;
			switch (msg.what) {
			case FADE_OUT:
				hideMediaController();
				break;
			case SHOW_PROGRESS:
				pos = setProgress();
				if (!isDragging && isMediaControllerShowing && videoView.isPlaying()) {
					msg = obtainMessage(SHOW_PROGRESS);
					// Schedules the next refresh at the next whole second of playback: position
					// 12,340 ms gives a delay of 1000 - 340 = 660 ms.
					sendMessageDelayed(msg, 1000 - (pos % 1000));
				}
				break;
			}
		}
	};

	/**
	 * Drops the millisecond remainder and shows hours only when nonzero: 3,725,000 ms gives
	 * "1:02:05", while 65,000 ms gives "01:05".
	 */
	private String stringForTime(int timeMs) {
		int totalSeconds = timeMs / 1000;

		int seconds = totalSeconds % 60;
		int minutes = (totalSeconds / 60) % 60;
		int hours = totalSeconds / 3600;

		mFormatBuilder.setLength(0);
		if (hours > 0) {
			return mFormatter.format("%d:%02d:%02d", hours, minutes, seconds).toString();
		} else {
			return mFormatter.format("%02d:%02d", minutes, seconds).toString();
		}
	}

	/**
	 * Returns the current position in milliseconds, or 0 during a drag without touching any view.
	 */
	private int setProgress() {
		int position = 0;
		if (!isDragging) {
			position = videoView.getCurrentPosition();
			int duration = videoView.getDuration();
			if (mediaProgress != null) {
				if (duration > 0) {
					// Maps position onto the 0..1000 bar, e.g. 30,000 of 120,000 ms gives 250; the
					// long product avoids int overflow on long videos, and a nonpositive duration
					// skips it.
					long pos = 1000L * position / duration;
					mediaProgress.setProgress((int) pos);
				}
				int percent = videoView.getBufferPercentage();
				// Buffer percentage 0..100 is scaled by 10 to match the bar's 0..1000 range.
				mediaProgress.setSecondaryProgress(percent * 10);
			}

			if (mediaTime != null)
				mediaTime.setText(stringForTime(duration));
			if (curMediaTime != null)
				curMediaTime.setText(stringForTime(position));
		}
		return position;
	}

	private void toggleMediaController() {
		// Taps do nothing while the loading indicator is visible, that is before onPrepared.
		if (progress.getVisibility() != View.VISIBLE) {
			if (isMediaControllerShowing) {
				hideMediaController();
			} else {
				showMediaController(DEFAULT_FADE_OUT_TIME);
			}
		}
	}

	/**
	 * Toggles playback, then re-shows the overlay with its hide timer restarted and refreshes the
	 * button icon.
	 */
	private void pauseVideo() {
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

	private SeekBar.OnSeekBarChangeListener mSeekListener = new SeekBar.OnSeekBarChangeListener() {
		public void onStartTrackingTouch(SeekBar bar) {
			// keep the controller visible while dragging
			showMediaController(3600000);
			isDragging = true;
			handler.removeMessages(SHOW_PROGRESS);
		}

		public void onProgressChanged(SeekBar bar, int progress, boolean fromuser) {
			// setProgress moves the bar programmatically too; ignoring those calls keeps refreshes
			// from triggering seeks.
			if (!fromuser) {
				return;
			}
			long duration = videoView.getDuration();
			// Inverse of setProgress's mapping: progress 250 on a 120,000 ms video seeks to 30,000
			// ms.
			long newposition = (duration * progress) / 1000L;
			videoView.seekTo((int) newposition);
			if (curMediaTime != null)
				curMediaTime.setText(stringForTime((int) newposition));
		}

		public void onStopTrackingTouch(SeekBar bar) {
			// The flag is cleared before setProgress, which would otherwise skip its update.
			isDragging = false;
			setProgress();
			updatePausePlay();
			showMediaController(DEFAULT_FADE_OUT_TIME);
			handler.sendEmptyMessage(SHOW_PROGRESS);
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.back :
				onBackPressed();
				break;
			case R.id.screen_click :
				toggleMediaController();
				break;
			case R.id.play :
				pauseVideo();
				break;
			case R.id.toggle_screen :
				toggleOrientation();
				break;
			default :
				break;
		}
	}

}
