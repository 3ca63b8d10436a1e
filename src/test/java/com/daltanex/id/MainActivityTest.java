/*
 * Tests MainActivity's start-up under Robolectric with the shipped AppConfig. launch builds the
 * activity from a main or VIEW intent and idles the main looper, so the referrer callback has run
 * by then while delayed tasks such as the splash hide are still pending. The tests cover the
 * splash and WebView settings, how the deep link and install referrer reach the loaded URL, cookie
 * persistence across launches, cookie logging and the offline cache mode. logged is shared with
 * the other test classes.
 */
package com.daltanex.id;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Context app = RuntimeEnvironment.getApplication();

    private static ActivityController<MainActivity> launch(String uri) {
        Intent intent = uri == null ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // Only tasks due now run, so the splash is still visible when the first test checks it.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private static WebView webView(ActivityController<MainActivity> controller) {
        return controller.get().findViewById(R.id.webView);
    }

    private static String loadedUrl(ActivityController<MainActivity> controller) {
        return shadowOf(webView(controller)).getLastLoadedUrl();
    }

    @Test
    public void startShowsSplashThenSiteWithConfiguredSettings() {
        ActivityController<MainActivity> controller = launch(null);
        View splash = controller.get().findViewById(R.id.splashView);
        assertEquals(View.VISIBLE, splash.getVisibility());
        // Advances exactly the splash time, so the delayed hide runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AppConfig.SPLASH_SCREEN_DURATION_MS));
        assertEquals(View.GONE, splash.getVisibility());

        // No Play Store is installed here: the page loads all the same.
        assertEquals(AppConfig.WEBSITE_URL, loadedUrl(controller));
        WebView webView = webView(controller);
        WebSettings settings = webView.getSettings();
        assertEquals(AppConfig.ENABLE_JAVASCRIPT, settings.getJavaScriptEnabled());
        assertEquals(AppConfig.ENABLE_DOM_STORAGE, settings.getDomStorageEnabled());
        assertEquals(!AppConfig.ENABLE_MEDIA_AUTOPLAY, settings.getMediaPlaybackRequiresUserGesture());
        assertTrue(settings.getUserAgentString().endsWith(AppConfig.USER_AGENT_SUFFIX));
        assertEquals(AppConfig.CACHE_MODE, settings.getCacheMode());
        // This holds only while ENABLE_HARDWARE_ACCELERATION is on in the shipped config.
        assertEquals(View.LAYER_TYPE_HARDWARE, webView.getLayerType());

        View progressBar = controller.get().findViewById(R.id.progressBar);
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 40);
        assertEquals(View.VISIBLE, progressBar.getVisibility());
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 100);
        assertEquals(View.GONE, progressBar.getVisibility());
    }

    @Test
    public void deepLinkCarriesReferralAndUtmToTheSite() {
        // btag becomes REFERRER_PARAMETER, which is ref_code here, and utm_source passes through.
        assertEquals(AppConfig.WEBSITE_URL + "?ref_code=A1&utm_source=mail",
                loadedUrl(launch("webapp://open?btag=A1&utm_source=mail")));
    }

    @Test
    public void deepLinkWithoutKnownKeysLoadsThePlainUrl() {
        // Keys the app does not know are dropped, so the URL stays bare.
        assertEquals(AppConfig.WEBSITE_URL, loadedUrl(launch("webapp://open?other=1")));
    }

    @Test
    public void installReferrerIsStoredAndReachesTheSite() {
        Launch.installPlayStore("ref=R9&utm_source=play");
        assertEquals(AppConfig.WEBSITE_URL + "?ref_code=R9&utm_source=play", loadedUrl(launch(null)));
        // The raw referrer text is stored as received, next to the parsed values.
        assertEquals("ref=R9&utm_source=play",
                app.getSharedPreferences("tracking_prefs", 0).getString("raw_install_referrer", null));
    }

    @Test
    public void installReferrerNeverReplacesADeepLinksCode() {
        Launch.installPlayStore("ref=R9&utm_source=play");
        // The deep link's code A1 is kept, while the referrer still adds its UTM source.
        assertEquals(AppConfig.WEBSITE_URL + "?ref_code=A1&utm_source=play",
                loadedUrl(launch("webapp://open?btag=A1")));
    }

    @Test
    public void siteCookiesComeBackOnTheNextLaunchUntilCleared() {
        ActivityController<MainActivity> first = launch(null);
        CookieManager.getInstance().setCookie(AppConfig.WEBSITE_URL, "session=abc");
        first.pause();
        // Emptying the WebView store imitates a new process, so only the saved copy can bring the
        // cookie back.
        CookieManager.getInstance().removeAllCookies(null);

        launch(null);
        assertTrue(CookieManager.getInstance().getCookie(AppConfig.WEBSITE_URL).contains("session=abc"));

        // Once the stored copy is cleared, the next launch restores nothing and getCookie returns
        // null.
        new CookiePersistenceManager(app).clearStoredCookies();
        CookieManager.getInstance().removeAllCookies(null);
        launch(null);
        assertNull(CookieManager.getInstance().getCookie(AppConfig.WEBSITE_URL));
    }

    @Test
    public void finishedPageLogsItsCookiesAndSpotsLoginCookies() {
        ActivityController<MainActivity> controller = launch(null);
        CookieManager.getInstance().setCookie(AppConfig.WEBSITE_URL, "session=abc");
        WebView webView = webView(controller);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, AppConfig.WEBSITE_URL);
        assertTrue(logged("CookieDebugger", "Cookie: session=abc"));
        assertTrue(logged("MainActivity", "Login cookies present: true"));
        // The page-finished save writes the raw cookie header under stored_cookies.
        assertEquals("session=abc", app.getSharedPreferences("CookiePrefs", 0).getString("stored_cookies", null));

        CookieManager.getInstance().removeAllCookies(null);
        assertFalse(CookieDebugger.hasLoginCookies(AppConfig.WEBSITE_URL));
        CookieManager.getInstance().setCookie(AppConfig.WEBSITE_URL, "theme=dark");
        // An ordinary cookie such as theme=dark does not count as a login cookie.
        assertFalse(CookieDebugger.hasLoginCookies(AppConfig.WEBSITE_URL));
    }

    @Test
    public void offlineLoadsFromCacheOnly() {
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        // With no active network the activity chooses cache-only loading. This holds only while
        // the cache and offline mode are both on in the config.
        assertEquals(WebSettings.LOAD_CACHE_ONLY, webView(launch(null)).getSettings().getCacheMode());
    }

    static boolean logged(String tag, String message) {
        // Needs an exact message match under the given tag, and it searches every log kept so far
        // in the run.
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> item.msg.equals(message));
    }
}
