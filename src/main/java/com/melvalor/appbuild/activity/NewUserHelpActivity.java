/*
 * Shows a full-screen pager of welcome images listed from the assets welcome folder. When launched
 * from the splash screen, the guide appears only if it has not been shown before and images exist;
 * the flag is saved in preferences. In every other splash case it goes straight to
 * AdsViewSplashActivity. A leftward fling on the last page closes the guide and goes on to the ads
 * splash when the launch came from splash. Back is blocked in that case.
 */
package com.melvalor.appbuild.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.melvalor.appbuild.view.RecyclingPagerAdapter;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

public class NewUserHelpActivity extends BaseActivity {

	private ViewPager viewPager = null;
	private NewUserPageAdapter adapter = null;
	private String intentFrom = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setSwipeBackEnable(false);

		Bundle bundle = getIntent().getExtras();
		if (bundle != null)
			intentFrom = bundle.getString("from", "");
		
		if(intentFrom.equals("splash")){
			// 第一次判断是不是第一次打开
			SharedPreferences sp = getPreferences(MODE_PRIVATE);
			// The flag is written before the guide appears, so a later splash launch skips it even
			// if the user leaves partway through.
			if (sp.getBoolean("once_opened", false)
					|| !this.haveHelpImgs(this)) {
				openActivity(AdsViewSplashActivity.class);
				finish();
				return;
			} else {
				sp.edit().putBoolean("once_opened", true).apply();
			}
		}

		final GestureDetector detector = new GestureDetector(this,
				new GestureDetector.OnGestureListener() {
					@Override
					public boolean onSingleTapUp(MotionEvent e) {
						return false;
					}

					@Override
					public void onShowPress(MotionEvent e) {

					}

					@Override
					public boolean onScroll(MotionEvent e1, MotionEvent e2,
							float distanceX, float distanceY) {
						return false;
					}

					@Override
					public void onLongPress(MotionEvent e) {

					}

					@Override
					public boolean onFling(MotionEvent e1, MotionEvent e2,
							float velocityX, float velocityY) {
						try {
							float XFrom = e1.getX();
							float XTo = e2.getX();
							float YFrom = e1.getY();
							float YTo = e2.getY();
							// The fling must move more than 100 pixels sideways, faster than 100
							// pixels per second, more sideways than vertically, and leftward, all
							// on the last page. For example, from x=600 to x=300 at speed 800
							// qualifies.
							if (Math.abs(XFrom - XTo) > 100
									&& Math.abs(velocityX) > 100
									&& Math.abs(XFrom - XTo) >= Math
											.abs(YFrom - YTo)
									&& XFrom > XTo
									&& viewPager.getCurrentItem() == adapter
											.getCount() - 1) {
								if (intentFrom.equals("splash")) {
									openActivity(AdsViewSplashActivity.class);
								}
								finish();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						// Returning false leaves the touch with the pager, so normal paging still
						// works.
						return false;
					}

					@Override
					public boolean onDown(MotionEvent e) {
						return false;
					}
				});

		adapter = new NewUserPageAdapter();
		viewPager = new ViewPager(this);
		viewPager.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return detector.onTouchEvent(event);
			}
		});
		viewPager.setAdapter(adapter);
		setContentView(viewPager);
	}

	/**
	 * Returns false when the welcome folder is empty or missing, or when listing it throws,
	 * because the exception is caught here.
	 */
	public static boolean haveHelpImgs(Context cxt) {
		boolean hasHelpImgs = false;
		try {
			if (cxt.getAssets().list("welcome").length > 0) {
				hasHelpImgs = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return hasHelpImgs;
	}

	@Override
	public void onBackPressed() {
		if(intentFrom.equals("splash")) return;
		super.onBackPressed();
	}

	private class NewUserPageAdapter extends RecyclingPagerAdapter {

		private String[] imgsName = null;
		private DisplayImageOptions options = null;

		public NewUserPageAdapter() {
			try {
				imgsName = getAssets().list("welcome");
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Images are cached in memory but not on disk, and decoded with power-of-two
			// downsampling.
			options = new DisplayImageOptions.Builder().cacheInMemory(true)
					.cacheOnDisk(false)
					.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
					.build();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup container) {

			ImageView imageView = null;
			if (convertView == null) {
				imageView = new ImageView(container.getContext());
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				convertView = imageView;
			} else {
				imageView = (ImageView) convertView;
			}

			// display image
			String imgName = imgsName[position];
			ImageLoader.getInstance().displayImage("assets://welcome/" + imgName,
					imageView, options);

			return convertView;
		}

		@Override
		public int getCount() {
			return imgsName.length;
		}
	}
}
