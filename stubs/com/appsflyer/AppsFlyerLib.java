package com.appsflyer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.appsflyer.share.AppsFlyerConversionListener;
import com.appsflyer.share.SessionReadyListener;
import com.appsflyer.share.deeplink.DeepLink;
import com.appsflyer.share.deeplink.DeepLinkListener;
import com.appsflyer.share.deeplink.DeepLinkResult;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the AppsFlyer SDK (an ad-attribution service that cannot be reached here), with
 * only the members App calls. start() answers from two system properties, each a JSON object:
 * appsflyer.deeplink is the deep link found (NOT_FOUND when unset) and appsflyer.conversion is the
 * conversion data (a failure when unset). All callbacks run on the main looper.
 */
public class AppsFlyerLib {
    private static final String TAG = "AppsFlyerStandIn";
    private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();

    private boolean debugLog;
    private AppsFlyerConversionListener conversionListener;
    private DeepLinkListener deepLinkListener;
    private SessionReadyListener sessionReadyListener;

    public static AppsFlyerLib getInstance() {
        return INSTANCE;
    }

    public void setDebugLog(boolean enabled) {
        debugLog = enabled;
    }

    /** The stand-in resolves no link URLs: the domains are only logged. */
    public void setResolveDeepLinkURLs(String... domains) {
        log("resolve deep link URLs on " + String.join(",", domains));
    }

    /** Answers come at once, so there is nothing to time out. */
    public void setDeepLinkTimeout(long timeoutMs) {
        log("deep link timeout " + timeoutMs + " ms");
    }

    public void subscribeForDeepLink(DeepLinkListener listener) {
        deepLinkListener = listener;
    }

    /**
     * Here the dev key is only logged and the context is ignored, unlike the SDK, which uses them
     * to set itself up.
     */
    public void init(String devKey, AppsFlyerConversionListener listener, Context context) {
        conversionListener = listener;
        log("init with dev key " + devKey);
    }

    public void registerSessionReadyListener(SessionReadyListener listener) {
        sessionReadyListener = listener;
    }

    public void start() {
        // Unlike the SDK, whose answers come from the AppsFlyer servers, this answers on the next
        // main-looper turn from the properties as they stand then. Callers therefore see nothing
        // until the main looper is idled.
        new Handler(Looper.getMainLooper()).post(() -> {
            String deepLink = System.getProperty("appsflyer.deeplink");
            String conversion = System.getProperty("appsflyer.conversion");
            if (deepLinkListener != null) {
                DeepLinkResult result;
                try {
                    result = deepLink == null
                            ? new DeepLinkResult(DeepLinkResult.Status.NOT_FOUND, null)
                            : new DeepLinkResult(DeepLinkResult.Status.FOUND, new DeepLink(new JSONObject(deepLink)));
                } catch (JSONException e) {
                    result = new DeepLinkResult(DeepLinkResult.Status.ERROR, null);
                }
                log("deep link " + result.getStatus());
                deepLinkListener.onDeepLinking(result);
            }
            if (conversionListener != null) {
                try {
                    if (conversion == null) {
                        conversionListener.onConversionDataFail("no conversion data (appsflyer.conversion unset)");
                    } else {
                        conversionListener.onConversionDataSuccess(toMap(new JSONObject(conversion)));
                    }
                } catch (JSONException e) {
                    conversionListener.onConversionDataFail("bad conversion data: " + e.getMessage());
                }
            }
            if (sessionReadyListener != null) sessionReadyListener.onSessionReady();
        });
    }

    private static Map<String, Object> toMap(JSONObject json) {
        Map<String, Object> out = new LinkedHashMap<>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String k = keys.next();
            out.put(k, json.opt(k));
        }
        return out;
    }

    private void log(String message) {
        if (debugLog) Log.d(TAG, message);
    }
}
