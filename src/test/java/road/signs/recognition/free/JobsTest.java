/*
 * Drives Sample4Mixed end to end through AppHost: start-up, a missing camera, the speech check,
 * recognition with speech and drawing, the zoom menu, the restart on the third resume and
 * shutdown. Frames go in through the shadow camera's callback, so recognition and drawing run on
 * the app's worker thread, and the tests wait on the Screen's post count or on other conditions.
 * Two tests expect an exit path to end in NoSuchMethodError, caught either as an uncaught
 * exception on the worker or as thrown to the test. Every expected speech list starts with
 * GREETING.
 */
package road.signs.recognition.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.media.AudioManager;
import android.speech.tts.TextToSpeech;
import android.view.Menu;
import android.view.WindowManager;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;

/** Tests of each of the app's jobs, run through Sample4Mixed. */
public class JobsTest extends AppHost {
    /**
     * Spoken once the voice check passes, so every spoken list begins with it.
     */
    static final String GREETING = "road sign recognition free started";

    @Test
    public void startShowsTheViewRestoresTheClampedZoomCopiesTessdataAndKeepsTheScreenOn() {
        // Committed before start, so the activity reads a step of 7 and must bring it down to 4.
        activityPreferences().edit().putLong("zoom", 7).commit();
        start();
        assertTrue(view.isShown());
        assertEquals(4, view.zoom);
        // The traineddata must land in dataDir/tessdata, the folder that OCR init looks in under
        // the data path.
        assertTrue(new File(activity.getApplicationInfo().dataDir, "tessdata/eng.traineddata").length() > 0);
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }

