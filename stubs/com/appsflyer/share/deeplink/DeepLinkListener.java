package com.appsflyer.share.deeplink;

/** Part of the AppsFlyer stand-in (see com.appsflyer.AppsFlyerLib): the deep link lookup result. */
public interface DeepLinkListener {
    void onDeepLinking(DeepLinkResult result);
}
