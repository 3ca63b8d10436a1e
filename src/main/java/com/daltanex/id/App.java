/*
 * Sets up AppsFlyer attribution when the app process starts, if the config flag allows it. Two
 * callbacks share one ReferralManager: the deep link listener and the conversion listener. Each
 * callback turns its payload into a flat string map and a JSON snapshot, then passes both to
 * ReferralManager. The map holds a referral code under REFERRER_PARAMETER plus UTM fields. Both
 * listeners are registered before init and start, so they are in place before the SDK begins its
 * session.
 */
package com.daltanex.id;

import android.app.Application;
import android.text.TextUtils;
import android.util.Log;

import com.appsflyer.AppsFlyerLib;
import com.appsflyer.share.AppsFlyerConversionListener;
import com.appsflyer.share.SessionReadyListener;
import com.appsflyer.share.deeplink.DeepLink;
import com.appsflyer.share.deeplink.DeepLinkListener;
import com.appsflyer.share.deeplink.DeepLinkResult;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * AppsFlyer SDK + Universal Deep Link initializer.
 * - Uses OneLink UDLs if configured (custom domains)
 * - Collects deep link / attribution data and hands it to ReferralManager
 */
public class App extends Application {
    private static final String TAG = "App";

    @Override
    public void onCreate() {
        super.onCreate();

        // With ENABLE_APPSFLYER false, as AppConfig sets it, no listener is registered and no
        // ReferralManager is created in this class.
        if (AppConfig.ENABLE_APPSFLYER) {
            initAppsFlyer();
        } else {
            Log.i(TAG, "AppsFlyer disabled (AppConfig.ENABLE_APPSFLYER=false)");
        }
    }

    // =========================================================================
    // AppsFlyer + UDL initialization
    // =========================================================================

    private void initAppsFlyer() {
        // A single instance is captured by both anonymous listeners, so deep link and conversion
        // results land in the same object.
        final ReferralManager referral = new ReferralManager(this);

        AppsFlyerLib af = AppsFlyerLib.getInstance();
        af.setDebugLog(AppConfig.APPSFLYER_DEBUG_LOG);

        // A blank ONELINK_DOMAIN, as configured, skips this call entirely.
        if (!TextUtils.isEmpty(AppConfig.ONELINK_DOMAIN)) {
            af.setResolveDeepLinkURLs(AppConfig.ONELINK_DOMAIN);
        }

        af.setDeepLinkTimeout(AppConfig.APPSFLYER_DEEPLINK_TIMEOUT_MS);

        // ---------------------------------------------------------------------
        // UDL LISTENER
        // ---------------------------------------------------------------------
        af.subscribeForDeepLink(new DeepLinkListener() {
            @Override
            public void onDeepLinking(DeepLinkResult result) {

                DeepLinkResult.Status status = result.getStatus();

                // Any status other than FOUND yields null and takes the log-only branch below.
                DeepLink dl = (status == DeepLinkResult.Status.FOUND)
                        ? result.getDeepLink()
                        : null;

                if (dl != null) {
                    // isDeferred returns a Boolean that may be null; Boolean.TRUE.equals treats
                    // null as false.
                    boolean deferred = Boolean.TRUE.equals(dl.isDeferred());

                    Map<String, String> onelink = mapDeepLink(dl);
                    Log.i(TAG, "UDL FOUND (deferred=" + deferred + "): " + onelink);

                    // Unlike the conversion path, which passes the is_first_launch flag, this path
                    // always passes true as the second argument.
                    referral.captureFromAppsFlyer(onelink, true);
                    referral.mergeAppsFlyerData(deepLinkToJson(dl));
                    referral.markAppsFlyerResolved();
                } else {
                    Log.d(TAG, "UDL: no deep link (status=" + status + ")");
                }

                // Runs on every callback, whether a deep link was found or not.
                referral.markDeepLinkProcessed();
            }
        });

        // ---------------------------------------------------------------------
        // CONVERSION LISTENER
        // ---------------------------------------------------------------------
        AppsFlyerConversionListener conversionListener =
                new AppsFlyerConversionListener() {

                    @Override
                    public void onConversionDataSuccess(Map<String, Object> data) {
                        Log.i(TAG, "Conversion data: " + data);

                        // Going through str and equalsIgnoreCase accepts either a Boolean or a
                        // String value; a missing key gives null and so false.
                        boolean firstLaunch = "true".equalsIgnoreCase(
                                str(data.get("is_first_launch"))
                        );

                        Map<String, String> cd = mapConversion(data);

                        referral.captureFromAppsFlyer(cd, firstLaunch);
                        referral.mergeAppsFlyerData(toJson(data));
                        referral.markAppsFlyerResolved();
                    }

                    @Override
                    public void onConversionDataFail(String error) {
                        Log.w(TAG, "Conversion data failed: " + error);
                        // The failure path still calls markAppsFlyerResolved, so success and
                        // failure both end the conversion side the same way.
                        referral.markAppsFlyerResolved();
                    }
                };

        // init receives the conversion listener and must come before start, which begins the
        // session and triggers the callbacks.
        af.init(AppConfig.APPSFLYER_DEV_KEY, conversionListener, this);

        af.registerSessionReadyListener(new SessionReadyListener() {
            @Override
            public void onSessionReady() {
                Log.i(TAG, "AppsFlyer session ready");
            }
        });

        af.start();

        Log.i(TAG, "AppsFlyer initialized (OneLink UDL active)");
    }

