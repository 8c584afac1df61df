// Stand-in for the Gigya Android SDK's GigyaError (the sign-in service's SDK is not served):
// an error code and its message.
package com.gigya.android.sdk.network;

public class GigyaError {
    private final int errorCode;
    private final String message;

    public GigyaError(int errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getLocalizedMessage() {
        return message;
    }
}
