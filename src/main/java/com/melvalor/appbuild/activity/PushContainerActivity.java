/*
 * Opens the public account passed as a serialized "pub" extra, then finishes at once, over a
 * translucent dark window. With no extra it only closes.
 */
package com.melvalor.appbuild.activity;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;

import com.melvalor.appbuild.manager.OpenContentHelper;
import com.melvalor.appbuild.model.PubEntity;

public class PushContainerActivity extends BaseActivity {

	private PubEntity pub = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().setBackgroundDrawable(new ColorDrawable(0));
		getWindow().getDecorView()
				.setBackgroundColor(Color.parseColor("#90000000"));
		setSwipeBackEnable(false);

		Bundle bundle = getIntent().getExtras();
		if (bundle != null)
			pub = (PubEntity) bundle.getSerializable("pub");

		if (pub != null) {
			OpenContentHelper.openPub(PushContainerActivity.this, pub);
		}
		finish();
	}

}
