package com.norrelin.textrecognition;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Log;

import java.util.List;

import org.opencv.android.JavaCameraView;

/**
 * OpenCV Java camera view that can focus the camera on request.
 */
public class CameraAutoFocus extends JavaCameraView {
    private final static String TAG = "CameraAutoFocus";

    public CameraAutoFocus(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Focuses the camera once, in auto focus mode when the camera has it. Does nothing while the
     * camera is closed.
     */
    public void triggerManualAutoFocus() {
        if (mCamera == null) return;

        Camera.Parameters params = mCamera.getParameters();
        List<String> focusModes = params.getSupportedFocusModes();
        if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            mCamera.setParameters(params);
        }
        mCamera.cancelAutoFocus();
        mCamera.autoFocus(new Camera.AutoFocusCallback() {
            @Override
            public void onAutoFocus(boolean success, Camera camera) {
                Log.i(TAG, "Auto focus: " + success);
            }
        });
    }
}
