/*
 * Bitmap helpers that decode a file at a reduced size and write a bitmap out as JPEG.
 */
package com.melvalor.appbuild.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;

public class BitmapUtils {

	/**
	 * 按目标尺寸缩小采样解码图片。
	 */
	public static Bitmap decodeSampledBitmapFromFile(File file, int reqWidth, int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// This first decode only reads the image size into options; no pixels are loaded.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getAbsolutePath(), options);
		int sampleSize = 1;
		// The sample size doubles while another halving would still leave both sides at or above
		// the target. Example: a 4000x3000 image with target 1080x1080 stops at 2 (2000x1500),
		// because 4 would give only 1000 wide.
		while (options.outWidth / (sampleSize * 2) >= reqWidth && options.outHeight / (sampleSize * 2) >= reqHeight) {
			sampleSize *= 2;
		}
		options.inSampleSize = sampleSize;
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
	}

	public static boolean compressBitmapToFile(Bitmap bitmap, File file) {
		if (bitmap == null || file == null) {
			return false;
		}
		try {
			FileOutputStream out = new FileOutputStream(file);
			// Quality is 80; any exception yields false.
			boolean ok = bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
			out.close();
			return ok;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
}
