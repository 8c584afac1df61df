/*
 * Runs a full-screen landscape QR scanner and reports the result to a Unity object. Once the
 * camera permission is held, startScanning gets the CameraX provider. bindPreview then binds a
 * preview and an analysis stream whose frames go, one at a time, to an ML Kit QR scanner. The
 * first value decoded is stored in codeFound; the camera is then unbound and the activity vibrates
 * and finishes. onStart posts EVENT_OPENED; onStop posts the code and then EVENT_CLOSED. Holding
 * the overlay lights the torch.
 */
package com.welnerio.mobile.qr;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.media.Image;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;
import android.util.Size;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScannerOptions;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;
import com.unity3d.player.UnityPlayer;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CameraActivity extends AppCompatActivity {
	private static final int REQUEST_CAMERA_PERMISSION = 739;
	private static final String UNITY_RECEIVER = "CodeScannerBridge";
	private static final String EVENT_OPENED = "EVENT_OPENED";
	private static final String EVENT_CLOSED = "EVENT_CLOSED";

	private static final String TAG = CameraActivity.class.getCanonicalName();

	private ListenableFuture<ProcessCameraProvider> cameraProviderFuture;
	private PreviewView previewView;
	private ScannerOverlay scannerOverlay;
	private ExecutorService cameraExecutor;
	private OrientationEventListener orientationListener;
	private Camera camera;
	private String codeFound;
	private boolean isScanning = false;

	/**
	 * The no-argument Handler binds to the looper of the constructing thread, which is the main
	 * thread for an activity.
	 */
	private final Handler handler;

	public CameraActivity() {
		this.handler = new Handler();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.codeFound = null;
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

		final ConstraintLayout root = new ConstraintLayout(this);
		root.setLayoutParams(new ConstraintLayout.LayoutParams(
				ConstraintLayout.LayoutParams.MATCH_PARENT,
				ConstraintLayout.LayoutParams.MATCH_PARENT
		));

		previewView = new PreviewView(this);
		root.addView(previewView, new ConstraintLayout.LayoutParams(
				ConstraintLayout.LayoutParams.MATCH_PARENT,
				ConstraintLayout.LayoutParams.MATCH_PARENT
		));

		scannerOverlay = new ScannerOverlay(this);
		root.addView(scannerOverlay, new ConstraintLayout.LayoutParams(
				ConstraintLayout.LayoutParams.MATCH_PARENT,
				ConstraintLayout.LayoutParams.MATCH_PARENT
		));


		setContentView(root);

		// Returning true even for ACTION_DOWN means the matching ACTION_UP is delivered, so the
		// torch stays on only while the screen is held.
		scannerOverlay.setOnTouchListener(((v, event) -> {
				try {
					// Open the flash light if hold the screen.
					if (camera == null) return true;
					if (camera.getCameraInfo() == null) return true;
					if (!camera.getCameraInfo().hasFlashUnit()) return true;
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						camera.getCameraControl().enableTorch(true);
						return true;
					} else if (event.getAction() == MotionEvent.ACTION_UP) {
						camera.getCameraControl().enableTorch(false);
						return true;
					}
				} catch (Exception e) {
					Log.e(TAG, "setOnTouchListener", e);
				}
				return true;
			})
		);

		if (this.isCameraPermissionGranted()) {
			startPreview();
		} else {
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
		}
	}

	@Override
	protected void onStart() {
		handler.post(() -> {
				Log.d(TAG, "CodeScannerBridge, onScannerEvent, EVENT_OPENED");
				sendToUnity("onScannerEvent", EVENT_OPENED);
			}
		);
		super.onStart();
		// Coming back to the scanner: bind the use cases again that onStop unbound.
		if (cameraProviderFuture != null && cameraProviderFuture.isDone()) {
			try {
				bindPreview(cameraProviderFuture.get());
			} catch (Exception e) {
				Log.e(TAG, "onStart", e);
			}
		}
	}

	@Override
	protected void onStop() {
		// Unbinding frees the camera while the activity is hidden; onStart binds it again.
		if (cameraProviderFuture != null && cameraProviderFuture.isDone()) {
			try {
				cameraProviderFuture.get().unbindAll();
			} catch (Exception e) {
				Log.e(TAG, "onStop", e);
			}
		}
		if (orientationListener != null) {
			orientationListener.disable();
		}
		// The code is sent before EVENT_CLOSED so the receiver already has it when the close
		// arrives. If the user leaves without a scan or denies permission, only EVENT_CLOSED is
		// sent.
		handler.post(() -> {
			if (codeFound != null) {
				Log.d(TAG, "CodeScannerBridge, onScannerMessage, " + this.codeFound);
				sendToUnity("onScannerMessage", codeFound);
			}
			Log.d(TAG, "CodeScannerBridge, onScannerEvent, EVENT_CLOSED");
			sendToUnity("onScannerEvent", EVENT_CLOSED);
		});
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		if (cameraExecutor != null) {
			cameraExecutor.shutdown();
		}
		super.onDestroy();
	}

	private void startPreview() {
		previewView.post(() -> {
			startScanning();
		});
	}


	private void startScanning() {
		// cameraProviderFuture also serves as the started flag, so repeated calls do not create a
		// second executor.
		if (cameraProviderFuture != null) {
			// Scanning was already started
			return;
		}
		cameraProviderFuture = ProcessCameraProvider.getInstance(this);
		cameraExecutor = Executors.newSingleThreadExecutor();
		// If the provider fails, the exception is dropped and no preview appears.
		cameraProviderFuture.addListener(() -> {
				try {
					ProcessCameraProvider cameraProvider = cameraProviderFuture.get();
					bindPreview(cameraProvider);
				} catch (ExecutionException | InterruptedException e) {
				}
			},

			ContextCompat.getMainExecutor(this)
		);
	}

	private void bindPreview(@NonNull ProcessCameraProvider cameraProvider) {
		//Check if activity is not running just return
		if (isDestroyed() || isFinishing()) return;
		if (cameraProvider == null) return;

		// Clearing earlier bindings lets onStart call this again without binding the use cases
		// twice.
		cameraProvider.unbindAll();

		Preview preview = new Preview.Builder().build();

		CameraSelector cameraSelector = new CameraSelector.Builder()
			.requireLensFacing(CameraSelector.LENS_FACING_BACK)
			.build();

		// Set sensitive settings for the scanner.
		final ImageAnalysis imageAnalysis =
			new ImageAnalysis.Builder()
				.setTargetResolution(new Size(1280, 720))
				.setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
				.build();

		// Listen to the orientation of the phone and set the target rotation of the analysis
		orientationListener = new OrientationEventListener(getApplicationContext()) {
			@Override
			public void onOrientationChanged(int orientation) {
				// Each 90-degree band maps to a rotation: 100 gives ROTATION_270, while 10, 359 or
				// unknown (-1) give ROTATION_0.
				if (45 <= orientation && orientation <= 134) {
					imageAnalysis.setTargetRotation(Surface.ROTATION_270);
				} else if (135 <= orientation && orientation <= 224) {
					imageAnalysis.setTargetRotation(Surface.ROTATION_180);
				} else if (225 <= orientation && orientation <= 314) {
					imageAnalysis.setTargetRotation(Surface.ROTATION_90);
				} else {
					imageAnalysis.setTargetRotation(Surface.ROTATION_0);
				}
			}
		};
		orientationListener.enable();

		preview.setSurfaceProvider(this.previewView.getSurfaceProvider());
		// The analyzer runs on the single camera thread. Every path must close the ImageProxy, or
		// CameraX delivers no further frames.
		imageAnalysis.setAnalyzer(cameraExecutor, imageProxy -> {
				@SuppressLint("UnsafeOptInUsageError")
				final Image mediaImage = imageProxy.getImage();
				if (mediaImage == null) {
					imageProxy.close();
					return;
				}
				if (isScanning || codeFound != null) {
					imageProxy.close();
					return;
				}
				InputImage image = InputImage.fromMediaImage(mediaImage, imageProxy.getImageInfo().getRotationDegrees());
				BarcodeScannerOptions options = new BarcodeScannerOptions.Builder()
					.setBarcodeFormats(Barcode.FORMAT_QR_CODE)
					.build();
				// A new client is created for each frame and closed in both result listeners.
				BarcodeScanner scanner = BarcodeScanning.getClient(options);

				isScanning = true;
				scanner.process(image)
					.addOnSuccessListener(barcodes -> {
						scanner.close();
						if (barcodes.size() > 0) {
							// Only the first code is kept; once it is set, the analyzer skips all
							// later frames.
							codeFound = barcodes.get(0).getRawValue();
							Log.d(TAG, "Scanned: " + codeFound);
							// Run on main thread the disable, the camera and notify the success of scanning.
							previewView.post(() -> {
									// finish leads to onStop, which forwards codeFound.
									cameraProvider.unbindAll();
									onCodeFound();
								}
							);
						}
						// This is reset even on an empty result, so the next frame can be scanned.
						isScanning = false;
						imageProxy.close();
					})
					.addOnFailureListener(e -> {
						Log.e(TAG, "Scanner failure", e);
						scanner.close();
						isScanning = false;
						imageProxy.close();
					});
			}
		);
		// The touch listener uses the returned Camera to control the torch.
		this.camera = cameraProvider.bindToLifecycle(
			CameraActivity.this,
			cameraSelector,
			imageAnalysis,
			preview
		);
	}

	/**
	 * Called when a code is scanned; vibrates and closes the activity
	 */
	private void onCodeFound() {
		Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		// Vibrate for 300 milliseconds
		v.vibrate(300);
		finish();
	}

	/**
	 * Checks if app is permitted to use the camera
	 *
	 * @return boolean
	 */
	private boolean isCameraPermissionGranted() {
		return ContextCompat.checkSelfPermission(
			getBaseContext(),
			Manifest.permission.CAMERA
		) == PackageManager.PERMISSION_GRANTED;
	}


	@Override
	public void onRequestPermissionsResult(
		int requestCode,
		@NonNull String[] permissions,
		@NonNull int[] grantResults
	) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == REQUEST_CAMERA_PERMISSION) {
			// A refusal finishes the activity, and onStop still reports EVENT_CLOSED.
			if (isCameraPermissionGranted()) {
				startPreview();
			} else {
				// Close the activity
				finish();
			}
		}
	}

	/**
	 * UNITY_RECEIVER must match the name of the receiving object on the Unity side.
	 */
	private static void sendToUnity(String event, String msg) {
		// event names the method called on the UNITY_RECEIVER object, and msg is its string
		// argument.
		UnityPlayer.UnitySendMessage(UNITY_RECEIVER, event, msg);
	}

}
