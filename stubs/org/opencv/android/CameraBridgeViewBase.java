// Stand-in for OpenCV's Android camera layer (org.opencv.android.CameraBridgeViewBase), which is not
// in the desktop OpenCV package: a view that, while enabled and attached to a window, hands camera
// frames to its CvCameraViewListener2 and shows the Mat that the listener returns. The frames come
// from the subclass (JavaCameraView); the OpenCV natives are the desktop ones of org.openpnp:opencv.
package org.opencv.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import org.opencv.core.Mat;

public abstract class CameraBridgeViewBase extends View {

    static {
        nu.pattern.OpenCV.loadLocally();
    }

    public interface CvCameraViewFrame {
        Mat rgba();

        Mat gray();
    }

    public interface CvCameraViewListener2 {
        void onCameraViewStarted(int width, int height);

        void onCameraViewStopped();

        Mat onCameraFrame(CvCameraViewFrame inputFrame);
    }

    protected int mFrameWidth;
    protected int mFrameHeight;

    private CvCameraViewListener2 mListener;
    private boolean mEnabled;
    private boolean mAttached;
    private boolean mStarted;
    private Bitmap mCacheBitmap;

    public CameraBridgeViewBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCvCameraViewListener(CvCameraViewListener2 listener) {
        mListener = listener;
    }

    public void enableView() {
        mEnabled = true;
        checkCurrentState();
    }

    public void disableView() {
        mEnabled = false;
        checkCurrentState();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mAttached = true;
        checkCurrentState();
    }

    @Override
    protected void onDetachedFromWindow() {
        mAttached = false;
        checkCurrentState();
        super.onDetachedFromWindow();
    }

    /** Starts the camera when the view is both enabled and attached, and stops it otherwise. */
    private synchronized void checkCurrentState() {
        boolean run = mEnabled && mAttached;
        if (run == mStarted) return;
        mStarted = run;
        if (run) {
            if (connectCamera(getWidth(), getHeight()) && mListener != null) {
                mListener.onCameraViewStarted(mFrameWidth, mFrameHeight);
            }
        } else {
            disconnectCamera();
            if (mListener != null) {
                mListener.onCameraViewStopped();
            }
        }
    }

    /** Opens the camera, sets mFrameWidth and mFrameHeight and starts delivering frames through deliverAndDrawFrame. */
    protected abstract boolean connectCamera(int width, int height);

    /** Stops the frames and releases the camera. */
    protected abstract void disconnectCamera();

    /** Passes a frame to the listener and shows what it returns (the frame itself without a listener). */
    protected void deliverAndDrawFrame(CvCameraViewFrame frame) {
        Mat modified = mListener != null ? mListener.onCameraFrame(frame) : frame.rgba();
        if (modified == null) return;

        Bitmap bitmap = Bitmap.createBitmap(modified.cols(), modified.rows(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(modified, bitmap);
        mCacheBitmap = bitmap;
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Bitmap bitmap = mCacheBitmap;
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, null, new Rect(0, 0, getWidth(), getHeight()), null);
        }
    }
}
