/*
 * Starts the app's only screen and drives its start-up. onCreate sets up the splash, the WebView
 * settings, the cache mode, the cookies and the preloading in one pass. It then starts one or two
 * waits whose callbacks both lead to loadSiteWhenReady. That method reads what ReferralManager has
 * stored and loads the site once. The flags referrerDone, deepLinkDone and loaded are the state
 * these callbacks share. Each finished page and each onPause write the cookies back through
 * CookiePersistenceManager.
 */
package com.daltanex.id;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.util.Map;

/**
 * The app's one screen: a splash over the WebView that shows AppConfig.WEBSITE_URL. The site is
 * loaded once, after the install referrer (and, with AppsFlyer on, its deep link) has been asked
 * for, with the stored attribution as query parameters.
 */
public class MainActivity extends Activity {
    private static final String TAG = "MainActivity";

    /**
     * Bound to the main looper, so the splash hide and the AppsFlyer deadline both run on the UI
     * thread, where the flags below are read.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private WebView webView;
    private ProgressBar progressBar;
    private CookiePersistenceManager cookiePersistence;
    private ReferralManager referral;

    private boolean referrerDone;
    /**
     * Starts true when AppsFlyer is off, so then only the referrer wait gates the load.
     */
    private boolean deepLinkDone = !AppConfig.ENABLE_APPSFLYER;
    /**
     * Set by the first load so that any later callback does nothing, for example the deadline
     * firing after a real deep link result has already loaded the site.
     */
    private boolean loaded;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        webView = findViewById(R.id.webView);
        progressBar = findViewById(R.id.progressBar);

        // Splash
        View splash = findViewById(R.id.splashView);
        splash.setBackgroundColor(AppConfig.SPLASH_SCREEN_BACKGROUND_COLOR);
        ((ImageView) findViewById(R.id.splashLogo)).setImageResource(AppConfig.SPLASH_SCREEN_LOGO);
        // The splash hides after its fixed time, whether or not the site has loaded by then.
        handler.postDelayed(() -> splash.setVisibility(View.GONE), AppConfig.SPLASH_SCREEN_DURATION_MS);

        progressBar.setProgressTintList(ColorStateList.valueOf(AppConfig.PROGRESS_BAR_COLOR));
        WebSettings settings = configureWebView();

        // Cache
        CacheManager cacheManager = new CacheManager(this);
        if (AppConfig.ENABLE_CACHE) {
            // The flag is true unless offline mode is on and there is no network. With
            // ENABLE_OFFLINE_MODE on and no active network it is false, and the tests then see
            // LOAD_CACHE_ONLY.
            cacheManager.configureOfflineMode(settings, !AppConfig.ENABLE_OFFLINE_MODE || isOnline());
        } else {
            settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        }
        // Clears when a start-up clear is due or when the cache has outgrown its limit. A cache
        // one megabyte over CACHE_SIZE_MB is cleared even when the first condition is false.
        if ((AppConfig.AUTO_CLEAR_CACHE_ON_START && cacheManager.shouldClearCache())
                || cacheManager.getCacheSizeMB() > AppConfig.CACHE_SIZE_MB) {
            cacheManager.clearCache(webView);
        }

        // Cookies
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(AppConfig.ENABLE_COOKIES);
        cookieManager.setAcceptThirdPartyCookies(webView, AppConfig.ENABLE_COOKIES);
        cookiePersistence = new CookiePersistenceManager(this);
        if (AppConfig.ENABLE_COOKIE_PERSISTENCE) {
            // Restored before any page loads, so the first request already carries the saved
            // cookies.
            cookiePersistence.restoreCookies(AppConfig.WEBSITE_URL);
            if (AppConfig.FORCE_PERSISTENT_COOKIES) cookiePersistence.ensureCookiePersistence();
        }

        if (AppConfig.ENABLE_APP_CACHE) {
            CachePreloader preloader = new CachePreloader(this);
            preloader.addCommonResources(AppConfig.WEBSITE_URL);
            preloader.startPreloading();
        }

