// Stand-in for CameraX's ImageProxy (the camera library is not served here): a frame handed to an
// analyzer; closing it lets the camera deliver the next one.
package androidx.camera.core;

import android.media.Image;

public interface ImageProxy extends AutoCloseable {
    Image getImage();

    ImageInfo getImageInfo();

    @Override
    void close();
}
