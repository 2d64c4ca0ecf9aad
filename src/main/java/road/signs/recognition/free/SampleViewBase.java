/*
 * Shows a processed camera feed and overlays the first sign that processFrame reports, with its
 * value checked by digit-only OCR and spoken by text-to-speech. The camera's buffer callback
 * copies each preview frame into mFrame and notifies the view's monitor. The worker thread started
 * by surfaceCreated waits on that monitor, passes the frame to the subclass's processFrame, and
 * paints the returned bitmap and the overlays onto this surface. openCamera must run before
 * surfaceChanged, because setupCamera only configures and starts the preview when a camera is
 * open. releaseCamera stops the worker and the camera before surfaceDestroyed recycles the
 * bitmaps.
 */
package road.signs.recognition.free;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Paint;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.googlecode.tesseract.android.TessBaseAPI;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import org.opencv.android.Utils;
import org.opencv.core.Mat;

public abstract class SampleViewBase extends SurfaceView implements SurfaceHolder.Callback, Runnable {
    private static final String TAG = "road.signs.recognition.free";
    /**
     * Null before openCamera and after releaseCamera, and setupCamera does nothing while it is
     * null.
     */
    public Camera         mCamera;
    private SurfaceTexture mSurfaceTexture;
    private SurfaceHolder mHolder;
    private int           mFrameWidth;
    private int           mFrameHeight;
    /**
     * Copy of the latest preview frame, written by the preview callback and read through
     * processFrame, both while holding this view's monitor; it is allocated in setupCamera.
     */
    private byte[]        mFrame;
    private boolean       mThreadRun;
    private Thread        mThread;
    /**
     * The single buffer queued to the camera; it is re-queued after every copy so that the next
     * frame can be delivered.
     */
    private byte[]        mBuffer;

    public Bitmap bmpsign1,bmpsign2,bmpsign3,bmpsign4;
    public String appdir;
    /**
     * Converted into bmpsign1 to bmpsign4 before OCR; because the draw loop handles at most one
     * sign, only msign1 is read here.
     */
    public Mat msign1,msign2,msign3,msign4;
    /**
     * Quarters of the camera's maximum zoom, applied in setupCamera: 0 means no zoom and 4 means
     * full zoom.
     */
    public int zoom;
    public TextToSpeech tts;
    /**
     * Counts new sign ids in the worker, and the process exits when the count reaches exactly 4.
     */
    public int freecount;

    /**
     * tts is only used while this is true; the worker also advances its last spoken id only then.
     */
    public boolean isTTSInitialized = false;

    public SampleViewBase(Context context) {
        super(context);
        mHolder = getHolder();
        mHolder.addCallback(this);
    }

    public int getFrameWidth() {
        return mFrameWidth;
    }

    public int getFrameHeight() {
        return mFrameHeight;
    }

    public void setPreview() throws IOException {
        SurfaceTexture previous = mSurfaceTexture;
        // The preview goes to an offscreen texture, because the worker paints this view's surface
        // itself. The new texture is attached before the old one is released, so the camera never
        // holds a released texture.
        mSurfaceTexture = new SurfaceTexture(10);
        mCamera.setPreviewTexture(mSurfaceTexture);
        if (previous != null)
            previous.release();
    }

    public boolean openCamera() {
        boolean stat = false;
        // Because this calls releaseCamera, calling it after surfaceCreated also ends the worker
        // thread, and only surfaceCreated starts a new one.
        releaseCamera();
        mCamera = Camera.open();
        if(mCamera == null) {
        	Log.e(TAG, "Can't open camera!");        	
        }else
        {
          mCamera.setPreviewCallbackWithBuffer(new Camera.PreviewCallback() {
			
			@Override
			public void onPreviewFrame(byte[] data, Camera camera) {
				
				synchronized (SampleViewBase.this) {
					// The copy runs under the monitor the worker waits on, so processFrame never
					// reads a half-written frame; a frame that arrives during processFrame blocks
					// here until processing ends.
					System.arraycopy(data, 0, mFrame, 0, data.length);
					SampleViewBase.this.notify();
				}
				// Frames are delivered only while a buffer is queued, so handing mBuffer back here
				// keeps the preview flowing.
				camera.addCallbackBuffer(mBuffer);
				
			}
          });
          stat = true;
        }
        return stat;
    }

