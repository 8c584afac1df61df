// Stand-in for CameraX's ImageInfo (the camera library is not served here).
package androidx.camera.core;

public interface ImageInfo {
    int getRotationDegrees();
}
