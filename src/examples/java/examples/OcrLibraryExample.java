package examples;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.norrelin.textrecognition.OcrView;
import com.norrelin.textrecognition.R;
import com.norrelin.textrecognition.listeners.OcrListener;

import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import ocrserver.OcrServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The OCR camera view library in a host activity, against the OCR server stand-in on 127.0.0.1.
 * mvn -q test -Dtest=OcrLibraryExample -Dsurefire.failIfNoSpecifiedTests=false [-Dcamera.picture=code.png]
 * (without camera.picture the camera sees a rendered code)
 */
@RunWith(RobolectricTestRunner.class)
public class OcrLibraryExample {

    @Test
    public void scanCode() throws Exception {
        OcrServer server = new OcrServer(0, "Token example");
        if (System.getProperty("camera.picture") == null) {
            System.setProperty("camera.picture", renderCode("XK7P-Q2M9-ZT4R"));
        }
        System.out.println("camera picture: " + System.getProperty("camera.picture"));
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        OcrView ocrView = new OcrView(host);
        host.setContentView(ocrView);
        ocrView.setup("http://127.0.0.1:" + server.getPort() + "/ocr/", "Token example");
        ocrView.setListener(new OcrListener() {
            public void onOcrStringPrediction(String s) { System.out.println("onOcrStringPrediction: " + s); }
            public void onOcrStringConfirmed(String correct, String predicted) {
                System.out.println("onOcrStringConfirmed: " + correct + " (predicted " + predicted + ")");
            }
            public void onOcrStringCancel() { System.out.println("onOcrStringCancel"); }
        });
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("tap on the camera view");
        ocrView.findViewById(R.id.seac_3view).performClick();
        if (waitFor(() -> ShadowDialog.getLatestDialog() != null)) {
            Dialog dialog = ShadowDialog.getLatestDialog();
            System.out.println("recap dialog, field A1: " + ((EditText) dialog.findViewById(R.id.edit_a1)).getText() + "; confirm");
            dialog.findViewById(R.id.positive).performClick();
            waitFor(() -> server.correction("1") != null);
            System.out.println("correction held by the server: " + server.correction("1"));
        } else {
            System.out.println("no recap dialog, toast: " + ShadowToast.getTextOfLatestToast());
        }

        host.setContentView(new View(host));
        server.stop();
    }

    private static boolean waitFor(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return done.getAsBoolean();
    }

    /** Dark code on white in the middle of the picture, where the crop band lies. */
    private static String renderCode(String code) throws Exception {
        BufferedImage image = new BufferedImage(640, 360, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 640, 360);
        g.setColor(Color.BLACK);
        g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 44));
        g.drawString(code, (640 - g.getFontMetrics().stringWidth(code)) / 2, 196);
        File file = File.createTempFile("camera", ".png");
        ImageIO.write(image, "png", file);
        return file.getPath();
    }
}