    public void releaseCamera() {
        // Clearing the flag and waking the worker makes its loop end after its current pass; the
        // join waits for that pass, so nothing below frees what it still draws.
        mThreadRun = false;
        synchronized(this) {
            if (mCamera != null) {
                mCamera.stopPreview();
                mCamera.setPreviewCallback(null);
                mCamera.release();
                mCamera = null;
            }
            this.notify();
        }
        if (mThread != null) {
            try {
                mThread.join();
            } catch (InterruptedException e) {e.printStackTrace();}
        }
        // Called after the join, so no processFrame call is still running when the subclass frees
        // its resources.
        onPreviewStopped();
    }

    public void setupCamera(int width, int height) {
       synchronized(this) {
           if (mCamera != null) {
        	   // Target preview height; the width and height arguments are not used for size
        	   // selection.
        	   int Desired = 400;
               Camera.Parameters params = mCamera.getParameters();
               List<Camera.Size> sizes = params.getSupportedPreviewSizes();              
               
               //set the zoom level to zoom quarters of the max zoom
               if(params.isZoomSupported())
               {
            	   int mx = params.getMaxZoom();
            	   // The multiplication comes before the integer division: zoom 2 with a maximum
            	   // of 60 gives 2*60/4 = 30.
            	   int mz = zoom*mx/4;
            	   params.setZoom(mz);            	  	   
               }
               params.getPreviewFrameRate();
               params.getSupportedColorEffects();
               params.setSceneMode(Camera.Parameters.SCENE_MODE_SPORTS);

               // Select the size whose height is closest to the desired height
               int minDiff = Integer.MAX_VALUE;
               for (Camera.Size size : sizes) {
            	 // The strict comparison keeps the first size on a tie. For example, heights 240,
            	 // 480 and 720 give differences 160, 80 and 320, so the 480-high size wins.
            	 if( Math.abs(size.height-Desired)<minDiff){
            		   mFrameWidth = size.width;
                       mFrameHeight = size.height;            		   
            		   minDiff = Math.abs(size.height-Desired);
            	   }
               }
               params.setPreviewSize(mFrameWidth, mFrameHeight);
               if (params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_INFINITY))
               {               
               // Set infinity focus
                   params.setFocusMode(Camera.Parameters.FOCUS_MODE_INFINITY);
               }

               mCamera.setParameters(params);

               /* Now allocate the buffer */
               params = mCamera.getParameters();
               // The size is read back after setParameters, so the buffers match what the camera
               // actually accepted.
               int cx = params.getPreviewSize().width;
               int cy = params.getPreviewSize().height;
               int size = cx * cy;
               // Bits per pixel are rounded up to whole bytes. For a 12-bit format, (12+7)/8 = 2,
               // so 640x480 gives 614400 bytes, enough for each delivered frame.
               size *= (ImageFormat.getBitsPerPixel(params.getPreviewFormat()) + 7) / 8; 
               mBuffer = new byte[size];
               /* The buffer where the current frame will be copied */
               mFrame = new byte [size];               
               mCamera.addCallbackBuffer(mBuffer);
               
               try {
            	   setPreview();	                   
               } catch (IOException e) {
                   Log.e(TAG, "mCamera.setPreviewDisplay/setPreviewTexture fails: " + e);
               }

               /* Notify that the preview is about to be started and deliver preview size */               
               onPreviewStarted(params.getPreviewSize().width, params.getPreviewSize().height);

               // Now we can start a preview
               mCamera.startPreview();
           }
       }
    }
    
    public void surfaceChanged(SurfaceHolder _holder, int format, int width, int height) {
       // Only reconfigures the camera; the surface's size is ignored.
       setupCamera(width, height);
    }
    
    private Bitmap  bmp10,bmp20,bmp30,bmp40,bmp50,bmp60,bmp70,bmp80,bmp90,bmp100,bmp110,bmp120,bmp130,bmpunknow;
   
    public void surfaceCreated(SurfaceHolder holder) {
    	bmp10 = BitmapFactory.decodeResource(getResources(),R.drawable.sl10);
    	bmp20 = BitmapFactory.decodeResource(getResources(),R.drawable.sl20);
    	bmp30 = BitmapFactory.decodeResource(getResources(),R.drawable.sl30);
    	bmp40 = BitmapFactory.decodeResource(getResources(),R.drawable.sl40);
    	bmp50 = BitmapFactory.decodeResource(getResources(),R.drawable.sl50);
    	bmp60 = BitmapFactory.decodeResource(getResources(),R.drawable.sl60);
    	bmp70 = BitmapFactory.decodeResource(getResources(),R.drawable.sl70);
    	bmp80 = BitmapFactory.decodeResource(getResources(),R.drawable.sl80);
    	bmp90 = BitmapFactory.decodeResource(getResources(),R.drawable.sl90);
    	bmp100 = BitmapFactory.decodeResource(getResources(),R.drawable.sl100);
    	bmp110 = BitmapFactory.decodeResource(getResources(),R.drawable.sl110);
    	bmp120 = BitmapFactory.decodeResource(getResources(),R.drawable.sl120);
    	bmp130 = BitmapFactory.decodeResource(getResources(),R.drawable.sl130);
    	bmpunknow = BitmapFactory.decodeResource(getResources(),R.drawable.unknow);
        // matToBitmap needs the sign Mats to match these 150x150 ARGB bitmaps.
        bmpsign1 = Bitmap.createBitmap(150, 150,Bitmap.Config.ARGB_8888);
        bmpsign2 = Bitmap.createBitmap(150, 150,Bitmap.Config.ARGB_8888);
        bmpsign3 = Bitmap.createBitmap(150, 150,Bitmap.Config.ARGB_8888);
        bmpsign4 = Bitmap.createBitmap(150, 150,Bitmap.Config.ARGB_8888);
        // The worker starts here and then blocks until the first frame notification.
        mThreadRun = true;
        mThread = new Thread(this);
        mThread.start();
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        // Stopping the camera first ends frame delivery and the worker before the bitmaps are
        // recycled.
        releaseCamera();
        bmp10.recycle();
        bmp20.recycle();
        bmp30.recycle();
        bmp40.recycle();
        bmp50.recycle();
        bmp60.recycle();
        bmp70.recycle();
        bmp80.recycle();
        bmp90.recycle();
        bmp100.recycle();
        bmp110.recycle();
        bmp120.recycle();
        bmp130.recycle();
        bmpunknow.recycle();
        
        bmpsign1.recycle();
        bmpsign2.recycle();
        bmpsign3.recycle();
        bmpsign4.recycle();
    }

    /* The bitmap returned by this method shall be owned by the child and released in onPreviewStopped() */
    protected abstract Bitmap processFrame(byte[] data, long[] result);
    
    /**
     * This method is called when the preview process is beeing started. It is called before the first frame delivered and processFrame is called
     * It is called with the width and height parameters of the preview process. It can be used to prepare the data needed during the frame processing.
     * @param previewWidth - the width of the preview frames that will be delivered via processFrame
     * @param previewHeight - the height of the preview frames that will be delivered via processFrame
     */
    protected abstract void onPreviewStarted(int previewWidth,int previewHeight);
    
    /**
     * This method is called when preview is stopped. When this method is called the preview stopped and all the processing of frames already completed.
     * If the Bitmap object returned via processFrame is cached - it is a good place to recycle it.
     * Any other resourcses used during the preview can be released.
     */
    protected abstract void onPreviewStopped();
    
    public void run() {
        // The layout read below: result[0] is the sign count, and for entry i, result[i*2+1] is
        // its value and result[i*2+2] its id.
        long [] result = new long[8]; 
        Bitmap bmp;
        // Ids of the last announced sign and the last OCR'd sign, so counting, OCR and speech
        // happen once per new id rather than once per frame.
        int lastid = -1;
        int lastidocr = -1;
        
        TessBaseAPI baseApi = new TessBaseAPI();
        // The recognizer reads its "eng" data from appdir, so appdir must be set before
        // surfaceCreated starts this thread; the whitelist limits output to digits.
        baseApi.init(appdir, "eng");
        baseApi.setVariable("tessedit_char_whitelist", "0123456789");
             
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap logo = BitmapFactory.decodeResource(getResources(),R.drawable.logo,opt);
        
        boolean defls = false;
        // OCR override per sign slot, where -1 means none; only slot 0 is used, and it keeps its
        // value across frames until the id changes.
        int ocrsl[]=new int[16];
        ocrsl[0]= -1;
        ocrsl[1]= -1;
        ocrsl[2]= -1;
        ocrsl[3]= -1;
        ocrsl[4]= -1;
        ocrsl[5]= -1;
        ocrsl[6]= -1;
        ocrsl[7]= -1;
        ocrsl[8]= -1;
        ocrsl[9]= -1;
        ocrsl[10]= -1;
        ocrsl[11]= -1;
        ocrsl[12]= -1;
        ocrsl[13]= -1;
        ocrsl[14]= -1;
        ocrsl[15]= -1;
        
        while (mThreadRun) {
            bmp = null;
            // A fresh array each pass, so a frame with no detection leaves a count of 0 and draws
            // no sign.
            result = new long[8];

            synchronized (this) {
                try {
                    // The wait is inside the synchronized block, so processFrame always sees a
                    // complete copied frame. releaseCamera wakes the worker without one to stop it.
                    if (mThreadRun)
                        this.wait();
                    if (mThreadRun)
                        bmp = processFrame(mFrame,result);
                } catch (InterruptedException e) {e.printStackTrace();}               
            }

            if (bmp != null) { 
                Canvas canvas = mHolder.lockCanvas();
                if (canvas != null) {
                    // Right-aligned at the top, with x equal to the canvas width minus the bitmap
                    // width.
                    canvas.drawBitmap(bmp, (canvas.getWidth() - bmp.getWidth()), 0, null);                   
                    {
                        // check length of result
                        int len = (int)result[0];   
                        // Caps handling at the first sign, so only index 0 of the switch and of
                        // ocrsl is reached.
                        if(len>1)
                        	len = 1;
                        
                        for (int i=0; i<len; i++)
                        {
                            Bitmap bm = null;
                            switch (i) {
                                case 0:
                                    Utils.matToBitmap(msign1, bmpsign1);
                                    bm = bmpsign1;
                                    break;
                                case 1:
                                    Utils.matToBitmap(msign2, bmpsign2);
                                    bm = bmpsign2;
                                    break;
                                case 2:
                                    Utils.matToBitmap(msign3, bmpsign3);
                                    bm = bmpsign3;
                                    break;
                                case 3:
                                    Utils.matToBitmap(msign4, bmpsign4);
                                    bm = bmpsign4;
                                    break;
                                default:
                                    break;
                                
                            }
                            
                            //count a new sign for the free version limit
                            if(i==0 && lastid != (int)result[i*2+2])
                            {
	                            // With TTS not ready, lastid stays unchanged, so every frame whose
	                            // id differs from it adds to the count again.
	                            freecount++;
	                            if(freecount==4)
	                            {
	                            	//exit app here
	                            	System.runFinalizersOnExit(true); 
	                            	System.exit(0);
	                            }
                            }

                            //read bitmap content here
                            if(i==0 && lastidocr != (int)result[i*2+2])
                            {
	                            // ocrsl[0] is reset before the read, so a failed read falls back
	                            // to the detector's value.
	                            lastidocr = (int)result[i*2+2];
	                            ocrsl[i] = -1;
		                        baseApi.setImage(bm);
		                        String tsl;
		                        tsl = baseApi.getUTF8Text();                        
		                        baseApi.clear();                            
		                        int sl=-1;    
		                        if(tsl != null)
		                        {
		                        // Any non-digit output, including empty text, makes parseInt
		                        // throw, and sl stays -1.
		                        try{ sl=Integer.parseInt(tsl); } catch(NumberFormatException e) {} 
		                                
		                        if(sl==10 || sl==20 || sl==30 || sl==40 || sl==50 || sl==60 || sl==70 || sl==80 || sl==90 
		                                 || sl==100 || sl==110 || sl==120 || sl==130 )
		                        {
		                             // The OCR value only overrides when it is an accepted limit
		                             // that differs from the detector's value. For example, a
		                             // detector value of 50 with an OCR reading of 80 makes both
		                             // result[1] and ocrsl 80, while a reading of 50 leaves ocrsl
		                             // at -1.
		                             if(sl!=result[i*2+1]){	                                     
		                                  result[i*2+1] = sl;
		                                  ocrsl[i] =  sl;
		                             }
		                        } 
		                        }
                            }
	                   
	                        //speak I
	                        if(i==0 && isTTSInitialized && lastid != (int)result[i*2+2])
	                        {
	                              // The id is recorded only when speaking, which also stops later
	                              // frames of the same sign from counting toward freecount.
	                              lastid = (int)result[i*2+2];
	                              String sr;
	                              if(ocrsl[i]!=-1)
	                                 sr = String.valueOf(ocrsl[i]);
	                              else
	                                 sr = String.valueOf((int)result[i*2+1]);

	                              // The language is set once, on the first announcement, from the
	                              // device's default locale.
	                              if(!defls)
	                              {
	                            	  defls=true;    
	                                  Locale locale = Locale.getDefault();	                                  
	                                  
	                                  tts.setLanguage(locale);
	                              }
	                              
	                              // QUEUE_ADD appends to any utterances still playing instead of
	                              // cutting them off.
	                              tts.speak(sr, TextToSpeech.QUEUE_ADD, null);	                             
	                        }
	                   
	                        //needed image
	                        int isl = (int)result[i*2+1];
	                        if(ocrsl[i]!=-1)
	                            isl=ocrsl[i];
	                        
	                        // The OCR value takes precedence. Any value without a matching bitmap
	                        // shows the unknown image, and -126 shares the 130 image.
	                        switch (isl) {
	                        case 10:    bm = bmp10; break;
	                        case 20:    bm = bmp20; break;
	                        case 30:    bm = bmp30; break;
	                        case 40:    bm = bmp40; break;
	                        case 50:    bm = bmp50; break;
	                        case 60:    bm = bmp60; break;
	                        case 70:    bm = bmp70; break;
	                        case 80:    bm = bmp80; break;
	                        case 90:    bm = bmp90; break;
	                        case 100:   bm = bmp100; break;
	                        case 110:   bm = bmp110;break;
	                        case 120:   bm = bmp120;break;
	                        case 130:
	                        case -126: bm = bmp130; break;
	                        case -1:   bm = bmpunknow; break;
	                        default: bm = bmpunknow;
	                        }
                      
                          if (bm != null) {
                                // Slots are stacked 200 pixels apart, starting at the top-left
                                // corner.
                                canvas.drawBitmap(bm, 0, i*200, null);
                          }                            
                       }                    
                                        
                       //add logo here
                            canvas.drawBitmap(logo, 10, canvas.getHeight()-logo.getHeight()-10, null);
                       
                       //Paint text annotation
                       Paint paint = new Paint();
                       // White text at size 20, in four lines placed 20 pixels apart above the
                       // bottom edge.
                       paint.setColor(Color.WHITE);
                       paint.setTextSize(20);
                       canvas.drawText("Free version, will exit after reading 4 signs,", 5, canvas.getHeight()-80, paint);
                       canvas.drawText("please purchase full version if you enjoyed", 5, canvas.getHeight()-60, paint);
                       canvas.drawText("Version gratuite, arrêt après la lecture de 4 panneaux,", 5, canvas.getHeight()-40, paint);
                       canvas.drawText("achetez svp la version complète si vous êtes satisfait du produit", 5, canvas.getHeight()-20, paint);
                       //end of text
                    }
                    // Posting only happens when lockCanvas returned a canvas, which keeps lock and
                    // unlock paired.
                    mHolder.unlockCanvasAndPost(canvas);
                }
            }
        }
    }
    

}
