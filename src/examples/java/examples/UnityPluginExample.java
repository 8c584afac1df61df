package examples;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.unity3d.player.UnityPlayer;
import com.welnerio.appinfo.IntentInfo;
import com.welnerio.mobile.AndroidPlugin;
import com.welnerio.mobile.qr.CameraActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;

/** Does what Unity's scripts do with the plug-ins and prints what comes back. */
@RunWith(RobolectricTestRunner.class)
public class UnityPluginExample {
    @Test
    public void run() throws Exception {
        // The camera stand-in films a QR code; the user has granted the permissions.
        BitMatrix qr = new QRCodeWriter().encode("CARD-42", BarcodeFormat.QR_CODE, 240, 240);
        Bitmap picture = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 240; y++)
            for (int x = 0; x < 240; x++) picture.setPixel(x, y, qr.get(x, y) ? 0xFF000000 : 0xFFFFFFFF);
        File png = File.createTempFile("card", ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.setProperty("camera.picture", png.getPath());
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.CAMERA);

        // Unity starts its activity from a deep link.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("myapp://open/card/42"));
        AndroidPlugin activity = Robolectric.buildActivity(AndroidPlugin.class, link).setup().get();
        System.out.println("IntentInfo.OpenedByUrl() = " + IntentInfo.OpenedByUrl());

        com.welnerio.mobile.push.Bridge.Register();
        com.welnerio.mobile.gigya.Bridge.CheckSession();
        com.welnerio.mobile.qr.Bridge.LaunchScanner();
        waitFor(() -> false, 200);

        // The system starts the scanner that LaunchScanner asked for; it closes once a code is read.
        Intent started = shadowOf(activity).getNextStartedActivity();
        ActivityController<CameraActivity> scanner =
                Robolectric.buildActivity(CameraActivity.class, started).setup();
        waitFor(() -> scanner.get().isFinishing(), 10_000);
        scanner.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();

        for (String[] m : UnityPlayer.receivedMessages)
            System.out.println("Unity received " + m[0] + "." + m[1] + "(" + m[2] + ")");
    }

    private static void waitFor(java.util.function.BooleanSupplier done, long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
