// Stand-in for OpenCV's Android SDK: on a phone initAsync binds to the OpenCV Manager app; here it
// loads bytedeco's OpenCV natives for this machine and reports on the main thread.
package org.opencv.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.bytedeco.javacpp.Loader;
import org.bytedeco.opencv.opencv_java;

public class OpenCVLoader {
    /**
     * version and appContext are ignored, and the result is always true.
     */
    public static boolean initAsync(String version, Context appContext, final LoaderCallbackInterface callback) {
        Loader.load(opencv_java.class);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onManagerConnected(LoaderCallbackInterface.SUCCESS);
            }
        });
        return true;
    }
}
