package com.daltanex.id;

import android.webkit.WebSettings;

/**
 * Centralized, edit-friendly configuration for the whole app.
 *
 * HOW TO USE (quick):
 *  1) Change WEBSITE_URL to your site.
 *  2) Flip any boolean to enable or disable a feature.
 */
public class AppConfig {

    // -------------------------------------------------------------------------
    // Web & domain
    // -------------------------------------------------------------------------
    public static final String WEBSITE_URL = "https://webapp.example/id";
    /**
     * The leading dot lets the cookie domain match subdomains as well as the bare host.
     */
    public static final String COOKIE_DOMAIN = ".webapp.example";

    public static final boolean ENABLE_COOKIE_PERSISTENCE = true;
    public static final boolean FORCE_PERSISTENT_COOKIES = true;

    // -------------------------------------------------------------------------
    // Toolbar (brand + icons)
    // -------------------------------------------------------------------------
    public static final int APP_ICON = R.mipmap.ic_launcher;
    public static final int APP_ICON_ROUND = R.mipmap.ic_launcher_round;
    /**
     * Colors are ARGB. The top byte 0xFF means fully opaque.
     */
    public static final int PROGRESS_BAR_COLOR = 0xFF3B82F6;// Loading progress color

    // -------------------------------------------------------------------------
    // Splash screen
    // -------------------------------------------------------------------------
    public static final int SPLASH_SCREEN_DURATION_MS = 500;
    public static final int SPLASH_SCREEN_BACKGROUND_COLOR = 0xFF528D80;
    public static final int SPLASH_SCREEN_LOGO = R.drawable.splash_icon;

    // -------------------------------------------------------------------------
    // Core behaviors
    // -------------------------------------------------------------------------
    public static final boolean ENABLE_INSTALL_REFERRER = true;

    // -------------------------------------------------------------------------
    // Feature toggles
    // -------------------------------------------------------------------------
    public static final boolean ENABLE_JAVASCRIPT = true;
    public static final boolean ENABLE_DOM_STORAGE = true;
    public static final boolean ENABLE_COOKIES = true;
    public static final boolean ENABLE_MEDIA_AUTOPLAY = true;

    // -------------------------------------------------------------------------
    // Firebase Messaging (FCM)
    // -------------------------------------------------------------------------
    public static final boolean ENABLE_FIREBASE = true; // Set false if you don't want FCM on first build
    public static final int FIREBASE_INIT_DELAY_MS = 1000;

    // -------------------------------------------------------------------------
    // AppsFlyer / Martech
    // -------------------------------------------------------------------------
    public static final boolean ENABLE_APPSFLYER = false;

    /**
     * App passes this to AppsFlyerLib.init only when ENABLE_APPSFLYER is true.
     */
    public static final String APPSFLYER_DEV_KEY = "PASTE_APPSFLYER_DEV_KEY";
    public static final boolean APPSFLYER_DEBUG_LOG = true; // turn off for production (optional)
    public static final String ML_WRAPPER = "";
    public static final String ML_ENV = "";                 // "staging" or "production"
    public static final String ML_BRAND = "";               // optional brand name param   

    public static final String ML_APP_ID = "";
    public static final String MMP = "appsflyer";

    // All keys we look for in AppsFlyer deep links / conversion
    public static final String[] REFERRAL_KEYS = {
        "btag","ref","affid","click_id","code","ref_code"
    };
    /**
     * Each UTM key found is copied under its own name. utm_source, utm_medium and utm_campaign are
     * otherwise filled from AppsFlyer's own fields.
     */
    public static final String[] UTM_KEYS = {
        "utm_source","utm_medium","utm_campaign","utm_term","utm_content"
    };

    // UDL: set your OneLink domain (no scheme), e.g. "yourapp.onelink.me" or a custom domain
    public static final String ONELINK_DOMAIN = "";
    public static final String DEEPLINK_SCHEME = "webapp";

