// Stand-in for CameraX's PreviewView (the camera library is not served here): a view that shows
// what the bound Preview use case sends to its surface provider.
package androidx.camera.view;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import androidx.camera.core.Preview;

public class PreviewView extends View {
    private final Preview.SurfaceProvider surfaceProvider =
            frame -> post(() -> setBackground(new BitmapDrawable(getResources(), frame)));

    public PreviewView(Context context) {
        super(context);
    }

    public Preview.SurfaceProvider getSurfaceProvider() {
        return surfaceProvider;
    }
}
