package com.appsflyer.share;

/** Part of the AppsFlyer stand-in (see com.appsflyer.AppsFlyerLib): runs once start() has answered. */
public interface SessionReadyListener {
    void onSessionReady();
}
