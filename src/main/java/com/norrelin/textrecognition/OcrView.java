/*
 * Hosts a camera preview that captures a frame on tap, sends it to the OCR server and shows the
 * reply for correction. A tap disables clicks on the camera view and requests a bitmap; onBitmap
 * uploads it through OcrServerConnector and, when the reply parses as JSON, opens an
 * OcrRecapDialog. Every path of onBitmap sets the camera view clickable again, so the next tap can
 * only start a capture once the previous one has been handled. The camera view is enabled when
 * attached to a window and disabled when detached, and dialog events are passed on to the
 * OcrListener.
 */
package com.norrelin.textrecognition;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.norrelin.textrecognition.listeners.OcrDialogListener;
import com.norrelin.textrecognition.listeners.OcrListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the camera view's listener so that captured frames come back here through onBitmap.
 */
public class OcrView extends FrameLayout implements OcrCameraView.OcrListener2 {

    private static final String TAG = "OCVSample::Activity";

    /**
     * Null when the inflated layout lacks the camera view; most callers check for this, but the
     * upload callbacks assume it is present.
     */
    private OcrCameraView mOpenCvCameraView;

    /**
     * Passed to each new dialog when it is created, so a change affects only later captures.
     */
    private boolean trainingMode = true;
    private OcrListener listener;

    public OcrView(Context context) {
        super(context);
        init(context, null);
    }

    public OcrView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public OcrView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    /**
     * The camera view is registered as its own camera-frame listener and this view as its OCR
     * listener, so frames are handled inside the camera view and finished bitmaps come back here.
     */
    public void init(Context context, AttributeSet attrs) {
        LayoutInflater.from(context).inflate(R.layout.ocr_view, this);

        mOpenCvCameraView = findViewById(R.id.seac_3view);
        if (mOpenCvCameraView != null) {
            mOpenCvCameraView.setVisibility(View.VISIBLE);
            mOpenCvCameraView.setCvCameraViewListener(mOpenCvCameraView);
            mOpenCvCameraView.setOCRListener(this);

            View previewFrame = findViewById(R.id.frame_preview);
            if (previewFrame != null) {
                // Hands over the preview frame view when the layout provides one.
                mOpenCvCameraView.updatePreviewFrame(previewFrame);
            }

            // Tapping the camera view takes a picture
            mOpenCvCameraView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    takePicture();
                }
            });
        }

        // A separate focus control requests autofocus without taking a picture.
        View ocrAutoFocus = findViewById(R.id.ocr_focus);
        if (ocrAutoFocus != null) {
            ocrAutoFocus.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    triggerAutoFocus();
                }
            });
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        Log.i(TAG, "onAttachedToWindow");

        if (mOpenCvCameraView != null) {
            // The camera starts only while the view is on screen; see onDetachedFromWindow.
            mOpenCvCameraView.enableView();
        }
    }

    @Override
    public void onBitmap(final Bitmap bitmap) {
        if (bitmap != null) {
            // An immutable copy is kept for the dialog, while the original is encoded to PNG
            // synchronously inside sendBitmap.
            final Bitmap copy = bitmap.copy(bitmap.getConfig(), false);

            OcrServerConnector.getInstance().sendBitmap(bitmap, new OcrServerConnector.ResponseCallback() {
                @Override
                public void onError() {
                    // Runs on the main thread, shows the request error, and re-enables capture.
                    Toast.makeText(getContext(), getResources().getString(R.string.ocr_request_error), Toast.LENGTH_LONG).show();
                    Log.e(TAG, "Error");
                    mOpenCvCameraView.setClickable(true);
                }

                @Override
                public void onSuccess(String responseString) {
                    try {
                        // Create new JSONObject of response
                        JSONObject responseObject = new JSONObject(responseString);
                        // Pass response to show recap
                        showDialogRecap(copy, responseObject);
                    } catch (JSONException e) {
                        // A reply that is not JSON shows the request error instead of a dialog. The
                        // finally block still re-enables capture.
                        e.printStackTrace();
                        Toast.makeText(getContext(), getResources().getString(R.string.ocr_request_error), Toast.LENGTH_LONG).show();
                    } finally {
                        mOpenCvCameraView.setClickable(true);
                    }
                }
            });
        } else {
            // A null frame re-enables capture at once, without a request.
            mOpenCvCameraView.setClickable(true);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        Log.i(TAG, "onDetachedFromWindow");

        if (mOpenCvCameraView != null) {
            // Releases the camera when the view leaves the window.
            mOpenCvCameraView.disableView();
        }
    }

    public void setListener(OcrListener listener) {
        this.listener = listener;
    }

    public void setTrainingMode(boolean mode) {
        this.trainingMode = mode;
    }

    /**
     * Writes the static connector settings, so they apply to every OcrView and every later
     * request, including corrections.
     */
    public void setup(String host, String authToken) {
        OcrServerConnector.serverUrl = host;
        OcrServerConnector.authToken = authToken;
    }

    /**
     * Show dialog with prediction, image and text fields to correct the OCR string
     */
    public void showDialogRecap(Bitmap image, JSONObject prediction) {
        // The dialog shows itself in its constructor; each event is passed on only if a listener
        // is set at that moment.
        new OcrRecapDialog(this, image, prediction, trainingMode, new OcrDialogListener() {
            @Override
            public void onOcrStringPrediction(String string) {
                if (listener != null) {
                    listener.onOcrStringPrediction(string);
                }
            }

            @Override
            public void onOcrStringConfirmed(String correctString, String predictedString) {
                if (listener != null) {
                    listener.onOcrStringConfirmed(correctString, predictedString);
                }
            }

            @Override
            public void onOcrStringCancel() {
                if (listener != null) {
                    listener.onOcrStringCancel();
                }
            }
        });
    }

    protected void takePicture() {
        if (mOpenCvCameraView != null) {
            // Clicks stay disabled until onBitmap handles the result, which stops repeated taps
            // from starting overlapping uploads.
            mOpenCvCameraView.setClickable(false);
            mOpenCvCameraView.triggerBitmapRequest();
        }
    }

    protected void triggerAutoFocus() {
        if (mOpenCvCameraView != null) {
            // Leaves clickability unchanged, so autofocus can run even while a capture is pending.
            mOpenCvCameraView.triggerManualAutoFocus();
        }
    }

}
