/*
 * Wraps every content layout in a shared toolbar frame and installs the toolbar as the action bar
 * with an up arrow. Tapping that arrow runs the same back handling as the back key.
 */
package com.melvalor.appbuild.activity;

import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.melvalor.appbuild.R;

/**
 * 带工具栏的界面：内容放在工具栏下面，工具栏作为 ActionBar，返回键关闭界面。
 */
public class BaseToolBarActivity extends BaseActivity {

	@Override
	public void setContentView(int layoutResID) {
		// Inflating with a null parent drops the root layout params of the layout; the
		// MATCH_PARENT params given to addView below take their place.
		setContentView(getLayoutInflater().inflate(layoutResID, null));
	}

	@Override
	public void setContentView(View view) {
		super.setContentView(R.layout.activity_base_toolbar);
		((ViewGroup) findViewById(R.id.toolbar_content)).addView(view, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
