/*
 * Shows a live OpenCV preview in which a target strip is binarised, the dark block under its
 * centre is outlined, and, on request, that block is handed to a listener as a bitmap. On each
 * frame, onCameraFrame picks the crop: a centred default, or the bounds of the view given to
 * updatePreviewFrame. It then thresholds the crop and calls findCodeContour, which grows a box
 * outward from the centre using the two border scanners. triggerBitmapRequest arms a one-shot flag
 * that the next processed frame consumes, passing the crop or null to the listener set by
 * setOCRListener.
 */
package com.norrelin.textrecognition;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import org.opencv.android.CameraBridgeViewBase;
import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class OcrCameraView extends CameraAutoFocus implements CameraBridgeViewBase.CvCameraViewListener2 {
    private final static String TAG = "OCRCameraView";

    View previewView = null;
    org.opencv.core.Rect previewRect = null;

    public OcrCameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onCameraViewStarted(int width, int height) {}

    @Override
    public void onCameraViewStopped() {}

    /**
     * Returns a padded box in crop coordinates. If the left and right borders span less than 60%
     * of the width (for example 500 of 1000 pixels), it returns a zero-size box at the centre,
     * which onCameraFrame treats as no detection. Otherwise it scans top and bottom over the
     * columns between the borders and clamps the padded sides to the image.
     */
    private org.opencv.core.Rect findCodeContour(Mat matOrg, int padding) {
        Point center = new Point(.5 * matOrg.width(), .5 * matOrg.height());
        int left = findLeftRightBorder(matOrg, (int)center.y + 5, (int)center.y - 5, -1);
        int right = findLeftRightBorder(matOrg, (int)center.y + 5, (int)center.y - 5, 1);

        if (right - left < matOrg.width() * .6)
            return new org.opencv.core.Rect(center, new Size(0,0));

        int bottom = findTopBottomBorder(matOrg, left, right, 1);
        int top = findTopBottomBorder(matOrg, left, right, -1);

        left = Math.max(left - padding, 0);
        right = Math.min(right + padding, matOrg.width() - 1);
        top = Math.max(top - padding, 0);
        bottom = Math.min(bottom + padding, matOrg.height() - 1);

        return new org.opencv.core.Rect(left, top, right-left, bottom-top);
    }

    /**
     * Scans the ten rows from rowStart up to rowEnd - 1. From the centre column it walks outward
     * while tracking the last dark pixel (<128). It stops after 41 consecutive light pixels. If no
     * row is scanned it returns the ±99999 start value.
     */
    private int findLeftRightBorder(Mat matOrg, int rowEnd, int rowStart, int direction) {
        Point center = new Point(.5 * matOrg.width(), .5 * matOrg.height());
        // direction = -1 -> find min for left border, direction = 1 -> find max for right border
        int border = -99999 * direction;

        // In a 720-row crop the centre is 360, so rows 355 to 364 are scanned; the outermost dark
        // column across those rows wins.
        for(int row = rowStart; row >= rowStart && row < rowEnd; row++) {
            int borderWhite = 0;
            int startCol = (int) center.x;
            int borderCol = (int) center.x;

            // Because col > 0 is required, column 0 is never read. A row with no dark pixel
            // contributes the centre column.
            for(int col = startCol; col>0 && col<matOrg.width(); col=col+direction) {
                if(matOrg.get(row, col)[0] < 128) {
                    borderCol = col;
                    borderWhite = 0;
                } else  {
                    borderWhite++;
                }
                // A gap of more than 40 light pixels ends the row, so marks farther apart than
                // that are not joined.
                if (borderWhite > 40) break;
            }

            if (direction == -1) {
                border = Math.min(border, borderCol);
            } else  {
                border = Math.max(border, borderCol);
            }
        }
        return border;
    }

    /**
     * Same scan vertically over columns colStart to colEnd - 1, but it stops after 11 consecutive
     * light pixels.
     */
    private int findTopBottomBorder(Mat matOrg, int colStart, int colEnd, int direction) {
        Point center = new Point(.5 * matOrg.width(), .5 * matOrg.height());
        // direction = -1 -> find min for top border, direction = 1 -> find max for bottom border
        int border = -99999 * direction;
        
        for(int col=colStart; col >= colStart && col < colEnd; col++) {
            int startRow = (int) center.y;
            int borderRow = (int) center.y;
            int borderWhite = 0;

            for(int row = startRow; row>0 && row<matOrg.height(); row=row+direction) {
                if(matOrg.get(row, col)[0] < 128) {
                    borderRow = row;
                    borderWhite = 0;
                } else  {
                    borderWhite++;
                }
                // Vertical gaps allow only 10 light pixels, so the box stops at the first gap of
                // 11 or more rows.
                if (borderWhite > 10) break;
            }

            if(direction == -1) border = Math.min(border, borderRow);
            else  border = Math.max(border, borderRow);
        }
        return border;
    }


    /**
     * Adds up getLeft offsets along the parent chain until the parent is the root, which gives the
     * x offset within the root view.
     */
    private int getRelativeLeft(View myView) {
        if(myView.getParent() == myView.getRootView())
            return myView.getLeft();
        else
            return myView.getLeft() + getRelativeLeft((View) myView.getParent());

    }

    private int getRelativeTop(View myView) {
        if(myView.getParent() == myView.getRootView())
            return myView.getTop();
        else
            return myView.getTop() + getRelativeTop((View) myView.getParent());
    }

    @Override
    public Mat onCameraFrame(CameraBridgeViewBase.CvCameraViewFrame inputFrame) {
        Mat rgbaData = inputFrame.rgba();
        if(rgbaData == null) return null;

        // The default crop is centred, 90% wide and 20% tall; a 1280x720 frame gives 1152x144 at
        // (64, 288).
        int rectWidth = (int)(.9 * rgbaData.width());
        int rectHeight = (int)(.2 * rgbaData.height());
        int xPos = (rgbaData.width() - rectWidth) / 2;
        int yPos = (rgbaData.height() - rectHeight) / 2;
        previewRect = new org.opencv.core.Rect(xPos, yPos, rectWidth, rectHeight);

        if(previewView != null) {
            // Transform the preview frame's view coordinates to an OpenCV rect
            final float scaleW = getWidth() / (float) rgbaData.width();
            final float scaleH = getHeight() / (float) rgbaData.height();

            // Dividing view pixels by the view-to-frame scale gives frame pixels, and the +1 and
            // -2 pull each edge in by one pixel. The y offset is measured from this view's top;
            // the x offset is the one within the root.
            int xPv = (int) (getRelativeLeft(previewView)/ scaleW)+1;
            int yPv = (int) ((getRelativeTop(previewView) - getRelativeTop(this))/ scaleH)+1;
            int wPv = (int)(previewView.getWidth()/scaleW)-2;
            int hPv = (int)(previewView.getHeight()/scaleH)-2;

            previewRect = new org.opencv.core.Rect(xPv, yPv, wPv, hPv);
        }
        try {
            // Crop and convert to grayscale
            Mat codeMatOrg = rgbaData.submat(previewRect);
            Mat codeMatGry = new Mat();
            // Next the gray crop is thresholded in place: a pixel becomes 255 only if it is
            // brighter than its weighted 15x15 neighbourhood mean minus 10, otherwise 0. The
            // scanners' < 128 test depends on this.
            Imgproc.cvtColor(codeMatOrg, codeMatGry, Imgproc.COLOR_BGRA2GRAY);

            // Calculate optimal threshold for grayscale
            Imgproc.adaptiveThreshold(codeMatGry, codeMatGry, 255, Imgproc.ADAPTIVE_THRESH_GAUSSIAN_C, Imgproc.THRESH_BINARY, 15, 10);

            // Convert grayscale back to RGBA for display as data needs to be of the same format
            Mat codeMatRgba = new Mat();
            Imgproc.cvtColor(codeMatGry,codeMatRgba,Imgproc.COLOR_GRAY2RGBA, 0);
            codeMatRgba.copyTo(codeMatOrg);
            codeMatRgba.release();

            // Visualize detector
            org.opencv.core.Rect codeRect = findCodeContour(codeMatGry, 4);
            // codeRect uses crop coordinates, which match codeMatOrg, so the box is drawn over the
            // detected block.
            Imgproc.rectangle(codeMatOrg, codeRect.tl(), codeRect.br(), new Scalar(0, 153, 0, 255), 2);

            // Call and return captured picture
            if (mTriggerBitmapRequest) {
                // The flag is cleared before delivery, so one trigger is consumed by a single
                // frame even when no listener is set.
                mTriggerBitmapRequest = false;
                if (mOCRListener != null) {

                    Bitmap bitmap;
                    if(codeRect.width > 0 && codeRect.height > 0) {
                        // The bitmap is taken from the thresholded gray crop, not the colour
                        // frame.
                        Mat subMat = codeMatGry.submat(codeRect);
                        bitmap = Bitmap.createBitmap(subMat.cols(), subMat.rows(), Bitmap.Config.ARGB_8888);
                        Utils.matToBitmap(subMat, bitmap);
                        subMat.release();
                    } else  {
                        Log.e(TAG, "Missing autodetected code");
                        // The Toast is posted to the main looper so that it runs on the UI thread.
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(new Runnable() {
                            @Override
                            public void run() {Toast.makeText(getContext(), getResources().getString(R.string.ocr_no_detected_code), Toast.LENGTH_LONG).show(); }
                        });
                        bitmap = null; // Code cannot be auto-detected
                    }
                    // Listeners must handle null, which means detection failed.
                    mOCRListener.onBitmap(bitmap);
                }
            }
            codeMatGry.release();
            codeMatOrg.release();
        } catch (Exception e) {
            // Any OpenCV error, such as a crop outside the frame, is logged and the frame is
            // returned as it is.
            Log.e(TAG, "rgbaData: " + rgbaData);
            Log.e(TAG, "previewRect: " + previewRect);
            Log.e(TAG, "OpenCV throws an exception: " + e.getMessage());
        }

        // Return display image
        return rgbaData;
    }

    public static interface OcrListener2 {
        public void onBitmap(Bitmap bitmap);
    }

    private OcrListener2 mOCRListener = null;
    /**
     * Volatile because triggerBitmapRequest and the frame callback may run on different threads.
     */
    private volatile boolean mTriggerBitmapRequest = false;


    public void setOCRListener(OcrListener2 listener) { mOCRListener = listener; }
    public void triggerBitmapRequest() { mTriggerBitmapRequest = true; }
    public void updatePreviewFrame(View newPreviewView) { previewView = newPreviewView; }
}
