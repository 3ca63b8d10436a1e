package com.daltanex.id;

import android.util.Log;
import android.webkit.CookieManager;

import java.net.URL;

/**
 * Utility class for debugging cookie-related issues.
 * Provides methods to print all cookies and check for login cookies.
 */
public class CookieDebugger {
    private static final String TAG = "CookieDebugger";

    /**
     * Print all cookies for a given URL to the Android log.
     * Useful for debugging session persistence issues.
     * 
     * @param url The URL to check cookies for
     */
    public static void printAllCookies(String url) {
        // getCookie returns "a=1; b=2". Splitting on ";" logs each pair, values included.
        try {
            CookieManager cookieManager = CookieManager.getInstance();
            String cookies = cookieManager.getCookie(url);
            
            Log.d(TAG, "=== COOKIES FOR: " + url + " ===");
            if (cookies == null || cookies.isEmpty()) {
                Log.d(TAG, "No cookies found for URL");
            } else {
                String[] cookieArray = cookies.split(";");
                for (String cookie : cookieArray) {
                    Log.d(TAG, "Cookie: " + cookie.trim());
                }
            }
            Log.d(TAG, "=== END COOKIES ===");
            
            // Also check cookies for the domain
            String domain = extractDomain(url);
            if (domain != null) {
                String domainCookies = cookieManager.getCookie("https://" + domain);
                Log.d(TAG, "=== DOMAIN COOKIES FOR: " + domain + " ===");
                if (domainCookies == null || domainCookies.isEmpty()) {
                    Log.d(TAG, "No domain cookies found");
                } else {
                    String[] cookieArray = domainCookies.split(";");
                    for (String cookie : cookieArray) {
                        Log.d(TAG, "Domain Cookie: " + cookie.trim());
                    }
                }
                Log.d(TAG, "=== END DOMAIN COOKIES ===");
            }
            
        } catch (Exception e) {
            Log.e(TAG, "Error printing cookies", e);
        }
    }

    /**
     * Extract the domain from a URL.
     * 
     * @param url The URL to extract domain from
     * @return The domain name or null on error
     */
    private static String extractDomain(String url) {
        try {
            URL netUrl = new URL(url);
            String host = netUrl.getHost();
            if (host.startsWith("www.")) {
                host = host.substring(4);
            }
            return host;
        } catch (Exception e) {
            // A malformed URL returns null, and printAllCookies then skips the domain section.
            Log.e(TAG, "Error extracting domain", e);
            return null;
        }
    }

    /**
     * Check if user appears to be logged in based on common cookie patterns.
     * 
     * @param url The URL to check
     * @return true if login-related cookies are found
     */
    public static boolean hasLoginCookies(String url) {
        try {
            CookieManager cookieManager = CookieManager.getInstance();
            String cookies = cookieManager.getCookie(url);
            
            // A null or empty cookie string means not logged in.
            if (cookies == null || cookies.isEmpty()) {
                return false;
            }
            
            // Common session/login cookie patterns
            String[] loginCookieNames = {
                "session", "token", "auth", "user", "login", 
                "sid", "PHPSESSID", "JSESSIONID", "jwt"
            };
            
            // This is a case-insensitive substring match over the whole header, names and values
            // alike. "user" also matches "username=x", so true only means a possible login cookie.
            // The array order decides which name gets logged.
            String cookiesLower = cookies.toLowerCase();
            for (String cookieName : loginCookieNames) {
                if (cookiesLower.contains(cookieName.toLowerCase())) {
                    Log.d(TAG, "Found potential login cookie containing: " + cookieName);
                    return true;
                }
            }
            
            return false;
        } catch (Exception e) {
            Log.e(TAG, "Error checking login cookies", e);
            return false;
        }
    }
}
