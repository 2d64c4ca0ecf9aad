// Stand-in for OpenCV's Android SDK, whose Utils needs Android's native bitmap library.
package org.opencv.android;

import android.graphics.Bitmap;

import org.opencv.core.Mat;

public class Utils {
    /** Copies an RGBA Mat (CV_8UC4) into an ARGB_8888 Bitmap of the same size. */
    public static void matToBitmap(Mat mat, Bitmap bmp) {
        // No type or size check, unlike OpenCV's, which fails on a mismatch.
        int width = mat.cols(), height = mat.rows();
        byte[] rgba = new byte[width * height * 4];
        mat.get(0, 0, rgba);
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = (rgba[4 * i + 3] & 0xff) << 24 | (rgba[4 * i] & 0xff) << 16
                    | (rgba[4 * i + 1] & 0xff) << 8 | (rgba[4 * i + 2] & 0xff);
        }
        bmp.setPixels(pixels, 0, width, 0, 0, width, height);
    }
}
