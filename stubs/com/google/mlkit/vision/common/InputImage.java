// Stand-in for ML Kit's InputImage (ML Kit's detectors are Android-native code that can't load
// here): wraps a camera frame for a detector. QR decoding does not depend on the frame's rotation,
// so the rotation is not kept.
package com.google.mlkit.vision.common;

import android.media.Image;

public class InputImage {
    private final Image mediaImage;

    private InputImage(Image mediaImage) {
        this.mediaImage = mediaImage;
    }

    public static InputImage fromMediaImage(Image image, int rotationDegrees) {
        return new InputImage(image);
    }

    public Image getMediaImage() {
        return mediaImage;
    }
}
