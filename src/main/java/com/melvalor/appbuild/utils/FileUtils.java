/*
 * File helpers for a scratch directory, saving a picture to the public Pictures folder, uploading
 * to the media library and copying streams. The scratch directory is a "tmp" folder under the
 * external cache, or under the internal cache when there is no external one. createTmpFile and
 * clearTmpFile both work in it.
 */
package com.melvalor.appbuild.utils;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.loopj.android.http.RequestParams;
import com.melvalor.appbuild.core.APIHttp;
import com.melvalor.appbuild.core.APIUrls;
import com.melvalor.appbuild.core.MsgApplication;
import com.melvalor.appbuild.core.ResultData;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {

	/**
	 * Called on every use, so the directory is created again if it was removed.
	 */
	private static File getTmpDir() {
		File dir = MsgApplication.getInstance().getExternalCacheDir();
		if (dir == null) {
			dir = MsgApplication.getInstance().getCacheDir();
		}
		dir = new File(dir, "tmp");
		dir.mkdirs();
		return dir;
	}

	/**
	 * 在临时目录中新建文件（拍照、录像也写到这里），失败时返回 null。
	 */
	public static File createTmpFile(String name) {
		try {
			File file = new File(getTmpDir(), name);
			// An existing file with the same name is returned as it is, without being emptied.
			if (file.exists() || file.createNewFile()) {
				return file;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	public static void clearTmpFile() {
		File[] files = getTmpDir().listFiles();
		if (files != null) {
			// Only direct children are deleted.
			for (File f : files) {
				f.delete();
			}
		}
	}

	/**
	 * 把图片文件存到相册目录。
	 */
	public static void savePic(File file) {
		MsgApplication app = MsgApplication.getInstance();
		if (file == null || !file.exists()) {
			ToastUtils.showShort(app, "图片尚未加载完成");
			return;
		}
		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		dir.mkdirs();
		// The current time in milliseconds names the copy, so repeated saves don't overwrite each
		// other.
		File dest = new File(dir, System.currentTimeMillis() + ".jpg");
		try {
			copy(new FileInputStream(file), new FileOutputStream(dest));
			// The media scan broadcast makes the new file show up in gallery apps.
			app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(dest)));
			ToastUtils.showShort(app, "图片已保存到 " + dest.getAbsolutePath());
		} catch (IOException e) {
			e.printStackTrace();
			ToastUtils.showShort(app, "保存失败");
		}
	}

	/**
	 * 上传文件到媒体库（APIUrls.URL_UPLOAD_FILES），返回的数据为上传后的文件信息。
	 */
	public static ResultData uploadFile(File file, String fileName, String field, String platform) throws IOException {
		RequestParams params = new RequestParams();
		// The file is sent as an octet-stream part under the caller's field name, with fileName as
		// its name.
		params.put(field, file, RequestParams.APPLICATION_OCTET_STREAM, fileName);
		params.put("platform", platform);
		return APIHttp.uploadFile(APIUrls.URL_UPLOAD_FILES, params);
	}

	public static void copy(InputStream in, OutputStream out) throws IOException {
		// Both streams are closed when the copy ends, even on error, so callers must not reuse
		// them afterwards.
		try {
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
		} finally {
			in.close();
			out.close();
		}
	}
}
