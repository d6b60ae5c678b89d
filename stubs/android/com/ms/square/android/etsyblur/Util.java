// Stand-in for the etsyblur library (not served): draws a view into a smaller bitmap.
package com.ms.square.android.etsyblur;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

public class Util {

	public static Bitmap drawViewToBitmap(View view, int width, int height, int downSampling) {
		float scale = 1f / downSampling;
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, (int) (width * scale)), Math.max(1, (int) (height * scale)), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.scale(scale, scale);
		view.draw(canvas);
		return bitmap;
	}
}
