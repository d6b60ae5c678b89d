/*
 * Screen that posts a text plus one image to Weibo. The image path comes in the "img" extra and
 * the editable text in "content". With a session-valid stored token the share button posts at
 * once; otherwise it opens WeiboAuthActivity and posts when that returns RESULT_OK. The screen
 * closes after a successful post and stays open after a failure, so the user can retry.
 */
package com.melvalor.appbuild.third;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.melvalor.appbuild.R;
import com.melvalor.appbuild.activity.BaseToolBarActivity;
import com.melvalor.appbuild.utils.BitmapUtils;
import com.melvalor.appbuild.utils.CommonUtil;
import com.melvalor.appbuild.utils.ToastUtils;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;
import com.sina.weibo.sdk.openapi.StatusesAPI;

import java.io.File;

/**
 * 分享到微博：文字（可修改）加内容页截图。未授权时先进行微博授权。
 */
public class WeiboShareActivity extends BaseToolBarActivity implements View.OnClickListener {

	private static final int REQUEST_AUTH = 100;

	private EditText content = null;
	private String imgPath = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			imgPath = extras.getString("img");
		}
		// Without an image path there is nothing to share, so the screen closes before any layout
		// is set.
		if (CommonUtil.isBlank(imgPath)) {
			finish();
			return;
		}
		setContentView(R.layout.activity_weibo_share);
		getSupportActionBar().setTitle(R.string.str_share_to_weibo);

		content = (EditText) findViewById(R.id.content);
		content.setText(extras.getString("content"));
		ImageView img = (ImageView) findViewById(R.id.img);
		// The preview is decoded down to about the screen width on both sides, so a large photo is
		// not held at full size just for display.
		int width = getResources().getDisplayMetrics().widthPixels;
		img.setImageBitmap(BitmapUtils.decodeSampledBitmapFromFile(new File(imgPath), width, width));
		findViewById(R.id.share).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.share:
				Oauth2AccessToken token = WeiboManager.getAccessToken();
				if (token != null && token.isSessionValid()) {
					share(token);
				} else {
					startActivityForResult(new Intent(this, WeiboAuthActivity.class), REQUEST_AUTH);
				}
				break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_AUTH) {
			if (resultCode == RESULT_OK) {
				// WeiboAuthActivity stored the token in WeiboManager just before returning
				// RESULT_OK, so it is read from there rather than from the result intent.
				share(WeiboManager.getAccessToken());
			} else {
				ToastUtils.showShort(getApplicationContext(), R.string.str_share_canceled);
			}
		}
	}

	private void share(Oauth2AccessToken token) {
		// The upload sends the full-size bitmap decoded from the file, not the sampled preview.
		// The two nulls are the optional latitude and longitude.
		new StatusesAPI(this, ThirdConstants.WEIBO_APP_KEY, token).upload(content.getText().toString(),
				BitmapFactory.decodeFile(imgPath), null, null, new RequestListener() {
					@Override
					public void onComplete(String response) {
						ToastUtils.showShort(getApplicationContext(), R.string.str_share_success);
						finish();
					}

					@Override
					public void onWeiboException(WeiboException e) {
						ToastUtils.showShort(getApplicationContext(), R.string.str_share_failed);
					}
				});
	}
}
