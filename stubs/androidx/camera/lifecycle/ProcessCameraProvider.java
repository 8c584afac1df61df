// Stand-in for CameraX's ProcessCameraProvider (the camera library is not served here): the
// process-wide provider that binds use cases to the device's one camera, the picture camera.
package androidx.camera.lifecycle;

import android.content.Context;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.PictureCamera;
import androidx.camera.core.UseCase;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.List;

public class ProcessCameraProvider {
    private static final ProcessCameraProvider INSTANCE = new ProcessCameraProvider();

    private final List<PictureCamera> bound = new ArrayList<>();

    public static ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
        return Futures.immediateFuture(INSTANCE);
    }

    public synchronized Camera bindToLifecycle(LifecycleOwner lifecycleOwner, CameraSelector cameraSelector,
                                               UseCase... useCases) {
        PictureCamera camera = new PictureCamera(cameraSelector, useCases);
        bound.add(camera);
        // The camera closes when its owner is destroyed.
        lifecycleOwner.getLifecycle().addObserver((LifecycleEventObserver) (source, event) -> {
            if (event == Lifecycle.Event.ON_DESTROY) {
                unbind(camera);
            }
        });
        return camera;
    }

    private synchronized void unbind(PictureCamera camera) {
        camera.close();
        bound.remove(camera);
    }

    public synchronized void unbindAll() {
        for (PictureCamera camera : bound) {
            camera.close();
        }
        bound.clear();
    }
}