        // Attribution: a deep link first, then the install referrer and AppsFlyer, then the site.
        referral = new ReferralManager(this);
        // The intent is read first. A deep link's referral code is therefore stored before the
        // install referrer answers, and the tests show the referrer then never replaces it.
        referral.captureFromIntent(getIntent());
        if (AppConfig.ENABLE_APPSFLYER) {
            // Set before anything can run, so an early deep link result is not missed.
            Runnable deepLinkProcessed = () -> {
                deepLinkDone = true;
                loadSiteWhenReady();
            };
            // The listener and the deadline share one runnable, so whichever comes first sets
            // deepLinkDone. When the second one comes, the loaded guard turns its call into a
            // no-op.
            ReferralManager.setDeepLinkListener(deepLinkProcessed);
            handler.postDelayed(deepLinkProcessed, AppConfig.APPSFLYER_ATTRIBUTION_MAX_WAIT_MS);
        }
        Runnable referrerFetched = () -> {
            referrerDone = true;
            loadSiteWhenReady();
        };
        if (AppConfig.ENABLE_INSTALL_REFERRER) {
            referral.fetchInstallReferrer(referrerFetched);
        } else {
            // With the referrer and AppsFlyer both off, this runs at once and the site loads
            // inside onCreate.
            referrerFetched.run();
        }
    }

    private WebSettings configureWebView() {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(AppConfig.ENABLE_JAVASCRIPT);
        settings.setDomStorageEnabled(AppConfig.ENABLE_DOM_STORAGE);
        settings.setMediaPlaybackRequiresUserGesture(!AppConfig.ENABLE_MEDIA_AUTOPLAY);
        // Appended to the WebView's default agent, so the tests check only that the string ends
        // with the suffix.
        settings.setUserAgentString(settings.getUserAgentString() + AppConfig.USER_AGENT_SUFFIX);
        if (AppConfig.ENABLE_HARDWARE_ACCELERATION) {
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }
        if (AppConfig.ENABLE_SMOOTH_TRANSITIONS) {
            // The view stays invisible until onPageFinished fades it in over 300 ms.
            webView.setAlpha(0f);
        }

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progressBar.setProgress(newProgress);
                // A progress of 40 shows the bar. A progress of 100 hides it.
                progressBar.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                if (AppConfig.ENABLE_COOKIE_PERSISTENCE) {
                    // Saves the cookies of WEBSITE_URL, whatever URL has just finished.
                    cookiePersistence.saveCookies(AppConfig.WEBSITE_URL);
                }
                CookieDebugger.printAllCookies(url);
                Log.d(TAG, "Login cookies present: " + CookieDebugger.hasLoginCookies(url));
                if (AppConfig.ENABLE_SMOOTH_TRANSITIONS) {
                    view.animate().alpha(1f).setDuration(300);
                }
            }
        });
        return settings;
    }

    private boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // Returns false when there is no active network, because getActiveNetworkInfo then gives
        // null.
        return network != null && network.isConnected();
    }

    /**
     * Loads the site once both waits are over: WEBSITE_URL with the referral code under
     * REFERRER_PARAMETER and each UTM value under its own name.
     */
    private void loadSiteWhenReady() {
        // Returns early until both waits are done, and always once loaded is set.
        if (loaded || !referrerDone || !deepLinkDone) return;
        loaded = true;
        // Parameters go after any query that WEBSITE_URL already has: the referral code first,
        // then the UTM values in the map's order. A deep link with btag=A1&utm_source=mail loads
        // WEBSITE_URL?ref_code=A1&utm_source=mail.
        Uri.Builder url = Uri.parse(AppConfig.WEBSITE_URL).buildUpon();
        if (referral.hasReferralCode()) {
            url.appendQueryParameter(AppConfig.REFERRER_PARAMETER, referral.getReferralCode());
        }
        for (Map.Entry<String, String> e : referral.getUtmParams().entrySet()) {
            url.appendQueryParameter(e.getKey(), e.getValue());
        }
        Log.i(TAG, "Loading " + url);
        webView.loadUrl(url.build().toString());
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (AppConfig.ENABLE_COOKIE_PERSISTENCE) {
            cookiePersistence.saveCookies(AppConfig.WEBSITE_URL);
            // Flushing writes the WebView's cookie store to disk as well before the app may be
            // stopped.
            CookieManager.getInstance().flush();
        }
    }
}
