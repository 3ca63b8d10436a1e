/*
 * Has only two callbacks; the SDK's listener also declares onAppOpenAttribution and
 * onAttributionFailure.
 */
package com.appsflyer.share;

import java.util.Map;

/** Part of the AppsFlyer stand-in (see com.appsflyer.AppsFlyerLib): conversion data callbacks. */
public interface AppsFlyerConversionListener {
    void onConversionDataSuccess(Map<String, Object> data);

    void onConversionDataFail(String error);
}
