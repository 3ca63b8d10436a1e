/*
 * Runs the app once as a command-line launch rather than as a check; it asserts nothing. It sets
 * up the world from system properties: an optional Play Store answering the install referrer, an
 * optional loss of network and an optional deep link intent. It then starts MainActivity and
 * advances the clock past the AppsFlyer deadline. No web engine runs, so it sets the site's cookie
 * itself, reports the page as finished and pauses the activity. The logs and the resulting state
 * go to standard output. installPlayStore is shared with MainActivityTest.
 */
package com.daltanex.id;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.google.android.finsky.externalreferrer.GetInstallReferrerService;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * The start command (README): one launch of the app, with Robolectric as its host.
 * -Duri=URI opens that deep link, -Dreferrer=TEXT has the Play Store stand-in answer TEXT (without
 * it there is no Play Store), -Doffline=true leaves no active network, and -Dcookie=NAME=VALUE is a
 * cookie that the site sets.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    private static final String PLAY_STORE = "com.android.vending";
    /**
     * The bind action that install-referrer requests use, matched by the intent filter below.
     */
    private static final String REFERRER_ACTION = "com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE";

    /** Installs the Play Store stand-in, answering {@code referrer} to install-referrer requests. */
    static void installPlayStore(String referrer) {
        Application app = RuntimeEnvironment.getApplication();
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = PLAY_STORE;
        info.versionCode = 80837300;
        pm.installPackage(info);
        ComponentName service = new ComponentName(PLAY_STORE, GetInstallReferrerService.class.getName());
        pm.addServiceIfNotPresent(service);
        pm.addIntentFilterForService(service, new IntentFilter(REFERRER_ACTION));
        // Binds the referrer intent for this component to a GetInstallReferrerService that answers
        // with the given text, so a bind reaches that service object.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(REFERRER_ACTION).setComponent(service), service,
                new GetInstallReferrerService(referrer));
    }

    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String referrer = System.getProperty("referrer");
        // Without the property no Play Store is installed, and the referrer fetch ends without a
        // result. MainActivityTest shows that the site still loads.
        if (referrer != null) installPlayStore(referrer);
        if (Boolean.getBoolean("offline")) {
            // With no active network, MainActivity's isOnline check is false.
            shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        }
        String uri = System.getProperty("uri");
        // A launcher intent when no URI is given, otherwise a VIEW intent that carries the deep
        // link.
        Intent intent = uri == null
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(uri));

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // Advancing by the AppsFlyer wait makes the deadline fire, so the site loads even if
        // AppsFlyer never answers.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AppConfig.APPSFLYER_ATTRIBUTION_MAX_WAIT_MS));
        MainActivity activity = controller.get();
        WebView webView = activity.findViewById(R.id.webView);
        // This is null if the site never loaded, and then the page-finished step is skipped.
        String loaded = shadowOf(webView).getLastLoadedUrl();
        // No web engine runs here: the host sets the site's cookie (-Dcookie) and reports the page
        // as finished.
        if (System.getProperty("cookie") != null) {
            CookieManager.getInstance().setCookie(AppConfig.WEBSITE_URL, System.getProperty("cookie"));
        }
        // This runs the real onPageFinished, which saves the cookies into CookiePrefs and logs
        // them.
        if (loaded != null) shadowOf(webView).getWebViewClient().onPageFinished(webView, loaded);
        // Pausing runs onPause, which saves and flushes the cookies again.
        controller.pause();
        shadowOf(Looper.getMainLooper()).idle();

        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            System.out.println("log " + item.tag + ": " + item.msg + (item.throwable == null ? "" : " (" + item.throwable + ")"));
        }
        System.out.println("loaded URL: " + loaded);
        System.out.println("cache mode: " + webView.getSettings().getCacheMode());
        System.out.println("splash showing: " + activity.findViewById(R.id.splashView).isShown());
        System.out.println("tracking_prefs: " + app.getSharedPreferences("tracking_prefs", 0).getAll());
        System.out.println("CookiePrefs: " + app.getSharedPreferences("CookiePrefs", 0).getAll());
    }
}
