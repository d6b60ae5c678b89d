/*
 * Holds the process-wide application instance and sets up the shared image loader at start-up. It
 * also reads metadata values from the manifest on request.
 */
package com.melvalor.appbuild.core;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * 应用对象，全局的 Context。
 */
public class MsgApplication extends Application {

	private static MsgApplication instance;

	public static MsgApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Assigned here, so getInstance returns null until the system has created the application.
		// Http's cookie store relies on this value.
		instance = this;
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.cacheInMemory(true).cacheOnDisk(true).build();
		// The loader must be initialized before any adapter or fragment calls displayImage. Doing
		// it here guarantees that for every screen.
		ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(this)
				.defaultDisplayImageOptions(options).build());
	}

	/**
	 * 读取清单文件中 application 下的 meta-data。
	 * @param key meta-data 的名字
	 * @return 其值，没有时为空字符串
	 */
	public String getMetaData(String key) {
		try {
			ApplicationInfo info = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
			// Non-string values are converted with String.valueOf, so an integer 5 comes back as
			// "5". A missing key, or a failed package lookup, yields the empty string.
			if (info.metaData != null && info.metaData.get(key) != null) {
				return String.valueOf(info.metaData.get(key));
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return "";
	}
}
