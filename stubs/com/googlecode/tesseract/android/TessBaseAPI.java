// Stand-in for tess-two's TessBaseAPI, whose native code is Android's: it hands the OCR on to
// bytedeco's Tesseract.
package com.googlecode.tesseract.android;

import android.graphics.Bitmap;

import org.bytedeco.javacpp.BytePointer;

public class TessBaseAPI {
    private final org.bytedeco.tesseract.TessBaseAPI api = new org.bytedeco.tesseract.TessBaseAPI();

    /** datapath is the folder that holds tessdata/. */
    public boolean init(String datapath, String language) {
        // Unlike tess-two, which throws IllegalArgumentException when datapath has no tessdata
        // folder, a failed Init here only makes this return false.
        return api.Init(datapath + "/tessdata", language) == 0;
    }

    public boolean setVariable(String var, String value) {
        return api.SetVariable(var, value);
    }

    /** Passes the image as RGBA: in a gray copy a red ring turns dark. */
    public void setImage(Bitmap bmp) {
        int width = bmp.getWidth(), height = bmp.getHeight();
        int[] pixels = new int[width * height];
        bmp.getPixels(pixels, 0, width, 0, 0, width, height);
        byte[] rgba = new byte[pixels.length * 4];
        for (int i = 0; i < pixels.length; i++) {
            rgba[4 * i] = (byte) (pixels[i] >> 16);
            rgba[4 * i + 1] = (byte) (pixels[i] >> 8);
            rgba[4 * i + 2] = (byte) pixels[i];
            rgba[4 * i + 3] = (byte) (pixels[i] >>> 24);
        }
        api.SetImage(rgba, width, height, 4, width * 4);
    }

    /** The recognized text, trimmed of the newline that Tesseract ends it with. */
    public String getUTF8Text() {
        BytePointer text = api.GetUTF8Text();
        return text == null ? null : text.getString().trim();
    }

    public void clear() {
        api.Clear();
    }
}
