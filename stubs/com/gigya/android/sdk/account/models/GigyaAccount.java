// Stand-in for the Gigya Android SDK's account model (the sign-in service's SDK is not served):
// the account's UID and profile email, filled from the account JSON.
package com.gigya.android.sdk.account.models;

public class GigyaAccount {
    private String UID;
    private Profile profile;

    public static class Profile {
        private String email;
    }
}
