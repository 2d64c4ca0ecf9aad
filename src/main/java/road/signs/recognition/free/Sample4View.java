/*
 * Converts each NV21 camera frame to RGBA, passes it with four 150x150 RGBA sign Mats and the
 * caller's result array to the native FindSigns, then copies the frame into a Bitmap to be shown.
 * onPreviewStarted must run before processFrame, because it allocates every Mat and the Bitmap at
 * the preview size. onPreviewStopped frees them again. The msign Mats are inherited fields, and
 * FindSigns reaches them through their native addresses.
 */
package road.signs.recognition.free;

import android.content.Context;
import android.graphics.Bitmap;

import org.opencv.android.Utils;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

class Sample4View extends SampleViewBase {
    /**
     * One byte per element and 1.5 times the preview height in rows. For 640x480 that is 720 rows,
     * 460800 bytes, exactly one NV21 frame.
     */
    private Mat mYuv;
    private Mat mRgba;
    private Bitmap mBitmap;

    public Sample4View(Context context) {
        super(context);
    }

    @Override
    protected void onPreviewStarted(int previewWidth, int previewHeight) {
        // NV21: a full-size Y plane followed by a half-height plane of interleaved V and U.
        mYuv = new Mat(previewHeight + previewHeight / 2, previewWidth, CvType.CV_8UC1);
        // Left empty: the first cvtColor allocates it as 4-channel at the frame size.
        mRgba = new Mat();
        // The crops have a fixed size whatever the preview size, and they are replaced on every
        // preview start.
        msign1 = new Mat(150, 150, CvType.CV_8UC4);
        msign2 = new Mat(150, 150, CvType.CV_8UC4);
        msign3 = new Mat(150, 150, CvType.CV_8UC4);
        msign4 = new Mat(150, 150, CvType.CV_8UC4);
        // Same size as the frame, so matToBitmap can copy mRgba into it whole.
        mBitmap = Bitmap.createBitmap(previewWidth, previewHeight, Bitmap.Config.ARGB_8888);
    }

    @Override
    protected Bitmap processFrame(byte[] data, long[] result) {
        // The buffer can be longer than one frame: only the frame's bytes go in.
        mYuv.put(0, 0, data, 0, (int) mYuv.total());
        // The 4 asks for four channels, the RGBA layout that matToBitmap expects.
        Imgproc.cvtColor(mYuv, mRgba, Imgproc.COLOR_YUV2RGBA_NV21, 4);
        // Only native addresses cross over, so the native side works on these same Mats, and
        // result is filled in place.
        FindSigns(mRgba.getNativeObjAddr(), msign1.getNativeObjAddr(), msign2.getNativeObjAddr(),
                msign3.getNativeObjAddr(), msign4.getNativeObjAddr(), result);
        // The same Bitmap comes back for every frame and is overwritten by the next one.
        Utils.matToBitmap(mRgba, mBitmap);
        return mBitmap;
    }

    @Override
    protected void onPreviewStopped() {
        // Also called before any preview has started, when nothing is allocated yet.
        if (mBitmap != null)
            mBitmap.recycle();
        // The array includes nulls when no preview ever started; the loop skips them.
        for (Mat mat : new Mat[] { mYuv, mRgba, msign1, msign2, msign3, msign4 }) {
            if (mat != null)
                mat.release();
        }
    }

    /** Finds up to 4 signs in the RGBA frame; fills the sign Mats and result as SampleViewBase reads it. */
    public native void FindSigns(long matAddrRgba, long matAddrSign1, long matAddrSign2, long matAddrSign3,
            long matAddrSign4, long[] result);
}
