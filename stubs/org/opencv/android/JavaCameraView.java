// Stand-in for OpenCV's Android JavaCameraView: it opens the android.hardware.Camera (kept in the
// protected mCamera, as subclasses use it for focus), but as there is no camera picture here, its
// frames are made from the picture file named by the system property "camera.picture". A thread
// delivers a copy of that picture about 20 times a second, for at most one minute, until the view
// is disabled or detached.
package org.opencv.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Log;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

public class JavaCameraView extends CameraBridgeViewBase {

    private static final String TAG = "JavaCameraView";
    private static final long FRAME_INTERVAL_MS = 50;
    private static final int MAX_FRAMES = 1200;

    protected Camera mCamera;

    private Thread mThread;
    private volatile boolean mStopThread;

    public JavaCameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private static class JavaCameraFrame implements CvCameraViewFrame {
        private final Mat mRgba;
        private Mat mGray;

        JavaCameraFrame(Mat rgba) {
            mRgba = rgba;
        }

        @Override
        public Mat rgba() {
            return mRgba;
        }

        @Override
        public Mat gray() {
            if (mGray == null) {
                mGray = new Mat();
                Imgproc.cvtColor(mRgba, mGray, Imgproc.COLOR_RGBA2GRAY);
            }
            return mGray;
        }

        void release() {
            mRgba.release();
            if (mGray != null) mGray.release();
        }
    }

    @Override
    protected boolean connectCamera(int width, int height) {
        mCamera = Camera.open();

        final Mat picture = readPicture(System.getProperty("camera.picture"));
        if (picture == null) return true;
        mFrameWidth = picture.cols();
        mFrameHeight = picture.rows();

        mStopThread = false;
        mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < MAX_FRAMES && !mStopThread; i++) {
                    JavaCameraFrame frame = new JavaCameraFrame(picture.clone());
                    deliverAndDrawFrame(frame);
                    frame.release();
                    try {
                        Thread.sleep(FRAME_INTERVAL_MS);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
                picture.release();
            }
        }, "CameraFrames");
        mThread.start();
        return true;
    }

    @Override
    protected void disconnectCamera() {
        mStopThread = true;
        if (mThread != null && mThread != Thread.currentThread()) {
            try {
                mThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        mThread = null;
        if (mCamera != null) {
            mCamera.release();
            mCamera = null;
        }
    }

    /** The picture as an RGBA Mat, or null when the file is missing or no picture. */
    private static Mat readPicture(String path) {
        Bitmap bitmap = path == null ? null : BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            Log.e(TAG, "No camera picture in camera.picture: " + path);
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

        byte[] data = new byte[pixels.length * 4];
        for (int i = 0; i < pixels.length; i++) {
            data[4 * i] = (byte) (pixels[i] >> 16);
            data[4 * i + 1] = (byte) (pixels[i] >> 8);
            data[4 * i + 2] = (byte) pixels[i];
            data[4 * i + 3] = (byte) (pixels[i] >>> 24);
        }
        Mat mat = new Mat(height, width, CvType.CV_8UC4);
        mat.put(0, 0, data);
        return mat;
    }
}
