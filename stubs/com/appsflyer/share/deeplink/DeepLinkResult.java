package com.appsflyer.share.deeplink;

/** Part of the AppsFlyer stand-in (see com.appsflyer.AppsFlyerLib): a lookup's outcome. */
public class DeepLinkResult {
    /**
     * Lacks getError(), unlike AppsFlyer's class, which reports why a lookup failed.
     */
    public enum Status { FOUND, NOT_FOUND, ERROR }

    private final Status status;
    private final DeepLink deepLink;

    public DeepLinkResult(Status status, DeepLink deepLink) {
        this.status = status;
        this.deepLink = deepLink;
    }

    public Status getStatus() {
        return status;
    }

    /** Null unless the status is FOUND. */
    public DeepLink getDeepLink() {
        return deepLink;
    }
}
