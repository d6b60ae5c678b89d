/*
 * Starts system activities to pick an image, take a photo or record video. Each result returns to
 * the given activity's onActivityResult under requestCode.
 */
package com.melvalor.appbuild.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

public class IntentUtils {

	public static void startIntentToPickPhoto(Activity act, int requestCode) {
		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		act.startActivityForResult(intent, requestCode);
	}

	public static void startIntentToTakePhoto(Activity act, int requestCode, File out) {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// With EXTRA_OUTPUT the camera writes the full-size capture into this file, for example
		// one made by FileUtils.createTmpFile.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(out));
		act.startActivityForResult(intent, requestCode);
	}

	public static void startIntentToTakeVideo(Activity act, int requestCode, File out) {
		Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(out));
		act.startActivityForResult(intent, requestCode);
	}
}
