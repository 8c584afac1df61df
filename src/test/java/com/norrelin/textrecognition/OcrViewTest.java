package com.norrelin.textrecognition;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.norrelin.textrecognition.listeners.OcrListener;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import ocrserver.OcrServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.android.CameraBridgeViewBase;
import org.opencv.android.JavaCameraView;
import org.opencv.core.*;
import org.opencv.imgproc.Imgproc;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OcrViewTest {
    static final String CODE = "XK7P-Q2M9-ZT4R";
    final List<String> events = new ArrayList<>();
    OcrServer server;
    Activity activity;
    OcrView view;

    @Before
    public void setUp() throws Exception {
        server = new OcrServer(0, "Token t");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        activity.setContentView(new View(activity));
        server.stop();
        System.clearProperty("camera.picture");
    }

    static File picture(String text) throws Exception {
        BufferedImage img = new BufferedImage(640, 360, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 640, 360);
        g.setColor(Color.BLACK);
        g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 44));
        g.drawString(text, (640 - g.getFontMetrics().stringWidth(text)) / 2, 196);
        File file = File.createTempFile("code", ".png");
        ImageIO.write(img, "png", file);
        return file;
    }

    void show(String text, String token) throws Exception {
        System.setProperty("camera.picture", picture(text).getPath());
        view = new OcrView(activity);
        activity.setContentView(view);
        view.setup("http://127.0.0.1:" + server.getPort() + "/ocr/", token);
        view.setListener(new OcrListener() {
            public void onOcrStringPrediction(String s) { events.add("prediction " + s); }
            public void onOcrStringConfirmed(String c, String p) { events.add("confirmed " + c + " " + p); }
            public void onOcrStringCancel() { events.add("cancel"); }
        });
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    View camera() {
        return view.findViewById(R.id.seac_3view);
    }

    String field(Dialog d, int id) {
        return ((EditText) d.findViewById(id)).getText().toString();
    }

    @Test
    public void tapReadsCodeAndConfirmSendsCorrection() throws Exception {
        show(CODE, "Token t");
        camera().performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals("prediction " + CODE, events.get(0));
        assertEquals("X", field(d, R.id.edit_a1));
        assertEquals("R", field(d, R.id.edit_c4));
        ((EditText) d.findViewById(R.id.edit_c4)).setText("r");
        d.findViewById(R.id.positive).performClick();
        assertEquals("confirmed XK7P-Q2M9-ZT4r " + CODE, events.get(1));
        waitFor(() -> server.correction("1") != null);
        assertEquals(CODE, new JSONObject(server.correction("1")).getString("correctString"));
        assertTrue(camera().isClickable());
    }

    @Test
    public void failuresToastAndEnableCaptureAgain() throws Exception {
        show("", "Token t");
        camera().performClick();
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(R.string.ocr_no_detected_code), ShadowToast.getTextOfLatestToast());
        waitFor(() -> camera().isClickable());

        show(CODE, "Token wrong");
        camera().performClick();
        waitFor(() -> activity.getString(R.string.ocr_request_error).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(camera().isClickable());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void recapDialogFieldsButtonsAndBackKey() throws Exception {
        show(CODE, "Token t");
        view.setTrainingMode(false);
        view.showDialogRecap(null, new JSONObject("{\"id\":5,\"predictedString\":\"AB12-CD3\"}"));
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals("A", field(d, R.id.edit_a1));
        assertEquals("3", field(d, R.id.edit_b3));
        assertEquals("", field(d, R.id.edit_b4));
        ((EditText) d.findViewById(R.id.edit_b4)).setText("X");
        assertTrue(d.findViewById(R.id.edit_c1).isFocused());
        d.findViewById(R.id.positive).performClick();
        assertEquals("confirmed AB12-CD3X- AB12-CD3", events.get(1));

        view.showDialogRecap(null, new JSONObject("{}"));
        d = ShadowDialog.getLatestDialog();
        d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(d.isShowing());
        assertEquals(3, events.size());

        view.showDialogRecap(null, new JSONObject("{}"));
        ShadowDialog.getLatestDialog().findViewById(R.id.negative).performClick();
        assertEquals("cancel", events.get(4));
        assertNull(server.correction("5"));
    }

    @Test
    public void focusTapAutoFocusesCamera() throws Exception {
        show(CODE, "Token t");
        view.findViewById(R.id.ocr_focus).performClick();
        java.lang.reflect.Field f = JavaCameraView.class.getDeclaredField("mCamera");
        f.setAccessible(true);
        assertTrue(shadowOf((Camera) f.get(camera())).hasRequestedAutoFocus());
    }

    @Test
    public void sendFileAnswersServerJsonOrError() throws Exception {
        File file = picture(CODE);
        OcrServerConnector.serverUrl = "http://127.0.0.1:" + server.getPort() + "/ocr/";
        OcrServerConnector.authToken = "Token t";
        OcrServerConnector.ResponseCallback callback = new OcrServerConnector.ResponseCallback() {
            public void onSuccess(String r) { events.add(r); }
            public void onError() { events.add("error"); }
        };
        OcrServerConnector.getInstance().sendFile(file, callback);
        waitFor(() -> events.size() == 1);
        assertEquals(CODE, new JSONObject(events.get(0)).getString("predictedString"));
        server.stop();
        OcrServerConnector.getInstance().sendFile(file, callback);
        waitFor(() -> events.size() == 2);
        assertEquals("error", events.get(1));
        OcrServerConnector.getInstance().sendFile(new File(file.getParentFile(), "missing.png"), callback);
        waitFor(() -> events.size() == 3);
        assertEquals("error", events.get(2));
    }

    @Test
    public void codeNeedsSpanOfSixtyPercent() {
        OcrCameraView cam = new OcrCameraView(activity, null);
        List<Bitmap> got = new ArrayList<>();
        cam.setOCRListener(got::add);
        for (String text : new String[]{"XK7P", CODE}) {
            Mat m = new Mat(360, 640, CvType.CV_8UC4, new Scalar(255, 255, 255, 255));
            Imgproc.putText(m, text, new Point(100, 190), Imgproc.FONT_HERSHEY_SIMPLEX, 1.4, new Scalar(0, 0, 0, 255), 3);
            cam.triggerBitmapRequest();
            cam.onCameraFrame(new CameraBridgeViewBase.CvCameraViewFrame() {
                public Mat rgba() { return m; }
                public Mat gray() { return null; }
            });
        }
        assertNull(got.get(0));
        assertTrue(got.get(1).getWidth() > 0.6 * 576);
    }

    @Test
    public void multipartBodyParsesBack() throws Exception {
        Multipart.MultipartEntity entity = new Multipart.MultipartEntity();
        byte[] data = {'a', '\r', '\n', '-', '-', (byte) 0xff, 0};
        entity.addPart("img", "a.png", new ByteArrayInputStream(data));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        entity.writeTo(out);
        String body = out.toString("ISO-8859-1");
        String boundary = entity.getContentType().getValue().split("boundary=")[1];
        String[] parts = body.split("--" + boundary);
        assertEquals(3, parts.length);
        assertEquals("\r\nContent-Disposition: form-data; name=\"img\"; filename=\"a.png\"\r\n"
                + "Content-Type: application/octet-stream\r\n\r\n" + new String(data, "ISO-8859-1") + "\r\n", parts[1]);
        assertEquals("--\r\n", parts[2]);
        assertEquals(body.length(), entity.getContentLength());
    }
}
