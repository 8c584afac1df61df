// Stand-in for the Gigya Android SDK's GigyaApiResponse (the sign-in service's SDK is not served):
// an API answer kept as its JSON text.
package com.gigya.android.sdk.api;

public class GigyaApiResponse {
    private final String json;

    public GigyaApiResponse(String json) {
        this.json = json;
    }

    public String asJson() {
        return json;
    }
}
