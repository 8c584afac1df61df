// Stand-in for CameraX's UseCase (the camera library is not served here): the common type of the
// use cases that ProcessCameraProvider binds.
package androidx.camera.core;

public abstract class UseCase {
}
