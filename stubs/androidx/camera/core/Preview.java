// Stand-in for CameraX's Preview (the camera library is not served here): the use case that
// shows the camera's picture on a surface provider such as PreviewView.
package androidx.camera.core;

import android.graphics.Bitmap;

public class Preview extends UseCase {
    /** Stand-in interface: receives the picture the camera sees. */
    public interface SurfaceProvider {
        void showFrame(Bitmap frame);
    }

    SurfaceProvider surfaceProvider;

    private Preview() {
    }

    public void setSurfaceProvider(SurfaceProvider surfaceProvider) {
        this.surfaceProvider = surfaceProvider;
    }

    public static class Builder {
        public Preview build() {
            return new Preview();
        }
    }
}
