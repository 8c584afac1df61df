// Stand-in for the Gigya Android SDK's GigyaCallback (the sign-in service's SDK is not served):
// the answer of an SDK call.
package com.gigya.android.sdk;

import com.gigya.android.sdk.network.GigyaError;

public abstract class GigyaCallback<T> {
    public abstract void onSuccess(T obj);

    public abstract void onError(GigyaError error);
}
