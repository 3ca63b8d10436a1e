/*
 * Copies the WebView's cookies for one site into private SharedPreferences and replays them into
 * CookieManager later, so they can be put back after the WebView's own store has lost them.
 * saveCookies reads the cookie header strings from CookieManager and stores them under two keys:
 * one for the given domain and one for the fixed host. restoreCookies reads those keys back,
 * splits them into cookies and sets each one again. clearStoredCookies removes both keys. Both
 * save and restore catch every exception and only log it, so callers never see a failure.
 */
package com.daltanex.id;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.webkit.CookieManager;

public class CookiePersistenceManager {
    private static final String TAG = "CookiePersistenceManager";
    private static final String PREFS_NAME = "CookiePrefs";
    private static final String COOKIES_KEY = "stored_cookies";
    private static final String COOKIE_DELIMITER = "||COOKIE||";
    private static final String COOKIE_FIELD_DELIMITER = "||FIELD||";
    /**
     * Fixed host whose cookies are kept under their own key, with the "_domain" suffix, apart from
     * the caller's domain.
     */
    private static final String DOMAIN_HOST = ".webapp.example";
    
    private final Context context;
    private final SharedPreferences prefs;
    
    public CookiePersistenceManager(Context context) {
        this.context = context;
        // MODE_PRIVATE keeps the stored cookie strings readable only by this app.
        this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
    
    
    public void saveCookies(String domain) {
        try {
            CookieManager cookieManager = CookieManager.getInstance();
            // CookieManager gives a single header-style string such as "a=1; b=2", or null when it
            // has no cookies for the URL.
            String cookies = cookieManager.getCookie(domain);
            
            // When there are no cookies nothing is written, so any earlier saved value stays and
            // is still restored later.
            if (cookies != null && !cookies.isEmpty()) {
                // Save the raw cookie header string
                prefs.edit().putString(COOKIES_KEY, cookies).apply();
                
                // Also try to save domain-level cookies if possible
                if (!DOMAIN_HOST.isEmpty()) {
                    String domainCookies = cookieManager.getCookie("https://" + DOMAIN_HOST);
                    if (domainCookies != null && !domainCookies.isEmpty()) {
                        // The host's cookies are saved only when the domain had cookies, because
                        // this check sits inside the one above.
                        prefs.edit().putString(COOKIES_KEY + "_domain", domainCookies).apply();
                    }
                }
                
                Log.d(TAG, "Cookies saved for " + domain);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error saving cookies", e);
        }
    }
    
    
    public void restoreCookies(String domain) {
        try {
            CookieManager cookieManager = CookieManager.getInstance();
            
            // Restore main domain cookies
            String storedCookies = prefs.getString(COOKIES_KEY, null);
            if (storedCookies != null && !storedCookies.isEmpty()) {
                Log.d(TAG, "Restoring stored cookies for " + domain);
                // For example, "a=1; b=2" splits into "a=1" and " b=2", and each is trimmed and
                // set on its own, because setCookie takes one cookie per call.
                String[] cookieArray = storedCookies.split(";");
                for (String cookie : cookieArray) {
                    if (cookie != null && !cookie.trim().isEmpty()) {
                        cookieManager.setCookie(domain, cookie.trim());
                    }
                }
            }
            
            // Restore domain-level cookies
            String domainCookies = prefs.getString(COOKIES_KEY + "_domain", null);
            if (domainCookies != null && !domainCookies.isEmpty()) {
                String[] cookieArray = domainCookies.split(";");
                for (String cookie : cookieArray) {
                    if (cookie != null && !cookie.trim().isEmpty()) {
                        Log.d(TAG, "Restoring domain cookie");
                        cookieManager.setCookie("https://" + DOMAIN_HOST, cookie.trim());
                        // The same cookie is set under both the https and the http URL of the
                        // host.
                        cookieManager.setCookie("http://" + DOMAIN_HOST, cookie.trim());
                    }
                }
            }
            
            // Flush cookies to ensure persistence
            cookieManager.flush();
            
            Log.d(TAG, "Cookies restored for " + domain);
        } catch (Exception e) {
            Log.e(TAG, "Error restoring cookies", e);
        }
    }
    
    
    /**
     * Removes both entries, so restoreCookies has nothing left to apply.
     */
    public void clearStoredCookies() {
        prefs.edit().remove(COOKIES_KEY).remove(COOKIES_KEY + "_domain").apply();
        Log.d(TAG, "Stored cookies cleared");
    }
    
    public String getCookiesForDomain(String domain) {
        try {
            CookieManager cookieManager = CookieManager.getInstance();
            // Returns null when there are no cookies, and also when CookieManager throws, after
            // logging the error.
            return cookieManager.getCookie(domain);
        } catch (Exception e) {
            Log.e(TAG, "Error getting cookies for domain", e);
            return null;
        }
    }
    
    /**
     * Only turns on cookie acceptance for the WebView; it neither saves nor restores anything.
     */
    public void ensureCookiePersistence() {
        try {
            CookieManager cookieManager = CookieManager.getInstance();
            
            // Enable cookies
            cookieManager.setAcceptCookie(true);
        } catch (Exception e) {
            Log.e(TAG, "Error ensuring cookie persistence", e);
        }
    }
}
