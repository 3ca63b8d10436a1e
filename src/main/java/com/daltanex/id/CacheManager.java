package com.daltanex.id;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.File;

/**
 * Manages WebView cache for better performance and offline support.
 */
public class CacheManager {
    private static final String TAG = "CacheManager";
    private static final String PREFS_NAME = "CachePrefs";
    private static final String LAST_CACHE_CLEAR_KEY = "lastCacheClear";
    
    private final Context context;
    private final SharedPreferences prefs;

    /**
     * Constructor for CacheManager.
     * 
     * @param context Application context for SharedPreferences
     */
    public CacheManager(Context context) {
        this.context = context; 
        this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Check if cache should be cleared based on the last clear time.
     * 
     * @return true if cache should be cleared, false otherwise
     */
    public boolean shouldClearCache() {
        // With no recorded clear, the default of 0 makes the first call return true. If the clock
        // is set back before the last clear, the difference is negative and the result is false.
        long lastClearTime = prefs.getLong(LAST_CACHE_CLEAR_KEY, 0);
        long currentTime = System.currentTimeMillis();
        return (currentTime - lastClearTime) > AppConfig.CACHE_CLEAR_INTERVAL_MS;
    }

    /**
     * Clear the WebView cache and record the time of clearing.
     * 
     * @param webView The WebView from which to clear the cache
     */
    public void clearCache(WebView webView) {
        // Passing false leaves the WebView's disk files in place, so disk cleanup happens in
        // clearCacheDirectory. That method catches its own errors, so the timestamp is recorded
        // even if deletion fails.
        try {
            // Clear WebView cache (but NOT cookies)
            webView.clearCache(false);
            
            // Clear disk cache manually
            clearCacheDirectory();
            
            // Record the time of cache clear
            prefs.edit().putLong(LAST_CACHE_CLEAR_KEY, System.currentTimeMillis()).apply();
            
            Log.i(TAG, "Cache cleared successfully (cookies preserved)");
        } catch (Exception e) {
            Log.e(TAG, "Error clearing cache", e);
        }
    }

    /**
     * Clear the application's cache directory.
     */
    private void clearCacheDirectory() {
        try {
            File cacheDir = context.getCacheDir();
            // deleteDir also removes the cache directory itself, not only its contents.
            if (cacheDir != null && cacheDir.isDirectory()) {
                deleteDir(cacheDir);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error clearing cache directory", e);
        }
    }

    /**
     * Recursively delete a directory and its contents.
     * 
     * @param dir The directory to delete
     * @return true if the directory was deleted successfully
     */
    private boolean deleteDir(File dir) {
        // Stops at the first child that fails to delete, leaving later entries in place. A plain
        // file is deleted directly, and null returns false.
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            if (children != null) {
                for (String child : children) {
                    boolean success = deleteDir(new File(dir, child));
                    if (!success) {
                        return false;
                    }
                }
            }
        }
        return dir != null && dir.delete();
    }

    /**
     * Get current cache size in MB.
     * 
     * @return Cache size in MB
     */
    public double getCacheSizeMB() {
        // Adds the app_webview directory next to the cache directory. For example, 5,242,880 bytes
        // in total gives 5.0.
        try {
            File cacheDir = context.getCacheDir();
            long size = getDirSize(cacheDir);
            
            // Also check WebView's cache directory
            File webViewCache = new File(context.getCacheDir().getParent() + "/app_webview");
            if (webViewCache.exists()) {
                size += getDirSize(webViewCache);
            }
            
            return size / (1024.0 * 1024.0);
        } catch (Exception e) {
            Log.e(TAG, "Error calculating cache size", e);
            return 0;
        }
    }

    /**
     * Get the size of a directory including all subdirectories.
     * 
     * @param dir The directory to measure
     * @return Size in bytes
     */
    private long getDirSize(File dir) {
        long size = 0;
        // An unreadable directory (listFiles returns null) counts as 0 bytes.
        if (dir != null && dir.isDirectory()) {
            File[] files = dir.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.isFile()) {
                        size += file.length();
                    } else {
                        size += getDirSize(file);
                    }
                }
            }
        }
        return size;
    }

    /**
     * Configure WebView for offline mode support.
     * 
     * @param webSettings The WebSettings to configure
     * @param isOnline Whether the device is online or offline
     */
    public void configureOfflineMode(WebSettings webSettings, boolean isOnline) {
        // Offline always forces LOAD_CACHE_ONLY, whatever CACHE_MODE says. Coming back online
        // restores CACHE_MODE.
        if (!isOnline) {
            // Offline mode: use cache only
            webSettings.setCacheMode(WebSettings.LOAD_CACHE_ONLY);
            Log.i(TAG, "Offline mode enabled - loading from cache only");
        } else {
            // Online mode: use configured cache mode
            webSettings.setCacheMode(AppConfig.CACHE_MODE);
        }
    }
}
