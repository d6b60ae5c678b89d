// Stand-in for the etsyblur library (not served): a box blur of the given radius, one pass each way.
package com.ms.square.android.etsyblur;

import android.content.Context;
import android.graphics.Bitmap;

public class Blur {

	public static Bitmap apply(Context context, Bitmap source, int radius) {
		int w = source.getWidth(), h = source.getHeight();
		int[] pixels = new int[w * h];
		source.getPixels(pixels, 0, w, 0, 0, w, h);
		pixels = pass(pass(pixels, w, h, radius, 1, w), w, h, radius, w, 1);
		Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		out.setPixels(pixels, 0, w, 0, 0, w, h);
		return out;
	}

	/**
	 * Averages each pixel with its neighbours within radius along one direction (step between them), lines
	 * lying lineStep apart.
	 */
	private static int[] pass(int[] in, int w, int h, int radius, int step, int lineStep) {
		int[] out = new int[in.length];
		int lines = step == 1 ? h : w, len = step == 1 ? w : h;
		for (int line = 0; line < lines; line++) {
			int base = line * lineStep;
			for (int i = 0; i < len; i++) {
				int a = 0, r = 0, g = 0, b = 0, n = 0;
				for (int k = Math.max(0, i - radius); k <= Math.min(len - 1, i + radius); k++) {
					int c = in[base + k * step];
					a += c >>> 24; r += (c >> 16) & 0xff; g += (c >> 8) & 0xff; b += c & 0xff; n++;
				}
				out[base + i * step] = (a / n) << 24 | (r / n) << 16 | (g / n) << 8 | b / n;
			}
		}
		return out;
	}
}
