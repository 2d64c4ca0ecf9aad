/*
 * Base for the Robolectric tests. Shadows let a test make Camera.open fail and replace
 * SurfaceView's holder with a Screen that draws into an in-memory bitmap and counts posts. start()
 * builds Sample4Mixed afresh and picks out its Sample4View and Screen. startWithSurface then
 * passes the voice check and hands the view its surface, which frames need before they can flow.
 * Frames come from sign(), are turned into NV21 at the camera's preview size by nv21(), and go in
 * through the shadow camera's preview callback in deliver() and show(), which poll conditions
 * under the Screen's lock.
 */
package road.signs.recognition.free;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.speech.tts.TextToSpeech;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.runner.RunWith;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

/** Plays the phone's part for the app: a fresh process, a camera, a surface and the speech engine. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = { AppHost.HostCamera.class, AppHost.HostSurfaceView.class }, qualifiers = "w854dp-h480dp")
public abstract class AppHost {
    // Set by start() and replaced on every call, so a test that starts twice works on the second
    // app.
    ActivityController<Sample4Mixed> controller;
    Sample4Mixed activity;
    Sample4View view;
    Screen screen;

    /** Camera.open gives null while present is false, as on a phone without a camera. */
    @Implements(Camera.class)
    public static class HostCamera extends ShadowCamera {
        /**
         * Static, so it outlives a test; tearDown puts it back to true after each test.
         */
        static boolean present = true;

        @Implementation
        protected static Camera open() {
            return present ? ShadowCamera.open(0) : null;
        }
    }

    /** A surface whose canvas draws onto a bitmap the size of the screen. */
    public static class Screen extends ShadowSurfaceView.FakeSurfaceHolder {
        final Bitmap bitmap;
        /**
         * Count of unlockCanvasAndPost calls; show() waits for it to grow.
         */
        int posted;
        /** Runs on the drawing thread as it locks the canvas. */
        Runnable onLock;

        Screen() {
            bitmap = Bitmap.createBitmap(Resources.getSystem().getDisplayMetrics().widthPixels,
                    Resources.getSystem().getDisplayMetrics().heightPixels, Bitmap.Config.ARGB_8888);
            // Starts black, so any other colour was drawn by the app.
            bitmap.eraseColor(Color.BLACK);
        }

        @Override
        public synchronized Canvas lockCanvas() {
            // Runs before the canvas is handed out, letting a test act while a draw is in
            // progress.
            if (onLock != null)
                onLock.run();
            // A new Canvas on the same bitmap each time, so each frame draws over the previous
            // one.
            return new Canvas(bitmap);
        }

        @Override
        public synchronized void unlockCanvasAndPost(Canvas canvas) {
            // Nothing is copied: the drawing already sits in bitmap, so posting only counts.
            posted++;
        }
    }

    @Implements(SurfaceView.class)
    public static class HostSurfaceView extends ShadowSurfaceView {
        private Screen screen;

        @Implementation
        protected SurfaceHolder getHolder() {
            // Created once per view, so getHolder always returns the same Screen, which start()
            // casts to.
            if (screen == null)
                screen = new Screen();
            return screen;
        }
    }

    @After
    public void tearDown() {
        HostCamera.present = true;
    }

    /** Starts the app as a new process does; OpenCV connects while the activity starts. */
    void start() {
        // pausecount is static and would carry over between tests in this JVM; zeroing it makes
        // each start look like a new process, which the resume-count test relies on.
        ReflectionHelpers.setStaticField(Sample4Mixed.class, "pausecount", 0);
        // setup() takes the activity through create, start, post-create and resume, so OpenCV's
        // posted callback has run when it returns.
        controller = Robolectric.buildActivity(Sample4Mixed.class).setup();
        activity = controller.get();
        // The app's view is taken as the first child of the content frame.
        view = (Sample4View) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        screen = (Screen) view.getHolder();
    }

    /** Answers the voice-data check, and lets the speech engine report when the check passed. */
    void answerVoiceCheck(int resultCode) {
        // Answers the very intent the activity started for result, the voice-data check.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, resultCode, null);
        // No engine answers here, so onInit is called by hand, and only for a pass.
        if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS)
            shadowOf(view.tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
    }

    /** Starts the app with speech and a surface, as the window system does. */
    void startWithSurface() {
        start();
        answerVoiceCheck(TextToSpeech.Engine.CHECK_VOICE_DATA_PASS);
        // Created before changed, and sized to the screen bitmap, as a window system would do it.
        view.surfaceCreated(screen);
        view.surfaceChanged(screen, PixelFormat.RGBA_8888, screen.bitmap.getWidth(), screen.bitmap.getHeight());
    }

    List<String> spoken() {
        return shadowOf(view.tts).getSpokenTextList();
    }

    /** The BGR frame scaled to the preview size and converted to NV21, as the camera delivers it. */
    byte[] nv21(Mat bgr) {
        // Read from the camera, so the frame matches whatever preview size the app chose.
        Camera.Size size = view.mCamera.getParameters().getPreviewSize();
        Mat frame = new Mat(), i420 = new Mat();
        // Scaled to the preview size without keeping the aspect ratio.
        Imgproc.resize(bgr, frame, new Size(size.width, size.height));
        Imgproc.cvtColor(frame, i420, Imgproc.COLOR_BGR2YUV_I420);
        // The I420 Mat is one channel with 1.5 times the rows, so total() is the byte count.
        byte[] yuv = new byte[(int) i420.total()];
        i420.get(0, 0, yuv);
        // NV21 keeps the Y plane and interleaves V and U, where I420 has a U plane, then a V plane.
        int ySize = size.width * size.height, quarter = ySize / 4;
        // The copy keeps the Y plane; the loop below rewrites only the chroma part.
        byte[] nv21 = yuv.clone();
        for (int i = 0; i < quarter; i++) {
            // Even chroma bytes get V and odd ones get U, for i from 0 to quarter-1.
            nv21[ySize + 2 * i] = yuv[ySize + quarter + i];
            nv21[ySize + 2 * i + 1] = yuv[ySize + i];
        }
        return nv21;
    }

    /** Hands a BGR frame to the camera's preview callback again and again, as a camera does, until done. */
    boolean deliver(Mat bgr, BooleanSupplier done) throws InterruptedException {
        byte[] nv21 = nv21(bgr);
        ShadowCamera camera = Shadow.extract(view.mCamera);
        // 400 tries 50 ms apart give up after about 20 seconds; the frame is sent again on every
        // try.
        for (int tries = 0; tries < 400; tries++) {
            camera.invokePreviewCallback(nv21);
            Thread.sleep(50);
            // The same monitor that lockCanvas and unlockCanvasAndPost hold, so done never reads
            // posted in the middle of a call.
            synchronized (screen) {
                if (done.getAsBoolean())
                    return true;
            }
        }
        return false;
    }

    /** Delivers the frame until the app has drawn it. */
    void show(Mat bgr) throws InterruptedException {
        // Taken before delivering, so only a post that follows counts.
        int posted = screen.posted;
        if (!deliver(bgr, () -> screen.posted > posted))
            throw new AssertionError("the frame was not drawn");
    }

    /** A grey 640x480 frame with a red-ringed speed sign, text as its number, centred at x, y. */
    static Mat sign(String text, int x, int y, int radius) {
        Mat frame = new Mat(480, 640, CvType.CV_8UC3, new Scalar(128, 128, 128));
        Point centre = new Point(x, y);
        // Thickness -1 fills the disc white.
        Imgproc.circle(frame, centre, radius, new Scalar(255, 255, 255), -1);
        // The ring is red in BGR. For radius 100 it is drawn at radius 87 with thickness 25,
        // covering roughly radii 75 to 100.
        Imgproc.circle(frame, centre, radius * 7 / 8, new Scalar(0, 0, 220), radius / 4);
        int[] baseline = new int[1];
        // Measured at scale 1, then scaled so the text's height is at most 0.7 radius and its
        // width at most 1.1 radius, whichever limit is tighter.
        Size unit = Imgproc.getTextSize(text, Imgproc.FONT_HERSHEY_SIMPLEX, 1, 2, baseline);
        double scale = Math.min(0.7 * radius / unit.height, 1.1 * radius / unit.width);
        // Never thinner than 2 pixels.
        int thickness = (int) Math.max(2, 2.5 * scale);
        Size size = Imgproc.getTextSize(text, Imgproc.FONT_HERSHEY_SIMPLEX, scale, thickness, baseline);
        // putText places the text's bottom-left corner, so shifting by half the size centres it on
        // x, y.
        Imgproc.putText(frame, text, new Point(x - size.width / 2, y + size.height / 2),
                Imgproc.FONT_HERSHEY_SIMPLEX, scale, new Scalar(20, 20, 20), thickness);
        return frame;
    }

    /** The preferences that Sample4Mixed reads with getPreferences. */
    static SharedPreferences activityPreferences() {
        // getPreferences uses the activity's local class name as the file name, and that name is
        // opened here.
        return RuntimeEnvironment.getApplication().getSharedPreferences("Sample4Mixed", Context.MODE_PRIVATE);
    }

    /** The colour at the middle of a sign image drawn at the left of the screen. */
    int signColourOnScreen() {
        // (75, 75) is the centre of a 150x150 sign image placed at the top-left corner.
        return screen.bitmap.getPixel(75, 75);
    }
}
