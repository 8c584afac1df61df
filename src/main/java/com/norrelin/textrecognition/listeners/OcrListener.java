package com.norrelin.textrecognition.listeners;

/**
 * Results of a capture, as OcrView forwards them to the app.
 */
public interface OcrListener {
    void onOcrStringPrediction(String string);

    void onOcrStringConfirmed(String correctString, String predictedString);

    void onOcrStringCancel();
}
