// Stand-in for the Gigya Android SDK's GigyaPluginCallback (the sign-in service's SDK is not
// served): the screen-set hooks, each doing nothing unless overridden.
package com.gigya.android.sdk;

import com.gigya.android.sdk.ui.plugin.GigyaPluginEvent;

public abstract class GigyaPluginCallback<A> {
    public void onError(GigyaPluginEvent event) {}

    public void onCanceled() {}

    public void onBeforeValidation(GigyaPluginEvent event) {}

    public void onAfterValidation(GigyaPluginEvent event) {}

    public void onBeforeSubmit(GigyaPluginEvent event) {}

    public void onSubmit(GigyaPluginEvent event) {}

    public void onAfterSubmit(GigyaPluginEvent event) {}

    public void onBeforeScreenLoad(GigyaPluginEvent event) {}

    public void onAfterScreenLoad(GigyaPluginEvent event) {}

    public void onFieldChanged(GigyaPluginEvent event) {}

    public void onHide(GigyaPluginEvent event, String screenSet) {}

    public void onLogin(A account) {}

    public void onLogout() {}

    public void onConnectionAdded() {}

    public void onConnectionRemoved() {}
}
