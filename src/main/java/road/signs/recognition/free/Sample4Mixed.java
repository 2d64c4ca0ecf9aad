/*
 * Starts the camera screen once OpenCV connects, then sets up text-to-speech, the OCR data file
 * and a zoom level kept in preferences. onCreate asks OpenCV to connect asynchronously, and the
 * success branch of mOpenCVCallBack builds mView, loads the saved zoom, copies OCR data and opens
 * the camera. The TTS data check started there replies through onActivityResult, which creates the
 * engine on mView. The zoom menu changes mView.zoom, applies it to the camera and saves it again.
 */
package road.signs.recognition.free;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.media.AudioManager;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.TextToSpeech.OnInitListener;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

import org.opencv.android.BaseLoaderCallback;
import org.opencv.android.LoaderCallbackInterface;
import org.opencv.android.OpenCVLoader;

public class Sample4Mixed extends Activity {

	private static final String TAG = "road.signs.recognition.free";
	private Sample4View mView;
	private static int TTS_DATA_CHECK = 1;
	/**
	 * Static, so it keeps counting onResume calls across activity instances within the same
	 * process.
	 */
	private static int pausecount = 0;

	private BaseLoaderCallback mOpenCVCallBack = new BaseLoaderCallback(this) {
		@Override
		public void onManagerConnected(int status) {
			switch (status) {
			case LoaderCallbackInterface.SUCCESS: {
				// The check's result arrives in onActivityResult after this callback returns, so
				// mView has been assigned by the time initializeTTS uses it.
				confirmTTSData();
				System.loadLibrary("mixed_sample");
				mView = new Sample4View(mAppContext);

				SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
				// The level is stored as a long and clamped to 0..4, with 4 used when nothing is
				// saved; a stored 7 becomes 4 and a stored -2 becomes 0.
				mView.zoom = (int) settings.getLong("zoom", 4);
				if (mView.zoom < 0)
					mView.zoom = 0;
				if (mView.zoom > 4)
					mView.zoom = 4;

				setContentView(mView);

				initializeOCR();

				// If the camera fails to open, the dialog cannot be cancelled, so OK, which
				// finishes the activity, is the only way out.
				if (!mView.openCamera()) {
					AlertDialog ad = new AlertDialog.Builder(mAppContext)
							.create();
					ad.setCancelable(false); // This blocks the 'BACK' button
					ad.setMessage("Fatal error: can't open camera!");
					ad.setButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							finish();
						}
					});
					ad.show();

				}
				getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, 
						WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
				break;
			default: {
				// Other statuses go to the base class handling.
				super.onManagerConnected(status);
			}
				break;
			}
		}
	};

	@Override
	public void onDestroy() {
		// tts stays null when the TTS data check did not pass or OpenCV never connected.
		if (mView != null && mView.tts != null) {
			mView.tts.stop();
			mView.tts.shutdown();
		}
		super.onDestroy();
	}

	private void confirmTTSData() {
		// check for TTS data
		Intent checkIntent = new Intent();
		checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
		startActivityForResult(checkIntent, TTS_DATA_CHECK);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == TTS_DATA_CHECK) {
			// Only a passing check creates the engine; otherwise the installer is launched and
			// this activity instance gets no TTS.
			if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
				// the user has the necessary data - create the TTS
				initializeTTS();
			} else {
				// no data - install it now
				Intent installIntent = new Intent();
				installIntent
						.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
				startActivity(installIntent);
			}
		}
	}

	/**
	 * Each call copies the asset into dataDir/tessdata, overwriting any earlier copy; a copy
	 * failure is only logged, and startup goes on.
	 */
	private void initializeOCR() {
		String appdir = getApplicationInfo().dataDir;

		mView.appdir = appdir; // copia de la cadena de ruta

		File base_dir = new File(appdir, "tessdata");
		if (!base_dir.isDirectory())
			base_dir.mkdir();

		try (InputStream in = getAssets().open("eng.traineddata");
				OutputStream out = new FileOutputStream(appdir
						+ "/tessdata/eng.traineddata")) {

			byte[] buf = new byte[1024];
			int len = 0;
			// read returns -1 at end of stream, so the loop stops there.
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
		} catch (IOException e) {
			Log.e(TAG, "Can't copy eng.traineddata: " + e);
		}
	}

	private void initializeTTS() {

		mView.tts = new TextToSpeech(this, new OnInitListener() {
			@Override
			public void onInit(int status) {
				if (status == TextToSpeech.SUCCESS) {
					mView.isTTSInitialized = true;

					// isLanguageAvailable returns a negative code when US English is missing or
					// unsupported, and the engine's default language is then kept.
					if (mView.tts.isLanguageAvailable(Locale.US) >= 0) {
						mView.tts.setLanguage(Locale.US);
					}

					// assegurarse que se oiga por el parlante
					AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
					am.setSpeakerphoneOn(true);

					mView.tts.speak("road sign recognition free started", TextToSpeech.QUEUE_ADD, null);

				} else {
					mView.isTTSInitialized = false;
				}
			}
		});

	}

	@Override
	protected void onPause() {
		Log.i(TAG, "onPause");
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	};

	@Override
	protected void onResume() {
		Log.i(TAG, "onResume");
		// On the third resume since the process started, the activity relaunches its own intent
		// and ends the process without calling super.onResume. For example, the first launch
		// counts 1, then two pause and resume cycles reach 3.
		if (++pausecount == 3) {
			Log.i(TAG, "restarting");
			Intent intent = getIntent();
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			System.runFinalizersOnExit(true);
			System.exit(0);
		} else {
			super.onResume();
		}
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		if (!OpenCVLoader.initAsync("2.4.3", this, mOpenCVCallBack)) {
			Log.e(TAG, "Cannot connect to OpenCV Manager");
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The version item is always disabled and only shows text.
		mItemAbout.setEnabled(false);
		// mView is null until OpenCV has connected.
		mItemZoomP.setEnabled(mView != null && mView.zoom < 4);
		mItemZoomM.setEnabled(mView != null && mView.zoom > 0);
		return true;
	}

	private MenuItem mItemAbout, mItemZoomP, mItemZoomM;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		mItemAbout = menu.add("Version 4, 19 sep 2014");
		mItemZoomP = menu.add("Zoom +");
		mItemZoomM = menu.add("Zoom -");
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Log.i(TAG, "Menu Item selected " + item);

		// mView is assumed non-null here; onPrepareOptionsMenu disables both zoom items until it
		// exists.
		if (item == mItemZoomP && mView.zoom < 4) {
			mView.zoom++;
			Camera.Parameters params = mView.mCamera.getParameters();
			if (params.isZoomSupported()) {
				int z = params.getMaxZoom();
				// Maps level 0..4 onto the camera's range with integer division; for a max zoom of
				// 30, level 3 gives 90/4 = 22.
				int mz = mView.zoom * z / 4;
				params.setZoom(mz);
			}
			// Parameters are written back and the level is saved even when the camera reports no
			// zoom support.
			mView.mCamera.setParameters(params);
			SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putLong("zoom", mView.zoom);
			editor.apply();
		}

		// Same steps as Zoom +, with the level going down by one.
		if (item == mItemZoomM && mView.zoom > 0) {
			mView.zoom--;
			Camera.Parameters params = mView.mCamera.getParameters();
			if (params.isZoomSupported()) {
				int z = params.getMaxZoom();
				int mz = mView.zoom * z / 4;
				params.setZoom(mz);
			}
			mView.mCamera.setParameters(params);
			SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putLong("zoom", mView.zoom);
			editor.apply();
		}

		return true;
	}

}