    // =========================================================================
    // DeepLink → map
    // =========================================================================

    private Map<String, String> mapDeepLink(DeepLink dl) {
        // The first REFERRAL_KEYS entry with a usable value wins, and af_sub1 and deep_link_value
        // are used only as fallbacks. For example, a link with ref=ABC and af_sub1=XYZ gives
        // ref_code=ABC, while one with only af_sub1=XYZ gives XYZ.
        Map<String, String> out = new LinkedHashMap<>();

        // 1) referral keys, then af_sub1, then deep_link_value
        String code = null;
        for (String k : AppConfig.REFERRAL_KEYS) {
            String v = safe(dl.getStringValue(k));
            if (v != null) { code = v; break; }
        }
        if (code == null) code = safe(dl.getAfSub1());
        if (code == null) code = safe(dl.getDeepLinkValue());
        if (code != null) out.put(AppConfig.REFERRER_PARAMETER, code);

        // 2) UTM
        for (String k : AppConfig.UTM_KEYS) {
            String v = safe(dl.getStringValue(k));
            if (v != null) out.put(k, v);
        }

        // 3) fallback UTM
        putIfAbsent(out, "utm_source", safe(dl.getMediaSource()));
        // These fallbacks never override an explicit UTM value from step 2. With utm_source=mail
        // and media source fb, utm_source stays mail.
        putIfAbsent(out, "utm_medium", safe(dl.getStringValue("af_channel")));
        putIfAbsent(out, "utm_campaign", safe(dl.getCampaign()));
        return out;
    }

    // =========================================================================
    // Conversion → map
    // =========================================================================

    private Map<String, String> mapConversion(Map<String, Object> cd) {
        Map<String, String> out = new LinkedHashMap<>();
        // Null conversion data yields an empty map, so captureFromAppsFlyer receives an empty map
        // rather than null.
        if (cd == null) return out;

        // 1) referral keys, then af_sub1, then deep_link_value
        String code = null;
        for (String k : AppConfig.REFERRAL_KEYS) {
            String v = safe(str(cd.get(k)));
            if (v != null) { code = v; break; }
        }
        if (code == null) code = safe(str(cd.get("af_sub1")));
        if (code == null) code = safe(str(cd.get("deep_link_value")));
        if (code != null) out.put(AppConfig.REFERRER_PARAMETER, code);

        // 2) UTM
        for (String k : AppConfig.UTM_KEYS) {
            String v = safe(str(cd.get(k)));
            if (v != null) out.put(k, v);
        }

        // 3) fallback UTM
        putIfAbsent(out, "utm_source", safe(str(cd.get("media_source"))));
        putIfAbsent(out, "utm_medium", safe(str(cd.get("af_channel"))));
        putIfAbsent(out, "utm_campaign", safe(str(cd.get("campaign"))));
        return out;
    }

