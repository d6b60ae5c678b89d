/*
 * Hosts one CustomPageFragment for the page_id extra inside the toolbar frame. Once the fragment
 * reports the loaded page, its text becomes the screen title. With no extras the container stays
 * empty.
 */
package com.melvalor.appbuild.activity;

import android.os.Bundle;

import com.melvalor.appbuild.R;
import com.melvalor.appbuild.fragment.CustomPageFragment;
import com.melvalor.appbuild.model.custompage.PageEntity;

/**
 * 自定义页面：显示extra "page_id"对应的页面
 */
public class CustomPageActivity extends BaseToolBarActivity implements CustomPageFragment.OnPageLoadedListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_custom_page);

		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			// getInt returns 0 when page_id is absent from a non-null bundle.
			CustomPageFragment fragment = CustomPageFragment.newInstance(bundle.getInt("page_id"));
			fragment.setOnPageLoadedListener(this);
			getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commitAllowingStateLoss();
		}
	}

	@Override
	public void onPageLoaded(PageEntity pageEntity) {
		setTitle(pageEntity.text);
	}
}
