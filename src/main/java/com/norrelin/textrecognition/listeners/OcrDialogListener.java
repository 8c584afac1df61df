package com.norrelin.textrecognition.listeners;

/**
 * Callbacks of the recap dialog: the server's prediction, the confirmed string, or cancel.
 */
public interface OcrDialogListener {
    void onOcrStringPrediction(String string);

    void onOcrStringConfirmed(String correctString, String predictedString);

    void onOcrStringCancel();
}