    @Test
    public void startWithoutACameraShowsTheFatalDialogWhoseOkClosesTheApp() {
        // Camera.open now gives null for this test only; tearDown restores it.
        HostCamera.present = false;
        start();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Fatal error: can't open camera!", shadowOf(dialog).getMessage());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs whatever the click queued on the main thread before finishing is checked.
        shadowMainLooper().idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void speechGreetsAfterAPassedCheckAndStartsTheInstallerAfterAFailedOne() {
        start();
        answerVoiceCheck(TextToSpeech.Engine.CHECK_VOICE_DATA_PASS);
        assertEquals(Arrays.asList(GREETING), spoken());
        assertTrue(((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE)).isSpeakerphoneOn());

        // A second app in the same test; start() replaces activity and view and zeroes pausecount.
        start();
        answerVoiceCheck(TextToSpeech.Engine.CHECK_VOICE_DATA_FAIL);
        assertEquals(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA, shadowOf(activity).getNextStartedActivity().getAction());
        // After a failed check the view keeps no speech engine.
        assertNull(view.tts);
    }

    @Test
    public void recognitionSpeaksANewSignOnceAndDrawsItsImage() throws Exception {
        startWithSurface();
        // Drawing starts only after the surface is handed over, so startWithSurface comes first.
        show(sign("50", 320, 240, 100));
        // Moved 2 pixels, the same sign keeps its id, so it must not be spoken a second time.
        show(sign("50", 322, 240, 100));
        assertEquals(Arrays.asList(GREETING, "50"), spoken());
        // Compares the screen with the sl50 drawable at the same point.
        assertEquals(drawableColour(R.drawable.sl50), signColourOnScreen());
    }

    @Test
    public void theFourthNewSignEndsTheAppBeforeItIsReadOrSpoken() throws Exception {
        startWithSurface();
        // Copy-on-write, because the worker adds to the list while the test thread polls it.
        List<Throwable> exits = new CopyOnWriteArrayList<>();
        // The old handler is kept and restored in finally, so later tests are unaffected.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> exits.add(e));
        try {
            // Three different values, one in each of three quadrants, each drawn and spoken.
            show(sign("30", 160, 120, 80));
            show(sign("50", 480, 120, 80));
            show(sign("70", 160, 360, 80));
            // On this JVM the exit stops at System.runFinalizersOnExit, which Java 17 lacks.
            assertTrue(deliver(sign("90", 480, 360, 80), () -> !exits.isEmpty()));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        // The first uncaught throwable must come from the exit path, not from some other failure.
        assertTrue(exits.get(0) instanceof NoSuchMethodError);
        assertEquals(Arrays.asList(GREETING, "30", "50", "70"), spoken());
        // Three posts only: the fourth sign was never drawn.
        assertEquals(3, screen.posted);
    }

    @Test
    public void zoomMenuStepsWithinBoundsSetsTheCameraZoomAndSavesTheStep() {
        // Before OpenCV connects there is no view, so no zoom step either.
        Sample4Mixed early = Robolectric.buildActivity(Sample4Mixed.class).create().get();
        // Only created, not started, so OpenCV has not connected and the activity has no view.
        Menu menu = new RoboMenu(early);
        early.onCreateOptionsMenu(menu);
        early.onPrepareOptionsMenu(menu);
        assertFalse(menu.getItem(1).isEnabled());
        assertFalse(menu.getItem(2).isEnabled());

        start();
        Camera.Parameters params = view.mCamera.getParameters();
        // Zoom is marked as supported with a maximum of 30 before the menu is built, so the zoom
        // items can be enabled.
        params.set("zoom-supported", "true");
        params.set("max-zoom", "30");
        view.mCamera.setParameters(params);
        menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        // Item 0 is a disabled label; items 1 and 2 are the zoom controls checked below.
        assertEquals("Version 4, 19 sep 2014", menu.getItem(0).getTitle());
        assertFalse(menu.getItem(0).isEnabled());
        assertFalse(menu.getItem(1).isEnabled());
        assertTrue(menu.getItem(2).isEnabled());

        // Item 2 moves to step 3; the camera zoom becomes 3*30/4, which is 22 after integer
        // division.
        activity.onOptionsItemSelected(menu.getItem(2));
        assertEquals(3 * 30 / 4, view.mCamera.getParameters().getZoom());
        // Saved as a long under the same "zoom" key that start-up reads back.
        assertEquals(3L, activityPreferences().getLong("zoom", -1));
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.getItem(1).isEnabled());
    }

    @Test
    public void theThirdResumeRestartsTheAppInsteadOfResuming() {
        start();
        // setup() already resumed once; this resume is the second, so the controller.resume()
        // below is the third.
        controller.pause().resume().pause();
        // Cleared so that the next started activity is the restart and not the earlier voice
        // check.
        shadowOf(activity).clearNextStartedActivities();
        // On this JVM the exit stops at System.runFinalizersOnExit, which Java 17 lacks.
        assertThrows(NoSuchMethodError.class, () -> controller.resume());
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(activity.getIntent().getComponent(), restart.getComponent());
        // The restart targets this same activity with FLAG_ACTIVITY_CLEAR_TOP set.
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void shutdownStopsSpeechAndTheSurfaceGoingAwayEndsTheWorkerAndReleasesTheCamera() throws Exception {
        startWithSurface();
        Thread[] worker = new Thread[1];
        // Records the thread that locks the canvas, the worker that draws frames.
        screen.onLock = () -> worker[0] = Thread.currentThread();
        show(sign("50", 320, 240, 100));
        // Kept beforehand, so the engine can still be checked after destroy.
        TextToSpeech tts = view.tts;
        ShadowCamera camera = Shadow.extract(view.mCamera);
        // Losing the surface releases the camera and recycles the sign bitmaps straight away.
        view.surfaceDestroyed(screen);
        assertTrue(camera.isReleased());
        assertTrue(view.bmpsign1.isRecycled());
        // The worker gets up to 5 seconds to end after the surface is gone.
        worker[0].join(5000);
        assertFalse(worker[0].isAlive());
        controller.destroy();
        assertTrue(shadowOf(tts).isStopped());
        assertTrue(shadowOf(tts).isShutdown());

        // The surface going away while a frame is drawn: the draw ends before the bitmaps are recycled.
        startWithSurface();
        // The second part: surfaceDestroyed runs on its own thread while the worker is still
        // inside lockCanvas.
        Thread destroy = new Thread(() -> view.surfaceDestroyed(screen));
        screen.onLock = () -> {
            // Cleared first, so only the first draw starts the destroy thread.
            screen.onLock = null;
            destroy.start();
            try {
                // Waits up to 500 ms; if destroy did not wait for the draw, it would finish within
                // this time.
                destroy.join(500);
            } catch (InterruptedException e) {
            }
        };
        int posted = screen.posted;
        assertTrue(deliver(sign("50", 320, 240, 100), () -> destroy.getState() == Thread.State.TERMINATED));
        // Exactly one more post: the interrupted draw still completes and posts once.
        assertEquals(posted + 1, screen.posted);
        assertTrue(view.bmpsign1.isRecycled());
    }

    @Test
    public void aNumberThatIsNoSpeedOrASignThatCantBeReadIsSpokenAsReadAndDrawnAsUnknown() throws Exception {
        startWithSurface();
        // 55 is read and spoken but is not a speed, so the unknown image is drawn.
        show(sign("55", 320, 240, 100));
        assertEquals(drawableColour(R.drawable.unknow), signColourOnScreen());
        // An empty ring with no number is spoken as "-1" and drawn as unknown.
        show(sign("", 100, 100, 60));
        assertEquals(drawableColour(R.drawable.unknow), signColourOnScreen());
        assertEquals(Arrays.asList(GREETING, "55", "-1"), spoken());
    }

    int drawableColour(int id) {
        // Reads the same (75, 75) point from the decoded drawable that signColourOnScreen reads
        // from the screen.
        return BitmapFactory.decodeResource(activity.getResources(), id).getPixel(75, 75);
    }
}
