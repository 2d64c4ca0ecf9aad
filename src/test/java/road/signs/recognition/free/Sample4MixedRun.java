/*
 * Runs the app on the image files given as a comma-separated -Dframes list. For each file it
 * prints what the app newly said and saves the screen as target/screen-N.png, with N counted from
 * 1. With no property it only starts the app.
 */
package road.signs.recognition.free;

import android.graphics.Bitmap;

import java.io.FileOutputStream;

import org.junit.Test;
import org.opencv.imgcodecs.Imgcodecs;

/** The start: runs the app on the images named in -Dframes, as the phone's camera would show them. */
public class Sample4MixedRun extends AppHost {

    @Test
    public void run() throws Exception {
        startWithSurface();
        String frames = System.getProperty("frames", "");
        // The empty check matters: split on an empty string would give one empty name.
        String[] names = frames.isEmpty() ? new String[0] : frames.split(",");
        for (int n = 0; n < names.length; n++) {
            // The count beforehand, so only what this frame added gets printed.
            int before = spoken().size();
            // imread gives BGR, the same layout sign() makes; show waits until the frame is drawn.
            show(Imgcodecs.imread(names[n]));
            System.out.println(names[n] + " spoken: " + spoken().subList(before, spoken().size()));
            try (FileOutputStream out = new FileOutputStream("target/screen-" + (n + 1) + ".png")) {
                screen.bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
    }
}
