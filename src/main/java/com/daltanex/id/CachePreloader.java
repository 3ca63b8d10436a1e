package com.daltanex.id;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Preloads and caches critical resources to improve
 * initial page load performance.
 */
public class CachePreloader {
    private static final String TAG = "CachePreloader";
    private static final int CONNECTION_TIMEOUT = 10000; // 10 seconds
    private static final int READ_TIMEOUT = 30000; // 30 seconds
    private static final int BUFFER_SIZE = 8192;
    
    private final Context context;
    /**
     * The list only grows. startPreloading hands the task an array copy, so later additions do not
     * reach a task that is already running.
     */
    private final List<String> criticalResources;

    /**
     * Constructor for CachePreloader.
     * 
     * @param context Application context
     */
    public CachePreloader(Context context) {
        this.context = context;
        this.criticalResources = new ArrayList<>();
    }

    /**
     * Add a critical resource URL to be preloaded.
     * 
     * @param resourceUrl URL of the resource to preload
     */
    public void addCriticalResource(String resourceUrl) {
        criticalResources.add(resourceUrl);
    }

    /**
     * Add common website resources (favicon, manifest, robots.txt) for preloading.
     * 
     * @param baseUrl Base URL of the website
     */
    public void addCommonResources(String baseUrl) {
        // Preload common files
        criticalResources.add(baseUrl + "/favicon.ico");
        criticalResources.add(baseUrl + "/manifest.json");
        criticalResources.add(baseUrl + "/robots.txt");
    }

    /**
     * Start preloading all critical resources in background.
     */
    public void startPreloading() {
        // An empty list starts no background task.
        if (criticalResources.isEmpty()) {
            return;
        }

        new PreloadTask().execute(criticalResources.toArray(new String[0]));
    }

    /**
     * AsyncTask to preload resources in background.
     */
    private class PreloadTask extends AsyncTask<String, Void, Integer> {
        @Override
        protected Integer doInBackground(String... urls) {
            int preloaded = 0;
            
            // Create cache directory if it doesn't exist
            File cacheDir = new File(context.getCacheDir(), "preloadCache");
            // The mkdirs result is not checked. If creation fails, each FileOutputStream throws,
            // the error is logged, and the resource counts as not preloaded.
            if (!cacheDir.exists()) {
                cacheDir.mkdirs();
            }

            for (String urlString : urls) {
                if (preloadResource(urlString, cacheDir)) {
                    preloaded++;
                }
            }
            
            return preloaded;
        }

        @Override
        protected void onPostExecute(Integer preloaded) {
            // The total is read when the task finishes, so it includes resources added after the
            // task started.
            Log.i(TAG, "Preloaded " + preloaded + " out of " + criticalResources.size() + " resources");
        }

        /**
         * Preload a single resource and save to cache.
         * 
         * @param urlString URL of the resource
         * @param cacheDir Directory to save the cached resource
         * @return true if successfully preloaded
         */
        private boolean preloadResource(String urlString, File cacheDir) {
            HttpURLConnection connection = null;
            InputStream inputStream = null;
            FileOutputStream outputStream = null;
            
            try {
                URL url = new URL(urlString);
                connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(CONNECTION_TIMEOUT);
                connection.setReadTimeout(READ_TIMEOUT);
                connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36");
                
                int responseCode = connection.getResponseCode();
                // Only 200 counts as preloaded. Any other code returns false without writing a
                // file.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    // Create cache file
                    String fileName = url.getPath().replace("/", "_");
                    if (fileName.isEmpty()) {
                        fileName = "index";
                    }
                    
                    File cacheFile = new File(cacheDir, fileName);
                    inputStream = new BufferedInputStream(connection.getInputStream());
                    // An existing file with the same name is overwritten.
                    outputStream = new FileOutputStream(cacheFile);
                    
                    byte[] buffer = new byte[BUFFER_SIZE];
                    int bytesRead;
                    while ((bytesRead = inputStream.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, bytesRead);
                    }
                    
                    Log.d(TAG, "Preloaded: " + urlString);
                    // The finally block still runs after this return and closes the streams and
                    // connection.
                    return true;
                }
            } catch (Exception e) {
                Log.e(TAG, "Error preloading " + urlString, e);
            } finally {
                try {
                    if (outputStream != null) {
                        outputStream.close();
                    }
                    if (inputStream != null) {
                        inputStream.close();
                    }
                    if (connection != null) {
                        connection.disconnect();
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Error closing resources", e);
                }
            }
            
            return false;
        }
    }
}
