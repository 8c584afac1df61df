// Stand-in for CameraX's ImageAnalysis (the camera library is not served here): the use case that
// hands camera frames to an analyzer on the analyzer's executor. The frames keep the size of the
// camera's picture; the target resolution is only a wish, as in CameraX.
package androidx.camera.core;

import android.util.Size;
import android.view.Surface;

import java.util.concurrent.Executor;

public class ImageAnalysis extends UseCase {
    public static final int STRATEGY_KEEP_ONLY_LATEST = 0;

    public interface Analyzer {
        void analyze(ImageProxy image);
    }

    volatile int targetRotation = Surface.ROTATION_0;
    volatile Executor executor;
    volatile Analyzer analyzer;

    private ImageAnalysis() {
    }

    public void setTargetRotation(int rotation) {
        targetRotation = rotation;
    }

    public void setAnalyzer(Executor executor, Analyzer analyzer) {
        this.executor = executor;
        this.analyzer = analyzer;
    }

    public static class Builder {
        public Builder setTargetResolution(Size resolution) {
            return this;
        }

        /** Frames are delivered one at a time, so every strategy keeps only the latest. */
        public Builder setBackpressureStrategy(int strategy) {
            return this;
        }

        public ImageAnalysis build() {
            return new ImageAnalysis();
        }
    }
}