    // AppsFlyer/UDL
    public static final long APPSFLYER_DEEPLINK_TIMEOUT_MS = 3000; // force UDL resolve

    // -------------------------------------------------------------------------
    // Attribution data handling
    // -------------------------------------------------------------------------
    
    // Maximum time to wait for attribution data before loading
    public static final long APPSFLYER_ATTRIBUTION_MAX_WAIT_MS = 10_000;
    public static final String APPSFLYER_ID_PARAMETER = "appsflyer_id";

    // How long to wait if need FCM tokens
    public static final int FCM_TOKEN_MAX_WAIT_MS = 3000; 
    public static final String FCM_TOKEN_PARAMETER = "device_token";
    
    public static final boolean PERSIST_ATTRIBUTION_FOREVER = true; 
    /**
     * App stores the single chosen referral code under this key. It matches the last REFERRAL_KEYS
     * entry, so a ref_code value keeps its name.
     */
    public static final String REFERRER_PARAMETER = "ref_code";

    /**
     * The 30L forces long arithmetic. 30*24*60*60*1000 = 2,592,000,000, which exceeds the int
     * maximum of 2,147,483,647.
     */
    public static final long CACHE_CLEAR_INTERVAL_MS = 30L * 24 * 60 * 60 * 1000; // 30 days
    public static final long CACHE_SIZE_MB = 100;                         // Max cache size in MB
    /**
     * This is int arithmetic: 7 days = 604,800,000 fits, but 25 days or more (2,160,000,000) would
     * overflow without an L suffix.
     */
    public static final long CACHE_EXPIRY_TIME_MS = 7 * 24 * 60 * 60 * 1000;    // Cache validity: 7 days

    public static final boolean ENABLE_CACHE = true;
    // -------------------------------------------------------------------------
    // PERFORMANCE & UX SETTINGS
    // -------------------------------------------------------------------------
    
    // Enable hardware acceleration for better scrolling and animations
    // Disable this if you experience rendering issues on certain devices
    public static final boolean ENABLE_HARDWARE_ACCELERATION = true;
    
    // Enable smooth page transitions (fade in after loading)
    public static final boolean ENABLE_SMOOTH_TRANSITIONS = true;

    // -------------------------------------------------------------------------
    // OFFLINE MODE SETTINGS
    // -------------------------------------------------------------------------
    
    // Enable offline mode (shows cached content when network is unavailable)
    public static final boolean ENABLE_OFFLINE_MODE = true;

    // -------------------------------------------------------------------------
    // AGGRESSIVE CACHE SETTINGS
    // -------------------------------------------------------------------------
    
    // CACHE_MODE determines how WebView handles caching:
    // LOAD_DEFAULT (-1) - Default behavior: use cache if not expired [RECOMMENDED]
    // LOAD_CACHE_ELSE_NETWORK (1) - ALWAYS use cache unless not available (aggressive)
    // LOAD_NO_CACHE (2) - Don't use cache at all (always fresh)
    // LOAD_CACHE_ONLY (3) - Only use cache, never fetch from network (offline)
    public static final int CACHE_MODE = WebSettings.LOAD_CACHE_ELSE_NETWORK;
    
    // Cache images and media even more aggressively
    public static final boolean CACHE_IMAGES_AGGRESSIVELY = true;
    
    // Preload and cache critical resources
    public static final boolean ENABLE_APP_CACHE = true;

    // Auto-clear cache on app start if older than CACHE_CLEAR_INTERVAL_MS
    public static final boolean AUTO_CLEAR_CACHE_ON_START = false;
    // User agent suffix helps identify the app in server logs
    public static final String USER_AGENT_SUFFIX = " MobileApp/1.0";

    // -------------------------------------------------------------------------
    // ADVANCED WEBVIEW FEATURES
    // -------------------------------------------------------------------------
    
    // Enable WebGL (for 3D graphics, games)
    public static final boolean ENABLE_WEBGL = true;
}
