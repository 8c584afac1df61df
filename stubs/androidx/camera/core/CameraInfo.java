// Stand-in for CameraX's CameraInfo (the camera library is not served here).
package androidx.camera.core;

import androidx.lifecycle.LiveData;

public interface CameraInfo {
    boolean hasFlashUnit();

    /** TorchState.ON or TorchState.OFF. */
    LiveData<Integer> getTorchState();
}
