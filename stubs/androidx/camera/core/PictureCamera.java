// Stand-in for the camera device behind CameraX (there is no camera here): a back camera with a
// flash unit that sees the picture file named by the system property camera.picture. Its preview
// shows that picture; its analysis use case gets it as YUV_420_888 frames, one at a time, paced,
// until the camera is closed.
package androidx.camera.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.media.Image;
import android.os.SystemClock;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.nio.ByteBuffer;
import java.util.concurrent.Semaphore;

public class PictureCamera implements Camera, CameraInfo, CameraControl {
    private static final long FRAME_INTERVAL_MS = 30;

    private final MutableLiveData<Integer> torchState = new MutableLiveData<>(TorchState.OFF);
    private final Thread frames;
    private volatile boolean open = true;

    /** Opens the camera and starts the use cases; the picture file is read once, here. */
    public PictureCamera(CameraSelector selector, UseCase... useCases) {
        if (selector.lensFacing != CameraSelector.LENS_FACING_BACK) {
            throw new IllegalArgumentException("No camera with lens facing " + selector.lensFacing);
        }
        Bitmap picture = BitmapFactory.decodeFile(System.getProperty("camera.picture"));
        ImageAnalysis analysis = null;
        for (UseCase useCase : useCases) {
            if (useCase instanceof Preview && ((Preview) useCase).surfaceProvider != null) {
                ((Preview) useCase).surfaceProvider.showFrame(picture);
            } else if (useCase instanceof ImageAnalysis) {
                analysis = (ImageAnalysis) useCase;
            }
        }
        final ImageAnalysis target = analysis;
        final byte[][] yuv = toYuv420(picture);
        final int width = picture.getWidth();
        final int height = picture.getHeight();
        frames = new Thread(() -> {
            Semaphore closed = new Semaphore(0);
            try {
                while (open) {
                    Thread.sleep(FRAME_INTERVAL_MS);
                    if (target == null || target.analyzer == null) continue;
                    ImageAnalysis.Analyzer analyzer = target.analyzer;
                    // Sensor orientation 0: the picture is upright at display rotation 0.
                    int rotation = (360 - 90 * target.targetRotation) % 360;
                    ImageProxy proxy = new FrameProxy(new YuvImage(yuv, width, height), rotation, closed);
                    target.executor.execute(() -> analyzer.analyze(proxy));
                    // The next frame waits until the analyzer closes this one.
                    closed.acquire();
                }
            } catch (InterruptedException e) {
                // closed
            }
        }, "PictureCamera");
        frames.setDaemon(true);
        frames.start();
    }

    /** Stops the frames. */
    public void close() {
        open = false;
        frames.interrupt();
    }

    @Override
    public CameraInfo getCameraInfo() {
        return this;
    }

    @Override
    public CameraControl getCameraControl() {
        return this;
    }

    /**
     * Always true in this stub; CameraX reports whether the bound camera really has a flash unit.
     */
    @Override
    public boolean hasFlashUnit() {
        return true;
    }

    @Override
    public LiveData<Integer> getTorchState() {
        return torchState;
    }

    /**
     * This stub's future always succeeds at once, even after close; CameraX's future fails when
     * the camera is closed or has no flash unit. The state is posted, so observers see it only
     * after the main looper runs.
     */
    @Override
    public ListenableFuture<Void> enableTorch(boolean torch) {
        torchState.postValue(torch ? TorchState.ON : TorchState.OFF);
        return Futures.immediateFuture(null);
    }

    /** Full-range BT.601: a Y plane, then U and V planes subsampled 2x2. */
    private static byte[][] toYuv420(Bitmap picture) {
        int width = picture.getWidth();
        int height = picture.getHeight();
        int[] argb = new int[width * height];
        picture.getPixels(argb, 0, width, 0, 0, width, height);
        int chromaWidth = (width + 1) / 2;
        byte[] y = new byte[width * height];
        byte[] u = new byte[chromaWidth * ((height + 1) / 2)];
        byte[] v = new byte[u.length];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int c = argb[row * width + col];
                int r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
                y[row * width + col] = (byte) ((299 * r + 587 * g + 114 * b) / 1000);
                if (row % 2 == 0 && col % 2 == 0) {
                    int i = (row / 2) * chromaWidth + col / 2;
                    u[i] = (byte) ((-169 * r - 331 * g + 500 * b) / 1000 + 128);
                    v[i] = (byte) ((500 * r - 419 * g - 81 * b) / 1000 + 128);
                }
            }
        }
        return new byte[][]{y, u, v};
    }

    private static class FrameProxy implements ImageProxy, ImageInfo {
        private final Image image;
        private final int rotationDegrees;
        private final Semaphore closed;

        FrameProxy(Image image, int rotationDegrees, Semaphore closed) {
            this.image = image;
            this.rotationDegrees = rotationDegrees;
            this.closed = closed;
        }

        @Override
        public Image getImage() {
            return image;
        }

        @Override
        public ImageInfo getImageInfo() {
            return this;
        }

        @Override
        public int getRotationDegrees() {
            return rotationDegrees;
        }

        @Override
        public void close() {
            image.close();
            closed.release();
        }
    }

    private static class YuvImage extends Image {
        private final Plane[] planes;
        private final int width;
        private final int height;
        private final long timestamp = SystemClock.elapsedRealtimeNanos();

        YuvImage(byte[][] yuv, int width, int height) {
            this.width = width;
            this.height = height;
            int chromaWidth = (width + 1) / 2;
            planes = new Plane[]{
                    new BytePlane(yuv[0], width),
                    new BytePlane(yuv[1], chromaWidth),
                    new BytePlane(yuv[2], chromaWidth)};
            mIsImageValid = true;
        }

        @Override
        public int getFormat() {
            return ImageFormat.YUV_420_888;
        }

        @Override
        public int getWidth() {
            return width;
        }

        @Override
        public int getHeight() {
            return height;
        }

        @Override
        public long getTimestamp() {
            return timestamp;
        }

        @Override
        public int getTransform() {
            return 0;
        }

        @Override
        public int getScalingMode() {
            return 0;
        }

        @Override
        public int getPlaneCount() {
            return planes.length;
        }

        @Override
        public Plane[] getPlanes() {
            return planes;
        }

        @Override
        public void close() {
            mIsImageValid = false;
        }
    }

    private static class BytePlane extends Image.Plane {
        private final ByteBuffer buffer;
        private final int rowStride;

        BytePlane(byte[] data, int rowStride) {
            this.buffer = ByteBuffer.wrap(data).asReadOnlyBuffer();
            this.rowStride = rowStride;
        }

        @Override
        public int getRowStride() {
            return rowStride;
        }

        @Override
        public int getPixelStride() {
            return 1;
        }

        @Override
        public ByteBuffer getBuffer() {
            return buffer;
        }
    }
}
