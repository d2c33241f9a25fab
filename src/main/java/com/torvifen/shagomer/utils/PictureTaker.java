/*
 * Full-screen camera activity. onResume opens the camera and registers the surface callback, which
 * sets the camera parameters and starts the preview once the surface exists. The take-picture
 * button calls takePicture, and the JPEG callback saves the bytes on a new thread, bumps the photo
 * number, and returns to the tab controller. A static volatile flag blocks a second capture, and
 * the on-screen back button, while a picture is being taken or saved. onPause and surfaceDestroyed
 * both release the camera.
 */
package com.torvifen.shagomer.utils;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.Size;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.torvifen.shagomer.R;
import com.torvifen.shagomer.view.ActivitiesHandler;
import com.torvifen.shagomer.view.TabController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class PictureTaker extends Activity {
	private static final String TAG = "PictureTaker";
	private Camera mCamera;
	private SurfaceView mPreview;
	private SurfaceHolder mPreviewHolder;
	private boolean mHasSurface = false;
	/**
	 * Holds the latest JPEG bytes so the saving thread can read them after the callback returns.
	 */
	protected static byte[] mImageData = null;
	/**
	 * Volatile because the saving thread clears it while the UI thread reads it in the click
	 * handlers.
	 */
	protected static volatile boolean isSomethingProcessing = false;
	private PictureCallback takePictureCallback = new PictureCallback() {
		public void onPictureTaken(byte[] imageData, Camera c) {
			if (imageData != null) {
				mImageData = imageData;
				// Saving runs on a new thread so the camera callback returns without waiting for
				// file IO.
				new Thread() {
					public void run() {
						try {
							isSomethingProcessing = true;
							int picNumber = PepUpService.getPhotoNumber();
							String trackId = PepUpService.getInternalTrackId();
							// With track id "7" and photo number 3, the file name is PHOTO_NAME +
							// "_7_3.jpg".
							String mImageFileName = Constants.PHOTO_NAME + "_"
									+ trackId + "_" + picNumber + ".jpg";
							File mImageFile = new File(
									Constants.GetStorageDirectory(PictureTaker.this),
									mImageFileName);
							try (FileOutputStream mFOS = new FileOutputStream(
										mImageFile.getAbsolutePath())) {
								mFOS.write(mImageData);
								mFOS.flush();
								mFOS.close();
								// The number advances only after a successful write, so a failed
								// save leaves the same number for the next photo.
								PepUpService.addPhotoNumber();
							} catch (IOException e) {
								e.printStackTrace();
								ActivitiesHandler.ShowMessage(PictureTaker.this, "Exception: " + e.getMessage());
								Log.e(TAG, "Exception in photoCallback", e);
							}
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							// Runs whether or not the save succeeded: it clears the busy flag,
							// sets result code 1 and leaves the activity.
							try {
								isSomethingProcessing = false;
								Intent returnIntent = new Intent();
								setResult(1, returnIntent);
								finishPictureTaker();
							} catch (Exception e2) {
								e2.printStackTrace();
							}
						}
					}
				}.start();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.photo_layout);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears each background drawable's callback and empties every ViewGroup, so the drawables
		// no longer hold references to the views.
		unbindDrawables(findViewById(R.id.MakePhotoLayout));
		System.gc();
	}

	private void unbindDrawables(View view) {
		if (view == null)
			return;
		if (view.getBackground() != null) {
			view.getBackground().setCallback(null);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				unbindDrawables(((ViewGroup) view).getChildAt(i));
			}
			((ViewGroup) view).removeAllViews();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			// If opening fails, any held camera is released and the open is tried once more; a
			// second failure throws out of onResume.
			mCamera = Camera.open();

		} catch (Exception e) {
			stopPreview();
			mCamera = Camera.open();
		}
		// Reset here so a capture cut short by a pause does not leave the button locked.
		isSomethingProcessing = false;
		startPreview();
	}

	public void onPause() {
		super.onPause();
		stopPreview();
		System.gc();
	}

	private void startPreview() {
		mPreview = (SurfaceView) findViewById(R.id.PreviewSurfaceView);
		mPreviewHolder = mPreview.getHolder();
		mPreviewHolder.addCallback(surfaceCallback);
		mPreviewHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		// After a pause the surface may still exist, and then surfaceCreated does not fire again.
		if (mHasSurface)
			surfaceCallback.surfaceCreated(mPreviewHolder);

		setListeners();

	}

	/**
	 * Does nothing when no camera is held, which happens after surfaceDestroyed has already
	 * released it.
	 */
	private void stopPreview() {
		if (mCamera != null) {
			mCamera.setPreviewCallback(null);
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
	}

	private SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
		public void surfaceCreated(SurfaceHolder holder) {
			try {
				Log.v(TAG, "surfaceCreated");
				mHasSurface = true;

				mCamera.setPreviewDisplay(mPreviewHolder);

				Parameters mParameters = mCamera.getParameters();
				// Platforms below SDK 8 get orientation through raw parameter strings; rotation is
				// set to 90 in both portrait and landscape.
				if (Integer.parseInt(Build.VERSION.SDK) < 8) {
					if (PictureTaker.this.getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT) {
						mParameters.set("orientation", "portrait");
						mParameters.set("rotation", 90);
					}

					if (PictureTaker.this.getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE) {
						mParameters.set("orientation", "landscape");
						mParameters.set("rotation", 90);
					}
				}

				// Image Settings
				mParameters.set("flash-value", 2);
				mParameters.set("flash-mode", "off");
				mParameters.setPictureFormat(PixelFormat.JPEG);
				// The first supported preview size is used as is. If the list is empty, the
				// camera's default preview size stays.
				List<Size> slist = mParameters.getSupportedPreviewSizes();

				List<int[]> sizes = new ArrayList<int[]>();

				for (Size s : slist) {
					int[] swh = new int[2];
					swh[0] = s.width;
					swh[1] = s.height;
					sizes.add(swh);
				}

				if (sizes.size() > 0) {
					mParameters.setPreviewSize(sizes.get(0)[0], sizes.get(0)[1]);
					Log.v("PictureTacker",
							"set image parameters " + mParameters.getPreviewSize().width + " "
									+ mParameters.getPreviewSize().height);
				}
				// The parameters are applied before startPreview so the preview starts with this
				// size and format.
				mCamera.setParameters(mParameters);
				mCamera.startPreview();
			} catch (IOException e) {
				e.printStackTrace();
			}

		}

		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			Log.v(TAG, "surfaceChanged");
		}

		public void surfaceDestroyed(SurfaceHolder holder) {
			Log.v(TAG, "surfaceDestroyed");
			mHasSurface = false;
			if (mCamera != null) {
				mCamera.stopPreview();
				mCamera.setPreviewCallback(null);
				mCamera.release();
				mCamera = null;
			}
		}
	};

	private void setListeners() {
		Button mTakePictureButton = (Button) findViewById(R.id.TakePictureButton);
		if (mTakePictureButton != null)
			mTakePictureButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// The flag is checked and set on the UI thread, and it stays true until the
					// saving thread's finally clears it.
					if (!isSomethingProcessing) {
						isSomethingProcessing = true;

						// Only the JPEG callback is given; shutter and raw callbacks are null.
						mCamera.takePicture(null, null, takePictureCallback);
					}
				}

			});

		Button mGoBackButton = (Button) findViewById(R.id.GoBackButton);
		if (mGoBackButton != null)
			mGoBackButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Ignored while a capture is in progress; the hardware back key goes through
					// onBackPressed, which does not check the flag.
					if (!isSomethingProcessing) {
						Intent returnIntent = new Intent();
						setResult(1, returnIntent);
						finishPictureTaker();
					}
				}

			});

	}

	// Calls Camera.setDisplayOrientation through reflection
	protected void setDisplayOrientation(Camera camera, int i) {
		try {
			Method downPolymorphic;

			// If the method does not exist, getMethod throws, and the catch only prints the error,
			// so the orientation stays unchanged.
			downPolymorphic = camera.getClass().getMethod("setDisplayOrientation", new Class[] { Integer.TYPE });
			if (downPolymorphic != null)
				downPolymorphic.invoke(camera, new Object[] { i });
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}
	/**
	 * Starts TabController explicitly and then finishes this activity.
	 */
	private void finishPictureTaker() {
		// go back
		Intent intent = new Intent(this, TabController.class);
		startActivity(intent);
		finish();
	}
	@Override
	public void onBackPressed() {
		finishPictureTaker();
	}
}
