// Stand-in for OpenCV's Android SDK: the callback that OpenCVLoader.initAsync reports to.
package org.opencv.android;

/**
 * Only SUCCESS is here; OpenCV's interface also has failure codes and onPackageInstall.
 */
public interface LoaderCallbackInterface {
    int SUCCESS = 0;

    void onManagerConnected(int status);
}
