// Stand-in for the Gigya Android SDK's RestAdapter (the sign-in service's SDK is not served):
// only the request method constant that the bridge passes to send.
package com.gigya.android.sdk.network.adapter;

public class RestAdapter {
    public enum HttpMethod {
        POST(1);

        private final int value;

        HttpMethod(int value) {
            this.value = value;
        }

        public int intValue() {
            return value;
        }
    }
}
