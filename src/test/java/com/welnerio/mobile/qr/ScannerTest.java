/*
 * Robolectric tests of the QR scanner. Each test makes the camera see a picture and starts
 * CameraActivity from the intent AndroidPlugin fires on Bridge.LaunchScanner. It then checks
 * finishing, vibration, sensor listeners, torch state and the messages Unity's CodeScannerBridge
 * receives. The picture path travels through the system property camera.picture, read by
 * PictureCamera when it is built at bind time, so aim must run before the activity binds its
 * camera. Frames come from a background thread, so tests poll with waitFor, which idles the main
 * looper between sleeps.
 */
package com.welnerio.mobile.qr;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;

import androidx.camera.core.Camera;
import androidx.camera.core.TorchState;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.unity3d.player.UnityPlayer;
import com.welnerio.mobile.AndroidPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class ScannerTest {
    /**
     * Expected texts in the form close builds, "method argument;", where an empty argument leaves
     * "method ;"-style pieces such as these.
     */
    private static final String OPENED = "onScannerEvent EVENT_OPENED;", CLOSED = "onScannerEvent EVENT_CLOSED;";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void clear() {
        // The message list is static and shared, so each test starts from empty.
        UnityPlayer.receivedMessages.clear();
    }

    /** The camera sees a QR code of text, or a blank card when text is null. */
    private void aim(String text) throws Exception {
        int w = 400, h = 300;
        // A fresh BitMatrix is all unset, so a null text gives an all-white card with nothing to
        // decode.
        BitMatrix m = text == null ? new BitMatrix(w, h) : new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, w, h);
        int[] px = new int[w * h];
        // Pixel i sits at column i % w and row i / w; for w = 400, i = 401 is column 1, row 1.
        for (int i = 0; i < px.length; i++) px[i] = m.get(i % w, i / w) ? Color.BLACK : Color.WHITE;
        Bitmap picture = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        picture.setPixels(px, 0, w, 0, 0, w, h);
        File file = tmp.newFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the decoded picture keeps exactly these black and white pixels.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Only cameras bound after this call see the new picture; one already bound keeps the
        // picture it read.
        System.setProperty("camera.picture", file.getPath());
    }

    /** Unity launches the scanner, aimed at text. */
    private ActivityController<CameraActivity> launch(String text, boolean granted) throws Exception {
        aim(text);
        // Without this grant the activity has to request the camera permission, which
        // deniedCameraCloses relies on.
        if (granted) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);

        AndroidPlugin plugin = Robolectric.buildActivity(AndroidPlugin.class).setup().get();
        Bridge.LaunchScanner();
        // CameraActivity is built from the intent the plugin really started, so it gets whatever
        // extras Unity's launch puts there.
        Intent intent = shadowOf(plugin).getNextStartedActivity();
        return Robolectric.buildActivity(CameraActivity.class, intent).setup();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 500 rounds of 20 ms, about ten seconds; on timeout it returns quietly, so each
        // caller asserts the condition afterwards.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Closes the scanner; returns what CodeScannerBridge received. */
    private static String close(ActivityController<CameraActivity> c) {
        // Destroy ends the lifecycle, which makes the camera provider unbind the camera and stop
        // its frame thread.
        c.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        StringBuilder s = new StringBuilder();
        for (String[] m : UnityPlayer.receivedMessages) {
            // {"CodeScannerBridge", "onScannerMessage", "CARD-0042"} becomes "onScannerMessage
            // CARD-0042;"; messages to other objects are skipped.
            if (m[0].equals("CodeScannerBridge")) s.append(m[1]).append(' ').append(m[2]).append(';');
        }
        return s.toString();
    }

    private static Object field(Object o, String name) throws Exception {
        // getDeclaredField searches only the object's own class, so the field must be declared in
        // CameraActivity itself.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    @Test
    public void qrCodeVibratesClosesAndReachesUnity() throws Exception {
        ActivityController<CameraActivity> c = launch("CARD-0042", true);
        waitFor(c.get()::isFinishing);
        assertTrue(c.get().isFinishing());
        assertEquals(300, shadowOf((Vibrator) c.get().getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        assertEquals(OPENED + "onScannerMessage CARD-0042;" + CLOSED, close(c));
    }

    @Test
    public void pictureWithoutCodeKeepsScanning() throws Exception {
        ActivityController<CameraActivity> c = launch(null, true);
        // Frames keep arriving for half a second; a blank card must neither finish the activity
        // nor send a scan message.
        long end = System.currentTimeMillis() + 500;
        waitFor(() -> System.currentTimeMillis() > end);
        assertFalse(c.get().isFinishing());
        assertEquals(OPENED + CLOSED, close(c));
    }

    @Test
    public void leavingAndReturningScansAgain() throws Exception {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // The accelerometer must exist for the activity to register a listener; the test expects
        // one while resumed and none once stopped.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        ActivityController<CameraActivity> c = launch(null, true);
        assertEquals(1, shadowOf(sensors).getListeners().size());
        c.pause().stop();
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
        // The scan after restart can only find this code if the activity binds a new camera, since
        // a camera reads its picture once when built.
        aim("CARD-0042");
        c.restart().resume();
        waitFor(c.get()::isFinishing);
        assertTrue(c.get().isFinishing());
        assertEquals(OPENED + CLOSED + OPENED + "onScannerMessage CARD-0042;" + CLOSED, close(c));
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
    }

    @Test
    public void deniedCameraCloses() throws Exception {
        ActivityController<CameraActivity> c = launch("CARD-0042", false);
        CameraActivity a = c.get();
        // The result carries the request code the activity itself asked with, whatever value it
        // chose.
        a.onRequestPermissionsResult(shadowOf(a).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(a.isFinishing());
        assertEquals(OPENED + CLOSED, close(c));
    }

    @Test
    public void holdingOverlayKeepsTorchOn() throws Exception {
        ActivityController<CameraActivity> c = launch(null, true);
        // Reads private fields by name, so renaming camera or scannerOverlay in CameraActivity
        // breaks this test.
        Camera camera = (Camera) field(c.get(), "camera");
        View overlay = (View) field(c.get(), "scannerOverlay");
        int[] states = new int[2];
        for (int i = 0; i < 2; i++) {
            // Round 0 presses and round 1 releases at (5, 5); the torch state is read after each.
            overlay.dispatchTouchEvent(MotionEvent.obtain(0, 0, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP, 5, 5, 0));
            // The torch state is posted to the main thread, so it only changes once the looper is
            // idled.
            shadowOf(Looper.getMainLooper()).idle();
            states[i] = camera.getCameraInfo().getTorchState().getValue();
        }
        assertArrayEquals(new int[]{TorchState.ON, TorchState.OFF}, states);
        // Closing stops the frame thread, which would otherwise keep running after the test.
        close(c);
    }
}
