/*
 * Sends images to the OCR server and sends user corrections back, through one shared instance
 * configured by the static serverUrl and authToken. An image is sent with postImage as a multipart
 * POST on a new thread; the outcome is posted to the main thread through ResponseCallback.
 * sendBitmap encodes a bitmap as PNG and sendFile streams a file, both ahead of postImage.
 * sendCorrection PUTs a JSON body to a URL built from serverUrl and a result id, and only logs the
 * reply. The statics must be set, through OcrView.setup, before any request, since each request
 * reads them when it is built.
 */
package com.norrelin.textrecognition;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class OcrServerConnector {

    private final static String LOG_TAG = "OCRServerConnector";

    /**
     * Created on the first getInstance call; the instance holds no state of its own, so all
     * configuration lives in the static fields.
     */
    private static OcrServerConnector instance;

    // Base url of the OCR server
    public static String serverUrl = "";

    /**
     * Value of the Authorization header sent with every request
     */
    public static String authToken = "";

    /**
     * Both methods are called on the main thread, so implementations may touch views.
     */
    public static abstract class ResponseCallback {
        public abstract void onSuccess(String response);

        public abstract void onError();
    }

    /**
     * Returns the shared connector, creating it on first use
     */
    public static OcrServerConnector getInstance() {
        if (instance == null) {
            instance = new OcrServerConnector();
        }

        return instance;
    }

    /**
     * Post request to send image
     */
    private void postImage(String filename, final InputStream filebody, final ResponseCallback callback) {
        // The URL is read here on the caller's thread, while the token is read later on the worker
        // thread.
        final HttpPost request = new HttpPost(serverUrl);

        new Thread(new Runnable() {
            public void run() {
                // Results go through the main looper so that callback code runs on the UI thread.
                final Handler handler = new Handler(Looper.getMainLooper());

                try {
                    final HttpClient httpClient = new DefaultHttpClient();

                    request.setHeader("Authorization", authToken);

                    // The stream is added as the part "img" with the given filename; the server
                    // reads the image from that part.
                    Multipart.MultipartEntity reqEntity = new Multipart.MultipartEntity();
                    reqEntity.addPart("img", filename, filebody);
                    request.setEntity(reqEntity);

                    final HttpResponse response = httpClient.execute(request);
                    // The body is read before the connection manager is shut down, since shutting
                    // it down releases the connection.
                    final String responseString = EntityUtils.toString(response.getEntity(), "UTF-8");
                    httpClient.getConnectionManager().shutdown();

                    final int responseCode = response.getStatusLine().getStatusCode();
                    // Only 200 and 201 count as success; any other code logs the body and reports
                    // onError.
                    if (responseCode == 200 || responseCode == 201) {
                        handler.post(new Runnable() {
                            public void run() {
                                callback.onSuccess(responseString);
                            }
                        });
                    } else {
                        Log.d(LOG_TAG, "Server response code: " + responseCode + " and string: " + responseString);
                        handler.post(new Runnable() {
                            public void run() {
                                callback.onError();
                            }
                        });
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    Log.d(LOG_TAG, "Exception occurred during performRequest" + e);
                    handler.post(new Runnable() {
                        public void run() {
                            callback.onError();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Send bitmap image
     */
    public void sendBitmap(final Bitmap bitmap, final ResponseCallback callback) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // PNG is lossless, so the whole bitmap is encoded synchronously on the calling thread
        // before the upload thread starts.
        bitmap.compress(Bitmap.CompressFormat.PNG, 0 /*ignored for PNG*/, bos);
        byte[] bitmapdata = bos.toByteArray();

        postImage("bitmap.png", new ByteArrayInputStream(bitmapdata), callback);
    }

    /**
     * Send image from device
     */
    public void sendFile(File file, final ResponseCallback callback) {
        try {
            // The file is opened on the caller's thread; the upload happens later on the worker.
            postImage(file.getName(), new FileInputStream(file), callback);
        } catch (FileNotFoundException e) {
            // A missing file still reports onError through the main handler, so the callback
            // arrives after this method returns, just as it does on the network path.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    callback.onError();
                }
            });
        }
    }

    /**
     * Send correction to server PUT request
     */
    public void sendCorrection(final String id, final String correctString, final String predictedString) {
        // No separator is inserted before the id: serverUrl "s/" with id "7" gives "s/7/".
        final String url = String.format("%s%s/", serverUrl, id);
        final HttpPut request = new HttpPut(url);

        new Thread(new Runnable() {
            public void run() {
                try {
                    HttpClient httpClient = new DefaultHttpClient();

                    request.setHeader("Authorization", authToken);

                    JSONObject json = new JSONObject();
                    json.put("id", id);
                    json.put("predictedString", predictedString);
                    // Only the corrected string is upper-cased; the prediction is sent as
                    // received.
                    json.put("correctString", correctString.toUpperCase());

                    StringEntity requestEntity = new StringEntity(json.toString());
                    Header header = new BasicHeader("Content-Type", "application/json");

                    requestEntity.setContentType(header);

                    request.setEntity(requestEntity);

                    // The reply is only logged; nothing tells the caller whether the correction
                    // was accepted.
                    HttpResponse response = httpClient.execute(request);
                    String responseString = EntityUtils.toString(response.getEntity(), "UTF-8");
                    httpClient.getConnectionManager().shutdown();

                    Log.v(LOG_TAG, "responseString " + responseString);
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.d(LOG_TAG, "Exception occurred during performRequest" + e);
                }
            }
        }).start();
    }

}
