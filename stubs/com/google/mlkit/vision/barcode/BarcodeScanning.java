// Stand-in for ML Kit's BarcodeScanning (ML Kit's detectors are Android-native code that can't
// load here): makes barcode scanners.
package com.google.mlkit.vision.barcode;

public class BarcodeScanning {
    private BarcodeScanning() {
    }

    public static BarcodeScanner getClient(BarcodeScannerOptions options) {
        return new BarcodeScanner(options);
    }
}
