package com.google.android.finsky.externalreferrer;

import android.os.Bundle;

/**
 * Stand-in for the Play Store's install-referrer service (a host program on the device), under the
 * component name the installreferrer library binds to. It answers with the referrer text it was
 * given. The start command (-Dreferrer=TEXT) and the tests register it in Robolectric as package
 * com.android.vending.
 */
public class GetInstallReferrerService extends IGetInstallReferrerService.Stub {
    private final String referrer;

    public GetInstallReferrerService(String referrer) {
        this.referrer = referrer;
    }

    /** The library's obfuscated name for getInstallReferrer(Bundle request). */
    @Override
    public Bundle c(Bundle request) {
        Bundle answer = new Bundle();
        // Unlike the Play Store, no click or install timestamps are sent, so those read as 0.
        answer.putString("install_referrer", referrer);
        return answer;
    }
}
