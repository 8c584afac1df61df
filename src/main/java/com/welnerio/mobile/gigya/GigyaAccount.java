/*
 * Extends the Gigya SDK account model with three untyped Map fields: data, terms and preferences.
 * Each setter stores the given map reference as is, and each getter returns that same reference.
 */
package com.welnerio.mobile.gigya;

import java.util.Map;

@SuppressWarnings("WeakerAccess")
public class GigyaAccount extends com.gigya.android.sdk.account.models.GigyaAccount {

    private Map data;

    private Map terms;

    private Map preferences;

    public Map getData() {
        return data;
    }

    public void setData(Map data) {
        this.data = data;
    }

    public Map getTerms() {
        return terms;
    }

    public void setTerms(Map terms) {
        this.terms = terms;
    }

    public Map getPreferences() {
        return preferences;
    }

    public void setPreferences(Map preferences) {
        this.preferences = preferences;
    }
}
