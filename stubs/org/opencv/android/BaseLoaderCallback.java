// Stand-in for OpenCV's Android SDK: the default callback, which keeps the app's context.
package org.opencv.android;

import android.app.Activity;
import android.content.Context;

/**
 * Unlike OpenCV's class, which shows a dialog first, this finishes at once on every status,
 * SUCCESS included.
 */
public abstract class BaseLoaderCallback implements LoaderCallbackInterface {
    protected Context mAppContext;

    public BaseLoaderCallback(Context appContext) {
        mAppContext = appContext;
    }

    /** Any status but SUCCESS: OpenCV can't be used, so the activity closes. */
    public void onManagerConnected(int status) {
        ((Activity) mAppContext).finish();
    }
}
