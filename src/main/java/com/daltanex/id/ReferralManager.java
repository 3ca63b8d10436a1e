package com.daltanex.id;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps attribution in tracking_prefs: the referral code, the raw install referrer, the merged
 * AppsFlyer JSON, and one entry per UTM value stored under the AppConfig.UTM_KEYS name itself.
 */
public class ReferralManager {

    private static final String TAG = "ReferralManager";
    private static final String PREFS = "tracking_prefs";

    // Listener invoked (on main thread) whenever new attribution data arrives.
    private static volatile Runnable attributionListener;

    public static void setAttributionListener(Runnable listener) {
        attributionListener = listener;
    }

    /**
     * The listener is read once into a local so a concurrent setAttributionListener(null) cannot
     * clear it between the check and the post. Posting to the main looper lets it touch UI.
     */
    private static void notifyAttributionUpdated() {
        Runnable l = attributionListener;
        if (l != null) {
            new Handler(Looper.getMainLooper()).post(l);
        }
    }

    public static void setDeepLinkListener(Runnable listener) {
        deepLinkListener = listener;
    }

    /**
     * Stores nothing. It only posts the deep link listener, if one is set.
     */
    public void markDeepLinkProcessed() {
        Runnable l = deepLinkListener;
        if (l != null) new Handler(Looper.getMainLooper()).post(l);
    }

    private static final String KEY_INSTALL_CHECKED = "install_referrer_checked";
    private static final String KEY_REFERRAL = "referral_code";
    private static final String KEY_APPSFLYER = "appsflyer_data";
    private static final String KEY_RAW_REFERRER = "raw_install_referrer";
    private static final String KEY_AF_RESOLVED = "appsflyer_resolved_once";

    private static volatile Runnable deepLinkListener;

    private final Context context;
    private final SharedPreferences prefs;
    private InstallReferrerClient referrerClient;

