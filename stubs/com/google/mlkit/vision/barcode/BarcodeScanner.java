// Stand-in for ML Kit's BarcodeScanner (ML Kit's detectors are Android-native code that can't load
// here): finds the codes in a YUV_420_888 frame's Y plane with ZXing, QR codes only.
package com.google.mlkit.vision.barcode;

import android.media.Image;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BarcodeScanner {
    private final BarcodeScannerOptions options;
    private volatile boolean closed;

    BarcodeScanner(BarcodeScannerOptions options) {
        this.options = options;
    }

    /** The codes found in the image, none when it shows no readable code. */
    public Task<List<Barcode>> process(InputImage image) {
        if (closed) {
            return Tasks.forException(new IllegalStateException("This detector is already closed"));
        }
        if ((options.formats & Barcode.FORMAT_QR_CODE) == 0) {
            return Tasks.forResult(Collections.emptyList());
        }
        Image frame = image.getMediaImage();
        Image.Plane luma = frame.getPlanes()[0];
        ByteBuffer buffer = luma.getBuffer().duplicate();
        buffer.rewind();
        byte[] y = new byte[buffer.remaining()];
        buffer.get(y);
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(y, luma.getRowStride(),
                frame.getHeight(), 0, 0, frame.getWidth(), frame.getHeight(), false);
        List<Barcode> barcodes = new ArrayList<>();
        try {
            barcodes.add(new Barcode(new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText()));
        } catch (ReaderException e) {
            // no readable code in this frame
        }
        return Tasks.forResult(barcodes);
    }

    public void close() {
        closed = true;
    }
}
