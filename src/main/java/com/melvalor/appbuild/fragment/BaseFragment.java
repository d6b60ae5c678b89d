/*
 * Base fragment that adds an attachment check for asynchronous callbacks and shortcuts for
 * starting activities.
 */
package com.melvalor.appbuild.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * 所有 Fragment 的基类。
 */
public class BaseFragment extends Fragment {

	/**
	 * Fragment 仍附着在界面上时为 true。
	 */
	protected boolean isUsable() {
		return getActivity() != null && isAdded();
	}

	public void openActivity(Class<?> cls) {
		openActivity(cls, null);
	}

	/**
	 * A null bundle starts the activity with no extras.
	 */
	public void openActivity(Class<?> cls, Bundle bundle) {
		Intent intent = new Intent(getActivity(), cls);
		if (bundle != null) {
			intent.putExtras(bundle);
		}
		startActivity(intent);
	}
}