    /**
     * Does nothing when the value is null or the key is already present, so earlier steps take
     * priority.
     */
    private static void putIfAbsent(Map<String,String> m, String k, String v) {
        if (v != null && !m.containsKey(k)) m.put(k, v);
    }

    // =========================================================================
    // JSON conversions
    // =========================================================================

    private JSONObject toJson(Map<String, Object> cd) {
        JSONObject j = new JSONObject();
        if (cd == null) return j;
        for (Map.Entry<String, Object> e : cd.entrySet()) {
            // Null keys and values are skipped rather than stored.
            if (e.getKey() == null || e.getValue() == null) continue;
            try { j.put(e.getKey(), e.getValue()); }
            catch (JSONException ex) {
                // If put rejects the value, for example a NaN or infinite Double, the entry is
                // retried as its string form; if that also fails it is dropped.
                try { j.put(e.getKey(), String.valueOf(e.getValue())); }
                catch (JSONException ignore) {}
            }
        }
        return j;
    }

    /**
     * Extra deep link parameters are read through getStringValue because they have no dedicated
     * getters in the snapshot built below.
     */
    private static final String[] DEEP_LINK_EXTRA_KEYS = {
            "deep_link_sub1",
            "deep_link_sub2",
            "deep_link_sub3",
            "deep_link_sub4",
            "deep_link_sub5",
            "deep_link_sub6",
            "deep_link_sub7",
            "deep_link_sub8",
            "deep_link_sub9",
            "deep_link_sub10",
            "af_channel",
            "af_siteid",
            "af_ad",
            "af_adset",
            "pid",
            "c",
            "is_retargeting",
            "af_dp",
            "af_web_dp"
    };

    private JSONObject deepLinkToJson(DeepLink dl) {
        JSONObject j = new JSONObject();
        putStr(j, "deep_link_value", dl.getDeepLinkValue());
        putStr(j, "match_type", dl.getMatchType());
        putStr(j, "media_source", dl.getMediaSource());
        putStr(j, "campaign", dl.getCampaign());
        putStr(j, "campaign_id", dl.getCampaignId());
        putStr(j, "af_sub1", dl.getAfSub1());
        putStr(j, "af_sub2", dl.getAfSub2());
        putStr(j, "af_sub3", dl.getAfSub3());
        putStr(j, "af_sub4", dl.getAfSub4());
        putStr(j, "af_sub5", dl.getAfSub5());
        putStr(j, "click_http_referrer", dl.getClickHttpReferrer());
        // is_deferred is written only when the SDK supplies a value, so an absent flag is not
        // stored as false.
        try { if (dl.isDeferred() != null) j.put("is_deferred", dl.isDeferred()); }
        catch (JSONException ignore) {}
        for (String key : DEEP_LINK_EXTRA_KEYS) putStr(j, key, dl.getStringValue(key));

        // The raw referral and UTM keys are copied as well, so the snapshot keeps values that
        // mapDeepLink may have passed over in favour of earlier keys.
        for (String k : AppConfig.REFERRAL_KEYS) putStr(j, k, dl.getStringValue(k));
        for (String k : AppConfig.UTM_KEYS) putStr(j, k, dl.getStringValue(k));
        return j;
    }

    private static void putStr(JSONObject j, String k, String v) {
        // Blank values and the literal "null" are filtered by safe before anything is stored.
        v = safe(v); if (v != null) {
            try { 
                j.put(k, v); 
            } catch (JSONException ignore) {}
        }
    }

    // =========================================================================
    // Helpers
    // =========================================================================

    private static String safe(String v) {
        // Trims the value and treats an empty string or the text "null" in any case as absent. For
        // example, " null " gives null and " ABC " gives "ABC".
        if (v == null) return null;
        v = v.trim();
        return v.isEmpty() || "null".equalsIgnoreCase(v) ? null : v;
    }

    private static String str(Object o) {
        // Keeps null as null; non-null objects such as Boolean true become "true".
        return o == null ? null : String.valueOf(o);
    }
}