    public ReferralManager(Context context) {
        this.context = context.getApplicationContext();
        this.prefs = this.context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public String getReferralCode() {
        return prefs.getString(KEY_REFERRAL, "");
    }

    public boolean hasReferralCode() {
        return !TextUtils.isEmpty(getReferralCode());
    }

    public Map<String, String> getUtmParams() {
        Map<String, String> out = new LinkedHashMap<>();
        for (String key : AppConfig.UTM_KEYS) {
            String value = prefs.getString(key, "");
            if (!TextUtils.isEmpty(value)) {
                out.put(key, value);
            }
        }
        return out;
    }

    public boolean hasUtmParams() {
        for (String key : AppConfig.UTM_KEYS) {
            if (!TextUtils.isEmpty(prefs.getString(key, ""))) return true;
        }
        return false;
    }

    public void clearReferralCode() {
        // Intentionally a no-op: captured attribution (referral or UTM) stays on disk.
        Log.i(TAG, "clearReferralCode ignored \u2014 PERSIST_ATTRIBUTION_FOREVER is on");
    }

    /**
     * Returns an empty object, never null, when nothing is stored or the stored text is not valid
     * JSON.
     */
    public JSONObject getAppsFlyerData() {
        String saved = prefs.getString(KEY_APPSFLYER, "");
        if (TextUtils.isEmpty(saved)) return new JSONObject();
        try {
            return new JSONObject(saved);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    public boolean hasAppsFlyerData() {
        return getAppsFlyerData().length() > 0;
    }

    /**
     * True once AppsFlyer attribution has been marked as resolved.
     */
    public boolean hasResolvedAppsFlyerOnce() {
        return prefs.getBoolean(KEY_AF_RESOLVED, false);
    }

    /**
     * Raw install-referrer query string captured from Play Install Referrer
     * API. Returned empty until the referrer fetch completes.
     */
    public String getRawInstallReferrer() {
        return prefs.getString(KEY_RAW_REFERRER, "");
    }

    public void markAppsFlyerResolved() {
        prefs.edit().putBoolean(KEY_AF_RESOLVED, true).apply();
        notifyAttributionUpdated();
    }

    /**
     * Merge a (possibly partial) AppsFlyer payload into the stored AF dataset.
     *
     * Incoming keys are added or updated; existing keys are never removed.
     *
     * Empty / null values in the incoming payload are ignored.
     */
    public void mergeAppsFlyerData(JSONObject incoming) {
        if (incoming == null || incoming.length() == 0) return;
        JSONObject merged = getAppsFlyerData();
        boolean changed = false;
        Iterator<String> keys = incoming.keys();
        while (keys.hasNext()) {
            String k = keys.next();
            Object v = incoming.opt(k);
            // JSON null, empty strings and the text "null" in any case are skipped, so they never
            // overwrite a stored value.
            if (v == null || v == JSONObject.NULL) continue;
            String s = String.valueOf(v);
            if (s.isEmpty() || "null".equalsIgnoreCase(s)) continue;
            // Values are compared as strings, so 1 and "1" count as equal and cause no write or
            // notification.
            if (!merged.has(k) || !String.valueOf(merged.opt(k)).equals(s)) {
                try {
                    merged.put(k, v);
                    changed = true;
                } catch (JSONException ignored) {}
            }
        }
        // Writes and notifies only when at least one key was added or changed.
        if (changed) {
            prefs.edit().putString(KEY_APPSFLYER, merged.toString()).apply();
            Log.i(TAG, "AppsFlyer data merged (" + merged.length() + " fields): " + merged);
            notifyAttributionUpdated();
        }
    }

    /** Capture referral / UTM data from an Intent's data Uri. Returns true if anything was extracted. */
    public boolean captureFromIntent(Intent intent) {
        if (intent == null || intent.getData() == null) return false;
        return capture(intent.getData(), "deeplink: " + intent.getData(), true);
    }

    /** Capture data pre-extracted by AppsFlyer SDK. Builds a synthetic Uri so we reuse parsing. */
    public boolean captureFromAppsFlyer(Map<String, String> params, boolean overwrite) {
        if (params == null || params.isEmpty()) return false;
        // capture reads only the query of this Uri. The scheme and authority are never looked at.
        Uri.Builder b = new Uri.Builder().scheme("appsflyer").authority("onelink");
        for (Map.Entry<String, String> e : params.entrySet()) {
            // Entries with an empty key or value are dropped before parsing.
            if (!TextUtils.isEmpty(e.getKey()) && !TextUtils.isEmpty(e.getValue())) {
                b.appendQueryParameter(e.getKey(), e.getValue());
            }
        }
        boolean captured = capture(b.build(), "appsflyer", overwrite);
        if (captured) notifyAttributionUpdated();
        return captured;
    }

    /**
     * Fetch raw query string from Play Install Referrer API. Only useful on first install.
     */
    public void fetchInstallReferrer() {
        fetchInstallReferrer(null);
    }

    /**
     * Same as {@link #fetchInstallReferrer()} but invokes {@code onComplete}
     * on the main thread once the install referrer result has been persisted
     * (or the API reported failure).
     */
    public void fetchInstallReferrer(Runnable onComplete) {
        // Already checked earlier: run onComplete right away.
        if (prefs.getBoolean(KEY_INSTALL_CHECKED, false)) {
            notifyMain(onComplete);
            return;
        }
        // KEY_INSTALL_CHECKED is set for both OK and non-OK response codes, so after one answer
        // the API is not queried again. An exception while reading leaves it unset, so a later
        // call retries.
        referrerClient = InstallReferrerClient.newBuilder(context).build();
        referrerClient.startConnection(new InstallReferrerStateListener() {
            @Override
            public void onInstallReferrerSetupFinished(int responseCode) {
                try {
                    if (responseCode == InstallReferrerClient.InstallReferrerResponse.OK) {
                        ReferrerDetails details = referrerClient.getInstallReferrer();
                        String raw = details.getInstallReferrer();
                        Log.d(TAG, "Install referrer: " + raw);
                        // Persist the raw query string verbatim.
                        prefs.edit()
                                .putString(KEY_RAW_REFERRER, raw == null ? "" : raw)
                                .putBoolean(KEY_INSTALL_CHECKED, true)
                                .apply();
                        // With overwrite false, the install referrer never replaces a referral or
                        // UTM value already taken from a deep link or AppsFlyer.
                        if (!TextUtils.isEmpty(raw)) {
                            // Play's referrer is a single percent-encoded query string.
                            capture(Uri.parse("app://x?" + raw), "install_referrer", false);
                        }
                    } else {
                        Log.w(TAG, "Install referrer not available, code=" + responseCode);
                        prefs.edit().putBoolean(KEY_INSTALL_CHECKED, true).apply();
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Error reading install referrer", e);
                } finally {
                    // onComplete runs on success, on a non-OK code and after an exception.
                    try { referrerClient.endConnection(); } catch (Exception ignored) {}
                    notifyMain(onComplete);
                }
            }

            @Override
            public void onInstallReferrerServiceDisconnected() {
                // A disconnect does not run onComplete.
                Log.w(TAG, "Install referrer service disconnected");
            }
        });
    }

    private void notifyMain(Runnable r) {
        if (r == null) return;
        new Handler(Looper.getMainLooper()).post(r);
    }

    // --------------------------------------------------------------------
    // Internal
    // --------------------------------------------------------------------

    /**
     * Parse a Uri and persist any referral/UTM values found.
     * @param overwriteExisting true = new capture wins (deep link / AF); false = first capture wins (install referrer)
     * @return true if anything was stored for this Uri
     */
    private boolean capture(Uri uri, String source, boolean overwriteExisting) {
        // Referral keys are tried in AppConfig.REFERRAL_KEYS order, and the first non-empty value
        // wins. Each UTM key is decided separately, so with overwriteExisting false a partly
        // filled set only gains its missing keys. All writes share one editor applied at the end.
        if (uri == null) return false;
        boolean anyChange = false;
        SharedPreferences.Editor edit = prefs.edit();

        if (overwriteExisting || !hasReferralCode()) {
            String code = extractFirst(uri, AppConfig.REFERRAL_KEYS);
            if (!TextUtils.isEmpty(code)) {
                edit.putString(KEY_REFERRAL, code);
                anyChange = true;
                Log.i(TAG, "Captured referral '" + code + "' from " + source);
            }
        }

        for (String utmKey : AppConfig.UTM_KEYS) {
            String existing = prefs.getString(utmKey, "");
            if (overwriteExisting || TextUtils.isEmpty(existing)) {
                String value = safeParam(uri, utmKey);
                if (!TextUtils.isEmpty(value)) {
                    edit.putString(utmKey, value);
                    anyChange = true;
                    Log.i(TAG, "Captured " + utmKey + "='" + value + "' from " + source);
                }
            }
        }

        // Applied even when nothing was put, which leaves the stored values as they are.
        edit.apply();
        return anyChange;
    }

    private String extractFirst(Uri uri, String[] keys) {
        for (String key : keys) {
            String value = safeParam(uri, key);
            if (!TextUtils.isEmpty(value)) return value;
        }
        return null;
    }

    /**
     * getQueryParameter throws on opaque Uris such as "mailto:x". That case is returned as null,
     * like a missing parameter.
     */
    private String safeParam(Uri uri, String key) {
        try {
            return uri.getQueryParameter(key);
        } catch (Exception e) {
            return null;
        }
    }
}
