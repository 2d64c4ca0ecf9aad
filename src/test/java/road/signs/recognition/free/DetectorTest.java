/*
 * Calls processFrame directly on the test thread with frames from sign(), skipping the camera
 * callback and the drawing. It checks the long[] the detector fills: the asserts read result[0] as
 * the sign count, result[1] as the first sign's value and result[2] as its id. Each test starts
 * the app with a surface first.
 */
package road.signs.recognition.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Before;
import org.junit.Test;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;

/** The detector, through Sample4View as the app joins it, on frames made here. */
public class DetectorTest extends AppHost {

    @Before
    public void setUp() {
        startWithSurface();
    }

    long[] detect(Mat bgr) {
        // Eight slots; these tests read only the first three.
        long[] result = new long[8];
        view.processFrame(nv21(bgr), result);
        return result;
    }

    @Test
    public void findsOneSignWithItsTwoOrThreeDigitValueAndCropsIt() {
        // A sign with radius 100 centred on a 640x480 frame, scaled to the preview size by nv21().
        long[] result = detect(sign("80", 320, 240, 100));
        assertEquals(1, result[0]);
        assertEquals(80, result[1]);
        // The crop's top middle is the sign's red ring (RGBA).
        double[] ring = view.msign1.get(3, 75);
        assertEquals(220, ring[0], 40);
        assertEquals(0, ring[2], 40);

        result = detect(sign("120", 200, 200, 110));
        assertEquals(1, result[0]);
        assertEquals(120, result[1]);
    }

    @Test
    public void keepsTheIdOfASignThatMovedSlightlyAndGivesANewSignANewId() {
        // A shift of 12 and 6 pixels with a 2-pixel larger radius keeps the id; a move to far
        // across the frame gets another.
        long id = detect(sign("60", 300, 240, 90))[2];
        assertEquals(id, detect(sign("60", 312, 246, 92))[2]);
        assertNotEquals(id, detect(sign("60", 500, 120, 90))[2]);
    }

    @Test
    public void findsNothingWithoutASign() {
        // An all-grey frame gives a count of 0.
        assertEquals(0, detect(new Mat(480, 640, CvType.CV_8UC3, new Scalar(128, 128, 128)))[0]);
    }
}
